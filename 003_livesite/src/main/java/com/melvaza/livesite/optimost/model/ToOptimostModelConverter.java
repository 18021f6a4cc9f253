package com.melvaza.livesite.optimost.model;

import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.model.property.OptimizedGroup;
import com.melvaza.livesite.model.property.Property;
import com.melvaza.livesite.model.property.PropertyGroup;
import com.melvaza.livesite.optimost.OptimostUtils;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.optimost.model.CreativeModule;
import com.melvaza.optimost.model.Persona;
import com.melvaza.optimost.model.Template;
import com.melvaza.optimost.model.Variable;
import com.melvaza.optimost.model.VariableValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>ToOptimostModelConverter</code>
 */
public final class ToOptimostModelConverter extends AbstractModelConverter
{
	/** LOGGER **/
	protected static final Log LOGGER = LogFactory.getLog(ToOptimostModelConverter.class);

    /** Suppress default constructor for noninstantiability **/
    protected ToOptimostModelConverter()
    {
    }

    /**
     * Copies a local portfolio onto an optimost portfolio
     * @param src 
     * @param target
     */
    public static void copy(Portfolio src, com.melvaza.optimost.model.Portfolio target)
    {  
        // update an portfolio
        target.setPortfolioID(src.getOptimostId());
        // The optimost portfolio name is taken from the local branch, not from a name field.
        target.setName(src.getBranch());
        target.setDescription(src.getDescription());
        // Only the id, name, description and internal domains are written; any other fields on the
        // target keep their values.
        target.setInternalDomains(src.getInternalDomains());        
    }
    
    /**
     * Copies a local counter onto an optimost counter
     * @param src 
     * @param target
     */
    public static void copy(Counter src, com.melvaza.optimost.model.Counter target)
    {
        // Only the id, name and description are written; any other fields on the target keep their
        // values.
        target.setCounterID(src.getOptimostId());
        target.setName(src.getName());
        target.setDescription(src.getDescription());
    }
    
    /**
     * Converts a local portfolio to an optimost portfolio
     * @param portfolio
     * @return com.melvaza.optimost.model.Portfolio
     */
    public static com.melvaza.optimost.model.Portfolio toPortfolio(Portfolio portfolio)
    {
        com.melvaza.optimost.model.Portfolio p = new com.melvaza.optimost.model.Portfolio();
        copy(portfolio, p);
        return p;
    }
    
    /**
     * Converts a local counter to an optimost counter
     * @param counter
     * @return com.melvaza.optimost.model.Counter
     */
    public static com.melvaza.optimost.model.Counter toCounter(Counter counter)
    {
        com.melvaza.optimost.model.Counter optimostCounter = new com.melvaza.optimost.model.Counter();
        copy(counter, optimostCounter);
        return optimostCounter;
    }
    
	/**
	 * Builds a new optimost experiment from a local one, converting every subject against the
	 * given page. Throws IllegalArgumentException when the experiment has no portfolio.
	 */
	public static com.melvaza.optimost.model.Experiment toExperiment(Experiment experiment, Page page) {

		com.melvaza.optimost.model.Experiment optimostExperiment = new com.melvaza.optimost.model.Experiment();
		com.melvaza.optimost.model.Portfolio optimostPortfolio = new com.melvaza.optimost.model.Portfolio();

		// convert the portfolio
		Portfolio portfolio = experiment.getPortfolio();

		// Checked before any subject or counter is converted, so nothing is added to the new
		// experiment when the portfolio is missing.
		if (portfolio == null) {
			throw new IllegalArgumentException("No portfolio found in experiment; portfolio must be valid prior to " + "executing this method.");
		}

		copy(portfolio, optimostPortfolio);
		optimostExperiment.setPortfolio(optimostPortfolio);

		// convert the subjects
		for (Subject subject : experiment.getSubjects()) {
			// A subject bound to a different page throws here and aborts the whole conversion.
			com.melvaza.optimost.model.Subject optimostSubject = toSubject(page, subject);
			optimostExperiment.getSubjects().add(optimostSubject);
		}

		// convert the counters
		for (Counter counter : experiment.getCounters()) {
			optimostExperiment.getCounters().add(toCounter(counter));
		}

		return optimostExperiment;
	}

	/**
	 * @param page
	 * @param subject
	 * @return Optimost Subject
	 */
	public static com.melvaza.optimost.model.Subject toSubject(Page page, Subject subject) {

		// Builds an optimost subject together with its personas. Throws IllegalArgumentException
		// for a null subject or a page mismatch.
		com.melvaza.optimost.model.Subject optimostSubject = new com.melvaza.optimost.model.Subject();

		if (subject == null) {
			throw new IllegalArgumentException("Missing or invalid subject: " + subject);
		}

		// The check is skipped when the subject has no page vpath or no page is passed. Only a
		// known subject vpath that differs from the page's vpath is rejected.
		if ((subject.getPageVpath() != null) && (page != null) && (!StringUtils.equals(subject.getPageVpath(), page.getVPath()))) {
			throw new IllegalArgumentException("LiveSite Subject is associated with page: " + subject.getPageVpath() 
					+ ", cannot be configured for argument page's vpath: " + page.getVPath());
		}

		optimostSubject.setSubjectID(subject.getOptimostId());
		// With a page, the name is built from the site, page name and page id. Without one, the
		// subject's stored name is used.
		optimostSubject.setName(page != null ? toSubjectName(page) : subject.getName());    

		// A fresh random id is drawn on every call, so converting the same subject twice gives two
		// different short names.
		optimostSubject.setShortName(OptimostUtils.toDelimitedName("page", new String[]{ UniqueIDGenerator.newStringID36() }));
		optimostSubject.setTrialID(subject.getTrialId());
		optimostSubject.setCounterCookieExpire(subject.getActivityTrackingInterval());
		optimostSubject.setSecure(subject.getSecure());

		String stickyness = subject.getStickinessInterval();
		// A missing stickiness interval is sent as an empty string.
		optimostSubject.setStickyCookieExpire(stickyness == null ? "" : stickyness);
		optimostSubject.getPersonas().addAll(toPersonas(page, subject));

		return optimostSubject;
	}

	/**
	 * Create a subject name using the target site name, page name, and page id:
	 * (target site name)_(page name)[delim](page id)
	 * 
	 * @param page page containing the subject
	 * @return the formatted subject name
	 */
	protected static String toSubjectName(Page page)
	{
		// For example, site "s", page "home" and id "42" give toOptimostSafeName("s_home")
		// delimited with "42". The page id itself is not passed through the safe-name conversion.
		VPathHelper helper = VPathHelper.getInstance();
		String siteName = helper.getSiteName(page.getVPath());
		String pageName = page.getName();
		return OptimostUtils.toDelimitedName(OptimostUtils.toOptimostSafeName(siteName + "_" + pageName), new String[] { page.getId() });
	}
	
	/**
	 * @param page
     * @param subject
	 * @return <code>Collection</code>
	 */
	public static Collection<Persona> toPersonas(Page page, Subject subject)
	{
		// Produces one persona per segment of the subject, in segment order.
		Collection<Persona> personas = new ArrayList<Persona>(); 

		for (Segment segment : subject.getSegments()) {

			Persona optimostPersona = toPersona(page, subject, segment);
			
			// A template id of 0 is the value used below to request a new template. The wave is
			// only rebuilt here for segments that already have a template.
			if (segment.getTemplateId() != 0) {

                // current wave active? 
                Wave currentWave = segment.getCurrentWave();
                
                if (currentWave != null) {
            
                    if (currentWave.isActive()) {
                        
                        // Read only so the debug message can show the old id.
                        long templateId = optimostPersona.getTemplate().getTemplateID();

                        if (LOGGER.isDebugEnabled())
                        {
                            LOGGER.debug("toSubject: current wave is active; resetting template id from [" + templateId + "] to 0 to create a new template.");
                        }

                        // While the current wave is active, the existing template id is dropped so
                        // that a new template is created instead.
                        optimostPersona.getTemplate().setTemplateID(0);
                    }
                    
                    // Replaces the wave that toPersona already set from the same current wave with
                    // a freshly built one.
                    optimostPersona.setWave(ToOptimostModelConverter.toWave(subject, currentWave));
                }
			}
            
			personas.add(optimostPersona);
		}
		return personas;
	}
	
	/**
	 * Converts a liveSite segments to an Optimost personas
	 * 
	 * @param page
	 * @param subject
	 * @param segment Segment
	 * @return com.melvaza.optimost.model.Persona
	 */
	public static Persona toPersona(Page page, Subject subject, Segment segment)
	{
		// For example, segment "promo" with template id 7 gives a template name of "promo"
		// delimited with "7". An unsaved template still carries "0".
		Persona persona = new Persona();
		persona.setName(OptimostUtils.toDelimitedName(segment.getName(), new String[]{ segment.getRuleSegmentId() }));          
		persona.setSegmentID(segment.getOptimostId());
		Template template = new Template();
		template.setTemplateID(segment.getTemplateId());
		template.setName(OptimostUtils.toDelimitedName(segment.getName(), new String[]{ Long.toString(segment.getTemplateId()) }));
		template.setSnippetShell(segment.getPreviewShell());

		if (page != null) {
			// Every persona of a subject gets the same module list, built from all of the
			// subject's component ids. Without a page, the template has no modules.
			template.setModules(toModules(subject.getComponentIds(), page));
		}

		Wave wave = segment.getCurrentWave();
		if (wave != null) {
			persona.setWave(toWave(subject, wave));
		}

		persona.setTemplate(template);    
		return persona;
	}
	
	/**
	 * The modules added to the template should be all of the selected modules for a subject and not a module for a specific
	 * template.
	 * @param optimizedComponentIds ids of the optimized components
	 * @param page assumed to be non-null
	 * @return <code>List<Module></code>
	 */
	protected static List<com.melvaza.optimost.model.Module> toModules(Collection<String> optimizedComponentIds, Page page)
	{
		// Every id is expected to resolve to a component on the page. The returned component is
		// used without a null check.
		List<com.melvaza.optimost.model.Module> modules = new ArrayList<com.melvaza.optimost.model.Module>();

		for (String componentId : optimizedComponentIds) {
			PageComponent component = page.getComponent(componentId);
			com.melvaza.optimost.model.Module module = new com.melvaza.optimost.model.Module();            
			// The module name and the span id are both derived from the same display name and
			// component id.
			module.setModuleName(OptimostUtils.getModuleName(component.getDisplayName(), component.getId()));
			module.setDocumentObjectID(OptimostUtils.getSpanId(component.getDisplayName(), component.getId()));
			List<Variable> variables = new ArrayList<Variable>();

			// compute the module's variables
			List<OptimizedGroup> optimizedProperties = component.getOptimizedGroups();

			for (OptimizedGroup group : optimizedProperties) {

				String cloneGroupId = group.getCloneGroupID();
				List<BaseProperty> properties = group.getProperties();    
				// A group with fewer than two properties is logged and skipped. The module is
				// still added, possibly with no variables.
				int valueCount = properties.size();

				// optimized properties must have two or more values
				if (valueCount > 1) {

					// the variable name is the first property's name plus the clone group id and component id
					String propertyName = properties.get(0).getName();
					// For example, first property "title", clone group "g1" and component "c7" are
					// delimited together and then made optimost-safe.
					String variableName = OptimostUtils.toDelimitedName(propertyName, new String[]{ cloneGroupId, component.getId() });
					String safeVariableName = OptimostUtils.toOptimostSafeName(variableName);
					Variable variable = new Variable();
					variable.setName(safeVariableName);

					if (LOGGER.isDebugEnabled())
					{
						LOGGER.debug("toSubject: converted property name: " + variableName + " to safe name for optimost: " + safeVariableName);
					}

					// The counter advances for every property, not only for groups. A
					// PropertyGroup in third position therefore gets "3" even when the earlier two
					// are plain properties.
					int count = 1;
					for (BaseProperty property : properties) {

						VariableValue value = new VariableValue();
						value.setName(property.getShortName());

						if (property instanceof PropertyGroup) {
							// property groups get an iterative int value, iterating across all optimizable properties
							value.setValue(count + "");                    
						}
						else {
							// Any BaseProperty that is not a PropertyGroup is cast to Property;
							// another subtype would throw ClassCastException.
							value.setValue(((Property)property).getValue()); 
						}
						variable.getValues().add(value);        
						count++;
					}
					variables.add(variable);
				}
				else {
					if (LOGGER.isErrorEnabled())
					{
						LOGGER.error("toSubject: invalid value count: " + valueCount + ", optimized properties must have at least two values... skipping cloneGroupId: " + cloneGroupId);
					}                    
				}                
			}

			module.setVariables(variables);
			modules.add(module);
		 }
		return modules;
	}    
	
    /**
     * Converts liveSite wave to an optimost <code>Wave</code>
     * @param subject                liveSite subject
     * @param wave                   liveSite wave
     * @return Wave                  optimost wave
     */
    public static com.melvaza.optimost.model.Wave toWave(Subject subject, Wave wave)
    {           
        // A wave with no recipe is returned with only its id and name, and no creatives.
        com.melvaza.optimost.model.Wave optimostWave = new com.melvaza.optimost.model.Wave();
        optimostWave.setWaveID(wave.getOptimostId());
        optimostWave.setName(wave.getName());
        
        if (wave.getRecipe() != null) {
            
            // Shared by all creatives of the recipe, so each module is looked up on the subject at
            // most once per component id.
            Map <String, Long> moduleNameIdMap = new HashMap <String, Long>();
            
            for (Creative creative : wave.getRecipe().getCreatives()) {
                com.melvaza.optimost.model.Creative optimostCreative = new com.melvaza.optimost.model.Creative();
                optimostCreative.setCreativeID(creative.getOptimostId());
                
                // get each module state
                for (Map.Entry<String, ComponentCreative> entry : creative.getComponentCreatives().entrySet()) {
                    String componentId = entry.getKey();
                    ComponentCreative componentCreative = entry.getValue();
                    
                    // Read and filled with the component id, so each component keeps its own module.
                    Long moduleId = moduleNameIdMap.get(componentId);
                    
                    if (moduleId == null) {
                        // The subject must hold a module for every component id in the recipe.
                        Module module = subject.getModuleByComponentId(componentId);
                        moduleNameIdMap.put(componentId, module.getOptimostId());
                        moduleId = module.getOptimostId();
                    }
                    
                    CreativeModule creativeModule = new CreativeModule();
                    creativeModule.setSubjectModuleID(moduleId);

                    creativeModule.setModuleName(OptimostUtils.getModuleName(componentCreative.getName(), componentId));
                    creativeModule.setContent(componentCreative.getCreativeContent());
                    optimostCreative.getModules().add(creativeModule);
                }
                
                optimostWave.getCreatives().add(optimostCreative);
            }
        }
        return optimostWave;
    }
}
