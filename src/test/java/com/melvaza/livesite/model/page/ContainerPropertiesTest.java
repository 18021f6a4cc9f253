/*
 * Checks that updateFromBase copies each container value from the latest component state, except a
 * value flagged as changed while overwriting is off.
 */
package com.melvaza.livesite.model.page;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The container of a placed component when the component is updated from its latest state.
 */
public class ContainerPropertiesTest
{
    static ContainerProperties placed(long width, long height)
    {
        return new ContainerProperties(100L, "#fff", width, height, "absolute", "auto", 10L, 20L, 0L, true);
    }

    @Test
    public void valueEditedOnThePageSurvivesAnUpdateUnlessOverwritten()
    {
        ContainerProperties onPage = placed(300, 200);
        onPage.setWidth(500);
        onPage.setWidthChanged(true);
        ContainerProperties latest = placed(320, 240);

        // Width 500 is flagged, so it stays, while the unflagged height takes the latest value,
        // 240.
        onPage.updateFromBase(latest, false);
        assertEquals(500, onPage.getWidth());
        assertEquals(240, onPage.getHeight());

        // Passing true overwrites flagged values too, so width becomes 320.
        onPage.updateFromBase(latest, true);
        assertEquals(320, onPage.getWidth());
    }

    @Test
    public void clearedChangesNoLongerProtectAValue()
    {
        ContainerProperties onPage = placed(300, 200);
        onPage.setWidth(500);
        onPage.setWidthChanged(true);
        // With the flag cleared, the 500 is no longer protected.
        onPage.clearChanged();

        onPage.updateFromBase(placed(320, 240), false);
        assertEquals(320, onPage.getWidth());
    }
}
