package com.melvaza.livesite.model.util;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Utility class to give access to javascript functions.
 * Currently it is only used to evaluate javascript regexes.
 */
public final class JavascriptUtil
{
    private JavascriptUtil()
    {
        // Disable default constructor. 
    }

    /**
     * Validates a regular expression using rhino.
     * This is implemented using the rhino javascript interpreter.
     * Unescaped forward slashes in the regex are escaped before it is evaluated
     * as a regular expression literal.
     * @param regex - the javascript regular expression to validate.
     * @return an error message if the regex is invalid.  Otherwise, null if valid.
     */
    public static String validateJSRegEx(String regex)
    {
        Context cx = null;
        try
        {
            cx = Context.enter();
            Scriptable scope = cx.initStandardObjects();
            // Unescaped slashes are escaped so the regex can sit in a literal: "a/b" becomes
            // "a\/b", and "/x" becomes "\/x". Evaluating the literal compiles it, and a compile
            // error comes back as the returned message.
            cx.evaluateString(scope, "/" + regex.replaceAll("(?<!\\\\)/", "\\\\/") + "/;", "<regex>", 1, null);
        }
        catch (EcmaError e)
        {
            return e.getMessage();
        }
        catch (EvaluatorException e)
        {
            return e.getMessage();
        }
        finally
        {
            // Rhino binds a Context to the thread, and each successful enter must be paired with
            // one exit. exit is skipped when enter failed.
            if(cx != null)
            {
                Context.exit();
            }
        }

        return null;
    }

    /**
     * Test using the javascript implementation of rhino.
     * @param regex a javascript compatible regular expression.
     * @param value the value to test agains the javascript regular expression.
     * @return true if the javascript regex allows the value given, false otherwise
     */
    public static boolean jsTest(String regex, String value)
    {
        Context cx = null;
        try
        {
            cx = Context.enter();
            Scriptable scope = cx.initStandardObjects();
            // pass the value as a variable so it is never parsed as script
            ScriptableObject.putProperty(scope, "value", value);
            // Escaped the same way as in validateJSRegEx. Only the regex is part of the script
            // text.
            String mask = "/" + regex.replaceAll("(?<!\\\\)/", "\\\\/") + "/.test(";
            String script = mask + "value);";
            Boolean b = (Boolean)cx.evaluateString(scope, script, "<regex>", 1, null);
            return b.booleanValue();
        }
        catch (EvaluatorException e)
        {
            // An uncompilable regex counts as a failed test.
            return false;
        }
        catch (EcmaError e)
        {
            return false;
        }
        finally
        {
            if(cx != null)
            {
                Context.exit();
            }
        }
    }


}
