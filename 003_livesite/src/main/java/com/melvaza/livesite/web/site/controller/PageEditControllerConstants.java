/*
 * Holds the string keys that the page-edit controllers use: bean names, message-resource keys,
 * target paths and a permission table. Because this is an interface, every field is implicitly
 * public static final, so a class can implement it or refer to the constants through the interface
 * name.
 */
package com.melvaza.livesite.web.site.controller;

public interface PageEditControllerConstants
{
    /**
     * This is an alternation of two anchored parts: the lazy ^.*? prefix up to the first
     * /template/WORKAREA/, and the .template suffix at the end. Deleting both matches from
     * /a/b/template/WORKAREA/shared/home.template leaves shared/home, and a path with neither part
     * matches nothing.
     */
    String REGEX_TEMPLATE_DISPLAY_PATH = "^.*?/template/WORKAREA/|\\.template$";
    
    /**
     * The string value, not the constant's name, is the key that counts, and the two differ in
     * places: BEAN_PAGE_LOCALE is localeLabel, BEAN_WARNING_ORPHAN_COMPONENTS is
     * fixedLayoutOrphanComponents and BEAN_PAGE_MANAGEMENT_CONSOLE is pmc.
     */
    String BEAN_COMPONENT = "component";
    String BEAN_SITE_WORKAREA_NAME = "siteWorkareaName";
    String BEAN_PAGE_NAME = "pageName";
    String BEAN_PAGE_LOCALE = "localeLabel";
    String BEAN_PAGE_URL_PREFIX = "pageUrlPrefix";
    String BEAN_SESSION_PAGE_NAME = "sessionPageName";
    String BEAN_VPATH = "vpath";
    String BEAN_WORKAREA_VPATH = "workAreaVpath";
    String BEAN_DONE_PAGE = "donePage";
    String BEAN_OUT_OF_DATE_COMPONENTS = "outOfDateComponents";
    String BEAN_OUT_OF_DATE_TEMPLATES = "outOfDateTemplates";
    String BEAN_WARNINGS = "warnings";
    String BEAN_WARNING_ORPHAN_COMPONENTS = "fixedLayoutOrphanComponents";
    /**
     * These three values start with a capital letter, unlike their neighbours, and keys compare
     * case-sensitively, so ShowDonePage and showDonePage would be two different keys.
     */
    String BEAN_SHOW_DONE_PAGE = "ShowDonePage";
    String BEAN_FULL_REDIRECT = "fullRedirect";
    String BEAN_SITE_NAME = "siteName";
    String BEAN_RELOAD_LIST_FRAME = "ReloadListFrame";
    String BEAN_CLOSE_EDIT_WINDOW = "CloseEditWindow";
    String BEAN_CONTAINER_ID = "containerID";
    String BEAN_IS_TEMPLATE = "isTemplate";
    String BEAN_PAGE_MANAGEMENT_CONSOLE = "pmc";
    
    /**
     * Each of these menu names covers both a page and a template in one value, unlike the message
     * keys below, which come in separate page and template forms.
     */
    String BEAN_PMC_MENU_PAGE_OR_TEMPLATE_PROPERTIES = "PageOrTemplateProperties";
    String BEAN_PMC_MENU_SAVE_PAGE_OR_TEMPLATE = "SavePageOrTemplate";
    String BEAN_CONFIRM_CANCEL_EDIT = "ConfirmCancelEdit";
    String BEAN_COMPONENTS = "components";
    String BEAN_IS_AFFINITY_GROUP_ADMIN = "isAffinityGroupAdmin";
    String BEAN_WHICH_UI_CONTEXT = "whichUI";
    String BEAN_DIALOG_MODE = "dialogMode";
    String BEAN_IS_TEST_BRANCH = "isTestBranch";
    String BEAN_PAGE_ID = "pageId";
    String BEAN_DATA_MODEL = "dataModel";
    String BEAN_OPTIMOST_ENABLED = "optimostEnabled";
    String BEAN_OPTIMOST_EXPERIMENT_ACTIVE = "optimostExperimentActive";
    String BEAN_PREVIEW_MENU_LAYOUT = "previewMenuLayout";
    String BEAN_EDIT_MENU_LAYOUT = "editMenuLayout";
    String BEAN_MENU_CONFIGURATION = "menuConfiguration";
    String BEAN_PREVIEW_URL = "previewURL";
    String BEAN_CAN_PREVIEW = "canPreview";
    String BEAN_CAN_EDIT = "canEdit";
    String BEAN_UNDO_REDO_DATA_MODEL = "undoRedoDataModel";
    String BEAN_RENDITION_DATA_MODEL = "renditionDataModel";
    String BEAN_CREATE_RENDITION_DATA_MODEL = "createRenditionDataModel";
    String BEAN_OPTIMOST_WAVE_ID = "optimostWaveId";
    String BEAN_PERMISSIONS = "permissions";
    String BEAN_IS_FIXED_LAYOUT = "isFixedLayout";
    String BEAN_COMPONENT_VPATH = "componentVpath";
    String BEAN_EDIT_DOCTYPE = "doctype";
    
    /**
     * Most message-resource keys come in page and template pairs (PageProperties and
     * TemplateProperties, SavePage and SaveTemplate, the Edit and Preview headers), so a caller
     * picks the key that matches what is being edited.
     */
    String MESSAGE_RESOURCE_PAGE_PROPERTIES = "PageEdit.PageProperties.PageProperties";
    String MESSAGE_RESOURCE_SAVE_PAGE = "PageEdit.PMC.SavePage";
    String MESSAGE_RESOURCE_EDIT_PAGE = "Page.Edit.Header";
    String MESSAGE_RESOURCE_PREVIEW_PAGE = "Page.Preview.WindowTitle";
    String MESSAGE_RESOURCE_TEMPLATE_PROPERTIES = "PageEdit.PMC.TemplateProperties";
    String MESSAGE_RESOURCE_SAVE_TEMPLATE = "PageEdit.PMC.SaveTemplate";
    String MESSAGE_RESOURCE_EDIT_TEMPLATE = "Template.Edit.Header";
    String MESSAGE_RESOURCE_PREVIEW_TEMPLATE = "Template.Preview.Header";
    String MESSAGE_RESOURCE_ERROR_GENERAL = "PageEdit.Error.General";
    String NO_COMPONENTS_ON_PAGE_RESOURCE_KEY = "PageEdit.PMC.NoComponentsOnPage";
    String NO_COMPONENTS_ON_TEMPLATE_RESOURCE_KEY = "PageEdit.PMC.NoComponentsOnTemplate";
    String MESSAGE_RESOURCE_ERROR_GET_CONTAINERS = "PageEdit.Error.Container.Get";
    String MESSAGE_RESOURCE_ERROR_SAVE_PAGE = "PageEdit.Page.Error.Save";
    String MESSAGE_RESOURCE_ERROR_LOCALIZE = "PageEdit.Page.Error.Localize";
    String MESSAGE_RESOURCE_ERROR_GET_QUERY_STRING = "PageEdit.Page.Error.GetQueryString";
    String MESSAGE_RESOURCE_ERROR_FIXED_LAYOUT_CANVAS_UNAVAILABLE = "PageEdit.Error.FixedLayoutCanvasUnavailable";
    String MESSAGE_RESOURCE_ERROR_SET_QUERY_STRING = "PageEdit.Page.Error.SetQueryString";
    /**
     * ODC, ODT and ODCT correspond to the OutOfDateComponents, OutOfDateTemplates and
     * OutOfDateComponentsTemplates keys, and each has a Template form and a Page form.
     */
    String MESSAGE_RESOURCE_WARNING_ODC_TEMPLATE = "PageEdit.Template.OutOfDateComponents";
    String MESSAGE_RESOURCE_WARNING_ODC_PAGE = "PageEdit.Page.OutOfDateComponents";
    String MESSAGE_RESOURCE_WARNING_ODT_TEMPLATE = "PageEdit.Template.OutOfDateTemplates";
    String MESSAGE_RESOURCE_WARNING_ODT_PAGE = "PageEdit.Page.OutOfDateTemplates";
    String MESSAGE_RESOURCE_WARNING_ODCT_TEMPLATE = "PageEdit.Template.OutOfDateComponentsTemplates";
    String MESSAGE_RESOURCE_WARNING_ODCT_PAGE = "PageEdit.Page.OutOfDateComponentsTemplates";
    String MESSAGE_RESOURCE_QUERY_STRING_SET = "PageEdit.Page.QueryStringSet";
    String MESSAGE_RESOURCE_COPY_OF = "PageEdit.Page.CopyOf";
    String MESSAGE_RESOURCE_ERROR_LOCK_PAGE = "PageEdit.Page.Error.Lock";
    String MESSAGE_RESOURCE_ERROR_PREVIEW_SAVE_LOCK_PAGE = "PageEdit.Page.Error.PreviewSaveLock";

    
    /**
     * Targets come in two forms: view-style paths such as /Site/Page/Edit/Edit, and dispatch URLs
     * ending in .sitepub with a method query parameter, as in TARGET_DISPATCH_PAGE_EDIT and
     * TARGET_DISPATCH_PAGE_PROPERTIES.
     */
    String TARGET_PAGE_EDIT = "/Site/Page/Edit/Edit";
    String TARGET_OPEN_PAGE_EDIT = "/Site/Page/Edit/OpenPageEdit";
    String TARGET_OPEN_PAGE_EDIT_NO_POP = "/Site/Page/Edit/OpenPageEditNoPop";
    String TARGET_DISPATCH_PAGE_EDIT = "/site/page/edit/pageEdit.sitepub?method=pageEdit";
    String TARGET_HIDDEN = "/Site/Page/Edit/EditHidden";
    String TARGET_NO_LICENSE = "/errors/NoLicense";
    /**
     * The management console and the palette each have a freestyle target and a fixed-layout
     * target, so the right one depends on the page's layout kind.
     */
    String TARGET_PMC_FREESTYLE_LAYOUT = "/Site/Page/Edit/ManagementConsole";
    String TARGET_PMC_FIXED_LAYOUT = "/Site/Page/Edit/FixedLayoutManagementConsole";
    String TARGET_PALETTE_FREESTYLE_LAYOUT = "/Site/Page/Edit/Palette";
    String TARGET_PALETTE_FIXED_LAYOUT = "/Site/Page/Edit/FixedLayoutPalette";
    String TARGET_QUERY_STRING_FORM = "/Site/Page/Edit/QueryStringForm";
    String TARGET_SUBMIT_WORKFLOW = "/pageEdit-start-workflow";
    String TARGET_NO_SITE = "/Site/Page/Edit/NoSite";
    String TARGET_SESSION_CONFLICT = "/Site/Page/Edit/SessionConflict";
    String TARGET_DISPATCH_PAGE_PROPERTIES = "/site/page/edit/propertiesForm.sitepub?method=propertiesForm";

    /**
     * ERROR_PAGE_EDIT and ERROR_QUERY_STRING are short camel-case names, not dotted resource keys
     * like the MESSAGE_RESOURCE_* values.
     */
    String METHOD_SET_QUERY_STRING = "setQueryString";
    String ERROR_PAGE_EDIT = "errorPageEdit";
    String ERROR_QUERY_STRING = "errorQueryString";
    

    // first row: permission bean names; second row: the matching commands, in the same order
    String[][] LIVESITE_PERMISSIONS = {
            {"canAddComponent",
                    "canApplyTemplate",
                    "canRemoveComponent",
                    "canRenameComponent",
                    "canGetLatestComponent",
                    "canEditComponent"},
            {"iw.cmd.livesite.page.add.component",
                    "iw.cmd.livesite.page.apply.template",
                    "iw.cmd.livesite.page.component.remove",
                    "iw.cmd.livesite.page.component.rename",
                    "iw.cmd.livesite.get.latest.components",
                    "iw.cmd.livesite.edit.component"}};
    
    
}
