package com.melvaza.livesite.external.runtime;

import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.dao.DataAccessObject;
import com.melvaza.livesite.dao.SearchArgument;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.model.TeamSiteAsset;
import com.melvaza.livesite.model.content.Content;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.servlet.RequestUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Static rules that query content beans by the current user's first segment, plus a method that
 * turns stored beans into XML.
 */
public class CustomerExperienceRules
{
    /** Initialize a logger for this class */
    protected static final Log LOGGER =
        LogFactory.getLog(CustomerExperienceRules.class);

    public static final String SOURCE_RULE_DATUM_ID = "SourceRuleDatumId";
    public static final String PRODUCT_PROMOTIONS_RULE_ID = "productPromotions";
    public static final String PLAN_PROMOTIONS_RULE_ID = "planPromotions";
    public static final String PRODUCT_LISTING_RULE_ID = "productListing";
    public static final String SUPPORT_ARTICLES_RULE_ID = "supportArticles";

    /** The available rule options as label/value beans */
    protected static final List RULE_OPTIONS = new LinkedList();
    //fill in available rule options
    static {
        RULE_OPTIONS.add( new LabelValueBean("Product Promotions",
            CustomerExperienceRules.PRODUCT_PROMOTIONS_RULE_ID));
        RULE_OPTIONS.add( new LabelValueBean("Plan Promotions",
            CustomerExperienceRules.PLAN_PROMOTIONS_RULE_ID));
        RULE_OPTIONS.add( new LabelValueBean("Product Listing",
            CustomerExperienceRules.PRODUCT_LISTING_RULE_ID));
        RULE_OPTIONS.add( new LabelValueBean("Support Articles",
            CustomerExperienceRules.SUPPORT_ARTICLES_RULE_ID));
    }

    private static Class mProductClass = null;

    static {
        try {
            // Looked up by name so this class still loads without that library. When the class is
            // absent, product listing queries Content instead.
            mProductClass = Class.forName("com.melvaza.ceri.model.product.Product");
        }
        catch(ClassNotFoundException ce) {
            if( LOGGER.isErrorEnabled() ) {
                LOGGER.error("static intializer: couldn't access Product "+
                    "class -- make sure CERI libs are installed. using Content " +
                    "class...");
            }
            mProductClass = Content.class;
        }
    }

    public static List getAvailableRuleOptions() {
        // Returns a read-only view; the underlying list is shared by all callers.
        return Collections.unmodifiableList(RULE_OPTIONS);
    }

    /**
     * Dispatches to the specific rule based on the rule id. Valid
     * rule ids (case-insensitive):
     *
     * productPromotions
     * planPromotions
     * productListing
     * supportArticles
     *
     * @param ruleId
     *         the rule to execute
     * @param context
     *         the request context
     * @return List
     *         the matching beans; all TeamSiteAsset beans for an unknown rule id
     */
    public static List executeRule(String ruleId, RequestContext context)
    {
        // Only the matching branch uses this list. The last branch replaces it.
        List results = new LinkedList();
        DataAccessObject dao =
            RequestUtils.getDaoFactory().getInstance(TeamSiteAsset.class);
        if( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("executeRule: processing rule id: " + ruleId);
        }
        // Matching ignores case. A null or unrecognised id falls through to the last branch.
        if( PRODUCT_PROMOTIONS_RULE_ID.equalsIgnoreCase(ruleId) ) {
            results.addAll(executeProductPromotions( context ) );
        }
        else if( PLAN_PROMOTIONS_RULE_ID.equalsIgnoreCase(ruleId) ) {
            results.addAll(executePlanPromotions( context ));
        }
        else if( PRODUCT_LISTING_RULE_ID.equalsIgnoreCase(ruleId) ) {
            results.addAll(executeProductListing( context ));
        }
        else if ( SUPPORT_ARTICLES_RULE_ID.equalsIgnoreCase(ruleId) ) {
            results.addAll(executeSupportArticles( context ));
        }
        else {
            // Returns every TeamSiteAsset bean the DAO finds, instead of a rule-specific query.
            results = dao.findAll();
        }
        return results;
    }

    /**
     * Creates a list of search arguments that filter based on branch and
     * expiration date. It generates the proper branch from the LiveSite branch
     * by removing the leading //host part.
     * @param context
     *         the request context
     * @return List
     *         the list of search arguments
     */
    protected static List createBaseSearchArgumentList(RequestContext context) {
        List dao = new LinkedList();

        // Strips the leading "//host" part, so "//host/default/main" becomes "/default/main". The
        // lazy match stops at the first slash after the host. A branch without "//" is left
        // unchanged.
        String branch = context.getSite().getBranch().replaceFirst("//.*?(/.*)$","$1");

        if( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("createBaseSearchArgumentList: branch: " + branch);
        }
        dao.add(SearchArgument.create("branch",
            SearchArgument.EQUAL, branch ));
        // Compared against the time this list is built. Null expiration dates are allowed, so
        // assets without one still match.
        SearchArgument expiryArg = SearchArgument.create("expirationDate",
            6, new Date());
        expiryArg.setAllowsNull(true);
        dao.add(expiryArg);
        return dao;
    }

    /**
     * Puts together the search arguments for Product Promotions:
     * search arguments:
     *  - branch = LiveSite branch
     *  - expiration date (null allowed) compared to now
     *  - categories.id chosen by the user's first segment
     *  - type.id
     *
     * @param context
     *          the request context
     * @return
     *          the beans
     */
    protected static List executeProductPromotions( RequestContext context )
    {
        DataAccessObject dao =
            RequestUtils.getDaoFactory().getInstance(Content.class);

        // Arguments added below go onto this base list, so every result must also pass the branch
        // and expiry filters.
        List archivNode = createBaseSearchArgumentList(context);

        String segName = null;
        // The context must carry a session whose profile has a non-null segment set. The same
        // holds for the three rules below.
        UserProfile profile = context.getSession().getUserProfile();
        SortedSet segments = profile.getSegments();
        // The first segment in the sorted set's order picks the category. A user with no segments
        // is treated as "Primary".
        if (segments.size() > 0) {
            Segment seg = (Segment) segments.first();
            segName = seg.getName();
        } else {
            segName = "Primary";
        }

        // Names are compared ignoring case. Family, Teen and Primary share one category value, and
        // every other segment gets the other one.
        boolean famTeenPrimary = segName.equalsIgnoreCase("Family") ||
            segName.equalsIgnoreCase("Teen") ||
            segName.equalsIgnoreCase("Primary");

        //match any of the following cat. values
        String[] catValues = famTeenPrimary ?
            new String[]{"ewe4j2au"} :
            new String[]{"ewe4j2av"};

        archivNode.add(
            SearchArgument.create(new String[]{"categories","id"},
                SearchArgument.ASSOCIATION, catValues));

        archivNode.add(
            SearchArgument.create("type.id",
                SearchArgument.EQUAL, "ewe4j2b5"));

        return dao.findBySearchArguments(archivNode);
    }

    /**
     * Puts together the search arguments for Plan Promotions:
     * search arguments:
     *  - branch = LiveSite branch
     *  - expiration date (null allowed) compared to now
     *  - categories.id chosen by the user's first segment
     *  - type.id
     *
     * @param context
     *          the request context
     * @return
     *          the beans
     */
    protected static List executePlanPromotions( RequestContext context )
    {
        DataAccessObject dao =
            RequestUtils.getDaoFactory().getInstance(Content.class);

        List archivNode = createBaseSearchArgumentList(context);

        String segName = null;
        UserProfile profile = context.getSession().getUserProfile();
        SortedSet segments = profile.getSegments();
        if (segments.size() > 0) {
            Segment seg = (Segment) segments.first();
            segName = seg.getName();
        } else {
            segName = "Primary";
        }

        boolean famTeenPrimary = segName.equalsIgnoreCase("Family") ||
            segName.equalsIgnoreCase("Teen") ||
            segName.equalsIgnoreCase("Primary");

        //match any of the following cat. values
        String[] catValues = famTeenPrimary ?
            new String[]{"ewe4j2ay"} :
            new String[]{"ewe4j2az"};

        archivNode.add(
            SearchArgument.create(new String[]{"categories","id"},
                SearchArgument.ASSOCIATION, catValues));

        archivNode.add(
            SearchArgument.create("type.id",
                SearchArgument.EQUAL, "ewe4j2b5"));

        return dao.findBySearchArguments(archivNode);
    }

    /**
     * Puts together the search arguments for Product Listing:
     * search arguments:
     *  - branch = LiveSite branch
     *  - expiration date (null allowed) compared to now
     *  - categories.id chosen by the user's first segment
     *  - type.id
     *
     * @param context
     *          the request context
     * @return
     *          the beans
     */
    protected static List executeProductListing( RequestContext context )
    {
        // This may be the Content DAO when the product class could not be loaded at class
        // initialization.
        DataAccessObject dao =
            RequestUtils.getDaoFactory().getInstance(mProductClass);

        List archivNode = createBaseSearchArgumentList(context);

        String segName = null;
        UserProfile profile = context.getSession().getUserProfile();
        SortedSet segments = profile.getSegments();
        if (segments.size() > 0) {
            Segment seg = (Segment) segments.first();
            segName = seg.getName();
        } else {
            segName = "Primary";
        }

        boolean famTeenPrimary = segName.equalsIgnoreCase("Family") ||
            segName.equalsIgnoreCase("Teen") ||
            segName.equalsIgnoreCase("Primary");

        //match any of the following cat. values
        String[] catValues = famTeenPrimary ?
            new String[]{"ewe4j2au"} :
            new String[]{"ewe4j2av"};

        archivNode.add(
            SearchArgument.create(new String[]{"categories","id"},
                SearchArgument.ASSOCIATION, catValues));

        // Same category pair as product promotions, but a different type id.
        archivNode.add(SearchArgument.create("type.id",
            SearchArgument.EQUAL, "ewe4j2b4"));

        return dao.findBySearchArguments(archivNode);
    }

    /**
     * Puts together the search arguments for Support Articles:
     * search arguments:
     *  - branch = LiveSite branch
     *  - expiration date (null allowed) compared to now
     *  - categories.id chosen by the user's first segment
     *  - type.id
     *
     * @param context
     *          the request context
     * @return
     *          the beans
     */
    protected static List executeSupportArticles( RequestContext context )
    {
        DataAccessObject dao =
            RequestUtils.getDaoFactory().getInstance(Content.class);

        List archivNode = createBaseSearchArgumentList(context);

        String segName = null;
        UserProfile profile = context.getSession().getUserProfile();
        SortedSet segments = profile.getSegments();
        if (segments.size() > 0) {
            Segment seg = (Segment) segments.first();
            segName = seg.getName();
        } else {
            segName = "Primary";
        }

        boolean famTeenPrimary = segName.equalsIgnoreCase("Family") ||
            segName.equalsIgnoreCase("Teen") ||
            segName.equalsIgnoreCase("Primary");

        //match any of the following cat. values
        String[] catValues = famTeenPrimary ?
            new String[]{"ewe4j2au"} :
            new String[]{"ewe4j2av"};

        archivNode.add(SearchArgument.create(new String[]{"categories","id"},
            SearchArgument.ASSOCIATION, catValues));

        archivNode.add(
            SearchArgument.create("type.id",
                SearchArgument.EQUAL, "ewe4j2b9"));

        return dao.findBySearchArguments(archivNode);
    }

    //Returns an XML doc containing the beans stored under the
    //"Content.<source rule datum id>" parameter, converted to XML
    public Document dumpBeans( RequestContext context )
    {
        // Each bean becomes one child of the ResultSet root, in list order.
        Document resultSet = Dom4jUtils.newDocument("<ResultSet/>");
        Element root = resultSet.getRootElement();

        ParameterHash params = context.getParameters();

        // The key is the simple class name, a dot, and the SourceRuleDatumId parameter, so id "r1"
        // gives "Content.r1". The value must be a List whose elements are XmlEmittable.
        List models = (List) params.get(Content.class.getSimpleName() +
        "." + params.get(SOURCE_RULE_DATUM_ID));

        if( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("dumpBeans: dumping " + models.size() + " beans to xml.");
        }

        for( Iterator it = models.iterator(); it.hasNext(); ) {
            XmlEmittable model = (XmlEmittable) it.next();
            root.add( model.toElement() );
        }
        return resultSet;
    }
}
