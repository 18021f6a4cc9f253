/*
 * Hibernate column type for Experiment.PublishAction, passing that enum class to the generic
 * EnumUserType base that the optimost mappings share.
 */
package com.melvaza.livesite.optimost.hibernate.usertype;

import com.melvaza.livesite.hibernate.usertype.EnumUserType;
import com.melvaza.livesite.optimost.model.Experiment;

public class PublishActionUserType extends EnumUserType<Experiment.PublishAction> {
    public PublishActionUserType() {
        super(Experiment.PublishAction.class);
    }
}
