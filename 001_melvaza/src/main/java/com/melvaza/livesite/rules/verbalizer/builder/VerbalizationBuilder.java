package com.melvaza.livesite.rules.verbalizer.builder;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.xml.constraints.Violation;
import com.melvaza.livesite.common.xml.override.OverrideOperation;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.i18n.MessageResources;
import com.melvaza.livesite.rules.verbalizer.FieldType;
import com.melvaza.livesite.rules.verbalizer.RulesXslTemplate;
import com.melvaza.livesite.rules.verbalizer.Verbalization;
import com.melvaza.livesite.rules.verbalizer.VerbalizationSchema;
import com.melvaza.livesite.util.ChainedRoot;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.xsl.ChainedRootResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Verbalization can be declared using XML in any branch.
 * This class is in charge of reading them and turn them into POJOs(Verbalization class).
 * 
 *
 */
public class VerbalizationBuilder
{

    /**
     * @return the config
     */
    public VerbalizationConfig getConfig()
    {
        return mConfig;
    }

    /**
     * Helper methods read this field and add violations to it, so one builder instance builds one
     * verbalization at a time and each load replaces it.
     */
    protected final VerbalizationConfig mConfig;
    protected final CSClient mClient;
    protected final Locale mLocale;
    protected Verbalization mVerbalization = null;
    protected final Log mLogger = LogFactory.getLog(getClass());

    /**
     * Constructor.
     * 
     * @param config The currently active Verbalization configuration.
     * @param client The CS client to use.
     * @param locale The locale to use in i18n resolution.
     */
    public VerbalizationBuilder(VerbalizationConfig config, CSClient client, Locale locale)
    {
        mConfig = config;
        mClient = client;
        mLocale = locale;
    }

    /**
     * Retrieves a Verbalization and validates it.
     * 
     * @param path The path to the Verbalization document, resolved through the
     *             configured chain of roots.
     * @return A valid Verbalization loaded from path.
     * @throws VerbalizationException
     */
    public Verbalization getVerbalization(String path) throws VerbalizationException
    {
    	// Violations recorded while building (i18n, includes) stay on the verbalization, and the
    	// validator then runs on the fully built, include-merged document.
    	mVerbalization=getVerbalizationWithoutValidation(path) ;
        mConfig.getValidator().validate(mVerbalization, mClient, mConfig.getChain());
        if (mVerbalization.isValid())
        {
        	return mVerbalization;
        }
        else
        {
        	// The verbalization's own violation list is handed to the exception as is.
        	throw new VerbalizationException("Verbalization file is invalid.", path, mVerbalization.getViolations());
        }
    }
    /**
     * Extracts a Verbalization, Without Validation
     * 
     * @param path The path to the Verbalization document, resolved through the
     *             configured chain of roots.
     * @return A Verbalization loaded from path.
     * @throws VerbalizationException
     */
    public Verbalization getVerbalizationWithoutValidation(String path) throws VerbalizationException
    {
        try
        {
            // The path is resolved through the chain of roots; a null result makes
            // loadVerbalization return null, which is reported as not found.
            CSSimpleFile file=(CSSimpleFile)mConfig.getChain().loadChained(path, mClient);
            mVerbalization = loadVerbalization(file, path);
            if (mVerbalization == null)
            {
                throw new VerbalizationException("Verbalization file not nound.", path);
            }
            buildVerbalization() ;
            return mVerbalization;
        } catch (CSException e)
        {
            throw new VerbalizationException("Error loading verbalization.", path, e);
        }

    }
    /**
     * Retrieve from a full path, a versalization file, and validate it against problem.
     * 
     * @param fullPath The full vpath to the Verbalization document.
     * @return A validate Verbalization
     * @throws VerbalizationException
     */
    public Verbalization getValidatedVerbalization(String fullPath) throws VerbalizationException
    {
        try
        {
        	// The chain-relative path is recorded rather than the full vpath, so it can be
        	// compared with include paths, which are also chain-relative.
        	String relativePath=mConfig.getChain().relativePathChained(fullPath);
            // This file is read directly by its full vpath, not through the chain; anything that
            // is not a simple file ends in the not-found exception below.
            CSFile file = mClient.getFile(new CSVPath(fullPath));
            if (file instanceof CSSimpleFile)
            {
                mVerbalization = loadVerbalization((CSSimpleFile) file, relativePath);
               
                if ( mVerbalization!=null)
                {
                    buildVerbalization();
            		// Unlike getVerbalization, this returns the verbalization even when validation
            		// adds violations; callers must check them.
            		mConfig.getValidator().validate(mVerbalization, mClient, mConfig.getChain());
                   return mVerbalization;
                }
                
            }
            throw new VerbalizationException("Verbalization file not nound.", fullPath);
        } catch (CSException e)
        {
            throw new VerbalizationException("Error loading verbalization.", fullPath, e);
        }

    }
    /**
     * Build verbalization from its document.
     */
    protected void buildVerbalization()
    {

        // Order matters: bundles and keys are resolved first, then includes are merged, then
        // structure elements are built over the merged tree. Included documents never see this
        // document's bundles.
        processMessages(mVerbalization.getDocument().getRootElement(), null);

        // The stack starts with this document's own path, so an include of that same path counts
        // as its second occurrence (2).
        List<String> includeStack = new ArrayList<String>(Arrays.asList(mVerbalization.getPath()));
        resolveIncludes(mVerbalization.getDocument().getRootElement(), includeStack, mConfig.getChain());
        // The root itself may be a clause that needs a structure element before its children are
        // walked.
        Element rootStructure = getStructureElement(mVerbalization.getDocument().getRootElement(), null);
        processChildren(mVerbalization.getDocument().getRootElement(), rootStructure);
        if (null != rootStructure)
        {
            rootStructure.addAttribute(VerbalizationSchema.ATTR_IMPLICIT, null);
        }

    }
    /**
     * Load a xsl file as a template using the verbalzation file and locate it
     * 
     * @param verbalization The verbalization that receives the template.
     * @throws VerbalizationException
     */
    public void loadXslTemplate(Verbalization verbalization)
    {
        // Resolved through the same chain as the verbalization; the template also gets a resolver
        // on that chain and client.
        String path = verbalization.getTemplatePath();
        try
        {
            CSSimpleFile file = (CSSimpleFile)mConfig.getChain().loadChained(path,mClient);
            if (file == null)
            {
                throw new VerbalizationException("RulesXslTemplate file not found: " + path, verbalization.getPath());
            }
            String contents = NodeHelper.readFileData(file);
            verbalization.setTemplate(new RulesXslTemplate(file.getVPath().toString(), contents, new ChainedRootResolver(
                mConfig.getChain(), mClient)));
        } catch (CSException e)
        {
            throw new VerbalizationException("RulesXslTemplate file can't be loaded: " + path, verbalization.getPath(), e);
        }
    }
    /**
     * <p>
     * Load a verbalization from a file.
     * </p>
     * 
     * @param file The verbalization file, may be null.
     * @param verbPath The path recorded in the verbalization.
     * @return The Verbalization, or null if file is null.
     * @throws CSException
     */
    protected Verbalization loadVerbalization(CSSimpleFile file, String verbPath) throws CSException
    {
        // A null file yields null; callers turn that into a not-found exception or a FileNotFound
        // violation. The recorded path is verbPath, not the file's vpath.
        Verbalization verb = null;
        if (file != null)
        {
            String contents = NodeHelper.readFileData(file);
            verb = new Verbalization();
            Document doc = Dom4jUtils.newDocument(contents);
            verb.setDocument(doc);

            verb.setPath(verbPath);

            verb.setConfig(mConfig);
        }

        return verb;
    }

    /**
     * <p>
     * Process chilren of {@code element} while cleaning up any XML node comments.
     * </p>
     * 
     * @param element The XML element to process.
     * @param structureElement The current structure element, if any.
     */
    @SuppressWarnings("unchecked")
    protected void processChildren(Element element, Element structureElement)
    {
        // Iterates over a copy because comments are detached and structure elements are inserted
        // while walking.
        Element oldStructure=structureElement ;
        Node childNode ;
        for (Object object : new ArrayList<Object>(element.content()))
        {
            childNode = (Node) object;
            if (childNode instanceof Element)
            {
                Element child = (Element) childNode;
                // Once a clause yields a structure element, it stays active for the following
                // siblings at this level.
                structureElement = getStructureElement(child, structureElement);
                buildUpStructure(child, structureElement);
                processChildren(child, structureElement);
            } else if (childNode instanceof Comment)
            {
                childNode.detach();
            }
        }
        // The structure element picked up at this level loses its implicit marker once the level
        // is done. A null value removes the attribute in dom4j, so buildUpStructure stops
        // appending to it and the marker does not reach the output.
        if ((null != structureElement) && (structureElement != oldStructure))
        {
            structureElement.addAttribute(VerbalizationSchema.ATTR_IMPLICIT, null);
        }

    }

    /**
     * <p>
     * Loads bundle nodes and resolves i18n keyed nodes of the XML document.
     * </p>
     * 
     * @param element The XML element to process.
     * @param resources The currently active message resources.
     */
    @SuppressWarnings("unchecked")
    protected void processMessages(Element element, MessageResources resources)
    {
        // Iterates over a copy because loadBundle detaches bundle elements. A bundle applies to
        // its following siblings and their subtrees; a later bundle replaces it. Elements carrying
        // a key are not descended into.
        for (Element child : new ArrayList<Element>(element.elements()))
        {
        	if (VerbalizationSchema.ELEMENT_BUNDLE.equals(child.getQName()))
            {
        		resources = loadBundle(child, resources);
            }
        	else if (child.attributeValue(VerbalizationSchema.ATTR_I18N_KEY) != null)
            {
        		 resolveMessage(child, resources);          
            }
            else
            {
            	 processMessages(child, resources);
            }
        }
    }
    /**
     * <p>
     * Builds up the "structure" element for verbalization. Note that this
     * will only apply if there is no explicit "structure" element.
     * </p>
     * 
     * @param element The element to process.
     * @param structureElement The current structure element.
     */
    protected void buildUpStructure(Element element, Element structureElement)
    {
        // Only implicit structure elements are filled in; an explicit structure element keeps its
        // authored text.
        if ((structureElement != null)
                && (VerbalizationSchema.ELEMENT_USERINPUT.equals(element.getQName())))
        {
        	if (Boolean.TRUE.toString().equals(structureElement.attributeValue(VerbalizationSchema.ATTR_IMPLICIT)))
            {
                String control = element.attributeValue(VerbalizationSchema.ATTR_CONTROL);
                String editorId = element.attributeValue(VerbalizationSchema.ATTR_INPUT_ID);
                // Inputs without an id or a control, and hidden ones, add nothing.
                if ((editorId != null) && (control != null) && (!control.equals(FieldType.HIDDEN.getName())))
                {
                    String structure = structureElement.getText();
                    // For inputs with ids a then b, the text grows from "" to "{a}" to "{a} {b}".
                    structure = ("".equals(structure)) ? "{" : (structure + " {");
                    structure += (editorId + "}");
                    structureElement.setText(structure);
                }
            }
        }
    }

  

    /**
     * <p>
     * Retrieve or create the "structure" element for a verbalization element
     * only if there is at least one non-hidden user input in the verbalization element.
     * </p>
     * 
     * @param element The element for which to get or create the
     *            structure element.
     * @param structureElement The currently active structure element, if any.
     * @return The structure element for the given element, or the currently active one if there's no visible user input fields.
     */
    protected Element getStructureElement(Element element, Element structureElement)
    {
        // Counts only direct userinput children whose control is not hidden. In XPath, != against
        // a missing attribute is false, so inputs without a control do not count.
        if ((VerbalizationSchema.ELEMENT_CLAUSE.equals(element.getQName()))
                && (element.selectNodes(VerbalizationSchema.ELEMENT_USERINPUT.getQualifiedName() + "[@"
                        + VerbalizationSchema.ATTR_CONTROL.getQualifiedName() + "!='" + FieldType.HIDDEN.getName() + "']").size() > 0))
        {
            // An existing structure element is reused as is, without the implicit marker.
            structureElement = element.element(VerbalizationSchema.ELEMENT_STRUCTURE);
            if (null == structureElement)
            {
                structureElement = DocumentHelper.createElement(VerbalizationSchema.ELEMENT_STRUCTURE);
                structureElement.addAttribute(VerbalizationSchema.ATTR_IMPLICIT, Boolean.TRUE.toString());
                // content() is the element's live list, so the inserts below change the element
                // itself.
                List<Node> children = element.content();
                // The structure element goes first, or right after a leading bundle element.
                Element first = element.elements().get(0);
                if (VerbalizationSchema.ELEMENT_BUNDLE.equals(first.getQName()))
                {
                    children.add(children.indexOf(first) + 1, structureElement);
                }
                else
                {
                    children.add(0, structureElement);
                }
            }
        }

        return structureElement;
    }


    /**
     * <p>
     * Resolves the text content of message node from the provided bundle.
     * </p>
     * 
     * @param element The message node for which to assign text.
     * @param resources The currently active message resources.
     */
    protected void resolveMessage(Element element, MessageResources resources)
    {
        
        // The key attribute is removed whatever the outcome, so it never stays in the built
        // document.
        String key = element.attributeValue(VerbalizationSchema.ATTR_I18N_KEY);
        element.addAttribute(VerbalizationSchema.ATTR_I18N_KEY, null);
        if (!element.isTextOnly())
        {
            mVerbalization.getViolations().add(new Violation("Verbalization.Constraint.I18nKeyContent", element));
        }
        else
        {
            if (null == resources)
            {
                // A missing bundle is reported only once a bundle failure is absent; otherwise
                // every key under a failed bundle would add its own violation.
                boolean invalidBundle = false;
                for (Violation violation : mVerbalization.getViolations())
                {
                    if ("Verbalization.Constraint.I18nBundleNotFound".equals(violation.getMessageKey())
                            || "Verbalization.Constraint.I18nBundleException".equals(violation.getMessageKey()))
                    {
                        invalidBundle = true;
                        break;
                    }
                }
                if (!invalidBundle)
                {
                    mVerbalization.getViolations().add(new Violation("Verbalization.Constraint.I18nKeyWithoutBundle", element));
                }
            }
            else
            {
                String message = resources.getMessage(key);
                if (null != message)
                {
                    element.setText(message);
                }
                else
                {
                	// Existing text serves as the fallback, and only an empty element is reported
                	// as a missing key.
                	String text=element.getText();
                    if (StringUtils.isEmpty(text))
                    {
                        mVerbalization.getViolations().add(new Violation("Verbalization.Constraint.I18nKeyNotFound", element, key));
                    }
                }
            }
        }

       
    }
  
    /**
     * <p>
     * Loads message resources from the current node. The node must be a
     * bundle node, otherwise the currently active resources are returned.
     * Failures to load the bundle are recorded as violations.
     * </p>
     * 
     * @param element The node from which to load message bundle.
     * @param resources The currently active message resources, if any.
     * @return The new currently active message resources. Note that if element
     *         is not a bundle element, resources is returned.
     */
    protected MessageResources loadBundle(Element element, MessageResources resources)
    {
        // Stays null in the violation path if the failure happens before the name is read.
        String bundleName = null;

        try
        {
        	if (VerbalizationSchema.ELEMENT_BUNDLE.equals(element.getQName()))
            {
                bundleName = element.getTextTrim();
                resources = mConfig.getMessages(bundleName, mLocale, mClient);
                // A not-found bundle replaces the active resources with null, so later keys at
                // this scope resolve to nothing.
                if (null == resources)
                {
                    String bundlePath =  (null == bundleName) ? null : ("message-resource:" + bundleName);
                    mVerbalization.getViolations().add(new Violation("Verbalization.Constraint.I18nBundleNotFound", element,
                        bundlePath));
                }

                // Get rid of the bundle node to avoid fiddling with it from now
                // on.
                element.detach();
            } 
        } catch (Exception e)
        {
            // On an exception the previous resources stay active and the bundle element is not
            // detached.
            String bundlePath = (null == bundleName) ? null : ("message-resource:" + bundleName);
            mVerbalization.getViolations().add(
                    new Violation("Verbalization.Constraint.I18nBundleException", element, bundlePath, e));

            mLogger.warn("There was an exception accessing path \"" + bundlePath + "\": " + e + " (XML node "
                    + element.getUniquePath() + ").", e);
        }

        return resources;
    }

    /**
     * <p>
     * Resolves and embeds all included Verbalization XML documents into this
     * XML document.
     * </p>
     * 
     * @param element The XML document node to process.
     * @param includeStack The stack of currently active included paths, used
     *            to count how many times a path is already included.
     * @param chain The chain of roots used to resolve the include.
     */
    @SuppressWarnings("unchecked")
    protected void resolveIncludes(Element element, List<String> includeStack, ChainedRoot chain)
    {
        // Children are handled first, so includes nested inside this element are merged before
        // this element's own include. The copy allows children to be detached.
        for (Element child : new ArrayList<Element>(element.elements()))
        {
            resolveIncludes(child, includeStack, chain);
        }

        String path = element.attributeValue(VerbalizationSchema.ATTR_INCLUDE);
        try
        {
            if (path != null)
            {
                Verbalization include = null;
                // The count is one plus each occurrence of the path on the stack. With stack
                // [main, a] and path a, it is 2.
                int includeTimes = 1;

                if (includeStack.contains(path))
                {
                    for (String includedPath : includeStack)
                    {
                        if (path.equals(includedPath))
                        {
                            includeTimes++;
                        }
                    }
                }

                CSSimpleFile file = (CSSimpleFile)chain.loadChained(path, mClient, includeTimes);
                include=loadVerbalization(file, path);

                if (include != null)
                {
                    Element includeRoot = include.getDocument().getRootElement();
                    // Drops the included document's version attribute before its content is
                    // merged.
                    includeRoot.addAttribute(VerbalizationSchema.ATTR_VERSION, null);

                    // The included document resolves keys only with its own bundles; resolution
                    // starts with no active resources.
                    processMessages(includeRoot, null);

                    // Push and pop around the recursion, so the stack holds only the current
                    // include chain and sibling includes of one path count from the same base.
                    includeStack.add(path);
                    resolveIncludes(includeRoot, includeStack, chain);
                    includeStack.remove(includeStack.size() - 1);

                    // Override children of the including element are applied to the included tree
                    // before it is copied in.
                    override(element, includeRoot);
                    Dom4jUtils.copyElement(includeRoot, element);
                } else
                {
                    mVerbalization.getViolations().add(new Violation("Verbalization.Constraint.FileNotFound", element, path));
                    // An unresolvable include removes the including element and its content.
                    element.detach();
                }
            }
        } catch (Exception e)
        {
            // Any failure, including a chain result that is not a simple file, is recorded and the
            // element is removed.
            mVerbalization.getViolations().add(new Violation("Verbalization.Constraint.FileException", element, path, e));

            mLogger.warn("There was an exception accessing path \"" + path + "\": " + e + " (XML node "
                    + element.getUniquePath() + ").", e);
            element.detach();
        }
    }

    /**
     * <p>
     * Resolves all the override operations applicable on the include node.
     * </p>
     * 
     * @param element The element holding the override elements.
     * @param include The included root element.
     */
    protected void override(Element element, Element include)
    {
        List<Element> overrideElements = element.elements(VerbalizationSchema.ELEMENT_OVERRIDE);
        List<OverrideOperation> overrides = mConfig.getOverrideFactory().parse(overrideElements);
        OverrideOperation.applyAll(overrides, include);
    }
}
