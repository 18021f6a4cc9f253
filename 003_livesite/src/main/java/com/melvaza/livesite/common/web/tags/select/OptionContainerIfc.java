/*
 * Lets a parent tag collect LabelValueBean options from nested tags, then read or clear them.
 */
package com.melvaza.livesite.common.web.tags.select;

import com.melvaza.livesite.common.web.LabelValueBean;

import java.util.List;

public interface OptionContainerIfc {
    void addOption(LabelValueBean option);

    List getOptions();

    void resetOptions();
}
