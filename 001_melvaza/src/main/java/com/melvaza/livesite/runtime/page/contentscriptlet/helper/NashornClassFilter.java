package com.melvaza.livesite.runtime.page.contentscriptlet.helper;

import java.util.ArrayList;
import java.util.List;

import org.openjdk.nashorn.api.scripting.ClassFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * the filter is used to determine whether Java classes are exposed to Nashorn scripts
 * 
 */
public class NashornClassFilter implements ClassFilter
{

   protected static transient Log logger = LogFactory.getLog(NashornClassFilter.class);

   // fields
   private List<String> exposedClasses;

   /**
    * Takes class names separated by ";". Empty segments, such as those from ";;" or a trailing
    * ";", are skipped, and the other entries are trimmed.
    */
   public NashornClassFilter(String exposedClassesString)
   {
      StringBuilder sb = new StringBuilder();

      String[] classes = exposedClassesString.split(";");
      exposedClasses = new ArrayList<String>();

      for (String clazz : classes)
      {
         if (!clazz.isEmpty())
         {
            clazz = clazz.trim();
            sb.append(clazz + ";");
            exposedClasses.add(clazz);
         }
      }
      logger.info("Create NashornClassFilter, exposed-classes=" + sb.toString());
   }

   //
   // implements the Interface ClassFilter
   // by implementing this method one can decide which class is visible to scripts.
   @Override
   public boolean exposeToScripts(String classPath)
   {
      // whitelist by class name
      boolean result = exposedClasses.contains(classPath);
      // Only denials are logged. The match is exact and case-sensitive, with no wildcards.
      if (!result)
      {
         logger.info("exposeToScripts=" + result + " classpath=" + classPath);
      }
      return result;
   }
}
