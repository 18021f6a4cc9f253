package com.melvaza.livesite.model.property.json;

import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.model.property.BooleanProperty;
import com.melvaza.livesite.model.property.CheckboxGroupProperty;
import com.melvaza.livesite.model.property.ColorProperty;
import com.melvaza.livesite.model.property.DCRProperty;
import com.melvaza.livesite.model.property.DateProperty;
import com.melvaza.livesite.model.property.FileProperty;
import com.melvaza.livesite.model.property.FontProperty;
import com.melvaza.livesite.model.property.ImageProperty;
import com.melvaza.livesite.model.property.NumberProperty;
import com.melvaza.livesite.model.property.PageLinkProperty;
import com.melvaza.livesite.model.property.PropertyGroup;
import com.melvaza.livesite.model.property.RadioGroupProperty;
import com.melvaza.livesite.model.property.RuleProperty;
import com.melvaza.livesite.model.property.SelectMultipleProperty;
import com.melvaza.livesite.model.property.SelectSingleProperty;
import com.melvaza.livesite.model.property.StringProperty;
import com.melvaza.livesite.model.property.TextareaProperty;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Converts back and forth between the compact JSON specification of content
 * properties and the verbose XML property representation that's given to
 * the rendering engine.
 */
public final class PropertyDatumConverter
{

   //---------------------------------------------------------------------------
   // CONSTRUCTORS
   //---------------------------------------------------------------------------

   /**
    * This class has only static members, so a private constructor ensures
    * that it cannot be instantiated.
    */
   private PropertyDatumConverter() {
   }

   //---------------------------------------------------------------------------
   // PUBLIC METHODS
   //---------------------------------------------------------------------------

   /**
    * Converts an array of content property declarations in compact JSON
    * notation to their verbose XML representations, which are then given to
    * a Java rendering engine.
    *
    * @param jsonProperties the set of content properties to convert, as a
    *                       series of JSON objects
    * @return a List of DOM4j XML elements representing the original property
    *         &lt;Datum&gt; elements
    * @throws JsonConversionException if the conversion could not be performed
    *                                 correctly
    */
   public static List<Element> convert( final JSONArray jsonProperties )
      throws JsonConversionException
   {
      // The result keeps the input order, with one element per array entry. An empty array gives
      // an empty list.
      final List<Element> datums = new ArrayList<Element>();
      
      // Convert each JSON object according to its Type attribute value...
      
      for ( int i = 0; i < jsonProperties.length(); i++ ) {
         String type = null;
         JSONObject jsonProp = null;
         Element datum = null;
         // Fetching the object and reading its type share one try block. A null jsonProp in the
         // catch means the entry itself was not a JSON object, so the error cannot include it.
         try {
            jsonProp = jsonProperties.getJSONObject( i );
            type = jsonProp.getString( BaseProperty.JSON_TYPE );
         }
         catch( final JSONException e ) {
            if ( null == jsonProp ) {
               throw new JsonConversionException(
                  "Error retrieving JSON property object", e );
            }
            throw new JsonConversionException( jsonProp, 
               "JSON object missing required property " +
               BaseProperty.JSON_TYPE + ": " + jsonProp.toString(), e );
         }
         // Type names are matched exactly and case-sensitively. A new property type needs a branch
         // here and a matching branch in the reverse conversion below.
         if ( type.equals( "Boolean" ) ) {
           datum = BooleanProperty.convertToDatum( jsonProp );
         }
         else if ( type.equals( "CheckboxGroup" ) ) {
           datum = CheckboxGroupProperty.convertToDatum( jsonProp );
         }
         else if ( type.equals( "Color" ) ) {
           datum = ColorProperty.convertToDatum( jsonProp );
         }
         else if ( type.equals( "Date" ) ) {
           datum = DateProperty.convertToDatum( jsonProp );
         }
         else if ( type.equals( "DCR" ) ) {
           datum = DCRProperty.convertToDatum( jsonProp );
         }
         else if ( type.equals( "File" ) ) {
           datum = FileProperty.convertToDatum( jsonProp );
         }
         else if ( type.equals( "Font" ) ) {
           datum = FontProperty.convertToDatum( jsonProp );
         }
         else if ( type.equals( "Image" ) ) {
           datum = ImageProperty.convertToDatum( jsonProp );
         }
         else if ( type.equals( "Number" ) ) {
           datum = NumberProperty.convertToDatum( jsonProp );
         }
         else if ( type.equals( "PageLink" ) ) {
           datum = PageLinkProperty.convertToDatum( jsonProp );
         }
         else if ( type.equals( "RadioGroup" ) ) {
           datum = RadioGroupProperty.convertToDatum( jsonProp );
         }
         else if ( type.equals( "Rule" ) ) {
           datum = RuleProperty.convertToDatum( jsonProp );
         }
         else if ( type.equals( "SelectSingle" ) ) {
           datum = SelectSingleProperty.convertToDatum( jsonProp );
         }
         else if ( type.equals( "SelectMultiple" ) ) {
           datum = SelectMultipleProperty.convertToDatum( jsonProp );
         }
         else if ( type.equals( "String" ) ) {
           datum = StringProperty.convertToDatum( jsonProp );
         }
         else if ( type.equals( "Textarea" ) ) {
           datum = TextareaProperty.convertToDatum( jsonProp );
         }
         else if ( type.equals( "Group" ) ) {
           datum = PropertyGroup.convertToDatum( jsonProp );
         }
         else {
            // An unknown type aborts the whole conversion, and no partial list is returned.
            throw new JsonConversionException( jsonProp, 
               "JSON object maps to an unsupported property" );
         }
         datums.add( datum );
      }
      return datums;
   } // convert

   /**
    * Converts an array of content property declarations in verbose XML
    * notation, produced by a Java rendering engine, to their compact
    * JSON representations.
    *
    * @param datums the list of DOM4j &lt;Datum&gt; XML elements
    *               to convert and compact
    * @return an array of JSON objects, which serve as the compact
    *         representations of the XML &lt;Datum&gt; elements
    * @throws JsonConversionException if the conversion could not be performed
    *                                 correctly
    */
   public static JSONArray convert( final List<Element> datums )
      throws JsonConversionException
   {
      // Every datum yields exactly one array entry, so the output lines up index for index with
      // the input list.
      final JSONArray jsonDatums = new JSONArray();
      
      for ( Element datum : datums ) {
         JSONObject jsonDatum = new JSONObject();
         final String type = datum.attributeValue( "Type" );
         // Only elements without a Type attribute are routed by element name. A Group element is
         // handled whether it has Type="Group" or no Type at all.
         if ( null == type ) {
            final String elementName = datum.getName();
            if ( elementName.equals( "Group" ) ) {
               jsonDatum = PropertyGroup.convertToJson( datum );
            }
            else if ( elementName.equals( "RulesEngine" ) ) {
               try { // datum is not an XML property
                  // Rules engine output is converted generically from its serialized XML rather
                  // than by a property class, so its JSON shape follows the XML structure.
                  jsonDatum = XML.toJSONObject( datum.asXML() );
               }
               catch( final JSONException e ) {
                  throw new JsonConversionException(
                     "Could not convert rules engine output to JSON", e );
               }
            }
         }
         else if ( type.equals( "Boolean" ) ) {
            jsonDatum = BooleanProperty.convertToJson( datum );
         }
         else if ( type.equals( "CheckboxGroup" ) ) {
            jsonDatum = CheckboxGroupProperty.convertToJson( datum );
         }
         else if ( type.equals( "Color" ) ) {
            jsonDatum = ColorProperty.convertToJson( datum );
         }
         else if ( type.equals( "Date" ) ) {
            jsonDatum = DateProperty.convertToJson( datum );
         }
         else if ( type.equals( "DCR" ) ) {
            jsonDatum = DCRProperty.convertToJson( datum );
         }
         else if ( type.equals( "File" ) ) {
            jsonDatum = FileProperty.convertToJson( datum );
         }
         else if ( type.equals( "Font" ) ) {
            jsonDatum = FontProperty.convertToJson( datum );
         }
         else if ( type.equals( "Image" ) ) {
            jsonDatum = ImageProperty.convertToJson( datum );
         }
         else if ( type.equals( "Number" ) ) {
            jsonDatum = NumberProperty.convertToJson( datum );
         }
         else if ( type.equals( "PageLink" ) ) {
            jsonDatum = PageLinkProperty.convertToJson( datum );
         }
         else if ( type.equals( "RadioGroup" ) ) {
            jsonDatum = RadioGroupProperty.convertToJson( datum );
         }
         else if ( type.equals( "Rule" ) ) {
            jsonDatum = RuleProperty.convertToJson( datum );
         }
         else if ( type.equals( "SelectSingle" ) ) {
            jsonDatum = SelectSingleProperty.convertToJson( datum );
         }
         else if ( type.equals( "SelectMultiple" ) ) {
            jsonDatum = SelectMultipleProperty.convertToJson( datum );
         }
         else if ( type.equals( "String" ) ) {
            jsonDatum = StringProperty.convertToJson( datum );
         }
         else if ( type.equals( "Textarea" ) ) {
            jsonDatum = TextareaProperty.convertToJson( datum );
         }
         else if ( type.equals( "Group" ) ) {
            jsonDatum = PropertyGroup.convertToJson( datum );
         }
         // An untyped element with any other name, or an unrecognised Type value, leaves jsonDatum
         // as the empty object created above. That empty object is still added, which keeps the
         // positions aligned.
         jsonDatums.put( jsonDatum );
      }
      return jsonDatums;
   } // convert

}
