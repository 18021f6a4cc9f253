/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.access;

/** One principal holding one role. */
public class CSPermissionEntry {

    private final CSPrincipal mPrincipal;
    private final CSRole mRole;

    public CSPermissionEntry(CSPrincipal principal, CSRole role) {
        mPrincipal = principal;
        mRole = role;
    }

    public CSPrincipal getPrincipal() {
        return mPrincipal;
    }

    public CSRole getRole() {
        return mRole;
    }
}
