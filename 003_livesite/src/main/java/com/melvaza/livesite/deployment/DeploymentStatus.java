package com.melvaza.livesite.deployment;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;

import java.util.Collection;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Status object describing the current status of a deployment context.
 */
public interface DeploymentStatus extends XmlEmittable, XmlParseable
{
   /**
    * Returns the ExecutionId for this deploymentContext.
    *
    * @return String identifier
    */
   String getExecutionId();

   /**
    * Returns a collection of deployment service responses indicating the
    * state of processing pertaining to a specific deployment within the
    * parent context.
    *
    * @return DeploymentServiceResponses
    */
   Collection<DeploymentServiceResponse> getResponses();

   /**
    * Returns the current overall status of this deployment context.
    *
    * @return Status
    */
   Status getStatus();

   /** Inner class for status enum. */
   enum Status implements XmlEmittable, XmlParseable
   {
      /** Success. */
      SUCCESS("success", 1),
      
      /** Error. */
      ERROR("error", 2),
      
      /** Waiting. */
      WAITING("waiting", 8),
      
      /** Invalid. */
      INVALID("invalid", 16),
      
      /** Running. */
      RUNNING("running", 4);

      /** The status mName. */
      private String mName;

      /** The status mCode. */
      private int mCode;

      /** Element name. */
      private static final String ELEMENT_NAME = "Status";

      /** Attribute code. */
      private static final String ATTRIB_CODE = "Code";

      /**
       * Constructs a new status.
       * @param name Name for the status
       * @param code Code for the status.
       */
      Status(String name, int code)
      {
         // The codes are powers of two, but the declaration order differs (RUNNING, code 4, is
         // declared last). Therefore ordinal() does not match the code, so use getCode and
         // fromCode.
         mName = name;
         mCode = code;
      }

      /**
       * Returns the label for this status
       * @return the label for this status
       */
      public String getName()
      {
         return mName;
      }

      /**
       * Returns the status of the object
       * @return the status of the object
       */
      public int getCode()
      {
         return mCode;
      }

      /**
       * Generates an enum value from the given status code.
       *
       * @param code Status code
       * @return Status
       */
      public static Status fromCode(int code)
      {
         // Only the five exact codes are accepted. A combined value such as 3 throws
         // RuntimeException.
         switch (code)
         {
            case 1:
               return SUCCESS;
            case 2:
               return ERROR;
            case 4:
               return RUNNING;
            case 8:
               return WAITING;
            case 16:
               return INVALID;
            default:
               throw new RuntimeException("Invalid status code: " + code);
         }
      }

      /**
       * @see XmlEmittable#toElement
       */
      @Override
      public Element toElement()
      {
         // The default element name is "Status". The other overload lets callers embed a status
         // under a different tag.
         return toElement(ELEMENT_NAME);
      }

      /**
       * Creates an element with the given name holding this status.
       *
       * @param name Element name
       * @return Element
       */
      public Element toElement(String name)
      {
         // For example, ERROR is emitted as <Status Code="2">error</Status>.
         Element e = DocumentHelper.createElement(name);
         e.addAttribute(ATTRIB_CODE, Integer.toString(mCode));
         e.setText(mName);
         return e;
      }

      /**
       * @see XmlParseable#parse
       */
      public void parse(Element root)
      {
         // The constants are shared, so parsing changes none of them; fromCode gives the status
         // that an element's Code describes.
      }
   }
}
