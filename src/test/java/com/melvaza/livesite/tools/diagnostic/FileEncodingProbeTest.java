package com.melvaza.livesite.tools.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file-name encoding probe run as from the command line: working dir and a locale given, each sample file
 * name created, written and read back there.
 */
public class FileEncodingProbeTest
{
  @Rule
  public TemporaryFolder work = new TemporaryFolder();

  @Test
  public void probesTheEnglishAndTheGivenLocalesFileNames() throws Exception
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream out = System.out;
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try
    {
      FileEncodingProbe.main(new String[] { work.getRoot().getPath(), "de" });
    }
    finally
    {
      System.setOut(out);
    }
    String report = new String(buf.toByteArray(), StandardCharsets.UTF_8);
    // English always runs first, then the locale asked for
    assertTrue(report, report.matches("(?s).*Testing locale: en;.*Testing locale: de;.*"));
    assertTrue(report, report.contains("reading:  \"testFile\"; matches output:  true"));
    assertTrue(report, report.contains("writing:  \"Enzyklop\u00e4die\"; done"));
    assertEquals("testFile", new String(Files.readAllBytes(new File(work.getRoot(), "testFile").toPath()), StandardCharsets.US_ASCII));
  }
}
