package com.melvaza.livesite.model.page;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.model.page.RuntimeEUForm;
import com.melvaza.livesite.util.VPathHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class represents a form placed on a page
 *
 */

public class PageEUForm extends RuntimeEUForm implements XmlEmittable, DependantURIHolderIfc {

    /** The serialVersionUID. */
    private static final long serialVersionUID = -1550673266598863870L;

    /** logger for this class. */
    protected transient Log logger = LogFactory.getLog(getClass());

    /** base-form. */
    protected static final String ELEMENT_BASE_FORM = "base-form";

    /** base-formversion. */
    protected static final String ATTR_BASE_FORM_VERSION = "version";

    /** base-form scope. */
    protected static final String ATTR_BASE_FORM_SCOPE = "scope";

    /** form-definition element. */
    public static final String ELEMENT = "form-definition";

    /** scripts constant. */
    public static final String SCRIPTS_FOLDER = "scripts";

    /** jQuery-datetimepicker folder constant. */
    public static final String JQUERY_DATETIMPICKER_FOLDER = "jQuery-datetimepicker";

    /** jQuery folder constant. */
    public static final String JQUERY_FOLDER = "jQuery";

    /** messages constant. */
    public static final String MESSAGES_FOLDER = "messages";

    /** messages file extension constant. */
    public static final String MESSAGES_FILE_EXT = ".messages";

    /** ui frameworks constant. */
    public static final String UIFRAMEWORKS_FOLDER = "ui-frameworks";

    /** global constant. */
    public static final String GLOBAL_FOLDER = "global";

    /** form extension constant. */
    public static final String FORM_EXTENSION = ".form";

    /** Iwformdata constant. */
    public static final String IWFORMDATA = "iwformdata";

    /** The Enum FormScope. */
    public enum FormScope {
    	/**
    	 * Constant names are matched case-sensitively by valueOf against the scope attribute and
    	 * written out by toString, so renaming them changes the XML format.
    	 */
    	global,
        project
    }

    /** The base form vpath. */
    private String baseEUFormVpath;

    /** The version. */
    private Integer version;

    /** The scope. */
    private FormScope scope;

    /**
     * Instantiates a new page eu form.
     */
    public PageEUForm() {
    }

    /**
     * Constructor used when reading base forms.
     *
     * @param formVPathStr
     *            vpath of the base form
     * @param formXML
     *            the definition of the base form
     * @param formScope
     *            global or project scope
     */
    public PageEUForm(String formVPathStr, Element formXML, FormScope formScope) {
        super(formXML);
        this.baseEUFormVpath = formVPathStr;
        // Base forms start at version 0, while parse defaults a missing version to 1.
        this.version = 0;
        this.scope = formScope;
    }

    /**
     * Copy constructor.
     *
     * @param pageForm
     *            the page form to copy.
     */
    public PageEUForm(PageEUForm pageForm) {
        super(pageForm);
        setBaseEUFormVpath(pageForm.getBaseEUFormVpath());
        setVersion(pageForm.getVersion());
        setScope(pageForm.getScope());
    }

    /**
     * Determines whether a another form is more up to date then this form.
     *
     * @param latest
     *            the thing being tested
     * @return true if there is a newer version available, false if this is the most up to date
     */
    public boolean needsUpdate(BaseEUForm latest) {
        // A null latest form never needs an update. latest must return a non-null base vpath,
        // because equals is called on it.
        return ((latest != null)
                && ((latest.getVersion() != getVersion()) || !latest.getBaseEUFormVpath().equals(getBaseEUFormVpath())));
    }

    /**
     * Returns the vpath of the base form from which this form was derived.
     *
     * @return the form vpath
     */
    public String getBaseEUFormVpath() {
        return baseEUFormVpath;
    }

    /**
     * Sets the vpath of the base form from which this form was derived.
     *
     * @param baseEUFormVpath
     *            the vpath to set.
     */
    public void setBaseEUFormVpath(String baseEUFormVpath) {
        this.baseEUFormVpath = baseEUFormVpath;
    }

    /**
     * Gets the version.
     *
     * @return the version
     */
    @Override
    public Integer getVersion() {
        return version;
    }

    /**
     * Sets the version.
     *
     * @param version
     *            the version to set
     */
    @Override
    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Gets the scope of the content manager from which this form was imported.
     *
     * @return the FormScope indicating whether the form was taken from global or project depending on where it was
     *         originally taken from
     */
    public FormScope getScope() {
        return scope;
    }

    /**
     * Sets the scope.
     *
     * @param scope
     *            the new scope
     */
    public void setScope(FormScope scope) {
        this.scope = scope;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melvaza.livesite.common.xml.XmlEmittable#toElement()
     */
    @Override
    public Element toElement() {
        Element form = DocumentHelper.createElement(PageEUForm.ELEMENT);

        form.addAttribute("initComponentId", initComponentId);

        Element baseForm = form.addElement(ELEMENT_BASE_FORM)
                .addAttribute(ATTR_BASE_FORM_VERSION, String.valueOf(version)).addCDATA(baseEUFormVpath);

        // set attribute for base form scope .
        baseForm.addAttribute(ATTR_BASE_FORM_SCOPE, scope.toString());

        Element formDefinition = getFormDefinition();
        // dom4j refuses to add a node that already has a parent, so the definition is detached
        // first. This moves it under the new form-definition element.
        formDefinition.setParent(null);
        form.add(formDefinition);
        return form;
    }

    /**
     * Renaming the root element is not supported; logs a warning and returns {@link #toElement()}.
     */
    @Override
    public Element toElement(String elementName) {
        logger.warn("Renaming the root element, form-definition is not supported.");
        return toElement();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melvaza.livesite.common.xml.XmlParseable#parse(org.dom4j.Element)
     */
    @Override
    public void parse(Element root) {
        if (root != null) {
            // Accepts either the form-definition element itself or a parent that contains it;
            // without a base-form child, parsing descends one level.
            if (root.element(ELEMENT_BASE_FORM) == null) {
                root = root.element(PageEUForm.ELEMENT);
            }
            super.parse(root);

            setBaseEUFormVpath(root.elementText(ELEMENT_BASE_FORM));

            // get version number
            int version = 1;
            final Attribute versionAttribute = root.element(ELEMENT_BASE_FORM).attribute(ATTR_BASE_FORM_VERSION);
            if (versionAttribute != null) {
                String v = versionAttribute.getValue();
                if (v != null && !"".equals(v)) {
                    version = Integer.parseInt(v);
                }
            }
            setVersion(version);

            // get form scope.
            String formScope = root.element(ELEMENT_BASE_FORM).attributeValue(ATTR_BASE_FORM_SCOPE);
            // An empty scope means project. Any other value must exactly match a FormScope
            // constant name, or valueOf throws.
            if (formScope == null || "".equals(formScope)) {
                setScope(FormScope.project);
            } else {
                setScope(FormScope.valueOf(root.element(ELEMENT_BASE_FORM).attributeValue(ATTR_BASE_FORM_SCOPE)));
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melvaza.livesite.model.page.DependantURIHolderIfc#getDependantURIs(com.melvaza.livesite.model.
     * EndUserSite)
     */
    @Override
    public Set<DependentURI> getDependantURIs(EndUserSite site) {
        final Set<DependentURI> dependentURIs = new HashSet<DependentURI>();
        // Four shared script and message folders are always included; the form's own messages file
        // is added below.
        CSVPath[] paths = new CSVPath[4];
        VPathHelper.getInstance();
        CSVPath scriptsFolder = new CSVPath("iwov-resources").concat(PageEUForm.SCRIPTS_FOLDER);
        VPathHelper.getInstance();
        paths[0] = scriptsFolder.concat("forms");
        VPathHelper.getInstance();
        paths[1] = new CSVPath("iwov-resources").concat(PageEUForm.SCRIPTS_FOLDER)
                .concat(PageEUForm.JQUERY_DATETIMPICKER_FOLDER);
        VPathHelper.getInstance();
        paths[2] = new CSVPath("iwov-resources").concat(PageEUForm.SCRIPTS_FOLDER).concat(PageEUForm.JQUERY_FOLDER);
        VPathHelper.getInstance();
        CSVPath messagesFolder = new CSVPath("iwov-resources").concat(PageEUForm.MESSAGES_FOLDER);
        VPathHelper.getInstance();
        paths[3] = messagesFolder.concat("forms");
        Set<CSVPath> filePathsToCopy = new HashSet<CSVPath>(Arrays.asList(paths));
        // create the messages file path
        final String formName = getBaseEUFormVpath().substring(getBaseEUFormVpath().lastIndexOf("/") + 1,
                getBaseEUFormVpath().lastIndexOf(FORM_EXTENSION));
        VPathHelper.getInstance();
        CSVPath resourcesFolder = new CSVPath("iwov-resources");
        VPathHelper.getInstance();
        CSVPath formsFolder = resourcesFolder.concat("forms");
        // With name "contact", version 2 and locale "fr" this builds
        // contact/contact_iwformdata_v2/contact_fr.messages.
        CSVPath formDataFolder = new CSVPath(formName).concat(
                formName + "_" + IWFORMDATA + "_v" + getVersion());
        //include site locale string if applicable
        String locale = "";
		// Master sites, and sites without a locale, get no locale suffix.
		if (!site.isMasterSite() && site.getLocale() != null) {
			locale = "_" + site.getLocale();
		} else {
			locale = "";
		}
		formDataFolder = formDataFolder.concat(formName + locale + PageEUForm.MESSAGES_FILE_EXT);

        // set the path based on the scope
        if (getScope().equals(FormScope.global)){
        	filePathsToCopy.add(formsFolder.concat(PageEUForm.GLOBAL_FOLDER).concat(formDataFolder.toString()));
        } else {
        	filePathsToCopy.add(formsFolder.concat(formDataFolder.toString()));
        }
        // Add a dependent URI for the form file that we are referencing
        dependentURIs.add(DependentURI.createEUFormURI(getBaseEUFormVpath()));

        // Add the other file paths as dependent resources
        for (CSVPath filePath : filePathsToCopy) {
            // Paths are stored area-relative. The set removes duplicates among the folder paths.
            dependentURIs.add(DependentURI.createEUFormDependentURI(filePath.getAreaRelativePath().toString()));
        }

        return dependentURIs;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melvaza.livesite.model.page.DependantURIHolderIfc#updateReferences(com.melvaza.livesite.model.EndUserSite,
     * java.util.Map)
     */
    @Override
    public boolean updateReferences(EndUserSite site, Map<String, String> paths) {
        // Always returns false and leaves the form unchanged.
        return false;
    }
}
