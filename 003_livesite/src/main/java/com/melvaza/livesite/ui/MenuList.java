package com.melvaza.livesite.ui;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.auth.AuthorizationManager;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.config.ConfigManager;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.widget.ActionListTag;
import com.melvaza.ui.base.widget.LinkTag;
import com.melvaza.ui.base.widget.MenuTag;
import com.melvaza.ui.base.widget.SeparatorTag;
import com.melvaza.ui.base.widget.Widget;
import com.melvaza.ui.base.widget.config.UIConfig;
import com.melvaza.ui.base.widget.config.UIElement;
import com.melvaza.ui.teamsite.access.WhichUIContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers that turn configured action lists into JSON strings for menu layouts and per-item
 * data.
 */
public final class MenuList {
    private static final String SEPARATOR = "separator";
    private static final String TEMPLATE = "template";
    private static final String IW_LIVESITE = "iw.livesite";

    private static final String PREVIEW = "preview";
    private static final String EDIT = "edit";
    private static final String PMC_CONSOLE_LINK = "page.console.link";
    private static final String TOOLBAR_LINK = "toolbar.link";

    private final static Log LOGGER = LogFactory.getLog(MenuList.class);

    private MenuList() {
    }

    /**
     * A blank action list name returns an empty string rather than JSON.
     */
    public static String getJsonLayoutDataModel(ContextSet contextSet, String actionListName, List<String> restrictedCommands, List<String> resourceBundleNames) {
        if (StringUtils.isNotBlank(actionListName)) {
            return getLayoutDataModel(contextSet, actionListName, restrictedCommands, resourceBundleNames);
        } else {
            return "";
        }
    }

    /**
     * Entries with the same link config name from later action lists replace earlier ones. A null
     * array or an empty result gives an empty string.
     */
    public static String getJsonComponentDataModel(ContextSet contextSet, String[] actionListNames, LiveSiteContext lsContext) {
        if (actionListNames == null) {
            return "";
        }
        Map<String, MenuItem> dataModel = new HashMap<String, MenuItem>();
        for (int i = 0; i < actionListNames.length; i++) {
            dataModel.putAll(getComponentDataModel(contextSet, actionListNames[i], lsContext));
        }
        // Preferences are applied after all lists are merged, so an item from any list can be
        // updated.
        applyUserPreference(dataModel, lsContext);
        return dataModel.isEmpty() ? "" : JsonUtils.toJson(dataModel);
    }

    /**
     * Filter out menu options which are not permitted.
     * Also remove separators which are not needed.
     * 
     * @param menuItems
     *            The initial menu options list
     * @param contextSet
     *            The context set is passed to the filtering function
     * @param restrictedCommands
     *            The list of restricted command Ids
     * @return The filtered menu options list
     */
    private static List<Object[]> filterMenuLayout(List<Object[]> menuItems, ContextSet contextSet, List<String> restrictedCommands) {
        // Permission states: 3 drops the item, 2 keeps it but marks it disabled, and any other
        // value keeps it as given. Separators survive only between kept items. Example: [sep,
        // A(dropped), sep, B, sep] becomes [B].
        List<Object[]> filteredList = new ArrayList<Object[]>();

        // Make sure that if the first item in the menu is a separator
        // that we drop it. This handles the case where the preceding
        // items in the menu were removed because not allowed.
        boolean afterSeparator = true;

        for (final Object[] item : menuItems) {
            String id = (String) item[0];
            // Got a separator, just store it for now
            // and only add it before the next valid item.
            if (id.equals(SEPARATOR)) {
                if (!afterSeparator) {
                    filteredList.add(item);
                }
                afterSeparator = true;
            } else {
                // Rows without a command id count as state 1 and are always kept.
                int permissionState = 1;
                if (item.length >= 3) {
                    String commandId = (String) item[2];
                    // The restricted list is checked first, so a restricted command never reaches
                    // the permission lookups.
                    permissionState = restrictedCommands.contains(commandId) ? 3 : getTeamsitePermissionState(commandId, contextSet);
                }
                switch(permissionState) {
                    case 3:
                        // not allowed: drop the item
                        break;
                    case 2:
                        // Changes the caller's row in place, then falls through so the item is
                        // still added.
                        item[1] = Boolean.TRUE;
                        // no break statement needed...
                    default:
                        filteredList.add(item);
                        afterSeparator = false;
                        break;
                }
            }
        }

        // If we removed all entries in the menu return no entries.
        if (!filteredList.isEmpty()) {
            // Remove a separator if we just added one and it is the last item.
            int numItems = (filteredList.size() - 1);

            // At most one trailing separator can remain, because consecutive separators are
            // already collapsed.
            if (filteredList.get(numItems)[0].equals(SEPARATOR)) {
                // Remove the last item (separator) since it looks a little funny.
                filteredList.remove(numItems);
            }
        }

        return filteredList;
    }

    /**
     * Appends the bundle names of menus and links to resourceBundleNames without duplicates, so
     * that list must be modifiable. Menus whose filtered layout is empty are left out. If no menu
     * remains, the result is an empty string.
     */
    private static String getLayoutDataModel(ContextSet contextSet, String actionListName, List<String> restrictedCommands, List<String> resourceBundleNames) {
        List<Map> layoutDataModel = new ArrayList<Map>();
        ActionListTag actionList = getActionList(actionListName);
        if (actionList != null) {
            UIElement[] widgets = actionList.getLinks();

            for (int i = 0; i < widgets.length; i++) {
                final Widget w = (Widget) widgets[i];

                if (w instanceof MenuTag) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("getLayoutDataModel: menu widgetTag=" + w);
                    }
                    final MenuTag wMenu = (MenuTag) w;
                    Map<String, Object> menu = new HashMap<String, Object>();
                    final List<Object[]> menuItems = new ArrayList<Object[]>();
                    // add the bundle to the list if applicable
                    String bundleName = wMenu.getResourceBundle();
                    if (bundleName != null && !resourceBundleNames.contains(bundleName)) {
                        resourceBundleNames.add(bundleName);
                    }

                    // get the iterator
                    Iterator<UIElement> it = wMenu.iterator(contextSet);
                    // go through the list and build the menu data model
                    while (it.hasNext()) {
                        UIElement elt = it.next();
                        // UIElement should either be a LinkTag or a SeparatorTag, otherwise log an error
                        if (elt instanceof LinkTag) {
                            MenuItemVisibility miv = new MenuItemVisibility((LinkTag) elt);
                            menuItems.add(miv.toArray());
                            // add the link's bundle if it hasn't already been added
                            String linkBundleName = ((LinkTag) elt).getResourceBundle();
                            if (linkBundleName != null && !resourceBundleNames.contains(linkBundleName)) {
                                resourceBundleNames.add(linkBundleName);
                            }
                        } else if (elt instanceof SeparatorTag) {
                            // Separator rows carry no command id and are never disabled.
                            menuItems.add(new Object[] { SEPARATOR, Boolean.FALSE });
                        } else {
                            LOGGER.error(getUnsupportedMenuWidgetMessage(wMenu, elt));
                        }
                    }
                    // Now filter out entries which are not allowed, and remove the extra separators.
                    final List<Object[]> filteredMenu = filterMenuLayout(menuItems, contextSet, restrictedCommands);
                    if (!filteredMenu.isEmpty()) {
                        // Each menu becomes an object with id, bundle, key and layout, plus
                        // accessKey when it is non-blank.
                        menu.put("id", w.getConfigName());
                        menu.put("bundle", w.getResourceBundle());
                        menu.put("key", w.getLabel());
                        menu.put("layout", filteredMenu);
                        String accessKey = wMenu.getAccessKey();
                        if (StringUtils.isNotBlank(accessKey)) {
                            menu.put("accessKey", accessKey);
                        }
                        // add the menu to the layout
                        layoutDataModel.add(menu);
                    }
                } else {
                    LOGGER.error(getUnsupportedActionListWidgetMessage(actionListName, w));
                }
            }
        }

        return layoutDataModel.isEmpty() ? "" : JsonUtils.toJson(layoutDataModel);
    }

    /**
     * Maps link config name to MenuItem, and a later link with the same name replaces an earlier
     * one. No permission filtering is done here, and separators are skipped.
     */
    private static Map<String, MenuItem> getComponentDataModel(ContextSet contextSet, String actionListName, LiveSiteContext lsContext) {
        Map<String, MenuItem> dataModel = new HashMap<String, MenuItem>();
        ActionListTag actionList = getActionList(actionListName);
        if (actionList != null) {
            UIElement[] widgets = actionList.getLinks();
            for (int i = 0; i < widgets.length; i++) {
                final Widget w = (Widget) widgets[i];

                if (w instanceof MenuTag) {
                    // get the iterator
                    Iterator<UIElement> it = ((MenuTag) w).iterator(contextSet);
                    // go through the list and build the menu data model
                    while (it.hasNext()) {
                        UIElement elt = it.next();
                        // UIElement should either be a LinkTag or a SeparatorTag, otherwise log an error
                        if (elt instanceof LinkTag) {
                            final LinkTag link = (LinkTag) elt;
                            MenuItem item = new MenuItem(link);
                            dataModel.put(link.getConfigName(), item);
                        } else if (elt instanceof SeparatorTag) {
                            // do nothing - separators are not used in UI components
                        } else {
                            LOGGER.error(getUnsupportedMenuWidgetMessage((MenuTag) w, elt));
                        }
                    }
                } else {
                    LOGGER.error(getUnsupportedActionListWidgetMessage(actionListName, w));
                }
            }
        }
        return dataModel;
    }

    /**
     * An authorization result of 3 always wins. If authorization returns 1, the command state
     * decides. Otherwise, when the command state is 1, the authorization value is returned; if
     * not, the command value is. Example: permitted 2 with allowed 1 gives 2; permitted 2 with
     * allowed 3 gives 3.
     */
    public static int getTeamsitePermissionState(String commandId, ContextSet contextSet) {
        int isPermitted = AuthorizationManager.instance().isPermitted(commandId, contextSet);
        if (isPermitted == 3) {
            // If the user is explicitly not allowed return that
            return isPermitted;
        }

        int isAllowed = CommandManager.instance().isAllowed(commandId, contextSet);
        if (isPermitted == 1) {
            // If the user was explicitly permitted return what the command settings are.
            return isAllowed;
        }

        if (isAllowed == 1) {
            // Command settings allowed and user setting were not explicitly set,
            // then return user setting.
            return isPermitted;
        }

        // Default to whatever the command settings specify
        return isAllowed;
    }

    private static ActionListTag getActionList(String actionListName) {
        UIConfig cfg = (UIConfig) ConfigManager.instance().getConfig(UIConfig.class);

        // Callers treat a null result as an absent action list.
        ActionListTag[] actionListTags = { (ActionListTag) cfg.getUIElement(ActionListTag.class, actionListName) };
        if (actionListTags != null && actionListTags.length > 0) {
            return actionListTags[0];
        }

        return null;
    }

    private static String getUnsupportedMenuWidgetMessage(MenuTag menuTag, UIElement element) {
        return "Unsupported widget type in menu: " + menuTag.getConfigName() + "[" + element.getClass() + "]";
    }

    private static String getUnsupportedActionListWidgetMessage(String actionListName, Widget widget) {
        return "Unsupported widget type in action list: " + actionListName + "[" + widget.getClass() + "]";
    }

    /**
     * Example: with whichUI "x" on a template, the edit ids start with
     * "iw.livesite.x.template.edit". Preview ids never get the template token.
     */
    private static void applyUserPreference(Map<String, MenuItem> dataModel, LiveSiteContext lsContext) {
        // If user is editing a template or content file then add ".template" in the menuid
        ContextSet cs = lsContext.getContextSet();
        String whichUI = "";
        String menuId;
        boolean isTemplate = false;
        // If a lookup fails, the error is only logged. whichUI keeps any value already read and
        // isTemplate stays false, so the ids may contain "iw.livesite..edit".
        try {
			WhichUIContext whichUIContext = (WhichUIContext) cs.getContext(WhichUIContext.class, true);
			whichUI = whichUIContext.getWhichUI();
			CurrentFileContext fileCtx = (CurrentFileContext) cs.getContext(CurrentFileContext.class, true);
			CSVPath vpath = fileCtx.getCurrentFile().getVPath();
			isTemplate = VPathHelper.getInstance().isTemplate(vpath.getName());
        } catch (Exception e) {
			LOGGER.error(e);
		}
		String templateToken = isTemplate ? "." + TEMPLATE : "";

        String editMenuIdPrefix = IW_LIVESITE + "." + whichUI + templateToken + "." + EDIT;
        String previewMenuIdPrefix = IW_LIVESITE + "." + whichUI + "." + PREVIEW;

        Preferences prefs = lsContext.getSession().getPreferences();
        String prefValue = prefs.getShowPageManagementConsole();
        menuId = editMenuIdPrefix + "." + PMC_CONSOLE_LINK;
        MenuItem item = dataModel.get(menuId);
        updateMenuItem(item, prefValue);
        
        menuId = editMenuIdPrefix + "." + TOOLBAR_LINK;
        prefValue = prefs.getEditToolbar();
        item = dataModel.get(menuId);
        updateMenuItem(item, prefValue);

        menuId = previewMenuIdPrefix + "." + TOOLBAR_LINK;
        prefValue = prefs.getPreviewToolbar();
        item = dataModel.get(menuId);
        updateMenuItem(item, prefValue);
    }

    /**
     * Only "false", in any case, unchecks the item. Any other value, including null, checks it. An
     * absent item is left alone.
     */
    private static void updateMenuItem(MenuItem item, String prefValue) {
        if(item != null) {    
            if (item == null) return;
            item.setChecked(!"false".equalsIgnoreCase(prefValue));
        }
    }
}
