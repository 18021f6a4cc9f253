package com.melvaza.livesite.migration.v3100_to_v3110;

import com.melvaza.livesite.migration.Migrator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public abstract class BaseMigrator implements Migrator
{
	/**
	 * Logger for this class
	 */
	protected final Log mLogger = LogFactory.getLog(getClass());	
	
	private static final String REPLICANT_SOURCE_ATTRIB = "ReplicantSourceID";
  
  protected void convertReplicantSource(Element root, String suffix) {
    // Only descendants of the given element are searched (.//), so one suffix applies to one
    // subtree at a time.
    List nodes = root.selectNodes(".//*[@" + REPLICANT_SOURCE_ATTRIB + "]");
    // A set is used so that a source referenced many times is looked up and rewritten only once.
    Set replicantSourses = new HashSet();
    for (Iterator iter = nodes.iterator(); iter.hasNext();) {
      Element element = (Element)iter.next();
      
      if (mLogger.isDebugEnabled()) {
        mLogger.debug(element.asXML());
      }
      
      String replicantSourceID = element.attributeValue(REPLICANT_SOURCE_ATTRIB);
      // For example, ReplicantSourceID="12" with suffix "_P" gives CloneGroupID="12_P".
      String cloneGroupID = replicantSourceID + suffix;
      replicantSourses.add(replicantSourceID);
      
      // A null value makes dom4j remove the attribute, so the old reference is replaced rather
      // than kept alongside the new one.
      element.addAttribute(REPLICANT_SOURCE_ATTRIB, null);
      element.addAttribute("CloneGroupID",  cloneGroupID);
      
      if (mLogger.isDebugEnabled()) {
        mLogger.debug(element.asXML());
      }
    }

    for (Iterator iter = replicantSourses.iterator(); iter.hasNext();) {
      String replicanteSourceID = (String) iter.next();
      // Unlike the first query, this one starts at the document root, so the source element may
      // lie outside the subtree being converted. The source with ID='12' also gets
      // CloneGroupID="12_P", matching the elements that refer to it.
      Element e = (Element)root.selectSingleNode("//*[@ID='"+replicanteSourceID+"']");
      if (e == null) {
        // A dangling reference is logged and skipped. The referring elements still keep their new
        // CloneGroupID.
        mLogger.warn("No element found with ID " + replicanteSourceID);
        continue;
      }
      if (mLogger.isDebugEnabled()) {
        mLogger.debug(e.asXML());
      }
      
      e.addAttribute(REPLICANT_SOURCE_ATTRIB, null);
      e.addAttribute("CloneGroupID",  replicanteSourceID + suffix);
      
      if (mLogger.isDebugEnabled()) {
        mLogger.debug(e.asXML());
      }
    }
  }
  
  protected void addComponentSegmentHierarchy(Element parent, Element data, Element properties) {
    // Detaching comes first because dom4j refuses to add a node that still has a parent.
    data.detach();
    properties.detach();
    
    // A new Segments element is appended as the last child of parent and holds one Segment with ID
    // 0. Data is added before Properties, which fixes their order inside it.
    Element segment = parent.addElement("Segments").addElement("Segment");
    segment.addAttribute("ID", "0");
    segment.add(data);
    segment.add(properties);
  }
}
