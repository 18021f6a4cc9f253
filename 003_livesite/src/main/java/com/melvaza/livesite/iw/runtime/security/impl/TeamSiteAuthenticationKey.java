package com.melvaza.livesite.iw.runtime.security.impl;

import com.melvaza.livesite.common.security.Cipher;
import com.melvaza.livesite.runtime.security.AuthenticationKey;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TeamSiteAuthenticationKey is the TeamSite implementation of the
 * AuthenticationKey class.
 */
public class TeamSiteAuthenticationKey implements AuthenticationKey {

    /** The log */
    private static final Log LOGGER =
            LogFactory.getLog(TeamSiteAuthenticationKey.class);
    
    /** KEY_PATTERN is a regular expression used to pull apart the authentication
     * key text */
    private static final Pattern KEY_PATTERN = Pattern.compile("^([0-9]+)L(.*)$", 
            Pattern.CASE_INSENSITIVE);

    /** The user login name associated with this authentication key */
    private String mUserLogin;

    /** The authentication key as text */
    private String mKeyText;

    /**
     * create is a static method used to create a new instance of an
     * AuthenticationKey. The key text is composed of the length of the base64
     * login, the letter L, the TeamSite user login in base64 and the user
     * login in encrypted base64.
     *
     * @param pCipher      the cipher instance
     * @param pLogin       the login name
     * @return AuthenticationKey
     */
    public static AuthenticationKey create(Cipher pCipher, String pLogin) {

        TeamSiteAuthenticationKey result = null;
        
        // get the base64 encoded login used in the key text
        String base64Login = null;

        try {
            base64Login = Base64.getEncoder().encodeToString(
                    pLogin.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            // Every Java platform is required to support UTF-8, so this is not expected in
            // practice.
            throw new RuntimeException("Invalid encoding: UTF-8", uee);
        }

        // build the key text from the cipher and user login
        int length = base64Login.length();
        // Worked example: login "admin" encodes to "YWRtaW4=", length 8, so the text begins
        // "8LYWRtaW4=" and is followed by the cipher's base64 output for "admin". The length
        // prefix is how parse finds where the plain part ends, because base64 can itself contain
        // digits and the letter L.
        StringBuffer keyText = new StringBuffer().append(length).append("L")
                .append(base64Login).append(pCipher.encrypt64(pLogin));

        // so far so good, build the return value
        result = new TeamSiteAuthenticationKey();
        result.setUserLogin(pLogin);
        result.setKeyText(keyText.toString());

        return result;
    }

    /**
     * parse is a static method used to create a new instance of an
     * AuthenticationKey from the text value.
     *
     * @param pCipher the cipher instance
     * @param pKeyText the text to parse
     * @return AuthenticationKey
     */
    public static AuthenticationKey parse(Cipher pCipher, String pKeyText) {

        TeamSiteAuthenticationKey result = null;

        // split the text into the login length and the rest of the key
        Matcher m = KEY_PATTERN.matcher(pKeyText);

        // The separator matches "L" or "l" because the pattern is case-insensitive. Text that does
        // not start with digits followed by it yields null.
        if (m.matches()) {
            // A digit run beyond int range, a length larger than the remaining text or invalid
            // base64 is treated as an invalid key and yields null.
            int base64LoginLength = 0;
            String cipherPlusBase64Login = m.group(2);

            // get the base64 encoded login
            String base64Login = null;

            try {
                base64LoginLength = Integer.parseInt(m.group(1));
                // base64Login ends up holding the decoded plain login, which is what is compared
                // with the decrypted text below.
                base64Login = new String(Base64.getDecoder().decode(
                        cipherPlusBase64Login.substring(0, base64LoginLength)),
                        "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                throw new RuntimeException("Invalid encoding: UTF-8", uee);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("parse: invalid login length or encoding.  missing or invalid authentication key.");
                }
                return null;
            }

            // decrypt the encrypted64 login
            String decryptedLogin = pCipher.decrypt64(
                    cipherPlusBase64Login.substring(base64LoginLength));

            // verify login matches decrypted value
            if (base64Login.equals(decryptedLogin)) {
                // A key is returned only when the plain half and the encrypted half carry the same
                // login. The original text is stored unchanged as the key text.
                result = new TeamSiteAuthenticationKey();
                result.setUserLogin(decryptedLogin);
                result.setKeyText(pKeyText);
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("parse: decrypted value invalid.  missing or invalid authentication key.");
            }
        } else {
            // error on match, invalid format
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("parse: error during format check. missing or invalid authentication key.");
            }
        }

        return result;
    }

    /**
     * getUserLogin returns the user login associated with this key
     *
     * @return String
     */
    @Override
    public String getUserLogin() {
        return mUserLogin;
    }

    /**
     * setUserLogin set the user login associated with this key
     *
     * @param pUserLogin
     */
    public void setUserLogin(String pUserLogin) {
        mUserLogin = pUserLogin;
    }

    /**
     * getKeyText returns the string value of the authentication key
     *
     * @return String
     */
    public String getKeyText() {
        return mKeyText;
    }

    /**
     * setKeyText set the string value of the authentication key
     *
     * @param pKeyText
     */
    public void setKeyText(String pKeyText) {
        mKeyText = pKeyText;
    }

    /**
     * equals determines if the key instance is the same as the passed in
     * object.
     *
     * @param obj the object to determine if equal to this
     * @return boolean
     */
    @Override
    public boolean equals(Object obj) {

        boolean result = false;

        // Keys are equal only when this key's login is non-null and equals the other's, and both
        // key texts are equal or both are null. Two keys without a login are never equal.
        if (obj instanceof TeamSiteAuthenticationKey) {
            TeamSiteAuthenticationKey that = (TeamSiteAuthenticationKey) obj;

            if ((getUserLogin() != null)
                    && (getUserLogin().equals(that.getUserLogin()))
                    && (((getKeyText() == null) && (that.getKeyText() == null))
                        || ((getKeyText() != null) && (getKeyText().equals(that.getKeyText()))))) {
                result = true;           
            }
        }

        return result;
    }

    /**
     * hashCode returns a hash consistent with equals.
     *
     * @return int
     */
    @Override
    public int hashCode() {
        return Objects.hash(getUserLogin(), getKeyText());
    }
}
