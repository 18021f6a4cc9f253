/*
 * Read access to an audit of deployments kept per target node, together with the file holding it
 * and a new flag; also supplies a shared format for stored timestamps.
 */
package com.melvaza.livesite.deployment.model;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public interface DeploymentAudit extends XmlEmittable, XmlParseable
{
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance synchronizes its core format
     * and parse methods, which the one-argument format and parse of DateFormat call.
     */
    static final SimpleDateFormat DATETIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")
    {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos)
        {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String text, ParsePosition pos)
        {
            return super.parse(text, pos);
        }
    };

    CSFile getFile();

    boolean isNew();
    
    List<Deployment> getDeployments(String targetNode);
    
    List<String> getTargetNodes();
    
    Date getLastExecutionTime(String targetNode);
    
    String getLastExecutionVpath(String targetNode);
}
