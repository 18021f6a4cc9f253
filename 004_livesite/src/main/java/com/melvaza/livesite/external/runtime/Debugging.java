package com.melvaza.livesite.external.runtime;

import com.melvaza.livesite.common.util.GeneratorUtils;
import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.external.PropertyContext;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.rules.engine.RuleActionContext;
import com.melvaza.livesite.runtime.RequestContext;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Debugging {
    private static final transient Log LOGGER = LogFactory.getLog(Debugging.class);

    /**
     * Seeded from the clock when the instance is built. Every method here that uses mRNG draws
     * from this one sequence.
     */
    protected Random mRNG = new Random(System.currentTimeMillis());

    /**
     * Dumps the request context as XML
     *
     * @param context the request context
     *
     * @return a document holding the request context
     */
    public Document dumpContext(RequestContext context) {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Executing Debugging.dumpContext");
        Document doc = Dom4jUtils.newDocument();

        // The whole request context becomes the root element.
        doc.add(context.toElement());
        return doc;
    }

    /**
     * Dumps a copy of the current component model as XML
     *
     * @param context the request context
     *
     * @return a document holding the component model
     */
    public Document dumpModel(RequestContext context) {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Executing Debugging.dumpContext");
        Document doc = Dom4jUtils.newDocument();
        // A copy is added because a dom4j node can belong to only one parent, so the live model
        // stays where it is.
        doc.add(context.getThisComponentModel().createCopy());
        return doc;
    }


    /**
     * Writes the request context to the log at fatal level
     *
     * @param context the request context
     *
     * @return null
     */
    public Document dumpContextToLogAsFatal(RequestContext context) {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Executing Debugging.dumpContextToLogAsError");

        // Logged at fatal level whether or not debug logging is on.
        LOGGER.fatal(context.toString());

        return null;
    }

    /**
     * Returns the text 'Hello World', followed by the 'addOn' parameter if given
     *
     * @param context the request context
     *
     * @return a document holding the text
     */
    public Document helloWorld(RequestContext context) {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Executing Debugging.helloWorld");

        Document doc = Dom4jUtils.newDocument();

        String value = "Hello World";

        // Get a parameter to output.
        String strAddOn = context.getParameterString("addOn");
        // Without addOn the text is plain "Hello World". With addOn=x it is "Hello World + x".
        if (null != strAddOn) {
            value += " + " + strAddOn;
        }

        // Written as CDATA, so markup characters in addOn pass through unescaped.
        doc.addElement("Debugging").addCDATA(value);
        return doc;
    }

    /**
     * Returns null
     *
     * @param context the request context
     *
     * @return null
     */
    public Document helloWorldNull(RequestContext context) {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Executing Debugging.helloWorldNull");

        return null;
    }

    public Document addSegmentsFromUrl(RequestContext context) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Executing Debugging.addSegmentsFromUrl");
        }

        Document doc = Dom4jUtils.newDocument();
        Element eBase = doc.addElement("AddedSegments");

        // Add a segment to the profile?
        String id = context.getParameterString("addSegment");
        // The id becomes the name of a child element in the result, even when there is no profile
        // to store the segment in.
        if (null != id) {
            eBase.addElement(id);

            Segment segment = new Segment(id);
            UserProfile profile = context.getSession().getUserProfile();
            // Without a user profile the segment is only reported, never kept.
            if (null != profile) {
                profile.getSegments().add(segment);
            }
        }
        return doc;
    }

    /**
     * Returns some debugging options
     *
     * @param context the property context
     *
     * @return a document holding the options
     */
    public Document getDebugOptions(PropertyContext context) {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Executing Debugging.getDebugOptions");

        Document doc = Dom4jUtils.newDocument();

        Element optionsBase = doc.addElement("Options");

        // Some default bases
        String basenameParam = (String) context.getParameters().get("basename");
        String basename = null == basenameParam ? "DebugItem" : basenameParam;

        String startParam = (String) context.getParameters().get("start");
        // A non-numeric start or count throws NumberFormatException. A missing one falls back to
        // 3.
        int startN = null != startParam ? Integer.parseInt(startParam) : 3;

        String countParam = (String) context.getParameters().get("count");
        int countN = null != countParam ? Integer.parseInt(countParam) : 3;

        // Covers start up to start + count, exclusive. With the defaults 3 and 3 this adds items
        // 3, 4 and 5, e.g. DebugItem3 paired with DebugItem_3. A count of zero or less adds
        // nothing, and if start + count overflows int the bound turns negative and nothing is
        // added.
        for (int i = startN; i < startN + countN; i++) {
            GeneratorUtils.addOption(optionsBase, basename + i, basename + '_' + i);
        }

        return doc;
    }


    /**
     * Returns some debugging options
     *
     * @param params the parameters
     *
     * @return a document holding the options
     */
    public Document getDebugOptionsWithPropertyPrefix(Hashtable params) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Executing Debugging.getDebugOptionsWithPropertyPrefix");
        }

        Document doc = Dom4jUtils.newDocument();

        Element optionsBase = doc.addElement("Options");

        // Some default bases
        String basenameParam = (String) params.get("basename");
        String basename = null == basenameParam ? "PrefixDebugItem" : basenameParam;

        String startParam = (String) params.get("start");
        int startN = null != startParam ? Integer.parseInt(startParam) : 3;

        String countParam = (String) params.get("count");
        int countN = null != countParam ? Integer.parseInt(countParam) : 3;

        // Same range rule as getDebugOptions: defaults 3 and 3 give PrefixDebugItem3 to
        // PrefixDebugItem5.
        for (int i = startN; i < startN + countN; i++) {
            GeneratorUtils.addOption(optionsBase, basename + i, basename + '_' + i);
        }

        return doc;
    }


    /**
     * Writes the request context to the debug log and returns an empty element.
     *
     * @param context will output XML and debug resources to the debug logs
     *
     * @return a document holding an empty externalDebug element
     */
    public Document externalDebug(RequestContext context) {
        // The context is only turned into a string when debug logging is enabled.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Executing Debugging.externalDebug");
            LOGGER.debug("--- START: RequestContext ---");
            LOGGER.debug(context.toString());
            LOGGER.debug("--- END: RequestContext ---");
        }

        Document doc = Dom4jUtils.newDocument();
        doc.addElement("externalDebug");
        return doc;
    }

    /**
     * A simple test service provider - if you provide a 'name' attribute it
     * will return the parameter value
     *
     * @param context will output XML and debug resources to the debug logs
     *
     * @return the parameter's value if defined, or the text "null" if not
     */
    public Document getParam(RequestContext context) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Executing Debugging.externalDebug");
            LOGGER.debug("--- START: RequestContext ---");
            LOGGER.debug(context.toString());
            LOGGER.debug("--- END: RequestContext ---");
        }

        Document doc = Dom4jUtils.newDocument();

        String paramName = (String) context.getParameters().get("name");

        String paramVal = null;
        // The name comes from the component parameters and the value from the HTTP request. If
        // either is absent the text is the literal "null".
        if (paramName != null) {
            paramVal = context.getRequest().getParameter(paramName);
        }

        doc.addElement("param").addText((paramVal != null) ? paramVal : "null");
        return doc;
    }

    /**
     * Demo for the getPageScopeData call
     *
     * @param context will output XML and debug resources to the debug logs
     *
     * @return null
     */
    public Document addSomeMetaKeywords(RequestContext context) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Executing Debugging.addSomeMetaKeywords: Adding words to keywords of the component");
            LOGGER.debug("--- START: RequestContext ---");
            LOGGER.debug(context.toString());
            LOGGER.debug("--- END: RequestContext ---");
        }

        // Get the pageScope map
        Map scopedata = context.getPageScopeData();

        // Find the keywords key
        if (scopedata.containsKey("keywords")) {
            // Appends to any existing keywords, so "a,b" becomes "a,b,word0,word1,word2,word3",
            // and every run appends again. A stored value that is not a String fails the cast.
            String keywords = (String) scopedata.get("keywords");
            keywords = keywords + ',' + "word0" + ',' + "word1" + ',' + "word2" + ',' + "word3";
            scopedata.put("keywords", keywords);
        } else {
            scopedata.put("keywords", "word0,word1,word2,word3");
        }

        return null;
    }

    /**
     * Always throws a RuntimeException
     *
     * @param context the request context
     *
     * @return never returns
     */
    public Document throwException(RequestContext context) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Executing Debugging.throwException");
        }
        // Thrown every time, so callers can exercise their error handling.
        throw new RuntimeException("This exception was intentionally thrown by Debugging.throwException");
    }


    /**
     * Sets the page <title> to a random string selected from an approved list
     *
     * @param context will output XML and debug resources to the debug logs
     *
     * @return null (external bean produces no output)
     */
    public Document setRandomPageTitle(RequestContext context) {

        String[] sample = new String[]{
                "clowns",
                "eggplants",
                "shoes",
                "tacos",
                "elephants",
                "salami",
                "books",
                "ice"
        };

        // nextInt(sample.length) is always a valid index, here 0 to 7.
        int sel = mRNG.nextInt(sample.length);
        String title = "Page about " + sample[sel];

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Executing Debugging.setRandomPageTitle: " + title);
            LOGGER.debug("--- START: RequestContext ---");
            LOGGER.debug(context.toString());
            LOGGER.debug("--- END: RequestContext ---");
        }

        // Set the title
        context.getPageScopeData().put("title", title);

        // This external bean does not output anything
        return null;
    }


    /**
     * Sets the page <head> injection portion to some sample script
     *
     * @param context will output XML and debug resources to the debug logs
     *
     * @return null (external bean produces no output)
     */
    public Document setRandomHeadInjection(RequestContext context) {

        String[] sample = new String[]{
                "Africa",
                "Antarctica",
                "Asia",
                "Europe",
                "North America",
                "South America",
                "Oceania"
        };

        int sel = mRNG.nextInt(sample.length);
        // The alert sits inside an HTML comment with CRLF line endings and is stored under
        // head_injection.
        String script = "<script type='text/javascript'><!--\r\n alert('Head injection from " + sample[sel] + "'); //-->\r\n" + "</script>\r\n";

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Executing Debugging.setRandomHeadInjection: " + script);
            LOGGER.debug("--- START: RequestContext ---");
            LOGGER.debug(context.toString());
            LOGGER.debug("--- END: RequestContext ---");
        }

        // Set the head_injection
        context.getPageScopeData().put("head_injection", script);

        // This external bean does not output anything
        return null;
    }


    /**
     * Sets the page <body> top injection portion to some sample HTML
     *
     * @param context will output XML and debug resources to the debug logs
     *
     * @return null (external bean produces no output)
     */
    public Document setRandomBodyTopInjection(RequestContext context) {

        String[] sample = new String[]{
                "Troposphere",
                "Stratosphere",
                "Mesosphere",
                "Thermosphere",
                "Exosphere"
        };

        int sel = mRNG.nextInt(sample.length);
        String html = "<b>Page &lt;body&gt <i>top</i> injection: Hello from " + sample[sel] + "</b><br/>";

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Executing Debugging.setRandomBodyTopInjection: " + html);
            LOGGER.debug("--- START: RequestContext ---");
            LOGGER.debug(context.toString());
            LOGGER.debug("--- END: RequestContext ---");
        }

        // Set the body_injection_top
        context.getPageScopeData().put("body_injection_top", html);

        // This external bean does not output anything
        return null;
    }

    /**
     * Sets the page <body> bottom injection portion to some sample HTML
     *
     * @param context will output XML and debug resources to the debug logs
     *
     * @return null (external bean produces no output)
     */
    public Document setRandomBodyBottomInjection(RequestContext context) {

        String[] sample = new String[]{
                "Crust",
                "Mantle",
                "Liquid Outer Core",
                "Solid Inner Core"
        };

        // Note that this is a differnt instance of mRng
        // than that used above in the title external bean above
        Random rng = new Random(System.currentTimeMillis());

        // This is a fresh generator seeded by the current millisecond. Two calls in the same
        // millisecond pick the same layer, whatever mRNG has done.
        int sel = rng.nextInt(sample.length);
        String html = "<b>Page &lt;body&gt <i>bottom</i> injection: Hello from " + sample[sel] + "</b><br/>";

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Executing Debugging.setRandomBodyBottomInjection: " + html);
            LOGGER.debug("--- START: RequestContext ---");
            LOGGER.debug(context.toString());
            LOGGER.debug("--- END: RequestContext ---");
        }

        // Set the body_injection_bottom
        context.getPageScopeData().put("body_injection_bottom", html);

        // This external bean does not output anything
        return null;
    }


    /**
     * Marks the request as having run LiveSite Analytics
     *
     * @param context will output XML and debug resources to the debug logs
     *
     * @return some XML data sampling LiveSite Analytics
     */
    public Document sampleLivesiteAnalytics(RequestContext context) {
        // A request attribute, so later steps of the same request can see that this ran.
        context.getRequest().setAttribute("LivesiteAnalytics", "executed");
        Document doc = Dom4jUtils.newDocument();
        doc.addElement("LiveSiteAnalytics");
        return doc;
    }


    /**
     * Returns the text 'Hello World' after waiting for the 'delay' parameter
     *
     * @param context is the contexts to execute under
     *
     * @return a document holding the text
     */
    public Document delayHelloWorld(RequestContext context) {

        // Sleep for the amount of milliseconds in the 'delay' parameter
        ParameterHash params = context.getParameters();

        try {
            // A missing delay defaults to "0", so there is no wait. Non-numeric text throws
            // NumberFormatException, and a negative value makes Thread.sleep throw
            // IllegalArgumentException. An interrupt only cuts the wait short, and the greeting is
            // still returned.
            Thread.sleep(Long.parseLong(StringUtils.defaultString((String) params.get("delay"), "0")));
        } catch (InterruptedException e) {
        }

        // Return Hello World after the sleep
        return helloWorld(context);
    }

    /**
     * Selects a random skin out of a set based on a base name and a maximum
     *
     * PARMS:
     *  BASE - prepended to the number
     *  MAX - upper bound (exclusive) of the number
     *
     * @param context is the contexts to execute under
     *
     * @return null
     */
    public Document selectRandomSkin(RequestContext context) {

        // Get the parameters
        String base = context.getParameterString("BASE");
        // MAX is required, since a missing or non-numeric value makes parseInt throw. nextInt(max)
        // also needs max above zero. With BASE "skin" and MAX 3 the skin is skin0, skin1 or skin2.
        // A missing BASE gives names such as null0.
        String maxVal = context.getParameterString("MAX");

        // Convert them into integer
        int max = Integer.parseInt(maxVal);
        // Waits between 5 and 9 milliseconds before picking.
        int sleepTime = 5 + mRNG.nextInt(5);

        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            // If interrupted, this returns early without setting a skin.
            LOGGER.error(e);
            Thread.currentThread().interrupt();
            return null;
        }

        // Pick a random number from the range
        String skinName = base + mRNG.nextInt(max);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Executing Debugging.selectRandomSkin: " + skinName);
        }

        // Set the custom skin
        context.getPageScopeData().put("component_custom_skin", skinName);

        return null;
    }


    /*
     * Test action provider - it shows how we can get information
     *  from the rule action context and use it
     *
     * @param context is the RuleActionContext to execute under
     *
     * @return the message to write to the page
     */
    public Element actionHelloWorld(RuleActionContext context) {

        if (LOGGER.isDebugEnabled()) {
            // The action is only serialized when debug logging is enabled.
            LOGGER.debug("Executing Debugging.actionHelloWorld: " + context.getAction().asXML());

        }

        Element root = DocumentHelper.createElement("Message");
        root.setText("Hello World!");
        return root;

    }

    /**
     * Writes straight to the response and returns nothing. Both blocks are emitted as
     * brace-delimited name:"value" lines. Every key and value is cast to String, and any failure,
     * including a failed cast, is rethrown as a RuntimeException.
     */
    public void ajaxRenderAsJson(RequestContext context) {
        try {
            PrintWriter writer = context.getResponse().getWriter();

            StringBuilder json = new StringBuilder();
            json.append("context {\r\n");
            json.append("  ajaxdata {\r\n");
            // Each value is looked up again by its key on the ajax output generator's parameter
            // map.
            for (Object ajaxNameKey : context.getThisComponent().getAjaxOutputGenerator().getParams().keySet()) {
                json.append("    ");
                json.append((String) ajaxNameKey);
                json.append(":\"");
                json.append((String) context.getThisComponent().getAjaxOutputGenerator().getParams().get(ajaxNameKey));
                json.append("\",\r\n");
            }
            json.append("  }\r\n");
            json.append("  parameters {\r\n");
            for (Object key : context.getParameters().keySet()) {
                json.append("    ");
                json.append((String) key);
                json.append(":\"");
                json.append(context.getParameterString((String)key));
                json.append("\",\r\n");
            }
            json.append("  }\r\n");
            json.append("}");
            // Content type and length are set before the body is written.
            context.getResponse().setContentType("text/plain");
            context.getResponse().setContentLength(json.toString().getBytes(context.getResponse().getCharacterEncoding()).length);
            writer.write(json.toString());
        } catch (Exception e) {
            throw new RuntimeException("Unable to write to socket", e);
        }


    }
}
