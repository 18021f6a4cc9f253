/* Stand-in for Saxon-PE's configuration (not on any registry): Saxon-HE's, with no licensed feature. */
package com.saxonica.config;

import java.io.BufferedReader;

import net.sf.saxon.Configuration;

public class ProfessionalConfiguration extends Configuration {

    public static ProfessionalConfiguration newConfiguration() {
        return new ProfessionalConfiguration();
    }

    /** The key is not read: this stand-in grants nothing. */
    public void supplyLicenseKey(BufferedReader reader) {
    }

    @Override
    public boolean isLicensedFeature(int feature) {
        return false;
    }
}
