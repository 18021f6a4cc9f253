package com.melvaza.livesite.rules.engine;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.iw.servlet.preview.seed.Seed;
import com.melvaza.livesite.model.page.PreviewRequestContext;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.wcm.rules.engine.base.RuleExecDef;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * RulesEnginePreviewRequestBuilder builds a page request for the Rules Engine using the
 * inputs configured from a page resource.  The class loads the necessary files and builds
 * an execution request that can be run against the XML Rules Engine.  Use an
 * {@link RulesEnginePreviewExecutor} to run the requests.
 *
 */
public class RulesEnginePreviewRequestBuilder extends RulesEngineBaseRequestBuilder
{
    /**
     * Looked up by runtime class, so subclasses log under their own name. The enabled level of
     * this logger also sets the default EventVisitor value.
     */
    protected final transient Log mLogger = LogFactory.getLog(getClass());

    /**
     * Base path of where to find the rules to load.
     */
    protected CSVPath mBaseRulesPath;
    /**
     * Base path of the segment rules. The segment.priority file is also read from here.
     */
    protected CSVPath mBaseSegmentRulesPath;
    /**
     * Base path of where to find the conditions to load.
     */
    protected CSVPath mBaseConditionsPath;
    /**
     * Base path of where to find the actions to load.
     */
    protected CSVPath mBaseActionsPath;

    /**
     * Constructor.
     *
     * @param context the request context
     * @param rulesToExecute collection of rules to run
     */
    public RulesEnginePreviewRequestBuilder(PreviewRequestContext context, List<RuleExecDef> rulesToExecute)
    {
    	// Defaults: no stop on first true, and the event visitor derived from the log level.
    	this(context,rulesToExecute,false, null);
    }
    
    /**
     * Constructor.
     *
     * @param context the request context
     * @param rulesToExecute collection of rules to run
     * @param isStopOnFirstTrue flag to stop rules evaluation on first true statement 
     * @param eventVisitor the event visitor level, or null to derive it from the log level
     */
    public RulesEnginePreviewRequestBuilder(PreviewRequestContext context, List<RuleExecDef> rulesToExecute, boolean isStopOnFirstTrue, String eventVisitor)
    {
    	super(rulesToExecute, isStopOnFirstTrue, eventVisitor);

        Seed seed = context.getSeed();
        String path = seed.getSite().getVPath();
        // All four base directories derive from the seed site's vpath. They must be set before
        // buildRuleData, which resolves every file against them.
        mBaseRulesPath = new CSVPath(VPathHelper.getInstance().getRulesEngineRulesDirVPath(path));
        mBaseSegmentRulesPath = new CSVPath(VPathHelper.getInstance().getRulesEngineSegmentRulesDirVPath(path));
        mBaseConditionsPath = new CSVPath(VPathHelper.getInstance().getRulesEngineConditionsDirVPath(path));
        mBaseActionsPath = new CSVPath(VPathHelper.getInstance().getRulesEngineActionsDirVPath(path));

        buildRuleData(context);
    }

    /**
     * Build the xml request data for the rules engine.  This method is called once, top level
     * capturing the data that should be sent for a request.
     *
     * @param context the request context
     */
    private void buildRuleData(PreviewRequestContext context)
    {
        // rules-to-execute lists which rules to run, and ruledata carries the content of every
        // file those rules need.
        Element eRulesToExecute = mRequest.getRootElement().addElement("rules-to-execute");
        Element eRuleData = mRequest.getRootElement().addElement("ruledata");

        boolean hasSegment = false;

        // These sets are shared across all rules, so an include referenced by several rules is
        // sent only once. Conditions and actions are tracked separately, so a condition and an
        // actions file with the same name are both loaded.
        Set<String> loadedConditions = new HashSet<String>();
        Set<String> loadedActions = new HashSet<String>();

        for (RuleExecDef ruledef : mRulesToExecute)
        {
            if (mLogger.isDebugEnabled())
                mLogger.debug("Preparing rule for preview: " + ruledef);

            // add rule to execution request
            eRulesToExecute.add(ruledef.toElement());
            hasSegment |= ruledef.isSegment();

            // load the rule file and add to the ruledata structure
            Element eRule = loadRuleXml(context, ruledef);

            // add the name so that the rule editor knows this name too
            eRule.addAttribute("Name", ruledef.getName());

            // if this is a segment rule, then attach the IsSegment metadata
            if (ruledef.isSegment())
                eRule.addAttribute("IsSegment", Boolean.TRUE.toString());

            // A dom4j node can have only one parent, so the root must leave its own document
            // before it can be added here. Its children stay readable afterwards.
            eRuleData.add((Node) eRule.detach());

            // Every Case needs an If element, because processIf reads its children without a null
            // check. Then is optional.
            List<Element> cases = eRule.elements("Case");
            for (Element c : cases)
            {
                // if any of the cases have an include Operator, then we will need to
                // extract out the path and include all conditions as ruledata elements

                Element eIf = c.element("If");

                // process this <If> statement - we do this as a function
                // since we expect to recursively come through here
                processIf(context, loadedConditions, eRuleData, eIf);

                // we also need to look for actions to include
                // some might be optional
                Element eThen = c.element("Then");
                if (null != eThen)
                    processStatements(context, loadedActions, eRuleData, eThen);

            }

            // Else sits at rule level, outside the cases, and is optional.
            Element eElse = eRule.element("Else");
            if (null != eElse)
                processStatements(context, loadedActions, eRuleData, eElse);

        }

        // The element is an empty marker, and its presence alone switches the behaviour on.
        if (mIsStopOnFirstTrue)
        	mRequest.getRootElement().addElement("StopOnFirstTrue");
        
        // The default visitor level follows the logger: 5 for debug, 4 for info, 3 for warn. No
        // element is added when warn is off. An explicit value is passed through unchanged.
        if (null == mEventVisitor) {
        	if (mLogger.isDebugEnabled()) {
        		mRequest.getRootElement().addElement("EventVisitor").setText("5");
        	} else if (mLogger.isInfoEnabled()) {
        		mRequest.getRootElement().addElement("EventVisitor").setText("4");
        	} else if (mLogger.isWarnEnabled()) {
        		mRequest.getRootElement().addElement("EventVisitor").setText("3");
        	}
        } else {
        	mRequest.getRootElement().addElement("EventVisitor").setText(mEventVisitor);
        }
        
		// Also we want to load up the segment.priority file, if an
		// segment rules were found being sent to the engine
		if (hasSegment) {
			// segment.priority is added once per request, and only when at least one segment rule
			// is present. It comes with the OrderSegments post-processor. A missing file throws
			// and aborts the build.
			Element file = eRuleData.addElement("File");
			file.addAttribute("Name", "segment.priority");
			file.addAttribute("Type", "segments");
			String filename = mBaseSegmentRulesPath + "/"
					+ "segment.priority";
			file.add(loadXml(context, filename));

			Element postProcessor = mRequest.getRootElement().addElement(
					"post-processor");
			postProcessor.addAttribute("Name", "OrderSegments");
		}
    }

    /**
     * Process to load any condition includes into the top level elements.  Scans through the
     * condition blocks and uses the <code>loaded</code> set to avoid reloading a condition.
     * Condition statements are evaluated recursively.
     *
     * <p>The entire condition blocks are nested into the rule blocks so that we load the
     * conditions once and reference by the rule name.</p>
     *
     * @param context the page request context
     * @param loaded the set of rules that have already been loaded
     * @param eRuleData the destination to add ruledata builds to
     * @param eIf the condition statement being acted upon
     */
    private void processIf(PreviewRequestContext context, Set<String> loaded, Element eRuleData, Element eIf)
    {
        // Only direct Condition children are scanned. Conditions without the Include operator need
        // no extra file.
        List<Element> conds = eIf.elements("Condition");
        for (Element cond : conds)
        {
            // if an include, then parse the path to load the condition file vpath
            // then load the condition file and add to conditions list
            // then continue to work on the condition priority

            String operator = StringUtils.defaultString(cond.attributeValue("Operator"), "");
            // A missing Operator attribute counts as "" and is never treated as an include.
            if (operator.equals("Include"))
            {
                // Every Include condition must have a Path child, otherwise this throws a
                // NullPointerException.
                String name = cond.element("Path").getText();

                if (!loaded.contains(name))
                {
                    // The name is marked as loaded before recursing, so includes that refer back
                    // to each other stop after one load.
                    loaded.add(name);
                    if (mLogger.isDebugEnabled())
                        mLogger.debug("Including If: " + name);
                    Element eConditions = loadConditionsXml(context, name);

                    // The Name attribute lets rules reference the loaded conditions by their
                    // include name.
                    eConditions.addAttribute("Name", name);
                    eRuleData.add((Node) eConditions.detach());

                    // Conditions inside the included file can include further files.
                    processIf(context, loaded, eRuleData, eConditions);
                }
            }
        }
    }

    /**
     * Process a set of Actions statements.  Scans for includes and recurses through the
     * action blocks.
     *
     * @param context the preview request context
     * @param loaded the list of action files that have already been loaded
     * @param eRuleData the destination to add files to
     * @param eStatements the statements list to process
     */
    private void processStatements(PreviewRequestContext context, Set<String> loaded, Element eRuleData, Element eStatements)
    {
        List<Element> actions = eStatements.elements("Action");

        for (Element action : actions)
        {
            // if an include, then parse the path to load the actions file vpath
            // then load the actions file and add to the ruledata
            // then continue with any includes inside it

            String operator = StringUtils.defaultString(action.attributeValue("Operator"), "");

            if (operator.equals("Include"))
            {
                // Every Include action must have a Path child, otherwise this throws a
                // NullPointerException.
                String name = action.element("Path").getText();

                if (!loaded.contains(name))
                {
                    // The name is marked as loaded before recursing, so cyclic action includes
                    // terminate.
                    loaded.add(name);
                    if (mLogger.isDebugEnabled())
                        mLogger.debug("Including Actions: " + name);
                    Element eActions = loadActionsXml(context, name);

                    eActions.addAttribute("Name", name);
                    eRuleData.add((Node) eActions.detach());

                    processStatements(context, loaded, eRuleData, eActions);
                }
            }
        }
    }

    /**
     * Load a rule file from disk or from a modified buffer.
     *
     * <p>Method called by the constructor that loads the rule file and returns the XML Element.
     *    The ruledata will be added to the Element.
     *
     * @param context the page request context
     * @param ruledef the rule exec struct that defines the rule
     * @return the loaded element
     */
    private Element loadRuleXml(PreviewRequestContext context, RuleExecDef ruledef)
    {
        // Segment rules resolve against the segment directory and all other rules against the
        // rules directory.
        String path = (ruledef.isSegment() ? mBaseSegmentRulesPath : mBaseRulesPath).concat(ruledef.getName()).toString();
        if (mLogger.isDebugEnabled())
            mLogger.debug("Trying to read rule file: " + path);

        InputStream is = context.getFileDal().getStream(path);
        // A missing rule file aborts the whole request build, with the path in the message.
        if (null == is)
            throw new RuntimeException("Rule file not found: " + path);

        Document doc = Dom4jUtils.newDocument(is);
        return doc.getRootElement();
    }

    /**
     * Load a preference file from disk or from a modified buffer.
     *
     * <p>Method called by the constructor that loads the file for the rules execution and returns the
     *  XML Element.  The file will be added to the ruledata.
     *
     * @param context the page request context
     * @param path the full path of the file to load
     * @return the Element reference
     */
    private Element loadXml(PreviewRequestContext context, String path)
    {
        if (mLogger.isDebugEnabled())
            mLogger.debug("Trying to read file: " + path);

        InputStream is = context.getFileDal().getStream(path);
        if (null == is)
            throw new RuntimeException("File not found: " + path);

        Document doc = Dom4jUtils.newDocument(is);
        return doc.getRootElement();
    }

    /**
     * Loads either a conditions include file or a cached modified buffer by name.
     *
     * @param context the page request context
     * @param name the name of the file to load
     * @return the loaded element
     */
    private Element loadConditionsXml(PreviewRequestContext context, String name)
    {
        String path = mBaseConditionsPath.concat(name).toString();
        if (mLogger.isDebugEnabled())
            mLogger.debug("Trying to read conditions file: " + path);

        InputStream is = context.getFileDal().getStream(path);
        if (null == is)
            throw new RuntimeException("Conditions file not found: " + path);

        Document doc = Dom4jUtils.newDocument(is);
        return doc.getRootElement();
    }

    /**
     * Loads either an actions include file or a cached modified buffer by name.
     *
     * @param context the page request context
     * @param name the name of the file to load
     * @return the loaded element
     */
    private Element loadActionsXml(PreviewRequestContext context, String name)
    {
        String path = mBaseActionsPath.concat(name).toString();
        if (mLogger.isDebugEnabled())
            mLogger.debug("Trying to read conditions file: " + path);
        InputStream is = context.getFileDal().getStream(path);
        if (null == is)
            throw new RuntimeException("Actions file not found: " + path);

        Document doc = Dom4jUtils.newDocument(is);
        return doc.getRootElement();
    }
}
