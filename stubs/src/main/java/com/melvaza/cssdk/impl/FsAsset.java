/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSExternalAsset;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSVpathAssociatable;

/** An asset named only by its UAI: outside the content server (external), or a vpath with no node yet. */
public class FsAsset extends FsAssociatable implements CSExternalAsset, CSVpathAssociatable {

    private final String mUai;
    private final boolean mExternal;
    private final int mAssetType;

    public FsAsset(CSClient client, String uai, boolean external, int assetType) {
        super(client);
        mUai = uai;
        mExternal = external;
        mAssetType = assetType;
    }

    @Override
    public String getUAI() {
        return mUai;
    }

    @Override
    public boolean isExternal() {
        return mExternal;
    }

    @Override
    public int getAssetType() {
        return mAssetType;
    }

    @Override
    public CSVPath getVPath() {
        return new CSVPath(mUai);
    }

    @Override
    public String toString() {
        return mUai;
    }
}
