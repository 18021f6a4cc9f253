/* Stand-in for the maker's server utilities, written from the project's callers. */
package com.melvaza.serverutils100.utild;

/** The pool of connections to the utility daemon; the stand-in holds none, so close has nothing to free. */
public final class UtildConnectionPool {

    private static final UtildConnectionPool INSTANCE = new UtildConnectionPool();

    private UtildConnectionPool() {
    }

    public static UtildConnectionPool getInstance() {
        return INSTANCE;
    }

    public void close() {
    }
}
