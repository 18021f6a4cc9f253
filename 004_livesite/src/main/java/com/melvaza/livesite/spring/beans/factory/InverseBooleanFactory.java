package com.melvaza.livesite.spring.beans.factory;

/**
 * Reverses the boolean value of the specified parameter.
 *
 * <P>This factory exposes static {@link #getInstance(String)} methods so that it can be used as a
 * factory method in a Spring IoC container.
 */
public final class InverseBooleanFactory
{
    /**
     * Not meant to be instantiated.
     */
    protected InverseBooleanFactory()
    {
    }

    /**
     * @return {@link Boolean#TRUE} when the specified parameter is false; {@link Boolean#FALSE} otherwise; i.e. when
     *         <ul>
     *            <li>
     *              <code>
     *                InverseBooleanFactory.getInstance(false) = true
     *              </code>
     *            </li>
     *            <li>
     *              <code>
     *                InverseBooleanFactory.getInstance("false") = true
     *              </code>
     *            </li>
     *            <li>
     *              <code>
     *                InverseBooleanFactory.getInstance(null) = true
     *              </code>
     *            </li>
     *            <li>
     *              <code>
     *                InverseBooleanFactory.getInstance(true) = false
     *              </code>
     *            </li>
     *            <li>
     *              <code>
     *                InverseBooleanFactory.getInstance("true") = false
     *              </code>
     *            </li>
     *         </ul>
     *
     * @param bool the specified boolean parameter.
     */
    public static Boolean getInstance(String bool)
    {
        // Boolean.valueOf gives true only for "true", ignoring case. Null, "yes" or "1" all become
        // false and so return TRUE.
        return getInstance(Boolean.valueOf(bool));
    }

    /**
     * Returns the inverse of the specified parameter.
     *
     * @param bool the specified boolean parameter.
     */
    public static Boolean getInstance(Boolean bool)
    {
        // Only Boolean.TRUE maps to FALSE; null and FALSE both map to TRUE, since equals handles
        // null.
        return Boolean.TRUE.equals(bool) ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * Returns the inverse of the specified parameter.
     *
     * @param bool the specified boolean parameter.
     */
    public static Boolean getInstance(boolean bool)
    {
        // Boxes the primitive so all three overloads share the same inversion rule.
        return getInstance(Boolean.valueOf(bool));
    }
}
