/*
 * Builds a localized copy of the end-user form definition for the current page component and
 * returns it inside a Response document. getFormContent works out the path of a messages
 * properties file under the workarea's iwov-resources/forms tree and loads it as UTF-8 properties.
 * It then walks the direct children of root-container: containers get their tooltip, label and
 * description replaced, and every other item goes through parseAndLocalizeElements. That method
 * applies per-type keys of the form type.pathid.attribute, attaches validation errors taken from
 * request parameters and calls handleValueForFormElements to copy submitted values back into the
 * definition. Several request parameters are removed as they are consumed, so the context's
 * parameter set changes during the call.
 */
package com.melvaza.livesite.external.runtime;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.controller.EUFormSubmissionController;
import com.melvaza.livesite.runtime.model.page.RuntimeEUForm;
import com.melvaza.livesite.runtime.model.page.RuntimePage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This external page will load the contents related to Form Component based on the specified Locale.
 * 
 * The locale content is stored in a messages properties file along with the forms definition.
 */
public class FormComponentExternal
{
    private Log mLogger = LogFactory.getLog(this.getClass());

    /**
     * These values serve as path segments of the messages file or as element and attribute names
     * read from the form definition and used to build property keys.
     */
    private static final String IWFORMDATA = "iwformdata";
    private static final String GLOBAL = "global";
    private static final String IWOVRESOURCES = "iwov-resources";
    private static final String FORMS_FOLDER = "forms";
    private static final String MESSAGES_EXT = "messages";
    private static final String TYPE= "type";
    private static final String PATHID = "pathid";
    private static final String TOOLTIP = "tooltip";
    private static final String HINTTEXT = "hinttext";
    private static final String LABEL = "label";
    private static final String DESCRIPTION = "description";
    private static final String OPTIONS = "options";
    private static final String BUTTONNAME = "buttonname";
    private static final String BUTTONTEXT = "buttontext";
    private static final String FILEUPLOAD = "fileupload";
    private static final String CONTAINER = "container";
    private static final String LOCALE_ATTRIBUTE = "locale";
    /**
     * A site branch ending with this suffix counts as the global branch: the locale is left empty
     * and the messages file sits directly in the form folder, with no versioned subfolder.
     */
    private static final String ESTUDIO_GLOBAL_BRANCH = "EStudioGlobal";

    public FormComponentExternal(){}

    /**
     * Data returned will be a Response element containing a localized copy of the form definition.
     */
    public Document getFormContent(RequestContext context)
    {
        Properties properties = new Properties();
        // Child elements whose text parseAndLocalizeElements replaces directly from the key
        // type.pathid.childname; only label and description qualify.
        List<String> itemChildElements = new ArrayList<String>(Arrays.asList(LABEL, DESCRIPTION));

        RuntimePage runtimePage = context.getPage();
        RuntimeEUForm runtimeForm = runtimePage.getEndUserForm(context.getComponentId());
        
        Element rootContainer = runtimeForm.toElement().element("ruleset").element("root-container");
        
        boolean isGlobalBranch = context.getSite().getBranch().endsWith(ESTUDIO_GLOBAL_BRANCH);
        // The locale attribute goes on the root-container of the element returned by toElement(),
        // empty on the global branch and the site locale otherwise.
        rootContainer.addAttribute(LOCALE_ATTRIBUTE, isGlobalBranch? "":context.getSite().getLocale());

        Document doc = Dom4jUtils.newDocument();
        Element root = doc.addElement("Response");

        //Get a copy of definition
        Element formDef = runtimeForm.toElement().createCopy();

        // Selects the /global/ subfolder; it is never true on the global branch, even for a form
        // scoped global.
        boolean isGlobalScope    = runtimeForm.getFormScope().equalsIgnoreCase(GLOBAL) && !isGlobalBranch;

        String formName = runtimeForm.getFormName();
        StringBuilder localeFileCSVPath;

        String localeFilePath = "";
        try
        {
            String filePath = context.getFileDal().getRoot();
            // Master sites and the global branch use an empty locale, so the file name gets no
            // _locale suffix.
            String locale = context.getSite().isMasterSite() || isGlobalBranch? "":context.getSite().getLocale();
            StringBuilder formNameWithLocale = StringUtils.isBlank(locale)? new StringBuilder(formName) : new StringBuilder(formName).append("_").append(locale);
            StringBuilder formsFolderPath = new StringBuilder(filePath).append("/").append(IWOVRESOURCES).append("/").append(FORMS_FOLDER);
            // formsFolderPath.append returns the same builder, so this extends it in place. With
            // root R, form "contact", version 3, locale "fr" and non-global scope this yields
            // R/iwov-resources/forms/contact/contact_iwformdata_v3/contact_fr.messages; on the
            // global branch it yields R/iwov-resources/forms/contact/contact.messages.
            localeFileCSVPath = formsFolderPath.append(isGlobalScope?"/global/":"/").append(formName);
            if(!isGlobalBranch)
            {
                localeFileCSVPath = localeFileCSVPath.append("/").append(new StringBuilder().append(formName).append("_").append(IWFORMDATA).append("_v").append(runtimeForm.getVersion()).toString()).append("/").
                     append(formNameWithLocale.append('.').append(MESSAGES_EXT).toString());
            }
            else
            {
                localeFileCSVPath = localeFileCSVPath.append("/").append(formNameWithLocale.append('.').append(MESSAGES_EXT).toString());
            }
            localeFilePath = localeFileCSVPath.toString();

            //At runtime read from the file system, otherwise through the file DAL
            if(context.isRuntime() )
            {
                // At runtime the path is read straight from the local file system; if the file is
                // absent, properties stays empty and the form is returned unlocalized.
                if (new File(localeFilePath).exists())
                {
                    // Properties.load(Reader) takes characters from the reader, so the UTF-8
                    // decoding here governs how non-ASCII messages are read; try-with-resources
                    // closes the stream.
                    try (InputStreamReader in = new InputStreamReader(new FileInputStream(localeFilePath), "UTF-8"))
                    {
                        properties.load(in);
                    }
                }
            }
            else
            {
                // Outside runtime the same path is checked and opened through the file DAL.
                if(context.getFileDal().exists(localeFilePath))
                {
                    try (InputStreamReader reader = new InputStreamReader(context.getFileDal().getStream(localeFilePath), "UTF-8"))
                    {
                        properties.load(reader);
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // Read failures are only logged at debug level, and processing continues with whatever
            // properties were loaded.
            mLogger.debug("Error in getting the file, " + localeFilePath +"\n"+e.getMessage());
        }
        catch (IOException e)
        {
            mLogger.debug("Error in getting the file data, " + localeFilePath +"\n"+e.getMessage());
        }

        //Setup the locale details to each section
        for (Object item : formDef.element("ruleset").element("root-container").elements())
        {
            Element itemElement = (Element)item;
            // Only direct children of root-container are visited; a container supplies "container"
            // as the key type, and its children go through parseAndLocalizeElements with their own
            // type.
            if(itemElement.getName().equals(CONTAINER))
            {
                String pathId = itemElement.attributeValue(PATHID);
                // A container's tooltip is an attribute, replaced only when it already exists and
                // the key is present, even with an empty value, whereas label and description are
                // replaced only when non-empty.
                String containerTooltip = properties.getProperty(getLocaleKey(CONTAINER, pathId, TOOLTIP));
                if (itemElement.attribute(TOOLTIP) != null && containerTooltip != null)
                {
                    itemElement.setAttributeValue(TOOLTIP,containerTooltip);
                }

                for(Object o : itemElement.elements())
                {
                    Element childElement = (Element)o;
                    if(childElement.getName().equals(LABEL))
                    {
                        String label = properties.getProperty(getLocaleKey(CONTAINER, pathId, LABEL));
                        if (StringUtils.isNotEmpty(label))
                            childElement.setText(label);
                    }
                    else if(childElement.getName().equals(DESCRIPTION))
                    {
                        String description = properties.getProperty(getLocaleKey(CONTAINER, pathId, DESCRIPTION));
                        if (StringUtils.isNotEmpty(description))
                            childElement.setText(description);
                    }
                    else
                    {
                        // Any container child other than label or description is localized as a
                        // field in its own right.
                        parseAndLocalizeElements(context, childElement, properties, itemChildElements);
                    }
                }
            }
            else
            {
                parseAndLocalizeElements(context, itemElement, properties, itemChildElements);
            }
        }

        //Add root level data to response
        formDef.setParent(null);
        // The detached copy becomes the only child of Response.
        root.add(formDef);

        // The "executed" parameter is dropped from the request parameters before returning.
        context.getParameters().remove("executed");
        return doc;
    }

    private String getLocaleKey(String type, String pathId, String attribute)
    {
        // For example, getLocaleKey("text", "p1", "label") gives "text.p1.label".
        return new StringBuilder(type).append('.').append(pathId).append('.').append(attribute).toString();
    }

    /**
     * Parse the items in the form xml and look for the tag corresponding to localization.
     * Localize them with the corresponding entries from the messages properties.
     *
     * @param itemElement
     * @param properties
     * @param itemChildElements
     */
    private void parseAndLocalizeElements(RequestContext context, Element itemElement,Properties properties, List<String> itemChildElements)
    {
        // Type is dereferenced with equals below, so every item reaching this method must carry a
        // type attribute.
        String type= itemElement.attributeValue(TYPE);
        String pathId   = itemElement.attributeValue(PATHID);
        String tooltip  = properties.getProperty(getLocaleKey(type, pathId, TOOLTIP));
        String hintText = properties.getProperty(getLocaleKey(type, pathId, HINTTEXT));
        String errorKey = null;

        // Unlike a container's, a field's tooltip is a child element, replaced only when both the
        // element and the key exist.
        if (itemElement.element(TOOLTIP) != null && tooltip != null)
            itemElement.element(TOOLTIP).setText(tooltip);

        for (String itemChildElement : itemChildElements)
        {
            if(itemElement.element(itemChildElement) != null && properties.getProperty(getLocaleKey(type, pathId, itemChildElement)) != null)
                itemElement.element(itemChildElement).setText(properties.getProperty(getLocaleKey(type, pathId, itemChildElement)));
        }

        //Add HintText
        if ((type.equals(EUFormSubmissionController.FIELD_TYPES.TEXT.getType()) || type.equals(EUFormSubmissionController.FIELD_TYPES.TEXT_AREA.getType()) || type.equals(EUFormSubmissionController.FIELD_TYPES.NUMBER.getType())
                || type.equals(EUFormSubmissionController.FIELD_TYPES.DATE_PICKER.getType()))
                && itemElement.element(type) != null && itemElement.element(type).attribute(HINTTEXT)!= null && hintText != null)
        {
            // Hint text lives on the child element named after the type, as an attribute, and is
            // set only for text, text area, number and date picker fields.
            itemElement.element(type).attribute(HINTTEXT).setValue(hintText);
        }

        // add options to the doc
        if (type.equals(EUFormSubmissionController.FIELD_TYPES.CHECK_BOX.getType()) || type.equals(EUFormSubmissionController.FIELD_TYPES.RADIO.getType()) || type.equals(EUFormSubmissionController.FIELD_TYPES.LIST_BOX.getType()) || type.equals(EUFormSubmissionController.FIELD_TYPES.PICK_LIST.getType()))
        {
            String optionsString = properties.getProperty(getLocaleKey(type, pathId, OPTIONS));
            if (optionsString != null && !"".equals(optionsString))
            {
                // Options are split on commas and applied by position to the children.
                // "Yes,No,Maybe" over two children labels them Yes and No, and Maybe is dropped;
                // children beyond the list keep their labels. Nothing is trimmed, so "Yes, No"
                // gives " No".
                String[] options = optionsString.split(",");
                int optionCount = 0;
                for (Object radioOption : itemElement.element(type).elements())
                {
                    if (optionCount >= options.length)
                        break;
                    Element optionEle = (Element) radioOption;
                    optionEle.attribute(LABEL).setValue(options[optionCount]);
                    optionCount++;
                }
            }
        }

        // add buttonNames to the doc
        if (type.equals((EUFormSubmissionController.FIELD_TYPES.BUTTON.getType())))
        {
            String buttonNames = properties.getProperty(getLocaleKey(type, pathId, BUTTONNAME));
            if (buttonNames != null && !"".equals(buttonNames))
            {
                // Button names follow the same positional comma-split rule as options.
                String[] buttons = buttonNames.split(",");
                int buttonCount = 0;
                Element buttonsEle = itemElement.element(type);
                for (Object buttonEle : buttonsEle.elements())
                {
                    if (buttonCount >= buttons.length)
                        break;
                    Element button = (Element) buttonEle;
                    button.attribute(BUTTONNAME).setValue(buttons[buttonCount]);
                    buttonCount++;
                }
            }
        }

        // add file upload button text to the doc
        if (type.equals((EUFormSubmissionController.FIELD_TYPES.FILE_UPLOAD.getType())))
        {
            String buttonName = properties.getProperty(getLocaleKey(type, pathId, BUTTONTEXT));
            if (buttonName != null)
            {
                // For file upload the button text is an attribute of the fileupload child element.
                itemElement.element(FILEUPLOAD).attribute(BUTTONTEXT).setValue(buttonName);
            }
        }

        // add error message to the doc
        errorKey="formDataError_" + itemElement.attributeValue("name");
        Element errorElement = null;
        // A parameter formDataError_<name> becomes an <error isValidationError="message"> child.
        // It is then removed, so a second pass over the same request adds no duplicate.
        if (context.getParameters().get(errorKey) != null)
        {
            errorElement = DocumentHelper.createElement("error");
            errorElement.addAttribute("isValidationError", "");
            Attribute error = errorElement.attribute("isValidationError");
            error.setValue(context.getParameterString(errorKey));
            itemElement.add(errorElement);
            context.getParameters().remove(errorKey);
        }

        // Process the data entered by the user
        if (StringUtils.isEmpty(context.getParameterString("do_not_persist_data")))
        {
            // Submitted values are written back unless do_not_persist_data is a non-empty
            // parameter.
            handleValueForFormElements(itemElement, context);
        }
        else
        {
            // This removes the request parameter whose name is the value of do_not_persist_data.
            context.getParameters().remove(context.getParameterString("do_not_persist_data"));
        }
    }

    /**
    * Add user typed values entered for all the type of fields (except button and file upload) to the
    * form definition document .
    *
    * @param context
    */
    private void handleValueForFormElements(Element itemElement, RequestContext context)
    {
        String itemName = itemElement.attributeValue("name");
        String itemType = itemElement.attributeValue("type");

        // Nothing happens when there is no submitted value for the item's name, or when the item
        // is a button.
        if(context.getParameterString(itemName)!= null && !(itemType.equals(EUFormSubmissionController.FIELD_TYPES.BUTTON.getType())))
        {
            if (itemType.equals(EUFormSubmissionController.FIELD_TYPES.RADIO.getType()))
            {
                String selected = context.getParameterString(itemName);
                for(Element radioButtons: itemElement.element(EUFormSubmissionController.FIELD_TYPES.RADIO.getType()).elements())
                {
                    // A radio option whose value equals the submitted one gets selected="true";
                    // the other options are left as they were, and each option needs existing
                    // value and selected attributes.
                    if(radioButtons.attributeValue("value").equals(selected))
                        radioButtons.attribute("selected").setValue("true");
                }
            }
            else if (itemType.equals(EUFormSubmissionController.FIELD_TYPES.CHECK_BOX.getType()) || itemType.equals(EUFormSubmissionController.FIELD_TYPES.LIST_BOX.getType()) || itemType.equals(EUFormSubmissionController.FIELD_TYPES.PICK_LIST.getType()))
            {
                String selected = context.getParameterString(itemName);
                // A multi-value submission such as "[a, b]" becomes "a, b" and then ["a", "b"];
                // because the split is on ", ", any option value that itself contains ", " cannot
                // match.
                selected = selected.replace("[", "").replace("]", "");
                List selectedElements = Arrays.asList(selected.split(", "));
                for(Element element:  itemElement.element(itemType).elements())
                {
                    if(selectedElements.contains(element.attributeValue("value")))
                        element.attribute("selected").setValue("true");
                }
            }
            else if (!itemType.equals(EUFormSubmissionController.FIELD_TYPES.FILE_UPLOAD.getType()))
            {
                // All remaining types except file upload store the value in a value attribute,
                // created empty if absent. Only here is the consumed parameter removed.
                if(itemElement.attribute("value")== null)
                {
                   itemElement.addAttribute("value", "");
                }
                itemElement.attribute("value").setValue(context.getParameterString(itemName));
                context.getParameters().remove(itemName);
            }
        }
    }
}
