package com.melvaza.livesite.iw.runtime.security.impl;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.common.security.Cipher;
import com.melvaza.livesite.runtime.security.AuthenticationKey;
import com.melvaza.livesite.runtime.security.AuthenticationKeyFactory;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TeamSiteAuthenticationKeyFactory is the TeamSite implementation of the
 * AuthenticationKeyFactory.
 */
public class TeamSiteAuthenticationKeyFactory implements AuthenticationKeyFactory {

    /** The log */
    private static final Log LOGGER =
            LogFactory.getLog(TeamSiteAuthenticationKeyFactory.class);

    /** The cipher */
    private Cipher mCipher;

    /** The file from which the cipher is constructed */
    private File mCipherKeyFile;

    /**
     * @see com.melvaza.livesite.runtime.security.AuthenticationKeyFactory#getInstance(java.lang.Object)
     */
    @Override
    public AuthenticationKey getInstance(Object pKeySource) {

        AuthenticationKey result = null;

        // The cipher check comes first, so an uninitialised factory throws for any argument,
        // including an unsupported type.
        if (mCipher != null) {
            // String sources are parsed and may yield null. CSUser sources yield a new key built
            // from the user's name.
            if (pKeySource instanceof String) {
                // parse the string to generate an AuthenticationKey instance
                result = TeamSiteAuthenticationKey.parse(mCipher,
                        (String) pKeySource);
            } else if (pKeySource instanceof CSUser) {
                // create a key for the user's login name
                result = TeamSiteAuthenticationKey.create(mCipher,
                        ((CSUser) pKeySource).getName());
            } else {
                throw new IllegalArgumentException(
                        "Invalid parameter class: " + pKeySource.getClass().getName() 
                        + ". The getInstance method accepts CSUser and String only.");
            }
        } else {
            throw new RuntimeException("Cipher was not initialized; this "
                    + "AuthenticationKeyFactory's init method must be called "
                    + "prior to use.");
        }

        return result;
    }

    
    /**
     * init is called after this factory's properties have been set. This 
     * method reads the cipher key file contents into a String and passes
     * this String to the init(String) method which obtains and stores 
     * the Cipher instance in an internal instance variable.
     */
    public void init() {

        // read the cipher key file contents
        File cipherKeyFile = getCipherKeyFile();

        // A missing, unreadable or unset file fails at once with a RuntimeException instead of
        // leaving the factory without a cipher, which would only make getInstance throw later.
        if ((cipherKeyFile != null) 
                && (cipherKeyFile.exists()) && (cipherKeyFile.canRead())) {
            try {
                // The whole file content, as read, becomes the cipher key. init(String) can also
                // be called directly to bypass the file.
                String cipherKey = FileUtil.readText(cipherKeyFile);
                init(cipherKey);

                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("init: successfully initialized AuthenticationKeyFactory.");
                }
            } catch (IOException ioe) {
                throw new RuntimeException("Error while initializing AuthenticationKeyFactory.  "
                        + "Could not read cipher key file: " + cipherKeyFile.getAbsolutePath(), ioe);
            }
        } else {
            throw new RuntimeException("Error while initializing AuthenticationKeyFactory. "
               + "Missing or unreadable cipher key file: " 
                    + (cipherKeyFile != null ? cipherKeyFile.getAbsolutePath() : "null"));
        }
    }

    /**
     * init builds a Blowfish cipher from the given key and stores the Cipher
     * instance in an internal instance variable.
     */
    public void init(String pCipherKey) {
        // Each call replaces the previous cipher, so keys made with a different key text will no
        // longer parse afterwards.
        mCipher = Cipher.getBlowFishCipher(pCipherKey);
    }

    /**
     * getCipherKeyFile returns the file from which the cipher key is read.
     */
    public File getCipherKeyFile() {
        return mCipherKeyFile;
    }

    /**
     * setCipherKeyFile sets the file from which the cipher key is read.
     *
     * @param pCipherKeyFile
     */
    public void setCipherKeyFile(File pCipherKeyFile) {
        mCipherKeyFile = pCipherKeyFile;
    }

    /**
     * getCipher returns this factory's cipher instance
     *
     * @return Cipher
     */
    public Cipher getCipher() {
        return mCipher;
    }
}
