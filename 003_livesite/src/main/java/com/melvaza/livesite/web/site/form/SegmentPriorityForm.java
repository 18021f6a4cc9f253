/*
 * Backs a segment priority page with maps that fill themselves in: a per-segment customized flag,
 * and a SegmentsInfo whose site, segment and site-segment maps build new objects for keys not yet
 * present. The constructor and reset both call setPopulatingMapBeans, so a fresh SegmentsInfo with
 * fresh maps is installed each time.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseVpathForm;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.metadata.SegmentsInfo;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SiteSegment;
import com.melvaza.livesite.web.util.MapBean;
import com.melvaza.livesite.web.util.PopulatingMapBean;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class SegmentPriorityForm extends BaseVpathForm {

  private static final long serialVersionUID = 1L;

  /** Temporary Map to track whether Segments have been customized. */
  protected MapBean mIsCustomized = new PopulatingMapBean() {
    private static final long serialVersionUID = 1L;
    protected Object createValue( Object key ) {
      // Any key not yet stored reads as Boolean.FALSE, so a segment counts as not customized until
      // a value is set for it.
      return Boolean.FALSE;
    }
  };
  
  /** SegmentInfo object used to initialize the form's Map beans. */
  protected SegmentsInfo mSegmentsInfo;



  /**
   * Constructor for SegmentPriorityForm.
   * 
   */
  public SegmentPriorityForm() {
    // Building the maps here means mSegmentsInfo is already set before any getter is called.
    setPopulatingMapBeans();
  }

  /**
   * Creates a new SegmentsInfo whose site, segment and site segment
   * maps create their entries on first access.
   */
  protected void setPopulatingMapBeans() {
    mSegmentsInfo = new SegmentsInfo();

    MapBean sitesBean = new PopulatingMapBean() {
      private static final long serialVersionUID = 1L;
      protected Object createValue( Object key ) {
        Site site = new Site();
        // A missing site key yields a new Site whose id is the key's string form, e.g. key 12
        // gives id "12".
        site.setId( key.toString() );
        return site;
      }
    };
    mSegmentsInfo.setSites( sitesBean );

    MapBean segmentsBean = new PopulatingMapBean() {
      private static final long serialVersionUID = 1L;
      protected Object createValue( Object key ) {
        return new Segment( key.toString() );
      }
    };
    mSegmentsInfo.setSegments( segmentsBean );

    // Two levels deep: the outer key is a site id and returns an inner map; the inner key is a
    // segment id and returns a SiteSegment.
    MapBean siteSegmentsBean = new PopulatingMapBean() {
      private static final long serialVersionUID = 1L;
      protected Object createValue( Object key ) {
        // Copied into a final local so the inner anonymous class can read it.
        final String siteId = key.toString();
        return new PopulatingMapBean() {
          private static final long serialVersionUID = 1L;
          protected Object createValue( Object key ) {
            SiteSegment siteSegment = new SiteSegment();
            
            // The mSegmentsInfo field is read when the entry is created, so a SegmentsInfo set
            // later through setSegmentsInfo is the one consulted. For site "s1" and segment "g7",
            // the segment comes from the segments map under "g7" and the site from the sites map
            // under "s1".
            Segment segment = (Segment)
                mSegmentsInfo.getSegments().getMap().get( key );
            siteSegment.setSegment( segment );
            
            Site site = (Site)
                mSegmentsInfo.getSites().getMap().get( siteId );
            siteSegment.setSite( site );
            
            return siteSegment;
          }
        };
      }
    };
    mSegmentsInfo.setSiteSegments( siteSegmentsBean );
  }
  
  
  /**
   * @param request
   */
  public void reset( HttpServletRequest request ) {
    super.reset( request );
    // Installs a new SegmentsInfo rather than clearing entries that earlier lookups created.
    setPopulatingMapBeans();
  }

  /**
   * @return String
   */
  public String toString() {
    ToStringBuilder builder = new ToStringBuilder( this );
    builder.append( "mMethod", getMethod() );
    builder.append( "mIsCustomized", mIsCustomized );
    builder.append( "mSegmentsInfo", mSegmentsInfo );
    return builder.toString();
  }

  /**
   * @return the isCustomized
   */
  public MapBean getIsCustomized() {
    return mIsCustomized;
  }

  /**
   * @param isCustomized the isCustomized to set
   */
  public void setIsCustomized( MapBean isCustomized ) {
    mIsCustomized = isCustomized;
  }

  /**
   * @return the segmentsInfo
   */
  public SegmentsInfo getSegmentsInfo() {
    return mSegmentsInfo;
  }

  /**
   * @param segmentsInfo the segmentsInfo to set
   */
  public void setSegmentsInfo( SegmentsInfo segmentsInfo ) {
    mSegmentsInfo = segmentsInfo;
  }
}
