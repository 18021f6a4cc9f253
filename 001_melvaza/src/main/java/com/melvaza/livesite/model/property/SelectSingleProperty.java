package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.system.Constants;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * This class represents a property that allows for the selection of a single item out of many choices.  This
 * subclass adds the responosiblity of ensuring only a single item is ever "selected".
 *
 */
public class SelectSingleProperty extends BaseSelectProperty
{
   /**
    * Must change whenever the serialized form of this class changes in an incompatible way.
    */
   private static final long serialVersionUID = 1L;
    
   /**
    * Constructor.
    *
    * @param parent  the parent component of the property
    *
    * @param element The XML root node for the property
    *
    */
   public SelectSingleProperty( PropertyParentIfc parent, Element element )
   {
      super( parent, element );
   }


   /**
    * Constructor that accepts a Dom4j Element that represents a "Datum" node.
    */
   public SelectSingleProperty( Replicant r )
   {
      super( r );
   }


   /**
    * Get lists of fully populated Option objects.
    * @return SelectOption[] - all the options for this property
    */
   public SelectOption[] getOptions()
   {
      SelectOption[] options = super.getOptions();

      // The defaulting below runs only for external options, and only when there is at least one
      // option, so options[0] is never read from an empty array.
      if( getIsExternal() && 0 != options.length )
      {
         // first attempt to select the current value.
         String selectedValue = getValue();
         boolean foundSelected = false;

         // The loop stops at the first option whose value matches, so it flags at most one option
         // even if several share that value.
         for( int x = 0; x < options.length && !foundSelected; x++ )
         {
            if( options[x].getValue().equals( selectedValue ) )
            {
               options[x].setIsSelected( true );
               foundSelected = true;
            }
         }

         // If no 'Selected' attribute matched the current property value - 
         // default to the first one in the list.
         if( !foundSelected )
         {
            // Default the selection to the first item                      
            options[0].setIsSelected( true );
            String value = options[0].getValue();
            String label = options[0].getLabel();

            // this will _NOT_ be guaranteed to give the current value.
            setValue( value, label );
            // Records that the value was chosen here rather than by a user; both setValue methods
            // then report a change so the default gets stored.
            mIsAutoUpdated = true;
         }
      }

      return options;
   }


   /**
    * Return the selected value.  There should only ever be one selected.
    *
    * @return String - the selected value, or empty string if none is found
    */
   public String getValue()
   {
      // fetch the only one that has been marked as "Selected".
      Element selected = (Element) mElement.selectSingleNode( "Option[@Selected='" + Constants.TRUE + "']" );

      return null != selected ? selected.element( "Value" ).getText() : "";
   }


   /**
    * Set the value for the property.
    *
    * @param value String - the selected value to set
    *
    * @param label Sting - the label associated with the selected value
    */
   public boolean setValue( String value, String label )
   {
      boolean isChanged = false;

      // if there is a single 'Option' node, then use it.  If not, then create one.
      Element nodeOption = mElement.element( "Option" );

      if( null == nodeOption )
      {
         // A new Option starts Selected with empty Display and Value, so the comparison below sees
         // a differing value unless the new value matches that empty Value.
         nodeOption = mElement.addElement( "Option" );
         nodeOption.addAttribute( "Selected", Constants.TRUE );
         nodeOption.addElement( "Display" );
         nodeOption.addElement( "Value" );
      }

      SelectOption option = new SelectOption( nodeOption );

      if( !option.getValue().equals( value ) )
      {
         option.setLabel( label );
         option.setValue( value );
         resetOptions();
         isChanged = true;
      }
      else
      {
         // Same value as stored, but a value defaulted by getOptions still counts as a change.
         isChanged = mIsAutoUpdated;
      }

      return isChanged;
   }


   /**
    * Sets the value; subclasses should override for additional functionality.
    * @param value String - the selected value to set
    */
   public boolean setValue( String value )
   {
      boolean isChanged = mIsAutoUpdated;

      // The base options are used so this class's getOptions cannot auto-select the first option
      // and set mIsAutoUpdated during this call.
      SelectOption[] options = super.getOptions();

      for( int i = 0; i < options.length; i++ )
      {
         // this lets us know if anything changed as the result of calling
         // "setIsSelected".
         boolean thisIsSelected = options[i].getIsSelected();
         // Every option whose value equals the argument becomes selected and every other one is
         // cleared; with no match, nothing stays selected.
         options[i].setIsSelected( options[i].getValue().equals( value ) );

         // set the changed flag to true if any of the 'selected' values change.
         isChanged = 
            isChanged || ( thisIsSelected != options[i].getIsSelected() );
      }

      return isChanged;
   }


   /**
    * This method will set the value for the property.
    * Based on the XPATH statement, it will get the existing source
    * if any and replace it with the new source
    * @param value    - XPATH statement to select the source in the XML
    * @param id       - new source for the selection
    */
   public boolean setDependentDatumParameter( String value, String id )
   {
      boolean isChanged = false;

      // find the existing element that contains the source
      Element datumParameter = null;
      for( Object candidate : mElement.elements( "DatumParameter" ) )
      {
         if( null == datumParameter && ( (Element) candidate ).getStringValue().equals( value ) )
         {
            datumParameter = (Element) candidate;
         }
      }

      if( null == datumParameter )
      {
         return isChanged;
      }

      Attribute datumParameterAttribute = datumParameter.attribute( "SourceID" );
      String originalValue = datumParameterAttribute.getValue();

      // Reports a change only when the SourceID actually differs.
      if( !id.equals( originalValue ) )
      {
         // set the new source
         datumParameterAttribute.setValue( id );
         isChanged = true;
      }

      return isChanged;
   }


   /**
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      StringBuffer buff = new StringBuffer();
      buff.append( super.toString() );
      buff.append( "SelectSingle Selected Value [" + getValue() + "]\n" );

      return buff.toString();
   }


   /**
    * Return a string representing the phrased Value Node of this datum
    *
    * @param h - the Hashtable to append properties to
    *
    * @param e - the Element representing the property element
    */
   public static void processDatum( Hashtable h, Element e )
   {
      String name = getName( e );
      // With no selected option, nothing is appended for this datum.
      Element selectedOption = (Element) e.selectSingleNode( "Option[@Selected='true']" );

      if( null == selectedOption )
      {
         return;
      }

      // Appends two keys, for example "Color" for the Value text and "ColorDisplay" for the
      // Display text.
      h.append( name, selectedOption.element( "Value" ).getText() );
      h.append( name + "Display", selectedOption.element( "Display" ).getText() );
   }


   /**
    * Convert a JSON object into a well formed Datum element
    * 
    * @param jsonProperty 
    * @return a Datum property formed from the json
    * @throws JsonConversionException 
    */
   public static Element convertToDatum( JSONObject jsonProperty ) throws JsonConversionException
   {
      Element datum = BaseSelectProperty.convertToDatum( jsonProperty );
      try
      {
         // Min and Max are copied as strings and only when present in the JSON.
         if( jsonProperty.has( JSON_MIN ) )
         {
            datum.addAttribute( "Min",
                                jsonProperty.getString( JSON_MIN ) );
         }
         if( jsonProperty.has( JSON_MAX ) )
         {
            datum.addAttribute( "Max",
                                jsonProperty.getString( JSON_MAX ) );
         }
      }
      catch( JSONException e )
      {
         throw new JsonConversionException( jsonProperty, 
                                            "There was an error parsing the select single property keys",
                                            e );
      }
      return datum;
   }


   /**
    * convert element to json
    * @param datum the property to convert to json
    * @return json object representing the property
    * @throws JsonConversionException 
    */
   public static JSONObject convertToJson( final Element datum ) throws JsonConversionException
   {
      JSONObject jsonObject = BaseSelectProperty.convertToJson( datum );

      try
      {
         // Min and Max go into the JSON only when the datum has those attributes.
         if( null != datum.attribute( "Min" ) )
         {
            jsonObject.put( JSON_MIN, datum.attributeValue( "Min" ) );
         }
         if( null != datum.attribute( "Max" ) )
         {
            jsonObject.put( JSON_MAX, datum.attributeValue( "Max" ) );
         }
         return jsonObject;
      }
      catch( JSONException e )
      {
         throw new JsonConversionException( "There was an error converting the element to json", e );
      }
   }
}
