/*
 * Builds the rules-engine request document for a preview. For each rule to execute, it reads the
 * rule's XML from the site's rules or segment-rules directory through the context's file DAL and
 * appends it under "ruledata". It then follows the "Include" conditions and actions of that rule
 * through every level of nesting, loading each named file once. Last, it adds the
 * stop-on-first-true flag and an EventVisitor level. When any rule is a segment, it also adds the
 * segment.priority file and an OrderSegments post-processor. The constructor resolves the four
 * base directories before calling buildRuleData, because the loaders read them.
 */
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

public class RulesEnginePreviewRequestBuilder extends RulesEngineBaseRequestBuilder {

    protected final transient Log mLogger = LogFactory.getLog(getClass());

    /**
     * Base directories resolved once from the seed site's vpath in the constructor; later loads
     * concatenate file names onto them.
     */
    protected CSVPath mBaseRulesPath;
    protected CSVPath mBaseSegmentRulesPath;
    protected CSVPath mBaseConditionsPath;
    protected CSVPath mBaseActionsPath;

    public RulesEnginePreviewRequestBuilder(PreviewRequestContext context,
                                            List<RuleExecDef> rulesToExecute) {
        // Defaults: rules do not stop on the first true result, and a null visitor means the
        // EventVisitor level comes from the logger's enabled level.
        this(context, rulesToExecute, false, null);
    }

    public RulesEnginePreviewRequestBuilder(PreviewRequestContext context,
                                            List<RuleExecDef> rulesToExecute,
                                            boolean isStopOnFirstTrue,
                                            String eventVisitor) {
        // The base constructor runs first; buildRuleData relies on it having set up mRequest and
        // mRulesToExecute.
        super(rulesToExecute, isStopOnFirstTrue, eventVisitor);
        Seed seed = context.getSeed();
        String path = seed.getSite().getVPath();
        mBaseRulesPath = new CSVPath(VPathHelper.getInstance().getRulesEngineRulesDirVPath(path));
        mBaseSegmentRulesPath = new CSVPath(VPathHelper.getInstance().getRulesEngineSegmentRulesDirVPath(path));
        mBaseConditionsPath = new CSVPath(VPathHelper.getInstance().getRulesEngineConditionsDirVPath(path));
        mBaseActionsPath = new CSVPath(VPathHelper.getInstance().getRulesEngineActionsDirVPath(path));

        // Called last because every loader reads the base paths assigned above.
        buildRuleData(context);
    }

    private void buildRuleData(PreviewRequestContext context) {
        Element eRulesToExecute = mRequest.getRootElement().addElement("rules-to-execute");

        Element eRuleData = mRequest.getRootElement().addElement("ruledata");
        boolean hasSegment = false;
        // Shared across all rules, so a conditions or actions file included by several rules is
        // added to ruledata only once. It also stops endless recursion when includes refer back to
        // each other.
        Set<String> loadedConditions = new HashSet<>();
        Set<String> loadedActions = new HashSet<>();

        for (RuleExecDef ruledef : mRulesToExecute) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Preparing rule for preview: " + ruledef);
            }
            eRulesToExecute.add(ruledef.toElement());

            // Becomes true if at least one rule is a segment, which later pulls in
            // segment.priority.
            hasSegment |= ruledef.isSegment();

            Element eRule = loadRuleXml(context, ruledef);

            eRule.addAttribute("Name", ruledef.getName());
            if (ruledef.isSegment()) {
                eRule.addAttribute("IsSegment", Boolean.TRUE.toString());
            }
            // Detaching removes the root from its parsed Document so it can gain a new parent. The
            // eRule reference still works for reading its Case and Else children below.
            eRuleData.add(eRule.detach());

            List<Element> cases = eRule.elements("Case");
            for (Element c : cases) {
                Element eIf = c.element("If");
                processIf(context, loadedConditions, eRuleData, eIf);

                Element eThen = c.element("Then");
                if (null != eThen) {
                    processStatements(context, loadedActions, eRuleData, eThen);
                }
            }
            Element eElse = eRule.element("Else");
            if (null != eElse) {
                processStatements(context, loadedActions, eRuleData, eElse);
            }

        }

        if (mIsStopOnFirstTrue) {
            mRequest.getRootElement().addElement("StopOnFirstTrue");
        }
        // Example: with info enabled but debug off, the text is "4". If even warn is disabled, no
        // EventVisitor element is written.
        if (null == mEventVisitor) {
            // No explicit visitor: derive the level from the logger's enabled level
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

        // segment.priority is loaded once, however many segment rules there are. Its path is
        // joined with a literal "/" rather than CSVPath.concat.
        if (hasSegment) {
            Element file = eRuleData.addElement("File");
            file.addAttribute("Name", "segment.priority");
            file.addAttribute("Type", "segments");
            String filename = mBaseSegmentRulesPath + "/" + "segment.priority";
            file.add(loadXml(context, filename));

            Element postProcessor = mRequest.getRootElement().addElement("post-processor");
            postProcessor.addAttribute("Name", "OrderSegments");
        }
    }

    /**
     * Only Condition children whose Operator is exactly "Include" are handled; a missing Operator
     * becomes "" and is skipped. The name is marked as loaded before the recursion, so a cycle
     * such as A includes B includes A stops at the second A. The loaded file's root is then
     * scanned for further includes.
     */
    private void processIf(PreviewRequestContext context, Set<String> loaded, Element eRuleData, Element eIf) {
        List<Element> conds = eIf.elements("Condition");
        for (Element cond : conds) {
            String operator = StringUtils.defaultString(cond.attributeValue("Operator"), "");
            if (operator.equals("Include")) {
                String name = cond.element("Path").getText();
                if (!loaded.contains(name)) {
                    loaded.add(name);
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("Including If: " + name);
                    }
                    Element eConditions = loadConditionsXml(context, name);
                    eConditions.addAttribute("Name", name);
                    eRuleData.add(eConditions.detach());
                    processIf(context, loaded, eRuleData, eConditions);
                }
            }
        }
    }

    /**
     * Mirrors processIf for Action children: each "Include" names an actions file that is loaded
     * once, added to ruledata, and scanned in turn for its own nested includes.
     */
    private void processStatements(PreviewRequestContext context, Set<String> loaded, Element eRuleData, Element eStatements) {
        List<Element> actions = eStatements.elements("Action");
        for (Element action : actions) {
            String operator = StringUtils.defaultString(action.attributeValue("Operator"), "");
            if (operator.equals("Include")) {
                String name = action.element("Path").getText();
                if (!loaded.contains(name)) {
                    loaded.add(name);
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("Including Actions: " + name);
                    }
                    Element eActions = loadActionsXml(context, name);
                    eActions.addAttribute("Name", name);
                    eRuleData.add(eActions.detach());
                    processStatements(context, loaded, eRuleData, eActions);
                }
            }
        }
    }

    /**
     * Segment rules resolve under the segment-rules directory and others under the rules
     * directory, for example rules-dir concatenated with the rule name. A missing stream fails the
     * whole build with a RuntimeException that carries the path.
     */
    private Element loadRuleXml(PreviewRequestContext context, RuleExecDef ruledef) {
        String path = (ruledef.isSegment() ? mBaseSegmentRulesPath : mBaseRulesPath)
                .concat(ruledef.getName()).toString();
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Trying to read rule file: " + path);
        }
        InputStream is = context.getFileDal().getStream(path);
        if (null == is) {
            throw new RuntimeException("Rule file not found: " + path);
        }
        Document doc = Dom4jUtils.newDocument(is);
        return doc.getRootElement();
    }

    /**
     * Unlike the other loaders, this takes a complete path and adds no base directory.
     */
    private Element loadXml(PreviewRequestContext context, String path) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Trying to read file: " + path);
        }
        InputStream is = context.getFileDal().getStream(path);

        if (null == is) {
            throw new RuntimeException("File not found: " + path);
        }
        Document doc = Dom4jUtils.newDocument(is);
        return doc.getRootElement();
    }

    /**
     * Resolves the name under the conditions directory; a missing file raises a RuntimeException.
     */
    private Element loadConditionsXml(PreviewRequestContext context, String name) {
        String path = mBaseConditionsPath
                .concat(name).toString();
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Trying to read conditions file: " + path);
        }
        InputStream is = context.getFileDal().getStream(path);
        if (null == is) {
            throw new RuntimeException("Conditions file not found: " + path);
        }
        Document doc = Dom4jUtils.newDocument(is);
        return doc.getRootElement();
    }
    
    /**
     * Resolves the name under the actions directory; a missing file raises a RuntimeException.
     */
    private Element loadActionsXml(PreviewRequestContext context, String name) {
        String path = mBaseActionsPath
                .concat(name).toString();
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Trying to read conditions file: " + path);
        }
        InputStream is = context.getFileDal().getStream(path);
        if (null == is) {
            throw new RuntimeException("Actions file not found: " + path);
        }
        Document doc = Dom4jUtils.newDocument(is);
        return doc.getRootElement();
    }
}
