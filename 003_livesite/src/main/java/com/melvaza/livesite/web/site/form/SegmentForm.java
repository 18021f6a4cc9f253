package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseVpathForm;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.metadata.SegmentsInfo;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SiteSegment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Form used for the Segment and Segment_Edit pages.
 */
public class SegmentForm extends BaseVpathForm {

  private static final long serialVersionUID = 1L;
  
  /** Is this is coming from site map direct editor. */
  protected boolean mIsSiteMapDirectInvocation = false;

  /** Is this part of a copy operation? */
  protected boolean mIsCopyOperation = false;

  /** Segment being created or edited. */
  protected Segment mSegment = new Segment();

  /** List of Sites. */
  protected List mSites = new ArrayList();

  /** List of Disabled Sites. */
  protected List mDisabledSites = new ArrayList();

  /** List of Segments. */
  protected List mSegments = new ArrayList();

  /** List of Disabled Segments. */
  protected List mDisabledSegments = new ArrayList();

  /** Array of selected site ids. */
  protected String[] mSiteIds = new String[0];

  /** Info object containing all segments. */
  protected SegmentsInfo mInfo = new SegmentsInfo();

  /** Current Site. */
  protected Site mSite = new Site();
  
  /** Ids of the Segments to copy */
  protected String[] mSegmentIds = new String[ 0 ];

  /**
   * Stores the segment's information in the form of json.
   */
  protected String mJson = null;

  /**
   * @return segment
   */
  public Segment getSegment() {
    return mSegment;
  }

  /**
   * @param segment
   */
  public void setSegment( Segment segment ) {
    mSegment = segment;
  }

  /**
   * @return sites
   */
  public List getSites() {
    return mSites;
  }

  /**
   * @param sites
   */
  public void setSites( List sites ) {
    // Sorts the caller's list in place, so that list is reordered as well. Elements must be
    // mutually Comparable, a null list throws NullPointerException, and an unmodifiable list
    // throws UnsupportedOperationException.
    Collections.sort( sites );
    mSites = sites;
  }

  /**
   * @return Returns the disabledSites.
   */
  public List getDisabledSites() {
    return mDisabledSites;
  }

  /**
   * @param disabledSites The disabledSites to set.
   */
  public void setDisabledSites( List disabledSites ) {
    // Same rules as setSites: the given list is sorted in place and must hold mutually Comparable
    // elements.
    Collections.sort( disabledSites );
    mDisabledSites = disabledSites;
  }

  /**
   * @return siteIds
   */
  public String[] getSiteIds() {
    return mSiteIds;
  }

  /**
   * 
   * @param siteIds
   */
  public void setSiteIds( String[] siteIds ) {
    mSiteIds = siteIds;
  }

  /**
   * Synchronizes the siteIds contained in the specified Segment with those
   * in the form. Only ENABLED SiteSegments will be included.
   *
   * @param segment
   */
  public void setSiteIdsfromSegment( Segment segment ) {
    // Sync these up.
    List siteIds = new ArrayList();

    // Only enabled site segments contribute. Ids keep the iteration order of getSiteSegments, and
    // duplicates are kept.
    for ( Iterator it = segment.getSiteSegments().iterator(); it.hasNext(); ) {
      SiteSegment siteSegment = ( SiteSegment )it.next();
      
      if ( siteSegment.isEnabled() ) {
        siteIds.add( siteSegment.getSite().getId() );
      }
    }

    // The array is sized from the filtered list, so a segment with no enabled sites yields a
    // zero-length array, not null.
    mSiteIds = new String[ siteIds.size() ];

    for ( int cnt = 0; cnt < mSiteIds.length; cnt++ ) {
      // Each id must be a String or this cast throws ClassCastException.
      mSiteIds[ cnt ] = ( String )siteIds.get( cnt );
    }
  }

  /**
   * Returns List of currently selected Site ids.
   *
   * @return asList(mSiteIds)
   */
  public List getSiteIdsAsList() {
    // Wrapped in a new ArrayList so callers can add or remove entries without touching mSiteIds.
    // Arrays.asList alone would be fixed-size and write through to the array.
    return new ArrayList( Arrays.asList( mSiteIds ) );
  }

  /**
   * Info object containing the segments and sites.
   *
   * @return info
   */
  public SegmentsInfo getInfo() {
    return mInfo;
  }

  /**
   * @param info
   */
  public void setInfo( SegmentsInfo info ) {
    mInfo = info;
  }

  /**
   * @return mIsSiteMapDirectInvocation
   */
  public boolean getIsSiteMapDirectInvocation() {
    return mIsSiteMapDirectInvocation;
  }

  /**
   * @param isSiteMapDirectInvocation
   */
  public void setIsSiteMapDirectInvocation( boolean isSiteMapDirectInvocation ) {
    mIsSiteMapDirectInvocation = isSiteMapDirectInvocation;
  }

  /**
   * @return mIsCopyOperation
   */
  public boolean getIsCopyOperation() {
    return mIsCopyOperation;
  }

  /**
   * @param isCopyOperation
   */
  public void setIsCopyOperation( boolean isCopyOperation ) {
    mIsCopyOperation = isCopyOperation;
  }


  /**
   * Gets an array of Segment ids that should be copied.
   * 
   * @return Ids of the Segments to copy
   */
  public String[] getSegmentIds() {
    return mSegmentIds;
  }

  /**
   * Sets the array of Segment ids that should be copied.
   * 
   * @param segmentIds - array of segment ids
   */
  public void setSegmentIds( String[] segmentIds ) {
    mSegmentIds = segmentIds;
  }

  /**
   * Collection of Segments used to create the id value array.
   * @param segments
   */
  public void setSegmentIds( Collection segments ) {
    // Every element must be a Segment. Ids keep the collection's iteration order, and an empty
    // collection gives a zero-length array.
    mSegmentIds = new String[ segments.size() ];

    int i = 0;
    for ( Iterator it = segments.iterator(); it.hasNext(); ) {
      Segment segment = ( Segment )it.next();
      mSegmentIds[ i ] = segment.getId();
      i++;
    }
  }

  /**
   * Get the Site of the Segment
   *
   * @return mSite
   */
  public Site getSite() {
    return mSite;
  }
  
  /**
   * Set the Site of the Segment
   *
   * @param site
   */
  public void setSite( Site site ) {
    this.mSite = site;
  }

  /**
   * Get the List of Segments for a Site
   *
   * @return mSegments
   */
  public List getSegments() {
    return mSegments;
  }
  
  /**
   * Set the List of Segments for a Site
   *
   * @param segments
   */
  public void setSegments( List segments ) {
    // Sorts the caller's list in place; elements must be mutually Comparable.
    Collections.sort( segments );
    this.mSegments = segments;
  }
  
  /**
   * Get the List of Disabled Segments for a Site
   *
   * @return mDisabledSegments
   */
  public List getDisabledSegments() {
    return mDisabledSegments;
  }
  
  /**
   * Set the List of Disabled Segments for a Site
   *
   * @param disabledSegments
   */
  public void setDisabledSegments( List disabledSegments ) {
    // Stored in the order given; unlike setSegments, no sort is applied.
    this.mDisabledSegments = disabledSegments;
  }

  /**
   * Get the segment json.
   *
   * @return Json
   */
  public String getJson() {
    return mJson;
  }

  /**
   * Set the segment json.
   *
   * @param json
   */
  public void setJson( String json ) {
    this.mJson = json;
  }
}
