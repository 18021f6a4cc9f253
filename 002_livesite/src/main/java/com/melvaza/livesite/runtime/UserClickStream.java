package com.melvaza.livesite.runtime;

import com.melvaza.livesite.common.xml.XmlEmittable;

import java.io.Serializable;
import java.util.List;

/**
 * Interface giving access to the referer history of a user session.
 * The last entry of the referer list is the last accessed path.
 */
public interface UserClickStream extends Serializable, XmlEmittable {
    /**
     * Per the contract above, the final element is the most recently accessed path, not the first.
     */
    public List<Click> getRefererHistory();
    public List<Click> getLastRefererHistory(String format);
    public List<Click> getFirstRefererHistory(String format);
    public String getExternalReferer();
    public String getCurrentReferer();
}
