/*
 * Lets Hibernate map Experiment.Error values by handing that enum class to the generic
 * EnumUserType base.
 */
package com.melvaza.livesite.optimost.hibernate.usertype;

import com.melvaza.livesite.hibernate.usertype.EnumUserType;
import com.melvaza.livesite.optimost.model.Experiment;

public class ErrorUserType extends EnumUserType<Experiment.Error> {
    public ErrorUserType() {
        super(Experiment.Error.class);
    }
}
