package com.melvaza.livesite.runtime.controller;

import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.common.web.RequestDispatcherForwardAction;
import com.melvaza.livesite.common.web.forward.target.ContextRelativeTarget;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.model.page.RuntimePage;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class EUFormSubmissionController
{
    public static final String ERROR_PARAMETER_PREFIX = "formDataError_";
    public static final String EXECUTED = "executed";
    
    public static final String NAME_ATTRIBUTE = "name";
    public static final String VALUE_ATTRIBUTE = "value";
    public static final String SELECTED_ATTRIBUTE = "selected";
    public static final String TYPE_ATTRIBUTE = "type";
    public static final String REQUIRED_ATRIBUTE = "required";    
    public static final String IS_VALIDATE_ATTRIBUTE = "isvalidate";
    public static final String DATA_FORMAT_ATTRIBUTE = "dateformat";
    public static final String VALIDATION_REGEX_ATTRIBUTE = "validation-regex";
    public static final String NO_VALIDATE_ATTRIBUTE = "novalidate";
    public static final String ROOT_CONTAINER_ELEMENT = "root-container";
    public static final String RESPONSE_ATTRIBUTE = "Response";
    public static final String RULESET = "ruleset";
    public static final String IS_VALIDATION_ERROR = "isValidationError";
    public static final String REDIRECT_PAGE = "RedirectPage";
    public static final String ERROR_PAGE = "ErrorPage";
    public static final String IW_LS_PAGE_NAME = "iw-ls-page-name";
    public static final String PAGE_EXTENSION = ".page";
    public static final String PAGE_NAME_IN_LINK_REGEX = "^\\$.*\\[(.*)\\]";
    public static final String ERROR_ELEMENT = "error";
    
    private static final String CONTAINER = "container";
    
    private static final String TEMPLATES_FOLDER = "/templates/";
    
    public static final String DO_NOT_PERSIST_DATA =  "do_not_persist_data";
    
    

    /**
     * Enum for Field Type.
     *
     */
     public static enum FIELD_TYPES
     {

        TEXT("text"), TEXT_AREA("textarea"), RADIO("radio"), NUMBER("number"), LIST_BOX("listbox"), FILE_UPLOAD(
                "fileupload"), DATE_PICKER("datepicker"), PICK_LIST("picklist"), BUTTON("buttons"), BUTTONS("buttons"), CHECK_BOX("checkbox");

        private String type;

        private FIELD_TYPES(String type)
        {
            this.type = type;
        }

        public String getType()
        {
            return type;
        }
    }

    static final ForwardAction toRedirectPage(RequestContext context)
    {
        String redirectUrl = context.getParameterString(REDIRECT_PAGE);
        redirectUrl = (org.apache.commons.lang3.StringUtils.isEmpty(redirectUrl)) ?  "$PAGE_LINK["+context.getPageName()+"]"  : redirectUrl;
        Pattern p = Pattern.compile(PAGE_NAME_IN_LINK_REGEX);
        Matcher m = p.matcher(redirectUrl);
        redirectUrl = (m.find()) ? m.group(1) +PAGE_EXTENSION : null;
        context.setRedirectUrl(null);
        context.setParameterString(EXECUTED, String.valueOf(Boolean.TRUE));
        context.setParameterString(DO_NOT_PERSIST_DATA, String.valueOf(Boolean.TRUE));
        return new RequestDispatcherForwardAction(new ContextRelativeTarget(redirectUrl));
    }

    public ForwardAction handleRequest(RequestContext context) throws IOException
    {
        String executed = context.getParameterString(EXECUTED);
        if ((executed != null && Boolean.valueOf(executed)) || context.getPageName().contains(TEMPLATES_FOLDER))
        {
            return null;
        }
        // Store the form validation errors.
        Map<String, Boolean> formFieldError = new HashMap<String, Boolean>();

        ForwardAction forwardAction = null;
        // Get the handler to the page for the componentId
        RuntimePage runtimePage = context.getPage();        
        // Parse formDefinition to validate each element.
        Element formDefinition = runtimePage.getEndUserForm(context.getComponentId()).getFormDefinition();
        Element formRootContainer = formDefinition.element(ROOT_CONTAINER_ELEMENT);
        //Remove all the formDataError_ parameters from previous request
        for(Object contextParam : context.getParameters().getKeys()){
        	if(((String) contextParam).contains(ERROR_PARAMETER_PREFIX)){
        		context.getParameters().remove(contextParam); 
        	}   	
        }
        // Get the "novalidate" attribute to skip the validation.
        String noValidate = formRootContainer.attributeValue(NO_VALIDATE_ATTRIBUTE);

        formFieldError = handleContainerValidation(context, formRootContainer, noValidate);
        // Redirect back to the form in case of validation error else redirect to response/thanks page.
        if (formFieldError.size() > 0)
        {
            String redirectUrl = context.getParameterString(IW_LS_PAGE_NAME) + PAGE_EXTENSION;
            //Set the error variables in a form which is not going to create collision in the next request.
            for (Map.Entry<String, Boolean> error : formFieldError.entrySet())
            {
                context.setParameterString(ERROR_PARAMETER_PREFIX + error.getKey(), error.getValue() + "");
            }            
            forwardAction = new RequestDispatcherForwardAction(new ContextRelativeTarget(redirectUrl));
            context.setRedirectUrl(null);
            context.setParameterString(EXECUTED, String.valueOf(Boolean.TRUE));
        }
        else
        {
            forwardAction = toRedirectPage(context);
        }
        

        return forwardAction;
    }

    /**
     * Method to handles validation of the container element.
     * 
     * @param context
     * @param container
     * @param noValidate
     * @return formFieldError, map containing the erroed form elements.
     */
    static final Map<String, Boolean> handleContainerValidation(RequestContext context, Element container, String noValidate)
    {
        Map<String, Boolean> formFieldError = new HashMap<String, Boolean>();
        Iterator itemIterator = container.elementIterator();

        while (itemIterator.hasNext())
        {
            Element item = (Element) itemIterator.next();
            if(!item.getName().equals(CONTAINER)){
                Boolean result = null;
                result = handleItemValidation(context, item, noValidate);
                if (result != null)
                {
                    formFieldError.put(item.attributeValue(NAME_ATTRIBUTE), result);
                }
            } else {
                Map<String, Boolean> temp = new HashMap<String, Boolean>();
                temp = handleContainerValidation(context, item, noValidate);
                if (temp.size() > 0)
                {
                    for (Map.Entry<String, Boolean> error : temp.entrySet())
                    {
                        formFieldError.put(error.getKey(), error.getValue());
                    }
                }
            }
        }
        return formFieldError;
    }

    /**
     * validation method that handles the individual elements of the form.
     * 
     * @param context
     * @param item, form element
     * @param noValidate, status of the no validate attribute
     * @return false if a required value is missing, true if the value is invalid, else null.
     */
    static final Boolean handleItemValidation(RequestContext context, Element item, String noValidate)
    {
        String type = item.attributeValue(TYPE_ATTRIBUTE, FIELD_TYPES.BUTTON.getType());
        if (type.equals(FIELD_TYPES.BUTTON.getType()))
        {
            return null;
        }
        String value = context.getParameterString(item.attributeValue(NAME_ATTRIBUTE));

        // Check if the element is required and if the required element is non empty.
        if (Boolean.valueOf(item.attributeValue(REQUIRED_ATRIBUTE)) && (value == null || StringUtils.isEmpty(value)))
        {
            return false;
        }
        else
            // Skip the checkbox,radio,pick list and list box from validating the empty data further.
            if (type.equals(FIELD_TYPES.CHECK_BOX.getType()) || type.equals(FIELD_TYPES.RADIO.getType())
                   || type.equals(FIELD_TYPES.PICK_LIST.getType())
                   || type.equals(FIELD_TYPES.LIST_BOX.getType()))
            {
                return null;
            }

        // Check if the element input needs to be validated and validate the input datas if the noValidate set to false.
        if (Boolean.valueOf(item.attributeValue(IS_VALIDATE_ATTRIBUTE)) && !Boolean.valueOf(noValidate)
                && value != null)
        {
        	
            if (type.equals(FIELD_TYPES.DATE_PICKER.getType()))
            {	            	
                SimpleDateFormat dateFormat = new SimpleDateFormat(item.element(FIELD_TYPES.DATE_PICKER.getType()).attributeValue(DATA_FORMAT_ATTRIBUTE));
    	        //The required format is being checked  for validity e.g date format ddmmyyyy
    	        //Non-required or mismatch will cause the valildation to fail
    			dateFormat.setLenient(false);
    			try {
    			   //check for input date parse matching format string
    				ParsePosition parsePosition = new ParsePosition(0);
    				if (dateFormat.parse(value, parsePosition) == null || parsePosition.getIndex() != value.length())
    				    return true;
    			} catch (Exception e) {
    			    return true;

    			}
            }
            else
            {
                Pattern itemPattern = Pattern.compile(item.attributeValue(VALIDATION_REGEX_ATTRIBUTE));
                Matcher itemValueMatcher = itemPattern.matcher(value);
                if (!itemValueMatcher.find())
                    return true;
            }

        }
        return null;
    }

}
