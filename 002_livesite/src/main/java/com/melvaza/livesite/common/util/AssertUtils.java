package com.melvaza.livesite.common.util;

/**
 * This class is to provide an easy way to hide/show usage client asserts
 */
public class AssertUtils
{
    /**
     * This constant will be set to true during static init
     * if VM is ran with '-enableassertions'.
     * Default is OFF, unless assertions are enabled before this static impl is initialized.
     */
    public static final boolean ASSERT_ENABLED;

    /**
     * Whether assertions are disabled for this class
     */
    private static final boolean assertionsOff;

    /**
     * Initializer, sets ASSERT_ENABLED if assertions are enabled
     */
    static
    {
        boolean enabled = false;

        assertionsOff = !AssertUtils.class.desiredAssertionStatus();

        //Assert will only be registered if enabled
        assert(enabled = true);

        ASSERT_ENABLED = enabled;
    }

    protected AssertUtils()
    {
        //do not create instances
    }
}
