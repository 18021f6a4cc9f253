/* Stand-in for the deployment server's web service client (a server that commands other machines), written from the project's callers. */
package com.melvaza.opendeploy.web.service.types;

public class CSVersion {

    private final String mAuxInfo;
    private final int mMajorNumber;
    private final int mMinorNumber;

    public CSVersion(String auxInfo, int majorNumber, int minorNumber) {
        mAuxInfo = auxInfo;
        mMajorNumber = majorNumber;
        mMinorNumber = minorNumber;
    }

    public String getAuxInfo() { return mAuxInfo; }
    public int getMajorNumber() { return mMajorNumber; }
    public int getMinorNumber() { return mMinorNumber; }
}
