package com.melvaza.livesite.common.struts;

import org.apache.struts.util.MessageResources;
import org.apache.struts.util.MessageResourcesFactory;

public class XMLMessageResourcesFactory extends MessageResourcesFactory
{
   private static final long serialVersionUID = 1L;

   /**
    * Create a new <code>XMLMessageResources</code> instance
    * @param config configuration string passed to the resources
    * @return XMLMessageResources instance
    */
   public MessageResources createResources(String config)
   {
      // Each call yields a new instance that re-reads the stylesheet and English messages. The
      // config string is only passed to the base class and logged.
      return new XMLMessageResources(this, config);
   }

}
