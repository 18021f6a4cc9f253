package com.melvaza.livesite.rules.actions;

import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.content.ContentService;
import com.melvaza.livesite.rules.engine.RuleActionContext;
import com.melvaza.wcm.lscs.Client;
import com.melvaza.wcm.lscs.Document;
import com.melvaza.wcm.lscs.LSCSException;
import com.melvaza.wcm.lscs.LSCSIterator;
import com.melvaza.wcm.lscs.query.AndConstraint;
import com.melvaza.wcm.lscs.query.Constraint;
import com.melvaza.wcm.lscs.query.FieldConstraint;
import com.melvaza.wcm.lscs.query.Operator;
import com.melvaza.wcm.lscs.query.OrConstraint;
import com.melvaza.wcm.lscs.query.Query;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SampleContentRetrieverAction
{

    private static final transient Log LOGGER = LogFactory.getLog(SampleContentRetrieverAction.class);

    // The fields that are required from the configuration file.
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String ELEMENT_SECTION = "Section";
    public static final String ELEMENT_CONDITION = "Condition";
    public static final String ELEMENT_OPERATOR = "Operator";
    public static final String ELEMENT_VALUE_DATA = "Value/Data";

    public static final String EA_CONTENT_TYPE = "TeamSite/Metadata/ContentType";
    public static final String ALTERNATE_EA_CONTENT_TYPE = "ContentTypeEAName";

    // The fields that will be sent out as a response to the request
    public static final String ELEMENT_CONTENT_LIST = "ContentList";
    public static final String ELEMENT_CONTENT_ITEM = "ContentItem";
    public static final String ELEMENT_CONTENT_METADATA_FIELD = "MetadataField";
    
    public static final String ATTRIBUTE_RELATIVE_PATH = "RelativeVPath";
    public static final String ATTRIBUTE_ID = "Id";
    public static final String ATTRIBUTE_NAME = "name";
    
    public static final String ASSET_ID = "ast_id";

    public static final String MAX_CONTENT_COUNT = "MaxContentCount";
    public static final String TAGGED_METADATA = "TaggedMetadata";
    
    // The constants used for constraint type
    public static final String EXACT_MATCH = "ContentSingleValuedEquals";
    /**
     * The order of CONDITION_OPERATORS matters. Index 0 is the AND group key and index 1 is the OR
     * group key.
     */
    public static final String ANY_MATCH = "ContentMultiValuedContainsAny";
    public static final String DATE_MATCH = "DateConstraints";
    
    public static final String CHECK_CREATION_DATE = "CheckCreationDate";
    public static final String ALLOW_NULL_CREATION_DATE = "AllowNullCreationDate";
    public static final String CHECK_EXPIRATION_DATE = "CheckExpirationDate";
    public static final String ALLOW_NULL_EXPIRATION_DATE = "AllowNullExpirationDate";
    
    public static final String AST_CREATION_DATE = "ast_creation_date";
    public static final String ALTERNATE_EA_CREATION_DATE = "CreationDateEAName";
    public static final String AST_EXPIRATION_DATE = "ast_expiration_date";
    public static final String ALTERNATE_EA_EXPIRATION_DATE = "ExpirationDateEAName";
    
    // The \u007E character in LSCS is used to compare values with null.
    public static final String LSCS_NULL = "~";
    
    // Predefined list of condition operators that will be supported by this plugin.
    public static final String[] CONDITION_OPERATORS = new String[] { "ContentSingleValuedEquals", "ContentMultiValuedContainsAny" };

    public SampleContentRetrieverAction()
    {
    }

    public Element getContent(RuleActionContext context)
    {

        // asXML runs only at DEBUG, so the action element is not serialized otherwise.
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Executing SampleContentRetrieverAction.getContent: " + context.getAction().asXML());

        // Initialize the constraintMap which holds the Various Constraints.
        Map<String, List<Constraint>> constraintMap = new LinkedHashMap<String, List<Constraint>>();
        // Pre-populating both keys means the first-operator list is never null.
        // buildConstraintsFromContentTypes relies on this even when the action has no Section
        // elements.
        for (String operator : CONDITION_OPERATORS) {
            constraintMap.put(operator, new LinkedList<Constraint>());
        }

        // Get all the conditions specified in the Rule and store them based on Operator value
        List<Element> sections = context.getAction().elements(ELEMENT_SECTION);
        // The first section's constraints are stored under the EXACT_MATCH key and later sections
        // under the ANY_MATCH key. Each later section adds to the list stored before it. The key
        // decides whether buildQuery ANDs or ORs the section's constraints.
        int sectionIteratorIndex = 0;
        for (Element section : sections)
        {
            List<Constraint> sectionConstraintList = new LinkedList<Constraint>();
            parseAndBuildConstraintsFromSection(section, sectionConstraintList);
            if (sectionIteratorIndex == 0) {
                constraintMap.put(CONDITION_OPERATORS[0], sectionConstraintList);
            } else {
                constraintMap.get(CONDITION_OPERATORS[1]).addAll(sectionConstraintList);
            }
            sectionIteratorIndex++;
        }

        //  Validate whether the ContentTypes is properly initialized by the core Rules Engine. This will be a Mandatory field.  
        List<String> contentTypes = context.getContentTypes();
        if (null != contentTypes) {

            if (contentTypes.size() == 0) {
                throw new RuntimeException("The ContentTypes are empty. Please specify a valid Content Type");
            }

            // Check for special content types $ALL and $NONE. If $NONE, return empty content list. If $ALL, ignore content-type condition and run query without that constraint.
            boolean buildContentTypeConstraints = true;
            // Only the first special value in list order counts. For ["$ALL", "$NONE"] the query
            // runs unfiltered by type; for ["$NONE", "$ALL"] the empty response is returned.
            for (String contentType : contentTypes)
            {
                // StringUtils.equals is null-safe, so a null entry matches neither value. A null
                // entry later throws in buildConstraintsFromContentTypes.
                if (StringUtils.equals(contentType, "$ALL"))
                {
                    buildContentTypeConstraints = false;
                    break;
                }
                else if (StringUtils.equals(contentType, "$NONE"))
                {
                    return buildEmptyResponse();
                }
            }

            // Build the content type constraints if the content type is not $ALL or $NONE
            if (buildContentTypeConstraints)
                buildConstraintsFromContentTypes(context, constraintMap);
            
            buildDateConstraints(context, constraintMap);

            // Create the final query with various conditions specified in Rules Studio
            Query query = buildQuery(context, constraintMap);

            Element responseContent = null;

            // Execute the query and send the response.
            if (query != null) {

                responseContent = executeQuery(context, query);
            }

            if (null != responseContent && LOGGER.isDebugEnabled())
                LOGGER.debug("Response from LSCS " + responseContent.asXML());

            return responseContent;
        }

        // Reached only when getContentTypes() returns null. It gives the same message as an empty
        // list.
        throw new RuntimeException("The ContentTypes are empty. Please specify a valid Content Type");

    }

    /**
     * Builds constraints needed for date checks.
     * 
     * Adds all the Date constraints to the constraint map.
     * 
     * 
     * @param context
     * @param constraintMap
     */
    protected void buildDateConstraints(RuleActionContext context, Map<String, List<Constraint>> constraintMap)
    {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Executing SampleContentRetrieverAction.buildDateConstraints");
        
        Map<String, String> additionalParameterMap = context.getActionParameters();
        if (null == additionalParameterMap)
            return;
        
        // Format the current date and time as yyyy-MM-dd HH:mm:ss
        String dateNowString = DateFormatUtils.format(Calendar.getInstance().getTime(), DATE_FORMAT);
        
        List<Constraint> constraintList = new LinkedList<Constraint>();
        // Only the presence of these keys matters, not their values, so a parameter set to "false"
        // still enables the check.
        if (additionalParameterMap.containsKey(CHECK_CREATION_DATE))
        {
            // Use the attribute name for creation date passed by the core Rules Engine
            String creationTimeEAString = StringUtils.defaultString(additionalParameterMap.get(ALTERNATE_EA_CREATION_DATE), AST_CREATION_DATE);
            
            List<Constraint> creationDateConstraintList = new LinkedList<Constraint>();
            creationDateConstraintList.add(new FieldConstraint(creationTimeEAString, Operator.LESS_THAN_OR_EQUAL, dateNowString));
            
            if (additionalParameterMap.containsKey(ALLOW_NULL_CREATION_DATE))
                creationDateConstraintList.add(new FieldConstraint(creationTimeEAString, Operator.DEFAULT, LSCS_NULL));
            
            // The items can either have null creation date or a creation date that is less than today
            constraintList.add(new OrConstraint(creationDateConstraintList.toArray(new Constraint[0])));
        }
        
        if (additionalParameterMap.containsKey(CHECK_EXPIRATION_DATE))
        {
            // Use the attribute name for expiration date passed by the core Rules Engine
            String expirationTimeEAString = StringUtils.defaultString(additionalParameterMap.get(ALTERNATE_EA_EXPIRATION_DATE), AST_EXPIRATION_DATE);
            
            List<Constraint> expirationDateConstraintList = new LinkedList<Constraint>();
            expirationDateConstraintList.add(new FieldConstraint(expirationTimeEAString, Operator.GREATER_THAN_OR_EQUAL, dateNowString));
            
            if (additionalParameterMap.containsKey(ALLOW_NULL_EXPIRATION_DATE))
                expirationDateConstraintList.add(new FieldConstraint(expirationTimeEAString, Operator.DEFAULT, LSCS_NULL));
            
            // The items can either have null expiration date or an expiration date that is greater than today
            constraintList.add(new OrConstraint(expirationDateConstraintList.toArray(new Constraint[0])));
        }
        
        // The DATE_MATCH key is added only when at least one date check was requested. buildQuery
        // treats a missing key as "no date filter".
        if (constraintList.size() > 0)
            constraintMap.put(DATE_MATCH, constraintList);
    }

    /**
     * Builds constraints from the content type list obtained from Rules Studio. 
     * Adds all the constraints to the constraint map. 
     * 
     * @param context
     * @param constraintMap
     */
    protected void buildConstraintsFromContentTypes(RuleActionContext context, Map<String, List<Constraint>> constraintMap)
    {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Executing SampleContentRetrieverAction.buildConstraintsFromContentTypes");

        List<String> contentTypes = context.getContentTypes();
        Map<String, String> additionalParameterMap = context.getActionParameters();

        List<Constraint> contentTypeConstraintList = new LinkedList<Constraint>();
        String contentTypeEAString = null;
        if (null != additionalParameterMap)
        {
            // This parameter should be passed as an optional parameter from the core Rules Engine as it will not be the standard one.  
            contentTypeEAString = additionalParameterMap.get(ALTERNATE_EA_CONTENT_TYPE);
        }
        // defaultIfEmpty falls back to TeamSite/Metadata/ContentType for both a null and an empty
        // parameter.
        contentTypeEAString = StringUtils.defaultIfEmpty(contentTypeEAString, EA_CONTENT_TYPE);

        // The series of content types will go in as OR condition. The appropriate joiners should be made while creating the final query.
        for (String contentType : contentTypes)
        {
            // An empty or null type is rejected here, after $ALL/$NONE handling. A list with
            // "$NONE" before an empty entry still returns the empty response.
            if (StringUtils.isEmpty(contentType))
            {
                throw new RuntimeException("The ContentType value is invalid. It cannot be empty. " + "Please provide a valid ContentType");
            }

            contentTypeConstraintList.add(new FieldConstraint(contentTypeEAString, Operator.DEFAULT, contentType));
        }

        if (contentTypeConstraintList.size() > 0)
        {
            // All content types form one OR group that is ANDed with the first section's
            // constraints. For ["news", "blog"] the result is (type = news OR type = blog) AND the
            // first-section conditions.
            OrConstraint constraint = new OrConstraint(contentTypeConstraintList.toArray(new Constraint[0]));
            constraintMap.get(CONDITION_OPERATORS[0]).add(constraint);
        }
    }

    /**
     * This method will go through each section and parses out the conditions within it
     * and extract respective list of values based on the operator value of the condition.
     * 
     * 
     * @param section
     * @param sectionConstraintList
     */
    protected void parseAndBuildConstraintsFromSection(Element section, List<Constraint> sectionConstraintList)
    {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Executing SampleContentRetrieverAction.parseAndBuildConstraintsFromSection: ");

        List<Element> conditions = section.elements(ELEMENT_CONDITION);
        for (Element condition : conditions)
        {
            // The operator is read from an attribute of Condition, not from a child element.
            String operatorValue = condition.attributeValue(ELEMENT_OPERATOR);
            if (StringUtils.isEmpty(operatorValue))
            {
                throw new RuntimeException("Unable to find attribute 'Operator' in: " + condition);
            }

            // This is a relative XPath, so it collects every Data child of every Value child in
            // document order. The first value is the field name and the rest are field values.
            List<Element> valueElements = (List) condition.selectNodes(ELEMENT_VALUE_DATA);
            List<String> values = new LinkedList<String>();
            for (Element valueElement : valueElements)
            {
                values.add(valueElement.getText());
            }

            buildConstraint(values, operatorValue, sectionConstraintList);
        }
    }

    /**
     * This method will create the required representations for various
     * conditions. An exception is thrown if an invalid operator is used.
     * 
     * 
     * @param values 
     * @param operatorValue 
     * @param sectionConstraintList 
     */
    protected void buildConstraint(List<String> values, String operatorValue, List<Constraint> sectionConstraintList)
    {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Executing SampleContentRetrieverAction.buildConstraint: ");
        
        if (StringUtils.isEmpty(operatorValue)) {

            throw new RuntimeException("The Condition Operator is Empty. " + "Please enter a valid Condition Operator.");
        }

        // The EXACT_MATCH form takes exactly two values, name and value. Any other count throws.
        if (StringUtils.equals(CONDITION_OPERATORS[0], operatorValue))
        { // Condition of type EXACT MATCH
            if (values.size() != 2) {

                throw new RuntimeException("The condition is invalid. The number of values provided to " + "create a constraint for condition with operator " + CONDITION_OPERATORS[0] + " is invalid");
            }

            String name = values.get(0);
            String value = values.get(1);
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value)) {
                throw new RuntimeException("The Condition is invalid. The values used to create a constraint " + "should not be empty");
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Creating 'Field constraint' for " + name + " with value " + value + " for a " + CONDITION_OPERATORS[0] + " condition.");
            }

            sectionConstraintList.add(new FieldConstraint(name, Operator.EQUALS, value));
            
        }
        else if (StringUtils.equals(CONDITION_OPERATORS[1], operatorValue))
        { // Condition of type ANY MATCH

            int valueSize = values.size();
            // The ANY_MATCH form needs the field name plus at least one value.
            if (valueSize < 2)
            {
                throw new RuntimeException("The condition is invalid. Insufficient number of values to create " + "a constraint for condition with operator " + CONDITION_OPERATORS[1]);
            }

            // Concatenate all params with comma delimiters and create a field
            // constraint with the equals Operator.
            String name = "";
            StringBuffer valueBuffer = new StringBuffer();

            // first value is the name of the field. followed by values.
            for (int i = 1; i < valueSize; i++)
            {
                name = values.get(0);
                String value = values.get(i);
                if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value))
                {
                    throw new RuntimeException("The Condition is invalid. The values used to create " + "a constraint should not be empty");
                }

                // All values after the name are joined into one comma-separated EQUALS constraint.
                // For ["category", "sports", "music"] this gives category EQUALS "sports,music".
                valueBuffer.append(value);

                if (i < (valueSize - 1))
                {
                    valueBuffer.append(",");
                }
            }

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Creating 'Field constraint' for " + name + " with value " + valueBuffer.toString() + " for a " + CONDITION_OPERATORS[1] + " condition.");
            }
            
            sectionConstraintList.add(new FieldConstraint(name, Operator.EQUALS, valueBuffer.toString()));
        }
        else
        {

            throw new RuntimeException("The Condition Operator is Invalid. Please enter a valid Condition Operator.");
        }

    }

    /**
     * This method creates a query by using the specified constraints in the
     * Rules Studio and DateConstraints. Addition/multiplication of various
     * constraints will be done using 'AndConstraint' and 'OrConstraint'. These
     * can be used as required based on the client's needs.
     * 
     * 
     * @param context
     * @param constraintMap 
     */
    protected Query buildQuery(RuleActionContext context, Map<String, List<Constraint>> constraintMap)
    {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Executing SampleContentRetrieverAction.buildQuery: ");
        
        List<Constraint> andConstraintList = constraintMap.get(CONDITION_OPERATORS[0]);
        List<Constraint> orConstraintList = constraintMap.get(CONDITION_OPERATORS[1]);

        boolean anyMatchRequired = (orConstraintList != null) && (orConstraintList.size() > 0);
        boolean isMatchRequired = (andConstraintList != null) && (andConstraintList.size() > 0);

        List<Constraint> queryConstraintList = new LinkedList<Constraint>();
        // Overall shape: AND( AND(first-section group), OR(later-section group), AND(date ORs) ).
        // An empty group is left out, except in the final else branch.
        if (anyMatchRequired && isMatchRequired)
        {
            queryConstraintList.add(new AndConstraint(andConstraintList.toArray(new Constraint[0])));
            queryConstraintList.add(new OrConstraint(orConstraintList.toArray(new Constraint[0])));
            
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Combining OrConstraint and AndConstraint to create the Query ");
        }
        else if (anyMatchRequired)
        {
            queryConstraintList.add(new OrConstraint(orConstraintList.toArray(new Constraint[0])));
            
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Using OrConstraint to create the Query ");
        }
        else
        {
            // In this branch the AND group can be empty, for example with no sections and $ALL
            // content types. That produces an AndConstraint with no children.
            queryConstraintList.add(new AndConstraint(andConstraintList.toArray(new Constraint[0])));
            
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Using AndConstraint to create the Query ");
        }

        List<Constraint> dateConstraintList = constraintMap.get(DATE_MATCH);
        if (null != dateConstraintList)
        {
            // Each requested date check is its own OR, such as created <= now OR created is null.
            // All of the date checks must hold together.
            AndConstraint dateConstraint = new AndConstraint(dateConstraintList.toArray(new Constraint[0]));
            queryConstraintList.add(dateConstraint);
        }
        
        // The query's second argument is null.
        Query query = new Query(new AndConstraint(queryConstraintList.toArray(new Constraint[0])), null);
        
        return query;
    }

    /**
     * This method will take the dynamically created query as input and executes the query. Uses the LSCS to run the query. The response will be in XML format.
     * It takes one more parameter "MaxContentCount" which can be specified in order to set the max number of items
     * to be retrieved from LSCS. The default is "50".
     * 
     * 
     * @param context
     * @param query
     */
    protected Element executeQuery(RuleActionContext context, Query query)
    {

        Map<String, String> additionalParameterMap = context.getActionParameters();
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Executing SampleContentRetrieverAction.executeQuery: " + query.toString());

        EventTimer timer = null;
        // The timer exists only when INFO is enabled. Every later timer call is guarded by the
        // same check, so any new use must be guarded too.
        if (LOGGER.isInfoEnabled())
        {
            timer = new EventTimer(query.toString());
        }

        Element contentListElement = DocumentHelper.createElement(ELEMENT_CONTENT_LIST);

        if (query != null)
        {
            if (LOGGER.isInfoEnabled())
            {
                timer.set("Get LSCS client");
            }

            // Add capability for handling max content count that can be parsed from the additional parameters specified.
            String maxContentCount = (additionalParameterMap != null) ? additionalParameterMap.get(MAX_CONTENT_COUNT) : "";
            // The default is 50 when the parameter map is missing or the value is null or empty.
            maxContentCount = StringUtils.defaultIfEmpty(maxContentCount, "50");
            
            Client client = ContentService.getInstance().getContentClient(context.getContext());

            try
            {
                if (LOGGER.isInfoEnabled())
                {
                    timer.set("Build LSCS request");
                }

                String projectName = context.getContext().getSite().getBranch();
                // The project is set from the site's branch before the query runs, so results come
                // from that branch.
                client.setProject(projectName);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Executing LSCS query " + query);
                    // With DEBUG logging enabled, the returned ContentList gains a debug child
                    // holding the query and project. The response XML therefore depends on the log
                    // level.
                    Element debug = contentListElement.addElement("debug");
                    debug.addElement("query").addCDATA(query.toString());
                    debug.addElement("project").addText(projectName);
                }

                if (LOGGER.isInfoEnabled())
                {
                    timer.set("Execute LSCS request");
                }

                String queryString = query.toString();
                // Integer.parseInt throws NumberFormatException for a non-numeric MaxContentCount.
                // The LSCSException handler below does not catch it.
                LSCSIterator<Document> iter = client.getDocuments(queryString, 0, Integer.parseInt(maxContentCount));
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("LSCS Query returned " + iter.getTotalSize() + " results");

                if (LOGGER.isInfoEnabled())
                {
                    timer.set("Build response document");
                }
                
                List<Element> contentItemElementList = new LinkedList<Element>();
                while (iter.hasNext())
                {
                    Document doc = iter.next();
                    Element contentItemElement = buildResponse(doc, additionalParameterMap);
                    contentItemElementList.add(contentItemElement);
                }

                // Items are appended in iterator order, after the whole result has been read.
                for (Element contentItem : contentItemElementList)
                {
                    contentListElement.add(contentItem);
                }

            }
            catch (LSCSException e)
            {
                // Query failures propagate as unchecked exceptions rather than returning an empty
                // list.
                throw new RuntimeException("SampleContentRetrieverAction.executeQuery -- " + "LSCS Exception occured while executing query " + query.toString(), e);
            }
        }

        if (LOGGER.isInfoEnabled())
        {
            timer.reset();
            LOGGER.info(timer);
        }

        return contentListElement;
    }

    /**
     * This method will take the document and attribute list as an input and
     * needed fields will be extracted from it. The response XML document will be built in this method.
     * 
     * 
     * @param doc 
     * @param additionalParameterMap 
     */
    protected Element buildResponse(Document doc, Map<String, String> additionalParameterMap)
    {

        if (doc == null)
        {
            // For a null document this returns a whole ContentList element, not a ContentItem.
            return buildEmptyResponse();
        }

        String documentPath = StringUtils.defaultString(doc.getPath());
        String documentId = StringUtils.defaultString(doc.getId());

        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Building response using the metadata information of the document " + documentPath);

        Element contentItemElement = DocumentHelper.createElement(ELEMENT_CONTENT_ITEM);
        contentItemElement.addAttribute(ATTRIBUTE_RELATIVE_PATH, documentPath);
        contentItemElement.addAttribute(ATTRIBUTE_ID, documentId);

        // An LSCSException while reading attributes is only logged. The item is returned with
        // whatever fields were added up to that point.
        try
        {
            // Set the value of asset id first
            Element metadataFieldElement = contentItemElement.addElement(ELEMENT_CONTENT_METADATA_FIELD);
            metadataFieldElement.addAttribute(ATTRIBUTE_NAME, ASSET_ID);
            String assetId = StringUtils.defaultString(doc.getAttribute(ASSET_ID));
            // An empty asset id is logged but still emitted as an empty field.
            if (StringUtils.isEmpty(assetId)) {
                LOGGER.error("The document " + documentPath + " has an empty asset id");
            }

            metadataFieldElement.addText(assetId);
            
            // Set the value of expiration date
            metadataFieldElement = contentItemElement.addElement(ELEMENT_CONTENT_METADATA_FIELD);
            metadataFieldElement.addAttribute(ATTRIBUTE_NAME, AST_EXPIRATION_DATE);
            // The fixed fields always use the ast_ attribute names, even when the date checks used
            // alternate attribute names.
            String expirationDate = StringUtils.defaultString(doc.getAttribute(AST_EXPIRATION_DATE));
            metadataFieldElement.addText(expirationDate);
            
            // Set the value of publication date
            metadataFieldElement = contentItemElement.addElement(ELEMENT_CONTENT_METADATA_FIELD);
            metadataFieldElement.addAttribute(ATTRIBUTE_NAME, AST_CREATION_DATE);
            String publicationDate = StringUtils.defaultString(doc.getAttribute(AST_CREATION_DATE));
            metadataFieldElement.addText(publicationDate);
            
            String taggedMetadataInput = (additionalParameterMap != null) ? additionalParameterMap.get(TAGGED_METADATA) : "";

            if (StringUtils.isNotEmpty(taggedMetadataInput)) {

                // TaggedMetadata is comma-separated and each token is trimmed. "title, author"
                // adds two MetadataField elements named title and author. A repeated name adds the
                // field twice.
                String[] taggedMetadataTokens = taggedMetadataInput.split(",");
                for (String taggedMetadataKey : taggedMetadataTokens) {

                    Element taggedMetadataFieldElement = contentItemElement.addElement(ELEMENT_CONTENT_METADATA_FIELD);
                    taggedMetadataFieldElement.addAttribute(ATTRIBUTE_NAME, taggedMetadataKey.trim());
                    // A missing attribute becomes an empty text node, so every requested field is
                    // always present.
                    String taggedMetadataValue = StringUtils.defaultString(doc.getAttribute(taggedMetadataKey.trim()));

                    taggedMetadataFieldElement.addText(taggedMetadataValue);
                }
            }
            

        }
        catch (LSCSException e)
        {
            LOGGER.error("SampleContentRetrieverAction.buildResponse -- Error occured while building a response ", e);
        }

        return contentItemElement;
    }

    /**
     * This method will create an empty document. This will be used for cases where either the
     * Content Types are set to $NONE (in the UI) or there is no document. An empty response will be returned in such cases.
     * 
     */
    protected Element buildEmptyResponse()
    {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Building empty response");

        // The result holds one placeholder item with an empty path and id, rather than an empty
        // list.
        Element contentListElement = DocumentHelper.createElement(ELEMENT_CONTENT_LIST);
        Element contentItemElement = DocumentHelper.createElement(ELEMENT_CONTENT_ITEM);

        contentItemElement.addAttribute(ATTRIBUTE_RELATIVE_PATH, "");
        contentItemElement.addAttribute(ATTRIBUTE_ID, "");

        contentListElement.add(contentItemElement);

        return contentListElement;
    }
}
