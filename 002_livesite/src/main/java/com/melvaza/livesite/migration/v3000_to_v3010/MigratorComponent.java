/*
 * Rewrites a component element in place: it gets a fresh ID attribute, loses any Roles child, and
 * gains a Locks block whose three sections all start unlocked.
 */
package com.melvaza.livesite.migration.v3000_to_v3010;

import com.melvaza.livesite.common.util.UniqueIDGenerator;

import org.dom4j.Element;

/**
 * Migrator for Component XML
 */
public class MigratorComponent extends BaseMigrator {

	/**
	 * {@inheritDoc}
	 */
	public Element migrate(final Element root) {
		// An existing ID is overwritten, since dom4j's addAttribute replaces an attribute of the
		// same name.
		root.addAttribute("ID", Long.toString(UniqueIDGenerator.newID()));
		// Get /Component/Roles element
		Element e = root.element("Roles");
		if(null != e) {
			// Remove /Component/Roles
			root.remove(e);
		}
		// Create the new Locks element
		Element locks = root.addElement("Locks");
		locks.addElement("ContainerProperties").addAttribute("locked", Boolean.FALSE.toString());
		locks.addElement("Properties").addAttribute("locked", Boolean.FALSE.toString());
		locks.addElement("Data").addAttribute("locked", Boolean.FALSE.toString());
		return root;
	}
}
