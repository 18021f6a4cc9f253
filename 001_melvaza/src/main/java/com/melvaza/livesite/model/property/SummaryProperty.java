package com.melvaza.livesite.model.property;

import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.web.site.form.RuntimePropertiesForm;
import com.melvaza.ui.formspub.utils.TSTPathUtils;
import com.melvaza.ui.formspub.utils.TemplateManagerFactory;
import com.melvaza.ui.formspub.utils.TemplatingDataType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * <p/>
 * Allows for the specification of a path to a resource.
 *
 */
public class SummaryProperty extends Property
{
   private static final long serialVersionUID = 1L;
   protected static final Log LOGGER = LogFactory.getLog( SummaryProperty.class );

   /**
    * Only the constructor that builds a new datum sets mSourcePathElement; the accessors look up
    * Source-Link afresh each time.
    */
   private Element mSummaryElement = null;
   private Element mSourcePathElement = null;

   private static final String ELEMENT_SUMMARY = "Summary";
   private static final String ELEMENT_SOURCE_PATH = "Source-Link";

   private static final String ATTRIBUTE_NAME = "Name";
   private static final String ATTRIBUTE_SUMMARIZEDATUM = "SummarizeDatum";
   private static final String ATTRIBUTE_LINKLABEL = "LinkLabel";
   private static final String ATTRIBUTE_LOADNEWWINDOW = "LoadNewWindow";

   private static final String JSON_SUMMARY = ELEMENT_SUMMARY.toLowerCase();
   private static final String JSON_CONTENT = "dcrContent";

   private static final String SUMMARY_SUFFIX = "_Summary";
   private static final String DEFAULT_LINK_LABEL = "Read More....";

   /**
    * Constructor.
    *
    * @param parent - parent of the property
    * @param element - Element to create the property from
    */
   public SummaryProperty( PropertyParentIfc parent, Element element )
   {
      super( parent, element );
      // Null when the element has no Summary child, in which case the Summary accessors throw
      // NullPointerException.
      mSummaryElement = (Element) mElement.selectSingleNode( ELEMENT_SUMMARY );
   }


   /**
    * Constructor that accepts a Dom4j Element that represents a "Datum" node.
    * @param r - replicant to create the property from
    */
   public SummaryProperty( Replicant r )
   {
      super( r );
      mSummaryElement = (Element) mElement.selectSingleNode( ELEMENT_SUMMARY );
   }


   /**
    * Constructor for creating a new summary datum element.
    * @param name - name of the summary property being created
    * @param id - id of the summary property being created
    * @param isExposed - boolean (true or false) if Summary property created exposed/unexposed
    * @param summaryName - Name of the SuamrizeDatum property referembed in summarization configuration datum, 
    *                                    which generates the Summary XML for this property
    * @param summarizeDatum - Name of the SummarizeDatum property referenced in the summarisation configuration datum, which holds the content that the summary should represent
    * @param summaryDCRPath - Path to the DCR that holds the summary
    * @param sourceRenderLink - Link to the content from which this much has been extracted
    * @param renderLinkLabel - Label for the source render link
    * @param renderSourceInNewWindow - Should the render link open in a new window
    */
   public SummaryProperty( String name,
                           String id,
                           Boolean isExposed,
                           String summaryName,
                           String summarizeDatum,
                           String summaryDCRPath,
                           String sourceRenderLink,
                           String renderLinkLabel,
                           boolean renderSourceInNewWindow )
   {
      super( name, id, "Summary", isExposed );
      mSummaryElement = mElement.addElement( ELEMENT_SUMMARY );
      mSummaryElement.addAttribute( ATTRIBUTE_NAME, summaryName );
      mSummaryElement.addAttribute( ATTRIBUTE_SUMMARIZEDATUM, summarizeDatum );
      mSummaryElement.setText( summaryDCRPath );
      // Source-Link is always created, while the label and new-window attributes are added only
      // when a link is given.
      mSourcePathElement = mElement.addElement( ELEMENT_SOURCE_PATH );
      if( !StringUtils.isEmpty( sourceRenderLink ) )
      {
         mSourcePathElement.setText( sourceRenderLink );
         if( !StringUtils.isEmpty( renderLinkLabel ) )
         {
            mSourcePathElement.addAttribute( ATTRIBUTE_LINKLABEL, renderLinkLabel );
         }
         else
         {
            // With a link but no label, the label defaults to "Read More....".
            mSourcePathElement.addAttribute( ATTRIBUTE_LINKLABEL, DEFAULT_LINK_LABEL );
         }

         mSourcePathElement.addAttribute( ATTRIBUTE_LOADNEWWINDOW, String.valueOf( renderSourceInNewWindow ) );
      }
   }


   /**
    * Returns the name of the summary - name of the variation whose properties will be used for the
    * summarisation process.
    * @return the name of the summary variation.
    */
   public String getSummaryName()
   {
      return mSummaryElement.attributeValue( ATTRIBUTE_NAME, "" );
   }


   /**
    * Sets the name of the summary.
    * @param name - The summary variation.
    */
   public void setSummaryName( String name )
   {
      mSummaryElement.addAttribute( ATTRIBUTE_NAME, name );
   }


   /**
    * Sets the value of the SummarizeDatum attribute.
    * @param summarizeDatum - Summarize datum referenced in summarisation configuration datum
    */
   public void setSummarizeDatum( String summarizeDatum )
   {
      mSummaryElement.addAttribute( ATTRIBUTE_SUMMARIZEDATUM, summarizeDatum );
   }


   /**
    * Gets value of SummarizeDatum, which is the content that the summary should represent
    * i.e. host this summary ( not necessarily the same as the content which has been summarised ).
    * @return the value of the SummarizeDatum attribute
    */
   public String getSummarizeDatum()
   {
      return mSummaryElement.attributeValue( ATTRIBUTE_SUMMARIZEDATUM, "" );
   }


   /**
    * Retrieves the path to the summarized DCR.
    *
    * @return The area-relative path to the DCR.
    */
   public String getValue()
   {
      return mSummaryElement.getText();
   }


   /**
    * Gets the Source Path Value, which represents the "render" source
    * i.e. the resource from which the summary has been derived.
    * @return the path to the source resource
    */
   public String getSourcePathValue()
   {
      // The source accessors require a Source-Link child; without one, element() returns null and
      // they throw NullPointerException.
      return mElement.element( ELEMENT_SOURCE_PATH ).getText();
   }


   /**
    * Sets the source path value.
    * @param path - the path for the representation of the source resource
    */
   public void setSourcePathValue( String path )
   {
      mElement.element( ELEMENT_SOURCE_PATH ).setText( path );
   }


   /**
    * Gets the Label to be rendered for the source-render link.  
    * @return an empty string if no link label has been defined
    */
   public String getSourceRenderLinkLabel()
   {
      return mElement.element( ELEMENT_SOURCE_PATH ).attributeValue( ATTRIBUTE_LINKLABEL, "" );
   }


   /**
    * Sets the label for the render link
    * @param label - the label for the render link
    */
   public void setSourceRenderLinkLabel( String label )
   {
      mElement.element( ELEMENT_SOURCE_PATH ).addAttribute( ATTRIBUTE_LINKLABEL, label );
   }


   /**
    * Returns true if the render link should open a new window
    * @return - true if the render link should open a new window
    */
   public boolean renderSourceinNewWindow()
   {
      // A missing attribute reads as false, and so does any value other than "true" in any letter
      // case.
      return Boolean.parseBoolean( mElement.element( ELEMENT_SOURCE_PATH ).attributeValue( ATTRIBUTE_LOADNEWWINDOW, "false" ) );
   }


   /**
    * Sets whether this link should open in new window or not
    * @param toRender - if true, renders the link in a new window
    */
   public void setRenderSourceinNewWindow( boolean toRender )
   {
      mElement.element( ELEMENT_SOURCE_PATH ).addAttribute( ATTRIBUTE_LOADNEWWINDOW, String.valueOf( toRender ) );
   }


   /**
    * Sets the values for the summary property.
    * @param form - the form to set the values from
    * @param propertyID - the property to set the value for
    */
   public boolean setValues( RuntimePropertiesForm form, String propertyID )
   {
      return setValues( form.getSummaryName( propertyID ),
                        form.getSummarizeDatum( propertyID ),
                        form.getProperty( propertyID ),
                        form.getSourcePath( propertyID ),
                        form.getSourceRenderLinkLabel( propertyID ),
                        form.renderSourceinNewWindow( propertyID ) );
   }


   /**
    * Sets the values for the summary property.
    * @param name - the name to set
    * @param summarizeDatum - the summarizeDatum to set
    * @param value - the value to set
    * @param sourceRenderPath - the path to the original source
    * @param renderLinkLabel - the label for the render link
    * @param renderSourceInNewWindow - true if the link to the source should open in new window
    */
   public boolean setValues( String name, String summarizeDatum, String value, String sourceRenderPath, String renderLinkLabel, boolean renderSourceInNewWindow )
   {
      // A null or empty name or summarizeDatum leaves the existing attribute unchanged.
      if( name != null && !name.equals( "" ) )
      {
         if( !mSummaryElement.attributeValue( ATTRIBUTE_NAME, "" ).equals( name ) )
         {
            mSummaryElement.addAttribute( ATTRIBUTE_NAME, name );
         }
      }

      if( summarizeDatum != null && !summarizeDatum.equals( "" ) )
      {

         if( !mSummaryElement.attributeValue( ATTRIBUTE_SUMMARIZEDATUM, "" ).equals( summarizeDatum ) )
         {
            mSummaryElement.addAttribute( ATTRIBUTE_SUMMARIZEDATUM, summarizeDatum );
         }
      }

      /*
       * Store the area relative path of the summary DCR when the value
       * resolves to one, otherwise store the value as given.
       */
      CSVPath summaryDCRPath = new CSVPath( value );
      CSAreaRelativePath summaryDCRRelativePath = null;
      if( summaryDCRPath != null )
      {
         summaryDCRRelativePath = summaryDCRPath.getAreaRelativePath();
      }

      if( summaryDCRRelativePath != null )
      {
         mSummaryElement.setText( summaryDCRRelativePath.toString() );
      }
      else
      {
         mSummaryElement.setText( value );
      }

      // With a null source path, Source-Link is not touched at all. With "" or "noLink", its text
      // is cleared, but the label and new-window attributes are still written.
      if( sourceRenderPath != null )
      {
         if( !StringUtils.isEmpty( sourceRenderPath ) && !sourceRenderPath.equals( "noLink" ) )
         {
            mElement.element( ELEMENT_SOURCE_PATH ).setText( sourceRenderPath );
         }
         else
         {
            mElement.element( ELEMENT_SOURCE_PATH ).setText( "" );
         }

         // An empty label keeps the current label.
         if( !StringUtils.isEmpty( renderLinkLabel ) && !mElement.element( ELEMENT_SOURCE_PATH ).attributeValue( ATTRIBUTE_LINKLABEL, "" ).equals( renderLinkLabel ) )
         {
            mElement.element( ELEMENT_SOURCE_PATH ).addAttribute( ATTRIBUTE_LINKLABEL, renderLinkLabel );
         }

         mElement.element( ELEMENT_SOURCE_PATH ).addAttribute( ATTRIBUTE_LOADNEWWINDOW, String.valueOf( renderSourceInNewWindow ) );

      }

      // Always returns true, even if nothing changed, so callers such as updateReferences always
      // see a modification.
      return true;
   }


   /**
    * Return a string representing the phrased Value Node of this datum
    *
    * @param h - the Hashtable to append properties to
    * @param e - the Element representing the property element
    */
   public static void processDatum( Hashtable h, Element e )
   {
      String name = getName( e );
      // If the datum has any child element, it must contain a Summary child; otherwise get(0)
      // throws IndexOutOfBoundsException.
      String value = e.elements().size() > 0 ? e.elements( ELEMENT_SUMMARY ).get( 0 ).getText() : "";
      h.append( name, value );
   }


   /**
    * Returns the set of dependent URIs for this property with respect to a given site
    *
    * @param site The EndUserSite representing an CMS site that contains any content that this property depends on
    *
    * @return The set of dependent URIs for this property
    */
   public Set<DependentURI> getDependantURIs( EndUserSite site )
   {
      // This empty set cannot be modified; a new HashSet is created only when the value matches.
      Set<DependentURI> uris = Collections.emptySet();

      // Summary contains a dcr path 
      String value = getValue();
      Matcher m = DCRProperty.DCR_DEPENDANT_URI_PATTERN.matcher( value );
      // if asset dependency
      if( m.matches() )
      {
         //need to extract asset uri
         final String uri = m.group();
         uris = new HashSet<DependentURI>();
         uris.add( DependentURI.createDCRURI( uri ) );
      }
      return uris;
   }


   /**
    * Replaces the summary DCR path when it matches one of the given paths.
    * @param site the site the property belongs to
    * @param paths map of old asset paths to new asset paths
    * @return true if the property was modified
    */
   @Override
   public boolean updateReferences( final EndUserSite site, final Map<String,String> paths )
   {
      boolean isModified = false;

      String value = getValue();

      final Matcher m = DCRProperty.DCR_DEPENDANT_URI_PATTERN.matcher( value );
      // if asset dependency
      if( m.matches() )
      {
         //need to extract asset uri
         final String uri = m.group();

         // The lookup key is the full stored summary path; paths absent from the map are left
         // untouched.
         final String newPath = paths.get( uri );

         if( newPath != null )
         {
            // Passes the current name, datum, source path, label and window flag back in, so only
            // the summary path takes the new value. Without a Source-Link, a null source path
            // leaves it absent.
            if( mElement.element( ELEMENT_SOURCE_PATH ) == null )
            {
               isModified = setValues( getSummaryName(), getSummarizeDatum(), newPath, null, null, false );
            }
            else
            {
               isModified = setValues( getSummaryName(),getSummarizeDatum(),newPath,getSourcePathValue(),getSourceRenderLinkLabel(),renderSourceinNewWindow() );
            }
         }
         else if( LOGGER.isDebugEnabled() )
         {
            LOGGER.debug( "skipping asset " + uri );
         }
      }
      return isModified;
   }


   /**
    * Replaces the summary DCR path in the Summary datum of the given DOM with the
    * content of the DCR, preferring a locale specific version when one exists.
    *
    * @param context  application request context
    * @param dom      the dom containing the Summary datum
    */
   public static void fetchSummaryDCRXML( RequestContext context, Document dom )
   {
      // Only the first Summary datum in the document is handled.
      Element datumElement = (Element) dom.selectSingleNode( "//Datum[@Type='Summary']/" + ELEMENT_SUMMARY );
      String nodeValue = null;

      if( datumElement != null )
      {
         nodeValue = datumElement.getText();

         if( null != nodeValue && !nodeValue.equals( "" ) )
         {
            String summaryPath = nodeValue;

            // A path with a ".." segment is rejected: the Summary is emptied and no file is read.
            if( hasParentSegment( summaryPath ) )
            {
               LOGGER.warn( "Summary DCR path does not resolve inside the file root: " + summaryPath );
               datumElement.clearContent();
               return;
            }

            // wipe the text 
            datumElement.clearContent();

            if( LOGGER.isDebugEnabled() )
            {
               LOGGER.debug( "Site path " + context.getSite().getPath() );
               LOGGER.debug( "DCR path " + summaryPath );
            }

            String path = context.getFileDal().getRoot();
            Locale locale = context.getLocale();

            String defaultPath = path + context.getFileDal().getSeparator() + summaryPath;
            String localePath = null;
            boolean fileExists = false;
            //look for en_US.xml
            if( locale.getCountry() != null && locale.getCountry().length() == 2 )
            {
               String key = locale.getLanguage() + "_" + locale.getCountry();
               // A path that does not end in "xml" is left as it is, so the locale lookups fall
               // back to the default path.
               localePath = defaultPath.replaceFirst( ".xml$", "_" + key + ".xml" );
               fileExists = context.getFileDal().exists( localePath );
            }

            //look for en.xml
            if( localePath == null || !fileExists )
            {
               String key = locale.getLanguage();
               localePath = defaultPath.replaceFirst( ".xml$", "_" + key + ".xml" );
               fileExists = context.getFileDal().exists( localePath );
            }

            if( localePath == null || !fileExists )
            {
               localePath = defaultPath;
            }

            // replace the XML with that of the DCR
            datumElement.add( Dom4jUtils.newDocument( context.getFileDal().read( localePath ) ).getRootElement() );
         }

      }
   }


   /**
    * Returns true if the given relative path contains a parent directory segment.
    *
    * @param path the relative path to inspect
    * @return true if any segment of the path is ".."
    */
   private static boolean hasParentSegment( String path )
   {
      // Splits on both '/' and '\', and trims each segment; "a/../b" and "a\ .. \b" return true,
      // while "a/..b" returns false.
      for( String segment : path.split( "[/\\\\]" ) )
      {
         if( "..".equals( segment.trim() ) )
         {
            return true;
         }
      }
      return false;
   }


   /**
    * Checks if the sumary datum is empty of not
    *
    * @param context  application request context
    * @param dom      the dom to check for a Summary datum
    * @return true if summary datum in dom exists and is not empty
    */
   public static boolean checkIfSummaryExists( RequestContext context, Document dom )
   {
      Element datumElement = (Element) dom.selectSingleNode( "//Datum[@Type='Summary']/" + ELEMENT_SUMMARY );

      if( datumElement != null )
      {
         // Only direct text counts, so a Summary already replaced by DCR content (an element with
         // no text) reads as empty, while whitespace-only text reads as present.
         String nodeValue = datumElement.getText();
         if( !nodeValue.equals( "" ) )
         {
            return true;
         }
      }
      return false;
   }


   /**
    * convert a json copy of a property to a summary datum element
    * 
    * @param jsonProperty
    * @return the summary property that has corresponding parts specified by parameter jsonProperty 
    * @throws JsonConversionException
    */
   public static Element convertToDatum( final JSONObject jsonProperty ) throws JsonConversionException
   {
      Element datum = BaseProperty.convertToDatum( jsonProperty );
      JSONObject summaryJson;

      try
      {
         // The summary object and its Name and SummarizeDatum keys are required; a missing one
         // becomes a JsonConversionException. The value is optional.
         summaryJson = jsonProperty.getJSONObject( JSON_SUMMARY );

         Element summaryElem = datum.addElement( ELEMENT_SUMMARY );
         summaryElem.addAttribute( ATTRIBUTE_NAME, summaryJson.getString( ATTRIBUTE_NAME ) );
         summaryElem.addAttribute( ATTRIBUTE_SUMMARIZEDATUM,
                                   summaryJson.getString( ATTRIBUTE_SUMMARIZEDATUM ) );

         if( summaryJson.has( JSON_VALUE ) )
         {
            summaryElem.setText( summaryJson.getString( JSON_VALUE ) );
         }
      }
      catch( JSONException e )
      {
         throw new JsonConversionException( jsonProperty,
                                            "There was an error parsing the Summary property keys",
                                            e );
      }
      return datum;
   }


   /**
    * 
    * @param datum the property to create json from 
    * @return json representation of the property in parameter datum
    * @throws JsonConversionException
    */
   public static JSONObject convertToJson( Element datum ) throws JsonConversionException
   {
      JSONObject jsonObject = BaseProperty.convertToJson( datum );

      try
      {
         Element summaryElem = datum.element( ELEMENT_SUMMARY );
         if( null != summaryElem )
         {
            JSONObject summaryJson = new JSONObject();
            // org.json drops a key that is put with a null value, so a missing attribute leaves no
            // key.
            summaryJson.put( ATTRIBUTE_NAME, summaryElem.attributeValue( ATTRIBUTE_NAME ) );
            summaryJson.put( ATTRIBUTE_SUMMARIZEDATUM,
                             summaryElem.attributeValue( ATTRIBUTE_SUMMARIZEDATUM ) );

            // iterate nodes -- this accounts for both dcrs and text 
            Iterator<Node> it = summaryElem.nodeIterator();
            Node childNode;
            while( it.hasNext() )
            {
               childNode = it.next();

               // Text children write the Summary's combined direct text under JSON_VALUE, while an
               // element child is converted under dcrContent; if there are several element
               // children, the last one wins.
               if( Node.TEXT_NODE == childNode.getNodeType() )
               {
                  summaryJson.put( JSON_VALUE, summaryElem.getText() );
               }
               else if( Node.ELEMENT_NODE == childNode.getNodeType() )
               {
                  summaryJson.put( JSON_CONTENT, XML.toJSONObject( childNode.asXML() ) );
               }
            }
            jsonObject.put( JSON_SUMMARY, summaryJson );
         }

         return jsonObject;
      }
      catch( JSONException e )
      {
         throw new JsonConversionException( "There was an error converting the element to json",
                                            e );
      }
   }


   /**
    * Generates the name of the editorsnippet with given source Path name. This will
    * work for strings of the following form ( where slash ( '/' ) represents the
    * path separator ):
    *
    * <ul>
    * <li>abcd</li>
    * <li>abcd/efgr</li>
    * <li>abcd/efgr/sourceName.extension</li>
    * </ul>
    *
    * The generated name will be of the form Name_Summary
    * @param sourcePath the area relative path to the resource being summarized
    * @return the generated snippet name
    */
   public static String generateSummaryDCRName( String sourcePath )
   {
      CSAreaRelativePath sourceVPath = new CSAreaRelativePath( sourcePath );
      // Every occurrence of "." plus the extension is removed, so "abcd/efgr/sourceName.extension"
      // gives "sourceName_Summary".
      String sourceDocumentName = sourceVPath.getName().replace( "." + sourceVPath.getExtension(), "" );

      if( !StringUtils.isEmpty( sourceDocumentName ) )
      {
         return sourceDocumentName.concat( SUMMARY_SUFFIX );
      }
      // Null when no base name remains; generateSummaryDCRPath then returns null as well.
      return null;
   }


   /**
    * Generates the path to the editorsnippet with the following form: summarypath= sourcePath is
    * of the form :  /abc/def/mnp/sourceName
    * summary path is of the form: /summarySnippetDirRelativePath/abc/def/mnp/sourceName_Summary
    *
    * @param sourcePath the area relative path of the resource being summarized
    * @param isDCR true if the source being summarized is a DCR, otherwise false
    * @return the path of the summary DCR that would be generated for the given source path
    */
   public static String generateSummaryDCRPath( String sourcePath, boolean isDCR )
   {
      TSTPathUtils tstPathUtils = TemplateManagerFactory.tstPathUtils();
      CSAreaRelativePath summaryDataDirPath = new CSAreaRelativePath( tstPathUtils.getPathToDataDir( "Summary", "SmartContent" ) );
      CSAreaRelativePath sourceVPath = new CSAreaRelativePath( sourcePath );
      CSAreaRelativePath sourceParentVPath = sourceVPath.getParentPath();
      String sourceParentPath = sourceParentVPath.toString();
      CSAreaRelativePath sourceDataDirPath = null;

      if( isDCR )
      {
         TemplatingDataType sourceCategoryType = tstPathUtils.getTDTFromPath( sourcePath );
         sourceDataDirPath = new CSAreaRelativePath( tstPathUtils.getPathToDataDir( sourceCategoryType.getCategory(), sourceCategoryType.getType() ) );

         // For a DCR inside its category/type data directory, "templatedata" is removed everywhere
         // in the parent path and the first "data/" once, so the summary path mirrors the
         // remaining directories.
         if( sourceDataDirPath.contains( sourceParentVPath ) )
         {
            CSAreaRelativePath templatedata = new CSAreaRelativePath( "templatedata" );
            CSAreaRelativePath data = new CSAreaRelativePath( "data".concat( "/" ) );

            sourceParentPath = sourceParentVPath.toString().replace( templatedata.toString(), "" ).replaceFirst( data.toString(), "" );
         }

      }
      // The result is the Summary data directory, then the source's parent path, then the
      // generated "_Summary" name.
      CSAreaRelativePath summaryDCRPath = summaryDataDirPath.concat( sourceParentPath );
      String summaryName = generateSummaryDCRName( sourceVPath.toString() );

      return summaryName == null ? null : summaryDCRPath.toString().concat( "/" ).concat( summaryName );
   }
}
