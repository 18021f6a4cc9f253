/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.factory;

import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import com.melvaza.cssdk.access.CSAuthorizationException;
import com.melvaza.cssdk.access.CSExpiredSessionException;
import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSContext;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.impl.Repository;

/**
 * Gives clients of the content server: by user name and password (a password is checked only where
 * users.properties gives one), by the session string of an open session, or for a trusted user.
 * Sessions last a day.
 */
public class CSFactory {

    private static final long SESSION_MILLIS = 24L * 60 * 60 * 1000;

    private final Properties mProperties;

    public CSFactory() {
        this(new Properties());
    }

    protected CSFactory(Properties properties) {
        mProperties = properties;
    }

    public static CSFactory getFactory(Properties properties) {
        return new CSFactory(properties);
    }

    public CSClient getClient(String user, String role, String password, Locale locale, String appContext, String serverName)
            throws CSException {
        String expected = Repository.setting("user." + user + ".password");
        // Any password passes here when no password setting exists for the user, unlike the SDK,
        // whose server always authenticates the login.
        if (!Repository.userExists(user) || (expected != null && !expected.equals(password))) {
            throw new CSAuthorizationException(1, "login failed for " + user);
        }
        // The role argument is dropped and never reaches the client, unlike the SDK, where the
        // login role becomes the client's role.
        return client(user, Repository.openSession(user), locale, appContext, serverName);
    }

    public CSClient getClient(String sessionString, Locale locale, String appContext, String serverName) throws CSException {
        String user = Repository.sessionUser(sessionString);
        if (user == null) {
            throw new CSExpiredSessionException(2, "no open session " + sessionString);
        }
        return client(user, sessionString, locale, appContext, serverName);
    }

    public CSClient getClientForTrustedUser(String user, String role, Locale locale, String appContext, String serverName)
            throws CSException {
        if (!Repository.userExists(user)) {
            throw new CSAuthorizationException(1, "no such user " + user);
        }
        return client(user, Repository.openSession(user), locale, appContext, serverName);
    }

    private CSClient client(String user, String session, Locale locale, String appContext, String serverName) {
        String server = (serverName != null) ? serverName : mProperties.getProperty("serverName", "localhost");
        return new CSClient(new CSUser(user),
                new CSContext(session, locale, appContext, server, new Date(System.currentTimeMillis() + SESSION_MILLIS)));
    }
}
