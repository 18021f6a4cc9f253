package com.melvaza.livesite.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Utility class to provide easy support for compressing data.
 *
 */
public final class GZipUtils
{
    /**
     * Deflate a single <code>String</code> into an array of compressed raw bytes. This will result in
     * savings, however not as much as using the binary serialization.
     *
     * @param input the string content to deflate
     * @return a <code>byte[]</code> of compressed raw data
     */
    public static byte[] deflateString(final String input)
    {
        return GZipUtils.deflateString(input, Deflater.DEFAULT_COMPRESSION);
    }

    /**
     * Deflate a single <code>String</code> using the given compression level.
     *
     * @param input the string content to deflate
     * @param compressionLevel the compression level to use. see {@link Deflater}
     * @return a <code>byte[]</code> of compressed raw data
     */
    public static byte[] deflateString(final String input, final int compressionLevel)
    {
        try
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final Deflater deflater = new Deflater(compressionLevel);
            final DeflaterOutputStream zos = new DeflaterOutputStream(baos, deflater);

            final byte[] data = input.getBytes();
            zos.write(data, 0, data.length);
            zos.finish();
            zos.close();
            deflater.end();

            return baos.toByteArray();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decompress data which is assumed to be a single periodic chunk of deflated data, easily
     * imported into a String instance. This is in perfect harmony with the {@link #deflateString(String)}.
     *
     * @param deflated the deflated form of the string.
     * @return the inflated string form.
     */
    public static String inflateString(final byte[] deflated)
    {
        try
        {
            final ByteArrayInputStream bais = new ByteArrayInputStream(deflated);
            final Inflater inflater = new Inflater();
            final InflaterInputStream gzis = new InflaterInputStream(bais, inflater);

            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int c;
            while ((c = gzis.read()) != -1)
            {
                buf.write(c);
            }

            gzis.close();
            bais.close();
            inflater.end();

            // decode with the same default charset used by deflateString
            return new String(buf.toByteArray());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Serialize and deflate the content of all the objects.
     *
     * @param objects the objects to serialize
     * @return a <code>byte[]</code> of compressed data
     */
    public static byte[] deflateObject(final Object objects)
    {
        return GZipUtils.deflateObject(objects, Deflater.DEFAULT_COMPRESSION);
    }

    /**
     * Serialize the content of all the objects, and deflate it.
     *
     * @param objects the objects to serialize
     * @param compressionLevel the compression level to use. see {@link Deflater}
     * @return the deflated data
     */
    public static byte[] deflateObject(final Object objects, final int compressionLevel)
    {
        try
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final Deflater deflater = new Deflater(compressionLevel);
            final DeflaterOutputStream zos = new DeflaterOutputStream(baos, deflater);
            final ObjectOutputStream oos = new ObjectOutputStream(zos);

            oos.writeObject(objects);
            zos.finish();
            oos.close();
            zos.close();
            deflater.end();

            return baos.toByteArray();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decompress data which is assumed to be one or more periodic chunks of deflated data,
     * easily imported into Java objects.
     * This is in perfect harmony with the {@link GZipUtils#deflateObject(Object)}.
     *
     * @param inflated the deflated data to extract the objects from.
     * @return the Objects
     */
    public static Object inflateObject(final byte[] inflated)
    {
        Object obj = null;
        try
        {
            final ByteArrayInputStream bais = new ByteArrayInputStream(inflated);
            final Inflater inflater = new Inflater();
            final InflaterInputStream gzis = new InflaterInputStream(bais, inflater);
            final ObjectInputStream ois = new ObjectInputStream(gzis);

            obj = ois.readObject();
            ois.close();
            inflater.end();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }

        return obj;
    }

    /** Private constructor to prevent instantiation */
    private GZipUtils()
    {
        // Do not create instances
    }
}
