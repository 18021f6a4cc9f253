/* Stand-in for the rules engine (evaluation), written from the project's callers. */
package com.melvaza.wcm.rules.engine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Runs the rules of one project. A request names its rules in rules-to-execute
 * (&lt;Rule Name IsSegment/&gt;); the rule, conditions and actions files come from the request's
 * ruledata (elements with a Name attribute, as preview sends them) or else from the project folder:
 * iwov-resources/{rules,segments,conditions,actions}/&lt;name&gt; and iwov-resources/segments/segment.priority.
 * <p>
 * A rule: &lt;Rule&gt;&lt;Case&gt;&lt;If Operator="AND|OR"&gt;conditions&lt;/If&gt;&lt;Then&gt;actions&lt;/Then&gt;&lt;/Case&gt;...
 * &lt;Else&gt;actions&lt;/Else&gt;&lt;/Rule&gt;. The first Case whose If holds runs its Then; when none
 * holds, Else runs.
 * A condition: Operator="Include" with &lt;Path&gt; (a conditions file: its root's Operator, AND by
 * default, over its Condition children), or a test of an input value: Operator one of Equals,
 * NotEquals, Contains, StartsWith, EndsWith, Matches (regular expression), GreaterThan,
 * GreaterThanOrEqual, LessThan, LessThanOrEqual (numbers as numbers, else text), Exists,
 * NotExists, with a &lt;Value Name=".."/&gt; child (its definition, see ValueBeanBacked) and a
 * &lt;Text&gt; child (the operand).
 * An action: Operator="Include" with &lt;Path&gt; (an actions file: its Action children),
 * Operator="OutputSegmentAdd" (adds the rule's name to output/Segments), anything else (e.g. an
 * ObjectMethod action) is copied to the output for the caller to run.
 * <p>
 * VALUES answers &lt;RulesEngine&gt; with the Value definitions the rules' conditions use;
 * EXECUTE reads the input values from input/Value and answers &lt;result&gt;&lt;output&gt;..&lt;/output&gt;&lt;/result&gt;.
 * StopOnFirstTrue stops after the first rule that held; the OrderSegments post-processor puts the
 * segments in segment.priority order. Faults answer &lt;result&gt;&lt;error&gt;message&lt;/error&gt;&lt;/result&gt;.
 */
public class RulesEngine {

    private static final String RESOURCES = "iwov-resources/";

    private final File mProjectFolder;
    private Element mRuleData;

    public RulesEngine(File projectFolder) {
        mProjectFolder = projectFolder;
    }

    public Document values(Document request) {
        try {
            init(request);
            Map<String, Element> values = new LinkedHashMap<String, Element>();
            for (Element rule : rulesToExecute(request)) {
                for (Element c : loadRule(rule).elements("Case")) {
                    collectValues(c.element("If"), values, new ArrayList<String>());
                }
            }
            Document response = DocumentHelper.createDocument();
            Element root = response.addElement("RulesEngine");
            for (Element v : values.values()) {
                root.add(v.createCopy());
            }
            return response;
        } catch (RuntimeException e) {
            return error(e);
        }
    }

    public Document execute(Document request) {
        try {
            init(request);
            Map<String, String> input = new HashMap<String, String>();
            Element eInput = request.getRootElement().element("input");
            if (eInput != null) {
                for (Element v : eInput.elements("Value")) {
                    input.put(v.attributeValue("Name"), v.getText().isEmpty() && v.nodeCount() == 0 ? null : v.getText());
                }
            }
            Document response = DocumentHelper.createDocument();
            Element output = response.addElement("result").addElement("output");
            boolean stopOnFirstTrue = request.getRootElement().element("StopOnFirstTrue") != null;
            for (Element ruleRef : rulesToExecute(request)) {
                Element rule = loadRule(ruleRef);
                boolean held = false;
                for (Element c : rule.elements("Case")) {
                    if (evaluate(c.element("If"), input, new ArrayList<String>())) {
                        held = true;
                        runActions(c.element("Then"), ruleRef.attributeValue("Name"), output, new ArrayList<String>());
                        break;
                    }
                }
                if (!held) {
                    runActions(rule.element("Else"), ruleRef.attributeValue("Name"), output, new ArrayList<String>());
                }
                if (held && stopOnFirstTrue) {
                    break;
                }
            }
            for (Element pp : request.getRootElement().elements("post-processor")) {
                if ("OrderSegments".equals(pp.attributeValue("Name"))) {
                    orderSegments(output);
                }
            }
            return response;
        } catch (RuntimeException e) {
            return error(e);
        }
    }

    private void init(Document request) {
        if (request == null) {
            throw new IllegalArgumentException("No request document");
        }
        mRuleData = request.getRootElement().element("ruledata");
    }

    private List<Element> rulesToExecute(Document request) {
        Element e = request.getRootElement().element("rules-to-execute");
        return (e == null) ? new ArrayList<Element>() : e.elements();
    }

    private Element loadRule(Element ruleRef) {
        String name = ruleRef.attributeValue("Name");
        boolean segment = Boolean.parseBoolean(ruleRef.attributeValue("IsSegment"));
        return load(name, segment ? "segments" : "rules");
    }

    /** A file by name: from ruledata, else from the project folder's directory dir. */
    private Element load(String name, String dir) {
        if (mRuleData != null) {
            for (Element e : mRuleData.elements()) {
                if (name.equals(e.attributeValue("Name"))) {
                    return ("File".equals(e.getName()) && !e.elements().isEmpty()) ? e.elements().get(0) : e;
                }
            }
        }
        File file = new File(mProjectFolder, RESOURCES + dir + "/" + name);
        if (!file.isFile() && !"segment.priority".equals(name)) {
            // a name without its suffix (.rule, .segment, .conditions, .actions)
            file = new File(mProjectFolder, RESOURCES + dir + "/" + name + "." + dir.substring(0, dir.length() - ("conditions".equals(dir) || "actions".equals(dir) ? 0 : 1)));
        }
        if (!file.isFile()) {
            throw new IllegalArgumentException("Rules file not found: " + name + " (" + file + ")");
        }
        try {
            return new SAXReader().read(file).getRootElement();
        } catch (DocumentException e) {
            throw new IllegalArgumentException("Cannot read rules file " + file + ": " + e.getMessage(), e);
        }
    }

    private void collectValues(Element conditions, Map<String, Element> values, List<String> seen) {
        if (conditions == null) {
            return;
        }
        for (Element c : conditions.elements("Condition")) {
            if ("Include".equals(c.attributeValue("Operator"))) {
                String path = c.elementTextTrim("Path");
                if (!seen.contains(path)) {
                    seen.add(path);
                    collectValues(load(path, "conditions"), values, seen);
                }
            } else {
                Element v = c.element("Value");
                if (v != null && !values.containsKey(v.attributeValue("Name"))) {
                    values.put(v.attributeValue("Name"), v);
                }
            }
        }
    }

    private boolean evaluate(Element conditions, Map<String, String> input, List<String> path) {
        if (conditions == null) {
            return true;
        }
        boolean or = "OR".equalsIgnoreCase(conditions.attributeValue("Operator"));
        for (Element c : conditions.elements("Condition")) {
            boolean result = test(c, input, path);
            if (or && result) {
                return true;
            }
            if (!or && !result) {
                return false;
            }
        }
        return !or;
    }

    private boolean test(Element condition, Map<String, String> input, List<String> path) {
        String operator = String.valueOf(condition.attributeValue("Operator"));
        if ("Include".equals(operator)) {
            String name = condition.elementTextTrim("Path");
            if (path.contains(name)) {
                throw new IllegalArgumentException("Conditions include themselves: " + path + " " + name);
            }
            List<String> inner = new ArrayList<String>(path);
            inner.add(name);
            return evaluate(load(name, "conditions"), input, inner);
        }
        Element v = condition.element("Value");
        if (v == null) {
            throw new IllegalArgumentException("Unsupported condition: " + condition.asXML());
        }
        String actual = input.containsKey(v.attributeValue("Name")) ? input.get(v.attributeValue("Name")) : v.getTextTrim();
        String operand = condition.elementText("Text");
        operand = (operand == null) ? "" : operand;
        switch (operator) {
            case "Exists": return actual != null && !actual.isEmpty();
            case "NotExists": return actual == null || actual.isEmpty();
            default: break;
        }
        if (actual == null) {
            return "NotEquals".equals(operator);
        }
        switch (operator) {
            case "Equals": return actual.equals(operand);
            case "NotEquals": return !actual.equals(operand);
            case "Contains": return actual.contains(operand);
            case "StartsWith": return actual.startsWith(operand);
            case "EndsWith": return actual.endsWith(operand);
            case "Matches": return Pattern.compile(operand).matcher(actual).find();
            case "GreaterThan": return compare(actual, operand) > 0;
            case "GreaterThanOrEqual": return compare(actual, operand) >= 0;
            case "LessThan": return compare(actual, operand) < 0;
            case "LessThanOrEqual": return compare(actual, operand) <= 0;
            default: throw new IllegalArgumentException("Unsupported condition operator: " + condition.asXML());
        }
    }

    private static int compare(String a, String b) {
        try {
            return new java.math.BigDecimal(a.trim()).compareTo(new java.math.BigDecimal(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private void runActions(Element actions, String ruleName, Element output, List<String> path) {
        if (actions == null) {
            return;
        }
        for (Element a : actions.elements("Action")) {
            String operator = a.attributeValue("Operator");
            if ("Include".equals(operator)) {
                String name = a.elementTextTrim("Path");
                if (path.contains(name)) {
                    throw new IllegalArgumentException("Actions include themselves: " + path + " " + name);
                }
                List<String> inner = new ArrayList<String>(path);
                inner.add(name);
                runActions(load(name, "actions"), ruleName, output, inner);
            } else if ("OutputSegmentAdd".equals(operator)) {
                Element segments = output.element("Segments");
                if (segments == null) {
                    segments = output.addElement("Segments");
                }
                segments.addElement("Segment").setText(ruleName);
            } else {
                output.add(a.createCopy());
            }
        }
    }

    private void orderSegments(Element output) {
        Element segments = output.element("Segments");
        if (segments == null) {
            return;
        }
        final List<String> priority = new ArrayList<String>();
        for (Element item : load("segment.priority", "segments").elements("Item")) {
            priority.add(item.getTextTrim());
        }
        List<Element> list = new ArrayList<Element>(segments.elements("Segment"));
        list.sort((a, b) -> Integer.compare(rank(priority, a.getTextTrim()), rank(priority, b.getTextTrim())));
        for (Element e : list) {
            segments.remove(e);
        }
        for (Element e : list) {
            segments.add(e);
        }
    }

    private static int rank(List<String> priority, String name) {
        int i = priority.indexOf(name);
        return (i < 0) ? Integer.MAX_VALUE : i;
    }

    private static Document error(RuntimeException e) {
        Document response = DocumentHelper.createDocument();
        response.addElement("result").addElement("error").setText(String.valueOf(e.getMessage()));
        return response;
    }
}
