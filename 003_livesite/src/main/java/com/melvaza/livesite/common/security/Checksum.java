package com.melvaza.livesite.common.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Digests of strings and streams. {@link #getChecksum(String)} gives a hex string that is
 * safe as a file name and as an HTML id.
 */
public class Checksum
{
    /**
     * Holds the MD5 algorithm string
     */
    private static final String ALGORITHM_MD5 = "MD5";

    /**
     * Holds the SHA-1 algorithm string
     */
    private static final String ALGORITHM_SHA1 = "SHA-1";

    private Checksum()
    {
    }

    /**
     * @param pValue the string to digest (UTF-8)
     * @return the MD5 digest of the value as lower case hex
     */
    public static String getChecksum(String pValue)
    {
        return toHex(digest(ALGORITHM_MD5, pValue));
    }

    /**
     * @param pValue the string to digest (UTF-8)
     * @return the MD5 digest of the value, Base64 encoded
     */
    public static String getBase64MD5(String pValue)
    {
        return Base64.getEncoder().encodeToString(digest(ALGORITHM_MD5, pValue));
    }

    /**
     * @param pValue the string to digest (UTF-8)
     * @return the SHA-1 digest of the value as lower case hex
     */
    public static String getSHA1(String pValue)
    {
        return toHex(digest(ALGORITHM_SHA1, pValue));
    }

    /**
     * Reads the stream to its end and closes it.
     * 
     * @param pStream the stream to digest
     * @param pAlgorithm a MessageDigest algorithm name, e.g. "MD5"
     * @return the digest as lower case hex
     */
    public static String getInputStreamCheckSum(InputStream pStream, String pAlgorithm)
        throws IOException, NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance(pAlgorithm);
        try
        {
            byte[] buf = new byte[8192];
            int n;
            while ((n = pStream.read(buf)) != -1)
            {
                md.update(buf, 0, n);
            }
        } finally
        {
            pStream.close();
        }
        return toHex(md.digest());
    }

    private static byte[] digest(String pAlgorithm, String pValue)
    {
        try
        {
            return MessageDigest.getInstance(pAlgorithm).digest(pValue.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e)
        {
            SecurityException se = new SecurityException("Failed to digest value with " + pAlgorithm);
            se.initCause(e);
            throw se;
        }
    }

    private static String toHex(byte[] pBytes)
    {
        StringBuilder sb = new StringBuilder(pBytes.length * 2);
        for (byte b : pBytes)
        {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
