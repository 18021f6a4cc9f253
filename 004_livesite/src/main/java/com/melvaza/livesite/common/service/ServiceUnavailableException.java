package com.melvaza.livesite.common.service;

/**
 * Exception used to propagate a 'service is unavailable' message.
 */
public class ServiceUnavailableException extends RuntimeException
{
   /**
    * Serial version UID.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Service object which cannot be used.
    */
   private Service mService;

   /**
    * Constructor.
    * 
    * @param service Service object which cannot be used.
    */
   public ServiceUnavailableException(Service service)
   {
      mService = service;
   }

   /**
    * Constructor.
    * 
    * @param service Service object which cannot be used.
    * @param message Exception message.
    */
   public ServiceUnavailableException(Service service, String message)
   {
      super(message);
      mService = service;
   }

   /**
    * Constructor.
    * 
    * @param service Service object which cannot be used.
    * @param cause Exception which caused this one to be created.
    */
   public ServiceUnavailableException(Service service, Throwable cause)
   {
      super(cause);
      mService = service;
   }

   /**
    * Constructor.
    * 
    * @param service Service object which cannot be used.
    * @param message Exception message.
    * @param cause Exception which caused this one to be created.
    */
   public ServiceUnavailableException(Service service, String message, Throwable cause)
   {
      super(message, cause);
      mService = service;
   }

   /**
    * Returns the service object which cannot be used.
    * 
    * @return Service object which cannot be used.
    */
   public Service getService()
   {
      return mService;
   }
}
