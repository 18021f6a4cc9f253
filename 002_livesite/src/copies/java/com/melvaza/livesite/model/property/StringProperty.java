package com.melvaza.livesite.model.property;

import com.melvaza.livesite.model.PropertyParentIfc;

import java.util.List;

import org.dom4j.Element;

/**
 * <p/> A property with a single string value.
 */
public class StringProperty extends Property {
    private static final long serialVersionUID = 1L;

    public StringProperty(PropertyParentIfc parent, Element element) {
        super(parent, element);
    }

    public StringProperty(Replicant r) {
        super(r);
    }

    /*
      * First apply the property validation functions in use by all Property
      * Classes, then do further validation based on the requirement to ensure that the String
      * property has an appropriate length and only contains allowed characters.
      */
    public void validate(List l) {
        // The later checks run only when validateMask passes. Otherwise no further errors are
        // added here.
        if (validateMask(l)) {
            super.validate(l);
            validateMinMax(l);
            // compare the length of the value to the Min and Max values
            String val = getValue();
            maskValue(val, l);
            String min = getMin();
            String max = getMax();
            // Min and Max bound the character length of the value. They are parsed as floats, an
            // empty string means no bound, and both limits are inclusive. For example, Min "3"
            // with value "ab" adds minexceed.
            if (min.length() > 0) {
                float minf = Float.parseFloat(min);
                if (minf > val.length()) {
                    l.add(new PropertyError(new String[] { getID() }, "ComponentProperties.Error.Validation.minexceed"));
                }
            }
            if (max.length() > 0) {
                float maxf = Float.parseFloat(max);
                if (maxf < val.length()) {
                    l.add(new PropertyError(new String[] { getID() }, "ComponentProperties.Error.Validation.maxexceed"));
                }
            }
        }
    }
}
