/*
 * Serves the rule editor's JSON calls under /site/rule. load fills a RuleForm with an existing
 * rule (for edit or duplicate) or with a new typed rule, then writes the form out as JSON. save
 * reads the posted JSON back into the form and updates or inserts the rule through BusinessRules,
 * and getDescription returns one rule's description. Each call takes its BusinessRules from a
 * LiveSiteContext built from the request and response. Failures are logged and reported as a
 * message key under "insertError", chosen by rule type: "content" or a blank type selects the
 * content-rule keys, and any other type selects the segment keys.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.rule.Rule;
import com.melvaza.livesite.ui.EditMode;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.RuleForm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/site/rule")
public class RuleController
    extends LivesiteController
{
  private static final String MESSAGE_RESOURCE_ERROR_DUPLICATE_NAME = "ContentRule.Error.Create.DuplicateName";
  private static final String MESSAGE_RESOURCE_ERROR_DUPLICATE_SEGMENT_NAME = "Segment.Error.Create.DuplicateName";
  private static final String MESSAGE_RESOURCE_ERROR_GENERAL = "ContentRule.Error.General";
  private static final String MESSAGE_RESOURCE_ERROR_GENERAL_SEGMENT = "Segment.Error.General";
  /**
   * The property names registered below are used both when load serializes the form and when save
   * binds the posted JSON, so adding or removing one changes both directions.
   */
  protected static final JsonConfig   JSON_CONFIG_RULE_FORM       = new JsonConfig();
  
  static
  {
    // json to java
    JSON_CONFIG_RULE_FORM.allow("vpath");
    JSON_CONFIG_RULE_FORM.allow("resourceRoot");
    JSON_CONFIG_RULE_FORM.allow("editMode");
    JSON_CONFIG_RULE_FORM.allow("ruleType");
    JSON_CONFIG_RULE_FORM.allow("rule.*");
  }

  @RequestMapping("/load")
  public String load(@ModelAttribute("ruleForm") RuleForm ruleForm, HttpServletRequest request,
      HttpServletResponse response)
      throws IOException, ServletException
  {
    // Starts as "content", so a failure before the rule's type is known still yields the
    // content-rule error key.
    String type = "content";
    try
    {
      debugForm(ruleForm);

      LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
          response);
      BusinessRules bizRule = lsContext.getBusinessRules();
      ruleForm.setResourceRoot(
          VPathHelper.getInstance().getRulesFilesDir(ruleForm.getVpath()));
      // Only the EDIT and DUPLICATE names read an existing rule from the vpath; any other edit
      // mode value builds a new rule.
      if (ruleForm.getEditMode().
          equals(EditMode.EDIT.getName())
          || ruleForm.getEditMode().
              equals(EditMode.DUPLICATE.getName()))
      {
        // EDIT the rule
        com.melvaza.livesite.model.rule.Rule rule =
            bizRule.getRule(ruleForm.getVpath());
        type = rule.getType();

        // Set the name if opration is a duplicate rule
        if (ruleForm.getEditMode().equals(EditMode.DUPLICATE.getName()))
        {
          VPathHelper vph = VPathHelper.getInstance();
          // For a duplicate, the loaded rule keeps its contents, but its name is replaced by the
          // name VPathHelper derives from the form's vpath.
          rule.setName(vph.getName(ruleForm.getVpath()));
        }
        // Set the form
        ruleForm.setRule(rule);
      }
      else
      {
        // NEW Rule.. 
        com.melvaza.livesite.model.rule.Rule r = new Rule();
        // set the type
        type=request.getParameter("ruleType");
        // The type comes straight from the ruleType request parameter; if that parameter is absent
        // the new rule gets a null type, and any error falls back to the content-rule key through
        // getErrorMessageKey.
        r.setType(type);
        ruleForm.setRule(r);
      }

      // write out the JSON response
      response.setContentType(
          "text/html; charset=UTF-8");
      response.getWriter().
          write(JsonUtils.toJson(ruleForm,
          JSON_CONFIG_RULE_FORM));
      // The body has already been written, so null is returned instead of a view name.
      return null;
    }
    catch (Exception e)
    {
      // messages is local to each call, so concurrent requests never share it.
      HashMap messages = new HashMap();
      messages.put("insertError", getErrorMessageKey(type));
      mLogger.error("Failed to get data for rule (type: "+type+")", e);
      return jsonResponse(request, response, messages);
    }
  }

  @RequestMapping("/save")
  public String save(@ModelAttribute("ruleForm") RuleForm ruleForm, HttpServletRequest request,
      HttpServletResponse response)
      throws IOException, ServletException
  {
    // Read the posted JSON
    String ruleType = null;
    HashMap messages = new HashMap();
    
    try
    {
      String jsonText = request.getParameter("json");
      // The "json" parameter is bound onto the same ruleForm that Spring created, through
      // JSON_CONFIG_RULE_FORM, so editMode, vpath and rule come from the posted JSON.
      JsonUtils.fromJson(jsonText, ruleForm, JSON_CONFIG_RULE_FORM);

      // Create a livesite context
      LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
          response);

      // Get a reference to BusinessRules
      BusinessRules bizRule = lsContext.getBusinessRules();
      
      // This is read only after binding and context creation succeed; if either throws first,
      // ruleType stays null and the error key resolves to the content-rule messages.
      ruleType = ruleForm.getRule().getType();
      
      // Save the rule
      if (ruleForm.getEditMode().
          equals(EditMode.EDIT.getName()))
      { //update
        bizRule.
            updateRule(ruleForm.getVpath(), ruleForm.getRule());
      }
      else
      {// insert new rule
        // Every edit mode except EDIT inserts, so saving a DUPLICATE creates a rule at the form's
        // vpath instead of updating one.
        bizRule.
            insertRule(ruleForm.getVpath(), ruleForm.getRule(), false);
      }

    }
    catch (BusinessException e)
    {
      // error code 10: a rule with the same name already exists
      if(e.getErrorCode()==BusinessErrors.DUPLICATE_RECORD) {
        // A null or blank type counts as "content". Any other type gets the segment duplicate-name message.
        String key = (StringUtils.isBlank(ruleType) || ruleType.equals("content"))?MESSAGE_RESOURCE_ERROR_DUPLICATE_NAME:MESSAGE_RESOURCE_ERROR_DUPLICATE_SEGMENT_NAME;
        // Example: a duplicate-record error for a type other than "content" stores
        // "Segment.Error.Create.DuplicateName"; for "content", null or "" it stores
        // "ContentRule.Error.Create.DuplicateName".
        messages.put("insertError", key);
      }
      else
      {
        messages.put("insertError", getErrorMessageKey(ruleType));
      }
      mLogger.error("Failed to save rule (type: "+ruleType+")", e);
    }
    catch (Exception e)
    {
      messages.put("insertError", getErrorMessageKey(ruleType));
      mLogger.error("Failed to save rule (type: "+ruleType+")", e);
    }

    // On success an empty messages map reaches jsonResponse; otherwise the map carries the single
    // insertError key.
    return jsonResponse(request, response, messages);
  }

  @RequestMapping("/getDescription")
  public String getDescription(@ModelAttribute("ruleForm") RuleForm ruleForm, HttpServletRequest request,
      HttpServletResponse response)
      throws IOException, ServletException
  {
    try
    {
      // Create a livesite context
      LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
          response);

      // Get a reference to BusinessRules
      BusinessRules bizRule = lsContext.getBusinessRules();
      
      // The vpath is read from the request parameter, not from the bound form.
      String vpath = request.getParameter("vpath");
      String description = bizRule.getDescription(vpath);
      
      Map data = new HashMap();
      data.put("description", description);
      // Written as {"description": ...}; unlike load, no content type is set before writing.
      response.getWriter().write(JsonUtils.toJson(data));
      return null;
    }
    catch (Exception e)
    {
      mLogger.error(e);
      HashMap messages = new HashMap();
      // This endpoint reports the content-rule general key whatever the rule's type.
      messages.put("insertError", MESSAGE_RESOURCE_ERROR_GENERAL);
      return jsonResponse(request, response, messages);
    }
  }   

  private String getErrorMessageKey(String ruleType)
  {
    // Examples: null or "  " becomes "content" and yields "ContentRule.Error.General"; any other
    // non-blank type yields "Segment.Error.General".
    String type = (StringUtils.isNotBlank(ruleType))?ruleType:"content";
    return (type.equals("content"))?MESSAGE_RESOURCE_ERROR_GENERAL:MESSAGE_RESOURCE_ERROR_GENERAL_SEGMENT;
  }
} // End of class
