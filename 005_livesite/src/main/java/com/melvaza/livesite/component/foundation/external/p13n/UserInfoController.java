/*
 * Builds a dom4j document describing the session's user: a Data root holding the user element
 * produced by the inherited addUserElement, decorated with profile attributes and a logout URL,
 * followed by a Parameters block of personalised strings. handleRequest delegates to getUserInfo,
 * which calls processTemplateParameters last. Both read the profile from the session, so a session
 * without a profile yields only the base user element. Template parameters are filled in by plain
 * text substitution of profile fields.
 */
package com.melvaza.livesite.component.foundation.external.p13n;

import com.melvaza.livesite.component.foundation.external.controller.BaseController;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.RequestContext;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Handlers for the UserInfo controller
 */
public class UserInfoController extends BaseController
{
    private static final long serialVersionUID = 1L;

    /**
     * Handle the call, populate the output document with user info
     * 
     */
    public Document handleRequest(RequestContext context)
    {
        return getUserInfo(context);
    }


    /**
     * Get the user info to output as dom4j
     * 
     * @param context
     *            Request context object.
     * @return Document Dom4J document of user info.
     */
    public Document getUserInfo(RequestContext context)
    {
        Document doc = Dom4jUtils.newDocument();

        // add user element
        Element root = doc.addElement("Data");
        addUserElement(root, context, null);
        // Relies on addUserElement having appended an element as the first child of root; if it
        // added none, get(0) throws IndexOutOfBoundsException.
        Element user = root.elements().get(0);

        // add user info
        UserProfile profile = context.getSession().getUserProfile();
        if (profile != null)
        {
            addAttributeIfNotBlank(user, "userName", profile.getUserName());
            addAttributeIfNotBlank(user, "firstName", profile.getFirstName());
            addAttributeIfNotBlank(user, "lastName", profile.getLastName());
            addAttributeIfNotBlank(user, "fullName", profile.getFullName());
            addAttributeIfNotBlank(user, "email", profile.getEmail());

            // take the logout url from the user element's loginUrl attribute
            // or construct it from current site's login page
            String logoutUrl = user.attributeValue("loginUrl");
            // A blank or absent loginUrl attribute falls back to a link to the current site's
            // configured login page.
            if (StringUtils.isBlank(logoutUrl))
            {
                logoutUrl = context.getPageLink(context.getSite().getLoginPage());
            }
            user.addAttribute("logoutUrl", logoutUrl);

            // The full profile element is added only for recognized or logged-in sessions; other
            // sessions with a profile get just the attributes above.
            if (context.getSession().isRecognized()
                    || context.getSession().isLoggedIn())
            {
                user.add(profile.toElement());
            }
        }

        // Runs even when the profile is null; the method then adds nothing.
        processTemplateParameters(context, root);

        return doc;
    }


    protected void processTemplateParameters(RequestContext context,
            Element root)
    {

        UserProfile profile = context.getSession().getUserProfile();

        // <Parameters>
        // <Datum ID="" Name="" Type="String">Value</Datum>
        // </Parameters>
        if (profile != null)
        {
            Element parameters = root.addElement("Parameters");

            // add any parameters ending "Template" prefixed by the name
            Iterator parameterNames = context.getParameters().keySet()
                    .iterator();
            while (parameterNames.hasNext())
            {
                String parameterName = (String) parameterNames.next();
                // The length check skips a parameter named exactly "Template", which would
                // otherwise produce an empty ID and Name.
                if (parameterName.endsWith("Template")
                        && parameterName.length() > "Template".length())
                {
                    // Strips the suffix, so "greetingTemplate" yields a Datum with ID and Name
                    // "greeting".
                    String rootName = parameterName.substring(0, parameterName
                            .length()
                            - "Template".length());
                    String value = processTemplateString(context
                            .getParameterString(parameterName), profile);

                    Element datum = parameters.addElement("Datum");
                    datum.addAttribute("ID", rootName);
                    datum.addAttribute("Name", rootName);
                    datum.addAttribute("Type", "String");
                    datum.setText(value);
                }
            }
        }
    }


    private void addAttributeIfNotBlank(Element e, String attributeName,
            String attributeValue)
    {
        if (StringUtils.isNotBlank(attributeValue))
        {
            e.addAttribute(attributeName, attributeValue);
        }
    }


    protected String processTemplateString(String template, UserProfile profile)
    {
        // Null or empty profile fields become "", so their placeholders are removed rather than
        // left as literal braces.
        String userName = StringUtils.defaultIfEmpty(profile.getUserName(), "");
        String firstName = StringUtils
                .defaultIfEmpty(profile.getFirstName(), "");
        String lastName = StringUtils.defaultIfEmpty(profile.getLastName(), "");
        String fullName = StringUtils.defaultIfEmpty(profile.getFullName(), "");
        String email = StringUtils.defaultIfEmpty(profile.getEmail(), "");

        // Each placeholder is replaced in every occurrence; for example "Hi {firstName} ({email})"
        // with firstName "Ann" and a null email gives "Hi Ann ()".
        String output = template;
        output = StringUtils.replace(output, "{userName}", userName);
        output = StringUtils.replace(output, "{firstName}", firstName);
        output = StringUtils.replace(output, "{lastName}", lastName);
        output = StringUtils.replace(output, "{fullName}", fullName);
        output = StringUtils.replace(output, "{email}", email);
        return output;
    }

}
