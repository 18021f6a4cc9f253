/* Stand-in for the content query service client, written from the project's callers. */
package com.melvaza.wcm.lscs;

import java.util.Properties;

/** Makes clients. The properties (lscs.host, lscs.port, ...) name a server; the stand-in answers from files. */
public class Factory {

    public Client getClient(Properties properties) {
        return new Client(properties);
    }
}
