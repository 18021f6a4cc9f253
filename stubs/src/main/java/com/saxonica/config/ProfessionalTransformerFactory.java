/* Stand-in for Saxon-PE's transformer factory (not on any registry): Saxon-HE's on the given configuration. */
package com.saxonica.config;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;

public class ProfessionalTransformerFactory extends TransformerFactoryImpl {

    public ProfessionalTransformerFactory(Configuration configuration) {
        super(configuration);
    }
}
