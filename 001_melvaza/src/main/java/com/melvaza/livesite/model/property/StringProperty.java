package com.melvaza.livesite.model.property;

import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * Representation of a String property
 *
 */
public class StringProperty extends Property
{
   private static final long serialVersionUID = 1L;

   /**
    * (?s) lets the link text span lines, (?i) ignores case, and the lazy group stops at the first
    * ']'.
    */
   public static final Pattern PAGE_LINK_REGEX_PATTERN = Pattern.compile( "(?si)\\$PAGE_LINK\\[(.*?)\\]" );

   /**
    * Create a string property
    * @param parent - parent of the property
    * @param element - Element to create the property from
    */
   public StringProperty( PropertyParentIfc parent, Element element )
   {
      super( parent, element );
   }


   /**
    * Constructor that accepts a Dom4j Element that represents a "Datum" node.
    */
   public StringProperty( Replicant r )
   {
      super( r );
   }


   /**
    * Validate the property and generate an error if any issues.
    *
    * @param l - List that error messages may be appended to
    */
   public void validate( List l )
   {
      // No other checks run when the mask check fails.
      if( validateMask( l ) )
      {
         //validate required
         super.validate( l );

         validateMinMax( l );
         // get the value
         String val = getValue();

         // if there has been a mask set
         maskValue( val, l );

         String min = getMin();
         String max = getMax();
         float maxf, minf;

         // Min and Max are compared with the value's length and must parse as floats, or
         // Float.parseFloat throws NumberFormatException; for example Min "3" with value "ab" adds
         // minexceed.
         if( min.length() > 0 )
         {
            minf = Float.parseFloat( min );

            if( minf > val.length() )
            {
               l.add( new PropertyError( new String[]{getID()}, "ComponentProperties.Error.Validation.minexceed" ) );
            }
         }

         if( max.length() > 0 )
         {
            maxf = Float.parseFloat( max );

            if( maxf < val.length() )
            {
               l.add( new PropertyError( new String[]{getID()}, "ComponentProperties.Error.Validation.maxexceed" ) );
            }
         }
      }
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
      String value = getValue();

      Set<DependentURI> uris = new HashSet<DependentURI>();

      // This pre-check ignores case, as the pattern itself does.
      if( value.toUpperCase( Locale.ROOT ).contains( "$PAGE_LINK" ) )
      {
         Matcher m = PAGE_LINK_REGEX_PATTERN.matcher( value );

         // find(int) resets the matcher and searches from the given index. Every match holds at
         // least "$PAGE_LINK[]", so end() always moves forward; "$PAGE_LINK[/a] $PAGE_LINK[/b]"
         // yields two page URIs.
         for( int matchPoint = 0; m.find( matchPoint ); matchPoint = m.end() )
         {
            uris.add( DependentURI.createPageURI( PageLinkProperty.getPagePath( site, m.group( 1 ) ) ) );
         }
      }

      return uris;
   }
}
