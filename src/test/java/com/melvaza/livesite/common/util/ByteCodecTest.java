package com.melvaza.livesite.common.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The codec's own smoke test as run from the command line: the sentence comes back whole.
 */
public class ByteCodecTest
{
    @Test
    public void mainPrintsTheSentenceItEncodedAndDecoded() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try
        {
            ByteCodec.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        assertEquals("The quick brown fox jumps over the lazy dog", printed.toString("UTF-8").trim());
    }
}
