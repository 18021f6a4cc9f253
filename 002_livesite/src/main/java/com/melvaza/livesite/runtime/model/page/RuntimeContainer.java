package com.melvaza.livesite.runtime.model.page;

import com.melvaza.livesite.model.page.ContainerProperties;

import java.io.Serializable;

import org.dom4j.Element;

/**
 * Holds the container metadata created from the published
 * page in the runtime store.
 */
public class RuntimeContainer extends ContainerProperties implements Serializable
{
  /****************************************************************************/
  /* Serializable Members                                                     */
  /****************************************************************************/
  
  private static final long serialVersionUID = 1L;
  
  /****************************************************************************/
  /* Members                                                                  */
  /****************************************************************************/

  /**
   * Component ID contained in this container.
   */
  private String                  mComponentID = "0";

  /****************************************************************************/
  /* Creation                                                                 */
  /****************************************************************************/
  

  /**
   * Create a new container instance from the xml document provided. 
   * @param node - xml document containing properties
   * @param id - Container ID 
   */
  public RuntimeContainer(Element node, String id)
  {
    // The id is set after the superclass constructor has read the XML, so the given id replaces
    // any id set during that reading. This applies to both constructors.
    super(node);
    setID(id);
  }
  
  /**
   * Create a new container instance from the string containing xml. 
   * @param node - xml document containing properties
   * @param id - Container ID 
   */
  public RuntimeContainer(String node, String id)
  {
    super(node);
    setID(id);
  }

  /****************************************************************************/
  /* Get/Set                                                                  */
  /****************************************************************************/

  /**
   * Set the component ID for this container
   * @param compId - component ID
   */
  public void setComponentID(String compId)
  {
    // No check is made on the value. Until this is called, the component id stays "0".
    mComponentID = compId;
  }

  /**
   * Get the component ID for this container.
   * @return String
   */
  public String getComponentID()
  {
    return mComponentID;
  }
  
  /****************************************************************************/
  /* Overrides                                                                */
  /****************************************************************************/

  
  /**
   * Debug string for container and properties
   */
  public String toString()
  {
    // Produces the component id line and then the superclass output. For example, the default id
    // gives "componentID[0]\n" followed by the container properties.
    StringBuffer buff = new StringBuffer();
    buff.append("componentID[" + mComponentID + "]\n");
    buff.append(super.toString());
    
    return buff.toString();
    
  }
}
