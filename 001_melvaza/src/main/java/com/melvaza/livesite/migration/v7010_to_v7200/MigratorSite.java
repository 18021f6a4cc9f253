package com.melvaza.livesite.migration.v7010_to_v7200;

import org.dom4j.Element;

/*
 	<G11N?> *optional
  		<Locale/>
  		<MasterSite Id="{master site id}"/>
  	</G11N?>
 <Deployment?>
  <TargetName/>? ("LiveSiteRuntime" or "destinationDir")
 </Deployment?>
 */
public class MigratorSite extends BaseMigrator {
	public static final String VERSION_FROM = "7.0.1.0";
	public static final String VERSION_TO = "7.2.0.0";
	
	@Override
	public String getFromVersion() {
		return (VERSION_FROM);
	}

	@Override
	public String getToVersion() {
		return (VERSION_TO);
	}

	@Override
    @SuppressWarnings("unchecked")
	public Element migrate(Element root) {
		// Globalization is built only when absent; an existing one is not checked for Locale or
		// MasterSite.
		Element g11n = root.element("Globalization");
		if (g11n == null) {
			g11n = root.addElement("Globalization");
			// add locale - value not used, just meets schema
			g11n.addElement("Locale");
			// <MasterSite Id="{master site id}"/>
			String id = root.attributeValue("ID");
			// Copies the root ID attribute; if ID is absent, dom4j skips a null attribute value.
			g11n.addElement("MasterSite").addAttribute("Id", id);
		}
		Element deployment = root.element("Deployment");
		// Deployment is optional; TargetName is only checked when a Deployment element exists.
		if (deployment != null) {
			Element targetName = deployment.element("TargetName");
			if (targetName == null) {
				deployment.addElement("TargetName").setText("LiveSiteRuntime");
			}
		}
		return root;
	}
}
