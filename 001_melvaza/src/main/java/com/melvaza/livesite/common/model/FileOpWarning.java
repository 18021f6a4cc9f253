package com.melvaza.livesite.common.model;

/**
 * <p>
 * Title: File operation Warning
 * </p>
 * 
 * <p>
 * Description: This is a Bean class to model a file operation warning.
 * </p>
 * 
 * 
 */
public class FileOpWarning
{
   /**
    * No equals or hashCode is defined, so a set of warnings compares by identity and keeps every
    * instance, even when the fields are equal.
    */
   private String name;

   private String vpath;

   private String reason;

   public FileOpWarning() {
   }

   public FileOpWarning(String name, String vpath, String reason)
   {
      this.name = name;
      this.vpath = vpath;
      this.reason = reason;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getVpath()
   {
      return vpath;
   }

   public void setVpath(String vpath)
   {
      this.vpath = vpath;
   }

   public String getReason()
   {
      return reason;
   }

   public void setReason(String reason)
   {
      this.reason = reason;
   }

}
