/*
 * Turns each taxonomy element of an area's taxonomy XML into index data through a DatabaseManager.
 * parseAndIndex resolves the area's storage directory and the manager bean, then handles each
 * area/taxonomy node in turn. For each node, transformXml converts the node with an inline XSLT,
 * writes the result to a file named after the taxonomy id, and opens that file as the shared input
 * stream. createDomainModel then streams through the file with StAX and hands the taxonomy,
 * header, categories and relationships elements to builder methods. The header, category, relation
 * and traversal-path builders each initialize the manager for the taxonomy id, persist their part
 * and close it. The database home, the manager and the stream are per-instance state and must be
 * set before createDomainModel runs.
 */
package com.melvaza.livesite.taxonomy.service.util;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.model.taxonomy.TaxonomyXml;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.taxonomy.service.TaxonomyServiceException;
import com.melvaza.livesite.taxonomy.service.db.DataAccessException;
import com.melvaza.livesite.taxonomy.service.db.DatabaseManager;
import com.melvaza.livesite.taxonomy.service.model.Category;
import com.melvaza.livesite.taxonomy.service.model.Property;
import com.melvaza.livesite.taxonomy.service.model.Relation;
import com.melvaza.livesite.taxonomy.service.model.Taxonomy;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Node;
import org.springframework.web.context.WebApplicationContext;
import org.xml.sax.InputSource;

/**
 * Provides functionality to build taxonomy object model and persist.
 */
public class TaxonomyParser
{
    /**
     * Shared by all instances; debug messages below are built only when debug logging is enabled.
     */
    protected static final Log LOGGER = LogFactory
            .getLog(TaxonomyParser.class);

    /**
     * Spring Web Application Context Bean key for the Taxonomy Database Manager.
     */
    protected static final String TAXONOMYSERVICE_DATABASEMANAGER = "teamsite.taxonomy.TaxonomyService.DatabaseManager";

    /**
     * Looked up once when the class is initialized and shared by every instance; parseAndIndex
     * reads the database manager bean from it.
     */
    private static WebApplicationContext mSpringWebAppCtx = WebApplicationContextUtils
            .getApplicationContext();

    /**
     * Replaced for each taxonomy by parseAndIndex with the stream from transformXml.
     * getXmlStreamReader reads it, and both createDomainModel's finally block and close() close
     * it.
     */
    private InputStream mTaxonomyInputstream = null;

    /**
     * Must be set before createDomainModel; every builder calls initialize on it.
     */
    private DatabaseManager mDatabaseManager = null;

    /**
     * Directory passed to every DatabaseManager.initialize call. parseAndIndex also uses the same
     * value as the directory where transformXml writes its intermediate file.
     */
    private String mDbHome;

    /**
     * Parses and indexes an Area branch.taxonomies.xml file
     *
     * @param areaTaxonomyXml
     *            TaxonomyXml
     * @param mLiveSiteContext
     *            LiveSiteContextService
     */
    public static void parseAndIndex(TaxonomyXml areaTaxonomyXml,
            LiveSiteContextService mLiveSiteContext)
    {
        // A single parser instance is reused for every taxonomy node, so the stream field is
        // overwritten on each pass while the database home and manager stay fixed.
        TaxonomyParser taxonomyXmlParserIntegrator = new TaxonomyParser();

        try
        {
            // Resolve the vpath of the Area containing the taxonomy file
            CSVPath areaTaxonomyXmlVPath = new CSVPath(
                    areaTaxonomyXml.getVPath());

            // Maps the taxonomy file's vpath to the vpath of the area that contains it; the
            // storage path is derived from the area, not from the file.
            String areaVPath = VPathHelper.getInstance().getAreaVPath(
                    areaTaxonomyXmlVPath.toString());

            // Removes the server part of the vpath before the storage path is resolved.
            areaVPath = VPathHelper.getVPathNoServer(areaVPath);
            String dbHome = TaxonomyServiceUtil
                    .resolveTaxonomyStoragePath(areaVPath);

            taxonomyXmlParserIntegrator.setDbHome(dbHome);

            // Fetched by bean key from the shared Spring context. A missing bean raises a runtime
            // Spring exception, which is not a TaxonomyServiceException and so propagates out of
            // this method.
            DatabaseManager databaseManager = (DatabaseManager) mSpringWebAppCtx
                    .getBean(TAXONOMYSERVICE_DATABASEMANAGER);

            taxonomyXmlParserIntegrator.setDatabaseManager(databaseManager);

            // Parse the Area taxonomy definitions and persist in indexes
            List taxonomyNodeList = areaTaxonomyXml.getDocument()
                    .selectNodes("area/taxonomy");

            // Taxonomy nodes are processed in document order. Because the catch sits outside this
            // loop, a TaxonomyServiceException from one node ends processing of all later nodes.
            Iterator taxonomyNodeListIterator = taxonomyNodeList.iterator();
            while (taxonomyNodeListIterator.hasNext())
            {
                Node taxonomyNode = (Node) taxonomyNodeListIterator.next();
                // The id attribute names both the intermediate file and the database. A taxonomy
                // node without it makes selectSingleNode return null, and getText then throws
                // NullPointerException.
                Node taxonomyIdNode = taxonomyNode.selectSingleNode("@id");
                // Serializes only this taxonomy subtree, so the stylesheet sees taxonomy as the
                // document's root element.
                String taxonomyXml = taxonomyNode.asXML();
                String taxonomyId = taxonomyIdNode.getText();

                taxonomyXmlParserIntegrator.setTaxonomyInputstream(taxonomyXmlParserIntegrator
                        .transformXml(taxonomyXml, taxonomyId, dbHome));

                // Parses and persists this taxonomy. Its finally block has already closed the
                // stream by the time close() below runs, so close() acts on a closed
                // FileInputStream, which accepts a second close.
                taxonomyXmlParserIntegrator.createDomainModel();
                taxonomyXmlParserIntegrator.close();
            }
        }
        catch (TaxonomyServiceException e)
        {
            // Only transform and parse failures reach here; they are logged and not rethrown, so
            // the caller cannot tell that indexing stopped.
            LOGGER.error("Error occurred while parsing and indexing taxonomies",
                    e);
        }
    }

    public DatabaseManager getDatabaseManager()
    {
        return mDatabaseManager;
    }

    public void setDatabaseManager(DatabaseManager databaseManager)
    {
        this.mDatabaseManager = databaseManager;
    }

    public InputStream getTaxonomyInputstream()
    {
        return mTaxonomyInputstream;
    }

    public void setTaxonomyInputstream(InputStream taxonomyInputstream)
    {
        this.mTaxonomyInputstream = taxonomyInputstream;
    }

    public String getDbHome()
    {
        return mDbHome;
    }

    public void setDbHome(String dbHome)
    {
        this.mDbHome = dbHome;
    }

    /**
     * Transform the branch.taxonomy definitions to UTM schema
     *
     * @param inputXml
     *            - input Taxonomy XML
     * @param taxonomyId
     *            - TaxonomyId
     * @param storagePath
     *            - Storage Path
     * @return TaxonomyInputstream
     * @throws TaxonomyServiceException
     */
    private InputStream transformXml(String inputXml, String taxonomyId,
            String storagePath) throws TaxonomyServiceException
    {
        // The stylesheet's output id attribute comes from the taxonomy's label element, not its
        // id, and the locale is fixed to en-US. Every node whose expiration-date is not '0'
        // becomes a flat category, with recursion into its nested nodes. Each such child below a
        // kept node becomes a parent relation whose subject is the parent's id and whose object is
        // the child's id. Top-level nodes get no parent relation. A node with expiration-date '0'
        // is dropped together with its whole subtree. A node lacking the attribute is also
        // dropped, because an XPath 1.0 comparison against an empty node-set is false.
        String inputXsl = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:template match=\"/\">"
                + "<xsl:for-each select=\"taxonomy\">"
                + "<taxonomy id=\"{label}\" xml:lang=\"en-US\">"
                + "<header><property name=\"description\"><xsl:value-of select=\"description\" /></property></header>"
                + "<categories><xsl:for-each select=\"node\"><xsl:if test=\"@expiration-date != \'0\'\"><xsl:call-template name=\"GetCategories\" /></xsl:if></xsl:for-each></categories>"
                + "<relationships><xsl:for-each select=\"node\"><xsl:if test=\"@expiration-date != \'0\'\"><xsl:call-template name=\"GetRelations\"><xsl:with-param name=\"parentid\" select=\"@id\" /></xsl:call-template></xsl:if></xsl:for-each></relationships>"
                + "</taxonomy>" + "</xsl:for-each>" + "</xsl:template>"
                + "<xsl:template name=\"GetCategories\">"
                + "<category>"
                + "<UID><xsl:value-of select=\"@id\"/></UID>"
                + "<label xml:lang=\"en-US\"><xsl:value-of select=\"label\" /></label>"
                + "<property name=\"description\"><xsl:value-of select=\"description\" /></property>"

                + "<property name=\"expiration-date\"><xsl:value-of select=\"@expiration-date\" /></property>"
                + "<property name=\"creation-date\"><xsl:value-of select=\"@creation-date\" /></property>"
                + "<property name=\"last-modified-date\"><xsl:value-of select=\"@last-modified-date\" /></property>"

                + "</category>"
                + "<xsl:for-each select=\"node\"><xsl:if test=\"@expiration-date != \'0\'\"><xsl:call-template name=\"GetCategories\" /></xsl:if></xsl:for-each>"
                + "</xsl:template>"
                + "<xsl:template name=\"GetRelations\">"
                + "<xsl:param name=\"parentid\" />"
                + "<xsl:for-each select=\"node\">"
                + "<xsl:if test=\"@expiration-date != \'0\'\">"
                + "<relation name=\"parent\" subject=\"{$parentid}\" object=\"{@id}\" />"
                + "<xsl:call-template name=\"GetRelations\"><xsl:with-param name=\"parentid\" select=\"@id\" /></xsl:call-template>"
                + "</xsl:if></xsl:for-each></xsl:template></xsl:stylesheet>";

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("transformXml:: transforming branch.taxonomies to UTM schema");
        }

        FileInputStream inputStream = null;

        try
        {
            // The file path is storagePath plus separator plus taxonomyId plus .xml, so running
            // again with the same id overwrites the earlier file. If the directory does not exist,
            // the transform fails and the error is rethrown as TaxonomyServiceException.
            File txFile = new File(storagePath + File.separator + taxonomyId
                    + ".xml");

            SAXSource inputXmlSource = new SAXSource(new InputSource(
                    new StringReader(inputXml)));

            SAXSource inputXslSource = new SAXSource(new InputSource(
                    new StringReader(inputXsl)));

            TransformerFactory transformerFactory = StylesheetWrapper
                    .getTransformerFactory();

            Transformer transformer = transformerFactory
                    .newTransformer(inputXslSource);

            StreamResult srcResult = new StreamResult(txFile);

            // Writes the transformed document straight to the file; the stream below rereads it
            // from disk.
            transformer.transform(inputXmlSource, srcResult);

            // Opens the file just written for reading; the caller takes ownership of this stream
            // and is responsible for closing it.
            inputStream = new FileInputStream(txFile);

        }
        catch (Exception e)
        {
            // Any failure, including file I/O or a stylesheet error, is wrapped here, so no stream
            // is returned in that case.
            throw new TaxonomyServiceException(
                    "error transforming branch.taxonomies", e);
        }

        return inputStream;
    }

    /**
     * Obtain XMLStreamReader using the document InputStream
     *
     * @return XMLStreamReader
     * @throws XMLStreamException
     */
    private XMLStreamReader getXmlStreamReader() throws XMLStreamException
    {
        // Creates a new factory on each call, and the properties set on it apply only to the
        // reader built from it.
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();

        // Taxonomy definitions need neither DTDs nor external entities
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        inputFactory.setProperty(
                XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        XMLStreamReader xmlStreamReader = null;

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("getXmlStreamReader:: obtaining STAX XMLStreamReader using taxonomy input stream");
        }

        // When no input stream has been set, this returns null, and createDomainModel then fails
        // at its first next() call with NullPointerException.
        if (null != mTaxonomyInputstream)
        {
            xmlStreamReader = inputFactory
                    .createXMLStreamReader(mTaxonomyInputstream);
        }
        return xmlStreamReader;
    }

    /**
     * Parses document input stream and creates domain model.
     *
     * @throws TaxonomyServiceException
     */
    public void createDomainModel() throws TaxonomyServiceException
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Parsing taxonomy input stream and creating domain model");
        }

        // Placeholder used until a taxonomy element is read. Its id is null, so
        // buildAndPersistTraversalPath does nothing for it.
        Taxonomy taxonomy = new Taxonomy();

        try
        {
            XMLStreamReader xmlStreamReader = getXmlStreamReader();

            while (true)
            {
                // Reads one event per iteration. The loop ends at END_DOCUMENT or at the closing
                // taxonomy tag, so nothing after that tag is read.
                int event = xmlStreamReader.next();

                // stop when end of XML document is reached

                if ((event == XMLStreamConstants.END_DOCUMENT)
                        || ((event == XMLStreamConstants.END_ELEMENT) && ("taxonomy")
                                .equals(xmlStreamReader.getLocalName())))
                {

                    break;
                }
                else
                {
                    // process START_ELEMENT

                    if (event == XMLStreamConstants.START_ELEMENT)
                    {
                        String startElement = xmlStreamReader.getLocalName();

                        if (("taxonomy").equals(startElement))
                        {
                            // Replaces the placeholder with a taxonomy holding the id and lang
                            // attributes, and clears the existing indexes for that id. The
                            // stylesheet emits taxonomy as the first element, so clearing happens
                            // before header, categories and relationships are persisted.
                            taxonomy = buildAndPersistTaxonomy(xmlStreamReader);
                        }

                        if (("header").equals(startElement))
                        {
                            // Each builder consumes events up to its own closing tag, so the outer
                            // loop resumes after that section and never sees the nested elements.
                            buildAndPersistHeader(xmlStreamReader, taxonomy);
                        }

                        if (("categories").equals(startElement))
                        {
                            buildAndPersistCategory(xmlStreamReader, taxonomy);
                        }

                        if (("relationships").equals(startElement))
                        {
                            buildAndPersistRelation(xmlStreamReader, taxonomy);
                        }

                        // Persist traversal path for each category from 'root'
                        // to
                        // 'leaf'
                        buildAndPersistTraversalPath(taxonomy);
                    }
                }
            }

            // Closes only the reader, because StAX readers do not close the stream they were
            // created from; the stream is closed in the finally block.
            xmlStreamReader.close();
        }
        catch (XMLStreamException e)
        {
            // Only XMLStreamException is wrapped. Runtime exceptions pass through unchanged, and
            // the finally block still runs in both cases.
            throw new TaxonomyServiceException(
                    "createDomainModel:: error occured while parsing taxonomy definitions ",
                    e);
        }
        finally
        {
            try
            {
                // Runs on both success and failure, so the stream is released even when parsing
                // throws.
                mTaxonomyInputstream.close();
            }
            catch (IOException e)
            {
                LOGGER.error("cannot close taxonomy inputStream");
            }
        }
    }

    /**
     * Builds taxonomy objects and persist in indexes
     *
     * @param xmlStreamReader
     *            XMLStreamReader
     */
    private Taxonomy buildAndPersistTaxonomy(XMLStreamReader xmlStreamReader)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("buildAndPersistTaxonomy: building taxonomy objects");
        }

        Taxonomy taxonomy = new Taxonomy();

        // Attributes are matched by local name. For example, the stylesheet's xml:lang="en-US" is
        // read as lang, so the locale becomes en-US. Attributes with other names are ignored.
        int attributeCount = xmlStreamReader.getAttributeCount();

        for (int i = 0; i < attributeCount; i++)
        {
            String attribute = xmlStreamReader.getAttributeLocalName(i);
            String attributeValue = xmlStreamReader.getAttributeValue(i);

            if (("id").equals(attribute))
            {
                taxonomy.setId(attributeValue);
            }

            if (("lang").equals(attribute))
            {
                taxonomy.setLocale(attributeValue);
            }
        }

        // Initializes the manager for this taxonomy's id and clears its old indexes before any new
        // data is written. If the taxonomy element has no id attribute, a null id is passed on.
        // Failures are only logged, so parsing continues.
        cleanup(taxonomy.getId());

        return taxonomy;
    }

    /**
     * Builds taxonomy header objects and persist in indexes
     *
     * @param xmlStreamReader
     *            XMLStreamReader
     * @param taxonomy
     *            Taxonomy
     * @throws XMLStreamException
     */
    private void buildAndPersistHeader(XMLStreamReader xmlStreamReader,
            Taxonomy taxonomy) throws XMLStreamException
    {

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("buildAndPersistHeader: building taxonomy header properties");
        }

        // One list collects every property of the header and is attached to the taxonomy again
        // after each start element.
        List headerProperties = new ArrayList();

        while (true)
        {
            // Consumes events up to the closing header tag; non-property elements are skipped, but
            // persistence below still runs for them.
            int headerEvent = xmlStreamReader.next();

            // stop when end of header element is reached

            if ((headerEvent == XMLStreamConstants.END_ELEMENT)
                    && ("header")
                            .equals(xmlStreamReader.getLocalName()))
            {
                break;
            }

            else
            {
                // process START_ELEMENT

                if (headerEvent == XMLStreamConstants.START_ELEMENT)
                {
                    String headerElement = xmlStreamReader.getLocalName();

                    if (("property").equals(headerElement))
                    {
                        // Only name and type attributes are copied; other attributes on the
                        // property element are ignored.
                        int attributeCount = xmlStreamReader
                                .getAttributeCount();

                        Property property = new Property();

                        for (int i = 0; i < attributeCount; i++)
                        {
                            String attribute = xmlStreamReader
                                    .getAttributeLocalName(i);

                            String attributeValue = xmlStreamReader
                                    .getAttributeValue(i);

                            if (("name").equals(attribute))
                            {
                                property.setName(attributeValue);
                            }

                            if (("type").equals(attribute))
                            {
                                property.setType(attributeValue);
                            }
                        }

                        // Reads the property's text and leaves the reader on its end tag. It
                        // throws XMLStreamException if the property contains child elements.
                        property.setValue(xmlStreamReader.getElementText());

                        headerProperties.add(property);
                    }

                    // This assignment and the persistence below run after every start element
                    // inside the header. For example, a header with two properties persists the
                    // taxonomy twice: first with one property, then with both, since the same list
                    // object is shared.
                    taxonomy.setHeaderProperties(headerProperties);

                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug("buildAndPersistHeader: Persisting taxonomy into db");
                    }

                    try
                    {
                        // Each persistence step opens the manager for the taxonomy id, writes its
                        // part, and closes the manager in the finally block.
                        mDatabaseManager.initialize(taxonomy.getId(), mDbHome);
                        try
                        {
                            mDatabaseManager.persistTaxonomy(taxonomy);
                        }
                        finally
                        {
                            // Closing in finally releases the database even when persistTaxonomy
                            // throws; the DataAccessException is then logged below and parsing
                            // continues.
                            mDatabaseManager.close();
                        }
                    }
                    catch (DataAccessException e)
                    {
                        LOGGER.error("Could not persist taxonomy ", e);
                    }
                }
            }
        }
    }

    /**
     * Builds category objects and persist in indexes
     *
     * @param xmlStreamReader
     *            XMLStreamReader
     * @param taxonomy
     *            Taxonomy
     * @throws XMLStreamException
     */
    private void buildAndPersistCategory(XMLStreamReader xmlStreamReader,
            Taxonomy taxonomy) throws XMLStreamException
    {

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("buildAndPersistCategory: building category objects from taxonomy");
        }

        // Collects all categories of the section; they are persisted in one call only when the
        // closing categories tag is reached.
        List categories = new ArrayList();

        while (true)
        {
            int event = xmlStreamReader.next();

            // stop when end of categories element is reached
            if ((event == XMLStreamConstants.END_ELEMENT)
                    && ("categories")
                            .equals(xmlStreamReader.getLocalName()))
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("buildAndPersistCategory: persisting category objects into db");
                }

                try
                {
                    // An empty categories section still initializes the database and persists an
                    // empty list.
                    mDatabaseManager.initialize(taxonomy.getId(), mDbHome);
                    try
                    {
                        mDatabaseManager.persistCategories(categories);
                    }
                    finally
                    {
                        mDatabaseManager.close();
                    }
                }
                catch (DataAccessException e)
                {
                    // The error is logged and the loop still breaks, so the outer parse continues
                    // to the relationships section.
                    LOGGER.error("could not persist category", e);
                }

                break;
            }
            else
            {
                // process START_ELEMENT
                if ((event == XMLStreamConstants.START_ELEMENT)
                        && ("category")
                                .equals(xmlStreamReader.getLocalName()))
                {
                    // A new Category and property list are created for each category element, so
                    // no properties carry over from the previous category.
                    Category category = new Category();
                    List categoryProperties = new ArrayList();

                    while (true)
                    {
                        int subElementEvent = xmlStreamReader.next();

                        // Inner loop for a single category. The category is added to the list only
                        // on its own closing tag.
                        if ((subElementEvent == XMLStreamConstants.END_ELEMENT)
                                && ("category")
                                        .equals(xmlStreamReader.getLocalName()))
                        {
                            categories.add(category);
                            break;
                        }

                        if (subElementEvent == XMLStreamConstants.START_ELEMENT)
                        {
                            String subElement = xmlStreamReader.getLocalName();
                            // Attribute counts are read from the current start element before
                            // getElementText moves the reader past it.
                            int subElementAttributeCount = xmlStreamReader
                                    .getAttributeCount();

                            if (("UID").equals(subElement))
                            {
                                // The UID text is stored exactly as read, without trimming, unlike
                                // the label.
                                category.setUID(xmlStreamReader.getElementText());
                            }

                            if (("label").equals(subElement))
                            {
                                // Uses the local name, so the stylesheet's xml:lang attribute sets
                                // the label locale.
                                for (int i = 0; i < subElementAttributeCount; i++)
                                {
                                    if (("lang")
                                            .equals(xmlStreamReader
                                                    .getAttributeLocalName(i)))
                                    {
                                        category.setLabelLocale(xmlStreamReader
                                                .getAttributeValue(i));
                                    }
                                }

                                // Only the label is trimmed; UID and property values keep any
                                // surrounding whitespace.
                                category.setLabel(xmlStreamReader
                                        .getElementText().trim());
                            }

                            if (("property").equals(subElement))
                            {
                                Property property = new Property();

                                // Only name and type attributes are copied, as in the header
                                // parsing; the value comes from the element text.
                                for (int i = 0; i < subElementAttributeCount; i++)
                                {
                                    String attribute = xmlStreamReader
                                            .getAttributeLocalName(i);

                                    String attributeValue = xmlStreamReader
                                            .getAttributeValue(i);

                                    if (("name").equals(attribute))
                                    {
                                        property.setName(attributeValue);
                                    }

                                    if (("type").equals(attribute))
                                    {
                                        property.setType(attributeValue);
                                    }
                                }

                                property.setValue(xmlStreamReader
                                        .getElementText());

                                categoryProperties.add(property);
                            }

                            // Set again after every start element but always with the same list,
                            // so each category ends up with one list of its properties. A category
                            // with no child elements is added with a null property list.
                            category.setCategoryProperties(categoryProperties);
                        }
                    }

                }
            }
        }

    }

    /**
     * Builds relation objects and persist in indexes
     *
     * @param xmlStreamReader
     *            XMLStreamReader
     * @param taxonomy
     *            Taxonomy
     * @throws XMLStreamException
     */
    private void buildAndPersistRelation(XMLStreamReader xmlStreamReader,
            Taxonomy taxonomy) throws XMLStreamException
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("buildAndPersistRelation: building relation objects from taxonomy");
        }

        // Keyed by category UID. Each value's object list holds the UIDs it is the subject of, and
        // its subject list holds the UIDs that point to it.
        Map relationMap = new HashMap();

        while (true)
        {
            int event = xmlStreamReader.next();

            // stop when end of relationships element is reached
            if ((event == XMLStreamConstants.END_ELEMENT)
                    && ("relationships")
                            .equals(xmlStreamReader.getLocalName()))
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("buildAndPersistRelation: persisting relation objects into db");
                }

                try
                {
                    // An empty relationships section still initializes the database and persists
                    // an empty map.
                    mDatabaseManager.initialize(taxonomy.getId(), mDbHome);
                    try
                    {
                        // The whole map is persisted in one call, after every relation element has
                        // been read.
                        mDatabaseManager.persistRelations(relationMap);
                    }
                    finally
                    {
                        mDatabaseManager.close();
                    }
                }
                catch (DataAccessException e)
                {
                    LOGGER.error("could not persist relations", e);
                }

                break;
            }
            else
            {
                // process START_ELEMENT
                if ((event == XMLStreamConstants.START_ELEMENT)
                        && ("relation")
                                .equals(xmlStreamReader.getLocalName()))
                {
                    int attributeCount = xmlStreamReader.getAttributeCount();
                    // These default to empty strings, so a relation element missing its subject or
                    // object attribute is stored under the empty key.
                    String subject = "";
                    String object = "";
                    String relationName = "";

                    for (int i = 0; i < attributeCount; i++)
                    {
                        String attribute = xmlStreamReader
                                .getAttributeLocalName(i);
                        String attributeValue = xmlStreamReader
                                .getAttributeValue(i);

                        if (("name").equals(attribute))
                        {
                            relationName = attributeValue;
                        }

                        if (("subject").equals(attribute))
                        {
                            subject = attributeValue;
                        }

                        if (("object").equals(attribute))
                        {
                            object = attributeValue;
                        }
                    }

                    // Relation can be added to a subject multiple times
                    // Store each uid as key and its related objects and
                    // subjects in a Relation model object as value
                    if (relationMap.containsKey(subject))
                    {
                        // An entry created earlier, when this UID appeared as an object, already
                        // has an empty object list from the Relation field initializer, so this
                        // append works.
                        Relation relation = (Relation) relationMap.get(subject);
                        relation.getObject().add(object);
                    }
                    else
                    {
                        // Only entries created here get the relation name; entries first created
                        // in the object branch below keep a null name.
                        Relation relation = new Relation();
                        relation.setName(relationName);

                        List objectList = new ArrayList();

                        objectList.add(object);

                        relation.setObject(objectList);

                        relationMap.put(subject, relation);

                    }

                    if (relationMap.containsKey(object))
                    {
                        // Example: the relations A to B and then B to C give A with objects [B], B
                        // with subjects [A] and objects [C], and C with subjects [B].
                        Relation relation = (Relation) relationMap.get(object);
                        relation.getSubject().add(subject);
                    }
                    else
                    {
                        Relation relation = new Relation();

                        List subjectList = new ArrayList();

                        subjectList.add(subject);

                        relation.setSubject(subjectList);

                        relationMap.put(object, relation);

                    }

                }
            }
        }

    }

    /**
     * Build and persist the traversal paths for each category for performing
     * path based searching.
     *
     * @param taxonomy
     *            Taxonomy
     */
    private void buildAndPersistTraversalPath(Taxonomy taxonomy)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("buildAndPersistTraversalPath: persisting path information for each category");
        }

        // Only the taxonomy id is passed to the manager, not the parsed categories or relations.
        String taxonomyId = taxonomy.getId();

        // Skipped while the id is null, that is, until a taxonomy element with an id has been
        // read. After that it runs again after each start element that createDomainModel handles.
        if (taxonomyId != null)
        {
            try
            {
                mDatabaseManager.initialize(taxonomyId, mDbHome);
                try
                {
                    mDatabaseManager.persistTraversalPath(taxonomyId);
                }
                finally
                {
                    mDatabaseManager.close();
                }
            }
            catch (DataAccessException e)
            {
                // Failures are logged and parsing continues.
                LOGGER.error("could not persist traversal paths", e);
            }
        }

    }

    /**
     * Cleanup the existing indices for this taxonomy
     *
     * @param taxonomyId
     *            - Taxonomy ID
     */
    private void cleanup(String taxonomyId)
    {
        // cleanup() takes no id, so it acts on whatever initialize just set up for this taxonomy.
        // A failure in either call is logged and parsing continues.
        try
        {
            mDatabaseManager.initialize(taxonomyId, mDbHome);
            mDatabaseManager.cleanup();
        }
        catch (DataAccessException e)
        {
            LOGGER.error("Could not clean existing taxonomy ", e);
        }

    }

    /**
     * Close the taxonomy inputstream.
     */
    private void close()
    {
        // The field is cleared only when close fails. After a successful close it still refers to
        // the closed stream until parseAndIndex sets the next one.
        if (null != mTaxonomyInputstream)
        {
            try
            {
                mTaxonomyInputstream.close();
            }
            catch (IOException e)
            {
                LOGGER.info("Could not complete cleanup");
                mTaxonomyInputstream = null;
            }
        }
    }

}
