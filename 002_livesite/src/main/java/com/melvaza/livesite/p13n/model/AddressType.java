/*
 * Named model type with no members of its own, used as an Address type.
 */
package com.melvaza.livesite.p13n.model;

import com.melvaza.livesite.model.AbstractNamedModel;

public class AddressType extends AbstractNamedModel
{
    // ---------------------------- CONSTANTS-----------------------------
    private static final long serialVersionUID = 1L;
}
