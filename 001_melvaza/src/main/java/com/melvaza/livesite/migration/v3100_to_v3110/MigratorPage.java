package com.melvaza.livesite.migration.v3100_to_v3110;

import com.melvaza.livesite.migration.AdaptiveMigrationFactory;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class MigratorPage extends BaseMigrator {
	public static final String VERSION_FROM = "3.1.0.0";
	public static final String VERSION_TO = "3.1.1.0";
	
	@Override
	public String getFromVersion() {
		return (VERSION_FROM);
	}

	@Override
	public String getToVersion() {
		return (VERSION_TO);
	}

	@Override
	public Element migrate(Element root) {
		// Matches Component elements under the Page_Content children of root; when none match, the
		// loop is skipped and root is returned untouched.
		List<Node> nodes = root.selectNodes("Page_Content/Component");
		for (Node node : nodes) {
			Element component = (Element)node;
			component = AdaptiveMigrationFactory.migrate(component);
		}
		return root;
	}
}
