/*
 * Checks whether the platform default charset and the file system can round-trip non-ASCII file
 * names and file contents, with all output going to mOut. main prints usage, takes an optional
 * working dir and locale keys from its arguments, then prints encoding settings and the sample
 * names, prepares the working dir and runs one create-write-read test per locale. Every file
 * operation resolves against mWorkingDir, so setWorkingDir must come before initWorkingDir and the
 * tests.
 */
package com.melvaza.livesite.tools.diagnostic;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileEncodingProbe
{


    // fields

    protected PrintStream mOut =  System.out;

    /**
     * Default used when main gets no arguments; printUsage also shows this path.
     */
    protected File mWorkingDir
            = new File("/tmp/com.melvaza.livesite.diagnostic.FileEncodingProbe");

    /**
     * Keys are Locale.toString() forms such as "en" and "en_US"; a country key reuses its
     * language's name, so "en" and "en_US" test the same file, which the second test deletes and
     * rewrites.
     */
    protected static final Map LANGUAGE_FILE_NAMES = new HashMap();
    static {
        LANGUAGE_FILE_NAMES.put(Locale.ENGLISH.toString(), "testFile");
        LANGUAGE_FILE_NAMES.put(Locale.US.toString(), LANGUAGE_FILE_NAMES.get(Locale.ENGLISH.toString()));

        LANGUAGE_FILE_NAMES.put(Locale.FRENCH.toString(), "nomFrançais");
        LANGUAGE_FILE_NAMES.put(Locale.FRANCE.toString(), LANGUAGE_FILE_NAMES.get(Locale.FRENCH.toString()));

        LANGUAGE_FILE_NAMES.put(Locale.GERMAN.toString(), "Enzyklopädie");
        LANGUAGE_FILE_NAMES.put(Locale.GERMANY.toString(), LANGUAGE_FILE_NAMES.get(Locale.GERMAN.toString()));

        LANGUAGE_FILE_NAMES.put(Locale.ITALIAN.toString(), "èpiù");
        LANGUAGE_FILE_NAMES.put(Locale.ITALY.toString(), LANGUAGE_FILE_NAMES.get(Locale.ITALIAN.toString()));

        LANGUAGE_FILE_NAMES.put("es", "Español");

        LANGUAGE_FILE_NAMES.put(Locale.KOREAN.toString(), "한국 이름");
        LANGUAGE_FILE_NAMES.put(Locale.KOREA.toString(), LANGUAGE_FILE_NAMES.get(Locale.KOREAN.toString()));

        LANGUAGE_FILE_NAMES.put(Locale.JAPANESE.toString(), "日本の名前");
        LANGUAGE_FILE_NAMES.put(Locale.JAPAN.toString(), LANGUAGE_FILE_NAMES.get(Locale.JAPANESE.toString()));

        LANGUAGE_FILE_NAMES.put(Locale.SIMPLIFIED_CHINESE.toString(), "中国名字");
        LANGUAGE_FILE_NAMES.put(Locale.TRADITIONAL_CHINESE.toString(), "中國名字");
        LANGUAGE_FILE_NAMES.put(Locale.CHINESE.toString(), LANGUAGE_FILE_NAMES.get(Locale.SIMPLIFIED_CHINESE.toString()));
    }


    // accessors

    public void setOutput(PrintStream output) {
        mOut = output;
    }
    public File getWorkingDir() {
        return mWorkingDir;
    }
    public void setWorkingDir(File workingDir) {
        mWorkingDir = workingDir;
    }


    // methods

    public void printEncodingProperties() {
        mOut.println();
        mOut.print("file.encoding =    ");
        mOut.println(System.getProperty("file.encoding"));
        mOut.print("LANG =             ");
        mOut.println(System.getenv("LANG"));
        mOut.print("LC_ALL =           ");
        mOut.println(System.getenv("LC_ALL"));
    }


    /**
     * Adds trailing spaces only and never truncates: "en" with length 10 becomes "en" plus 8
     * spaces, while an 11-character string comes back unchanged.
     */
    protected String padString(String unpadded, int length) {
        if (unpadded.length() < length) {
            StringBuffer buf = new StringBuffer(unpadded);
            while (buf.length() < length)
                buf.append(' ');
            unpadded = buf.toString();
        }
        return unpadded;
    }


    public List getSupportedLocales() {
        // Copies the key set so that the sort here and main's remove and insert leave the map
        // untouched.
        List locales = new ArrayList(LANGUAGE_FILE_NAMES.keySet());
        Collections.sort(locales);
        return locales;
    }


    public void printSampleFileNames(List locales) {
        mOut.println();
        mOut.println("Using locales and file names:");
        Iterator it = locales.iterator();
        while (it.hasNext()) {
            String locale = (String) it.next();
            // A key missing from the map, such as an unknown locale given on the command line,
            // prints as "null".
            mOut.println("  " + padString(locale, 10)
                    + LANGUAGE_FILE_NAMES.get(locale));
        }
    }


    public void initWorkingDir() throws IOException {
        mOut.println();
        mOut.println("Using working dir:  " + mWorkingDir.getCanonicalPath());
        // mkdirs runs only when the dir is missing, as a side effect of building this message, so
        // its result appears in the output.
        mOut.println("  exists:  "
                + (mWorkingDir.exists()
                ? "true"
                : "false; created:  " + mWorkingDir.mkdirs()));
        mOut.println("  isDir:  " + mWorkingDir.isDirectory());
        mOut.println("  readable:  " + mWorkingDir.canRead()
                + "; writable:  " + mWorkingDir.canWrite());
        // list returns null when the path is not a directory or cannot be read, and that case is
        // turned into an IOException.
        String[] files = mWorkingDir.list();
        if (files == null)
            throw new IOException("Working dir is not a listable directory: "
                    + mWorkingDir.getPath());
        mOut.println("  contents:");
        for (int i=0; i < files.length; i++) {
            String fileName = files[i];
            mOut.print("    " + fileName);
            File file = new File(mWorkingDir, fileName);
            mOut.print("; exists:  " + file.exists()
                    + "; isFile:  " + file.isFile()
                    + "; readable:  " + file.canRead());
            // Opening each entry as a stream makes any entry that cannot be opened as a file, such
            // as a subdirectory, throw out of this method and end the run.
            FileInputStream testStream = new FileInputStream(file);
            try {
                mOut.println("; bytes available:  " + testStream.available());
            } finally {
                testStream.close();
            }
        }
    }

    public void printUsage() {
        mOut.println();
        mOut.println("Usage:   " + getClass().getName()
                + " [workingDir | workingDir locale locale locale ... ]");
        mOut.println("Default: " + getClass().getName() + " " + mWorkingDir.getPath());
    }

    // Writes and reads back the file name using the platform default encoding.
    public void testCreateAndReadFile(String locale, String fileName)
            throws IOException
    {
        // A null name comes from a locale key missing from the map; this exception is not an
        // IOException, so main does not catch it.
        if (fileName == null)
            throw new IllegalArgumentException("Must have a value for fileName");

        File testFile = new File(mWorkingDir, fileName);
        mOut.println();
        mOut.println("Testing locale: " + locale
                + "; file:  " + testFile.getCanonicalPath());
        // A leftover file is deleted first, so createNewFile normally reports true and the test
        // starts from an empty file.
        mOut.println("  file exists:  "
                + (testFile.exists()
                ? ("true; deleted:  " + testFile.delete())
                : "false"));
        mOut.println("  file created:  " + testFile.createNewFile());
        mOut.println("  file exists:  " + testFile.exists());

        mOut.print("  writing:  \"" + fileName + "\"");
        // No charset is given to the writer or to the reader below, so both use the platform
        // default; characters that charset cannot encode are replaced when written, and the
        // read-back then fails to match.
        BufferedWriter outStream = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(testFile)));
        outStream.write(fileName);
        outStream.close();
        mOut.println("; done");

        mOut.print("  reading:  ");
        BufferedReader inStream = new BufferedReader(
                new InputStreamReader(new FileInputStream(testFile)));
        // The name contains no line break, so the first line holds the whole content that was
        // written.
        String contents = inStream.readLine();
        inStream.close();
        mOut.print("\"" + contents + "\"");
        mOut.println("; matches output:  " + fileName.equals(contents));
    }


    // main

    public static void main(String[] args) {
        try {
            FileEncodingProbe probe = new FileEncodingProbe();
            probe.printUsage();

            // workingDir
            if (args.length >= 1)
                probe.setWorkingDir(new File(args[0]));

            // locales
            List locales;
            if (args.length > 1) {
                // The arguments are copied into a modifiable list; after the first is removed, the
                // rest are locale keys, for example "/tmp/x fr de" gives [fr, de].
                locales = new ArrayList(Arrays.asList(args));
                locales.remove(0); // remove the working dir argument
            } else
                locales = probe.getSupportedLocales();
            // remove drops one "en" if present and add puts it at index 0, so "en" is tested first
            // even when it was not requested.
            locales.remove(Locale.ENGLISH.toString()); // put en first
            locales.add(0, Locale.ENGLISH.toString());

            probe.printEncodingProperties();
            probe.printSampleFileNames(locales);
            probe.initWorkingDir();
            Iterator it = locales.iterator();
            while (it.hasNext()) {
                String locale = (String) it.next();
                probe.testCreateAndReadFile(locale,
                        (String) LANGUAGE_FILE_NAMES.get(locale));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
