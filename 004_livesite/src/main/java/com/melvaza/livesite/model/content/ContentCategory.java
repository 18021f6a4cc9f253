/*
 * A taxonomy Node subclass that adds no fields or behavior.
 */
package com.melvaza.livesite.model.content;

import com.melvaza.livesite.model.taxonomy.Node;

public class ContentCategory extends Node {

    private static final long serialVersionUID = 1L;
    
}
