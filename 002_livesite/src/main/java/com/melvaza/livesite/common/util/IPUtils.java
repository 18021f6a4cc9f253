package com.melvaza.livesite.common.util;

import java.util.StringTokenizer;

/**
 * A few utils to deal with IP addresses
 */
public final class IPUtils
{
    /** Do not allow class instantiation */
    private IPUtils()
    {
        //do not create instances
    }

    /**
     * Create the byte[] IP v4 representation from the String "a.b.c.d" representation.
     *
     * @param ip The IPv4 in canonical forms "192.168.23.1"
     * @return The byte[] representation of the IPv4
     */
    public static byte[] convertIPv4ToArray(final String ip)
    {
        final StringTokenizer t = new StringTokenizer(ip, ".");

        final int tc = t.countTokens();
        if (tc != 4)
        {
            throw new RuntimeException("IPv4 (a.b.c.d) expected: " + ip);
        }

        final byte[] iparray = new byte[4];
        for (int i = 0; i < 4; ++i)
        {
            iparray[i] = Integer.valueOf(t.nextToken()).byteValue();
        }

        return iparray;
    }

    /**
     * Create the String IP v4 representation from the byte[] "a.b.c.d" representation.
     *
     * @param iparray IPv4 representation in byte[4] format, e.g. {192, 168, 23,254}
     * @return The String representation of the IPv4
     */
    public static String convertArrayToIPv4(final byte[] iparray)
    {
        if (iparray.length != 4)
        {
            throw new RuntimeException("IPv4 (a.b.c.d) byte[4] expected");
        }

        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 3; ++i)
        {
            sb.append(Integer.toString(0xFF & iparray[i]));
            sb.append('.');
        }
        sb.append(Integer.toString(0xFF & iparray[3]));

        return sb.toString();
    }

}
