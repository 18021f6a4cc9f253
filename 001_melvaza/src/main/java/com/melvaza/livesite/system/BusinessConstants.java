/*
 * Holds static string constants for the business layer: keys that share one slash-separated
 * prefix, lower-case kind names, action names, and two regular expressions for reading stylesheet
 * names and picking stylesheet files. They are read through the class name, with no state or call
 * order involved.
 */
package com.melvaza.livesite.system;

/**
 * This class contains useful constants for business layers.
 *
 */
public final class BusinessConstants {

   public static final String EA_LIVESITE_PRIVATE = "TeamSite/LiveSite/Private";

   public static final String EA_LIVESITE_TYPE = "TeamSite/LiveSite/Type";

   public static final String EA_LIVESITE_ID = "TeamSite/LiveSite/Id";

   public static final String EA_MASTER_SITE_ID = "TeamSite/LiveSite/MasterSiteId";

   public static final String EA_PAGE_COLLISIONS = "TeamSite/LiveSite/PageCollisions";

   public static final String EA_PAGE_CHECKSUM = "TeamSite/LiveSite/Checksum";

   public static final String EA_DESCRIPTION = "TeamSite/LiveSite/Description";

   public static final String EA_ESTUDIO = "TeamSite/LiveSite/IsEstudio";

   /**
    * This is a bare name without the shared prefix; the _KEY form below holds the full path, which
    * is the same string as Constants.EA_DCR_TYPE.
    */
   public static final String EA_DCR_CATEGORY_TYPE = "DCR_CATEGORY_TYPE";

   public static final String EA_DCR_CATEGORY_TYPE_KEY = "TeamSite/Templating/DCR/Type";

   public static final String EA_DEPENDENT_URIS = "TeamSite/LiveSite/DependentURIs";

   public static final String PAGE_EA_VALUE = "page";

   public static final String TEMPLATE_EA_VALUE = "template";

   public static final String COMPONENT_EA_VALUE = "component";

   public static final String MODULE_EA_VALUE = "module";

   public static final String EA_MODULE_ROOT_PATH = "TeamSite/LiveSite/ModuleRootPath";

   public static final String SITE_EA_VALUE = "site";

   public static final String EA_CONTENT_TYPE = "TeamSite/ContentType";

   public static final String ATTR_THUMBNAIL = "thumbnail";

   public static final String ATTR_TEMPLATES_FOLDER = "/templates/";

   public static final String MOBILE_PAGE_METATAG_VIEWPORT_NAME = "viewport";

   public static final String MOBILE_PAGE_METATAG_VIEWPORT_CONTENT = "width=device-width, initial-scale=1.0, maximum-scale=1.0";

   public static final String ALLOWED_CONTENT_TYPE = "AllowedContentType";

   public static final String INHERIT_PAGE_PERMALINK = "InheritPagePermalink";

   public static final String ALLOW_PERMALINK = "AllowPermalink";

   protected BusinessConstants() {
   }

   public static final String ACTION_MOVE = "move";

   public static final String ACTION_CHANGE_AREA = "changearea";

   public static final String ACTION_EDIT = "edit";

   public static final String ACTION_EDIT_LAYOUT = "editlayout";

   public static final String ACTION_ADD = "add";

   public static final String ACTION_DELETE = "delete";

   public static final String ACTION_COPY_PASTE = "copypaste";

   public static final String ACTION_CUT_PASTE = "cutpaste";

   public static final String ACTION_VERSION = "version";

   public static final String ACTION_RENAME = "rename";

   public static final String ACTION_UNKNOWN = "unknown";

   /**
    * Group 1 captures the shortest text between the Name tags, group 2 the rest of that line, and
    * group 3 a line break or two double quotes; for "<Name>a</Name>x\n" they are "a", "x" and
    * "\n".
    */
   public static final String XSL_NAME_REGEX = "<Name>(.+?)</Name>(.*)(\\r\\n|\\r|\\n|\"\")";

   /**
    * As a whole-string match it accepts one dot-free run followed by .xsl, so "form.xsl" passes
    * while "form.v2.xsl" fails.
    */
   public static final String XSL_EXTENSION_REGEX = "[^\\.]+\\.xsl";

   public static final String RUNTIME_XSL_RELATIVE_PATH = "/enduserforms/";

}
