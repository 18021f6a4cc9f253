/*
 * Hands out a new content client for each call, built from the shared service properties and
 * carrying the caller's session string. Client creation runs while holding the lock on
 * mProperties, so callers of this method build clients one at a time, and the key removal in the
 * finally block happens before the next caller starts.
 */
package com.melvaza.livesite.lscs;

import com.melvaza.livesite.content.CSSessionAware;
import com.melvaza.livesite.content.ContentService;
import com.melvaza.wcm.lscs.Client;
import com.melvaza.wcm.lscs.Factory;

import java.util.Properties;

/**
 * Content service that applies the session string of the given session-aware object to each new client.
 */
public class PreviewContentServices extends ContentService {

  public Client getContentClient(CSSessionAware csSessionAware) {
    Client client;
    synchronized (mProperties) {
      try {
        // new Properties(mProperties) uses the shared set as defaults, so any lookup that misses
        // the per-request set falls through to mProperties. Nothing is written to the per-request
        // set here.
        final Properties perRequestProperties = new Properties(mProperties);
        client = new Factory().getClient(perRequestProperties);

        if (mLogger.isDebugEnabled()) {
          mLogger.debug("Applying session string " + csSessionAware.getCSSessionId());
        }
        client.setSessionString(csSessionAware.getCSSessionId());
      } finally {
        // This runs whether or not client creation or setSessionString throws, so each call leaves
        // the shared properties without an lscs.sessionstring key.
        mProperties.remove("lscs.sessionstring");
      }
    }
    return client;
  }
}
