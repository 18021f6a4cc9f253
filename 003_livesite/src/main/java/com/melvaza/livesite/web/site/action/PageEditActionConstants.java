/*
 * Shared string constants for the page-edit actions: request attribute names (BEAN_*),
 * message-bundle keys (MESSAGE_RESOURCE_* and the two NO_COMPONENTS keys), Struts forward names
 * (TARGET_*), a handler method name, error keys, a display-path regex and a permission table.
 * Because it is an interface, any class that implements it can use these fields without qualifying
 * them. Only the string values matter at runtime, so changing a value changes the key that every
 * producer and reader of that attribute, bundle entry or forward has to agree on.
 */
package com.melvaza.livesite.web.site.action;

public interface PageEditActionConstants
{
   /**
    * The pattern has two alternatives: a leading prefix up to the first "/template/WORKAREA/" (the
    * lazy .*? stops at the first occurrence), or a trailing ".template". Used with
    * String.replaceAll and an empty replacement, "/x/template/WORKAREA/shop/home.template" becomes
    * "shop/home".
    */
   public static final String REGEX_TEMPLATE_DISPLAY_PATH = "^.*?/template/WORKAREA/|\\.template$";

   /**
    * Request/bean attribute names. Lookups are case-sensitive, and the values mix styles
    * ("ShowDonePage", "ReloadListFrame" and "PageOrTemplateProperties" are capitalised), so copy
    * them exactly rather than inferring them from the constant name.
    */
   public static final String BEAN_COMPONENT = "component";
   public static final String BEAN_SITE_WORKAREA_NAME = "siteWorkareaName";
   public static final String BEAN_PAGE_NAME = "pageName";
   /**
    * The constant name says locale, but the key actually stored is "localeLabel".
    */
   public static final String BEAN_PAGE_LOCALE = "localeLabel";
   public static final String BEAN_PAGE_URL_PREFIX = "pageUrlPrefix";
   public static final String BEAN_SESSION_PAGE_NAME = "sessionPageName";
   public static final String BEAN_VPATH = "vpath";
   public static final String BEAN_WORKAREA_VPATH = "workAreaVpath";
   public static final String BEAN_DONE_PAGE = "donePage";
   public static final String BEAN_OUT_OF_DATE_COMPONENTS = "outOfDateComponents";
   public static final String BEAN_OUT_OF_DATE_TEMPLATES = "outOfDateTemplates";
   public static final String BEAN_WARNINGS = "warnings";
   public static final String BEAN_WARNING_ORPHAN_COMPONENTS = "fixedLayoutOrphanComponents";
   public static final String BEAN_SHOW_DONE_PAGE = "ShowDonePage";
   public static final String BEAN_FULL_REDIRECT = "fullRedirect";

   /**
    * PageGenerateAction declares its own BEAN_SITE_NAME with the same value "siteName", so both
    * classes write the same request attribute.
    */
   public static final String BEAN_SITE_NAME = "siteName";

   public static final String BEAN_RELOAD_LIST_FRAME = "ReloadListFrame";
   public static final String BEAN_CLOSE_EDIT_WINDOW = "CloseEditWindow";

   public static final String BEAN_CONTAINER_ID = "containerID";

   public static final String BEAN_IS_TEMPLATE = "isTemplate";

   public static final String BEAN_PAGE_MANAGEMENT_CONSOLE = "pmc";
   public static final String BEAN_PMC_MENU_PAGE_OR_TEMPLATE_PROPERTIES = "PageOrTemplateProperties";
   public static final String BEAN_PMC_MENU_SAVE_PAGE_OR_TEMPLATE = "SavePageOrTemplate";
   public static final String BEAN_CONFIRM_CANCEL_EDIT = "ConfirmCancelEdit";

   public static final String BEAN_COMPONENTS = "components";
   public static final String BEAN_IS_AFFINITY_GROUP_ADMIN = "isAffinityGroupAdmin";
   public static final String BEAN_WHICH_UI_CONTEXT = "whichUI";
   public static final String BEAN_DIALOG_MODE = "dialogMode";
   public static final String BEAN_IS_TEST_BRANCH = "isTestBranch";
   public static final String BEAN_PAGE_ID = "pageId";
   public static final String BEAN_DATA_MODEL = "dataModel";
   public static final String BEAN_OPTIMOST_ENABLED = "optimostEnabled";
   public static final String BEAN_OPTIMOST_EXPERIMENT_ACTIVE = "optimostExperimentActive";

   public static final String BEAN_PREVIEW_MENU_LAYOUT = "previewMenuLayout";
   public static final String BEAN_EDIT_MENU_LAYOUT = "editMenuLayout";
   public static final String BEAN_MENU_CONFIGURATION = "menuConfiguration";
   public static final String BEAN_PREVIEW_URL = "previewURL";
   public static final String BEAN_CAN_PREVIEW = "canPreview";
   public static final String BEAN_CAN_EDIT = "canEdit";
   public static final String BEAN_UNDO_REDO_DATA_MODEL = "undoRedoDataModel";
   public static final String BEAN_RENDITION_DATA_MODEL = "renditionDataModel";
   public static final String BEAN_CREATE_RENDITION_DATA_MODEL = "createRenditionDataModel";
   public static final String BEAN_OPTIMOST_WAVE_ID = "optimostWaveId";

   public static final String BEAN_PERMISSIONS = "permissions";

   public static final String BEAN_IS_FIXED_LAYOUT = "isFixedLayout";

   public static final String BEAN_COMPONENT_VPATH = "componentVpath";

   public static final String BEAN_EDIT_DOCTYPE = "doctype";

   /**
    * Keys into the message resources. Page and template variants come in pairs (properties, save,
    * edit, preview), so the caller chooses one according to whether a page or a template is being
    * handled.
    */
   public static final String MESSAGE_RESOURCE_PAGE_PROPERTIES =
         "PageEdit.PageProperties.PageProperties";
   public static final String MESSAGE_RESOURCE_SAVE_PAGE =
         "PageEdit.PMC.SavePage";
   public static final String MESSAGE_RESOURCE_EDIT_PAGE =
         "Page.Edit.Header";
   public static final String MESSAGE_RESOURCE_PREVIEW_PAGE =
         "Page.Preview.WindowTitle";

   public static final String MESSAGE_RESOURCE_TEMPLATE_PROPERTIES =
         "PageEdit.PMC.TemplateProperties";
   public static final String MESSAGE_RESOURCE_SAVE_TEMPLATE =
         "PageEdit.PMC.SaveTemplate";
   public static final String MESSAGE_RESOURCE_EDIT_TEMPLATE =
         "Template.Edit.Header";
   public static final String MESSAGE_RESOURCE_PREVIEW_TEMPLATE =
         "Template.Preview.Header";

   public static final String MESSAGE_RESOURCE_ERROR_GENERAL =
         "PageEdit.Error.General";
   public static final String NO_COMPONENTS_ON_PAGE_RESOURCE_KEY =
         "PageEdit.PMC.NoComponentsOnPage";
   public static final String NO_COMPONENTS_ON_TEMPLATE_RESOURCE_KEY =
         "PageEdit.PMC.NoComponentsOnTemplate";
   public static final String MESSAGE_RESOURCE_ERROR_GET_CONTAINERS =
         "PageEdit.Error.Container.Get";
   public static final String MESSAGE_RESOURCE_ERROR_SAVE_PAGE =
         "PageEdit.Page.Error.Save";
   public static final String MESSAGE_RESOURCE_ERROR_LOCALIZE =
         "PageEdit.Page.Error.Localize";
   public static final String MESSAGE_RESOURCE_ERROR_GET_QUERY_STRING =
         "PageEdit.Page.Error.GetQueryString";
   public static final String MESSAGE_RESOURCE_ERROR_FIXED_LAYOUT_CANVAS_UNAVAILABLE =
         "PageEdit.Error.FixedLayoutCanvasUnavailable";

   public static final String MESSAGE_RESOURCE_ERROR_SET_QUERY_STRING =
         "PageEdit.Page.Error.SetQueryString";

   /**
    * Going by their values, these three pairs cover, for a template and for a page, out-of-date
    * components, out-of-date templates, and both together.
    */
   public static final String MESSAGE_RESOURCE_WARNING_ODC_TEMPLATE =
         "PageEdit.Template.OutOfDateComponents";
   public static final String MESSAGE_RESOURCE_WARNING_ODC_PAGE =
         "PageEdit.Page.OutOfDateComponents";
   public static final String MESSAGE_RESOURCE_WARNING_ODT_TEMPLATE =
         "PageEdit.Template.OutOfDateTemplates";
   public static final String MESSAGE_RESOURCE_WARNING_ODT_PAGE =
         "PageEdit.Page.OutOfDateTemplates";
   public static final String MESSAGE_RESOURCE_WARNING_ODCT_TEMPLATE =
         "PageEdit.Template.OutOfDateComponentsTemplates";
   public static final String MESSAGE_RESOURCE_WARNING_ODCT_PAGE =
         "PageEdit.Page.OutOfDateComponentsTemplates";
   
   public static final String MESSAGE_RESOURCE_QUERY_STRING_SET =
         "PageEdit.Page.QueryStringSet";
   
   public static final String MESSAGE_RESOURCE_COPY_OF =
	         "PageEdit.Page.CopyOf";

   public static final String MESSAGE_RESOURCE_ERROR_LOCK_PAGE =
     "PageEdit.Page.Error.Lock";
   
   public static final String MESSAGE_RESOURCE_ERROR_PREVIEW_SAVE_LOCK_PAGE =
     "PageEdit.Page.Error.PreviewSaveLock";

   /**
    * Forward names that are resolved through ActionMapping.findForward. Each one must match a
    * forward configured for the mapping that uses it, or the lookup yields no forward.
    */
   public static final String TARGET_PAGE_EDIT = "pageEdit";
   public static final String TARGET_OPEN_PAGE_EDIT = "openPageEdit";
   public static final String TARGET_OPEN_PAGE_EDIT_NO_POP = "openPageEditNoPop";
   public static final String TARGET_DISPATCH_PAGE_EDIT = "dispatchPageEdit";
   public static final String TARGET_HIDDEN = "hidden";
   public static final String TARGET_NO_LICENSE = "noLicense";
   public static final String TARGET_PMC_FREESTYLE_LAYOUT = "managementConsoleFreestyleLayout";
   public static final String TARGET_PMC_FIXED_LAYOUT = "managementConsoleFixedLayout";
   public static final String TARGET_PALETTE_FREESTYLE_LAYOUT = "paletteFreestyleLayout";
   public static final String TARGET_PALETTE_FIXED_LAYOUT = "paletteFixedLayout";
   public static final String TARGET_QUERY_STRING_FORM = "queryStringForm";
   public static final String TARGET_SUBMIT_WORKFLOW = "submitWorkflow";
   public static final String TARGET_NO_SITE = "noSite";
   public static final String TARGET_SESSION_CONFLICT = "sessionConflict";
   public static final String TARGET_DISPATCH_PAGE_PROPERTIES = "pageProperties";

   /**
    * A handler method named by string, in the same way that PageGenerateAction's METHOD_GENERATE
    * matches its generate method.
    */
   public static final String METHOD_SET_QUERY_STRING = "setQueryString";

   public static final String ERROR_PAGE_EDIT = "errorPageEdit";
   public static final String ERROR_QUERY_STRING = "errorQueryString";

   /**
    * Two parallel rows of six entries each. Row 0 holds the bean-style flag names and row 1 holds
    * the command identifier at the same index; for example, index 2 pairs "canRemoveComponent"
    * with "iw.cmd.livesite.page.component.remove". A new permission has to be added to both rows
    * at the same position to keep the pairs aligned.
    */
   public static final String[][] LIVESITE_PERMISSIONS = {
      {"canAddComponent", "canApplyTemplate", "canRemoveComponent",
       "canRenameComponent", "canGetLatestComponent", "canEditComponent"},
      {"iw.cmd.livesite.page.add.component", "iw.cmd.livesite.page.apply.template",
       "iw.cmd.livesite.page.component.remove", "iw.cmd.livesite.page.component.rename",
       "iw.cmd.livesite.get.latest.components", "iw.cmd.livesite.edit.component"},
   };
}
