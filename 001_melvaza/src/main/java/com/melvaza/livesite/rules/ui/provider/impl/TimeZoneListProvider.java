/*
 * Lists time zones as distinct GMT-offset strings, e.g. GMT-4:30, for a selection control. Every
 * available Java time zone ID is formatted from its raw offset, which ignores daylight saving.
 * Zones that share an offset collapse into one entry, and the entries are sorted as strings before
 * becoming provider nodes whose text and id are the same string.
 */
package com.melvaza.livesite.rules.ui.provider.impl;

import com.melvaza.livesite.rules.ui.provider.ListProvider;
import com.melvaza.livesite.rules.ui.provider.ProviderContext;
import com.melvaza.livesite.rules.ui.provider.ProviderNode;
import com.melvaza.livesite.rules.ui.provider.ProviderResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeZoneListProvider implements ListProvider {

    @Override
    public ProviderResult getNodes(ProviderContext context) {
        String [] ids = TimeZone.getAvailableIDs();
        // The set removes duplicates, so every zone at the same raw offset yields a single entry
        // such as GMT+1:00.
        Set<String> timeZoneSet = new HashSet<String>();
        for(String id : ids){
            TimeZone tz = TimeZone.getTimeZone(id);
            timeZoneSet.add(displayTimeZone(tz));
        }
        List<String> list = new ArrayList<String>(timeZoneSet);
        // This is a plain string sort: GMT+10:00 comes before GMT+2:00, and all GMT+ entries come
        // before GMT- ones.
        Collections.sort(list);

        List<ProviderNode> listProvider = new ArrayList<ProviderNode>();
        for(String id : list){
            ProviderNode pn = new ProviderNodeImpl();
            // Each sorted string is passed back to TimeZone.getTimeZone, which reads GMT-offset
            // IDs, and formatted again; text and id get the same result.
            String timeZoneID = displayTimeZone(TimeZone.getTimeZone(id));
            pn.setText(timeZoneID);
            pn.setId(timeZoneID);
            listProvider.add(pn);
        }
        ProviderResult pr = new ProviderResultImpl();
        pr.setNodes(listProvider);
        return pr;
    }

    /**
     * Formats the raw offset of the zone as a GMT offset, e.g. GMT+5:30.
     */
    private static String displayTimeZone(TimeZone tz) {
        // Worked example for -4:30: the raw offset is -16200000 ms. toHours truncates toward zero,
        // giving -4; toMinutes gives -270, and -270 minus -240 leaves -30.
        long hours = TimeUnit.MILLISECONDS.toHours(tz.getRawOffset());
        long minutes = TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()) - TimeUnit.HOURS.toMinutes(hours);
        // avoid -4:-30 issue
        minutes = Math.abs(minutes);
        String result = "";
        // Only positive hours need an explicit '+'; negative hours already carry '-' from %d,
        // giving GMT-4:30 for the example above.
        if(hours > 0)
            result = String.format("GMT+%d:%02d", hours, minutes);
        else
            result = String.format("GMT%d:%02d", hours, minutes);
        return result;
    }
}
