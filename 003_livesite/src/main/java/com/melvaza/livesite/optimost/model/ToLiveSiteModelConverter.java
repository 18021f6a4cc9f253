package com.melvaza.livesite.optimost.model;

import com.melvaza.livesite.optimost.OptimostException;
import com.melvaza.livesite.optimost.OptimostUtils;
import com.melvaza.optimost.model.Persona;
import com.melvaza.optimost.model.Variable;
import com.melvaza.optimost.model.VariableValue;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converts Optimost client model objects into the LiveSite model.
 * 
 */
public final class ToLiveSiteModelConverter extends AbstractModelConverter {
	/**
	 * The log.
	 */
	protected static final Log LOGGER = LogFactory.getLog(ToLiveSiteModelConverter.class);
	
	/**
	 * The comparator is stateless, so one instance is shared.
	 */
	protected static final CreativeComparator CREATIVE_COMPARATOR = new CreativeComparator();

    private static final String DESIGN_WAVE_NAME = "DesignWaveName";

	static class CreativeComparator implements Comparator, Serializable {
		private static final long serialVersionUID = 1L;
		@Override
		public int compare(Object o1, Object o2) {
			Creative creative1 = (Creative)o1;
			Creative creative2 = (Creative)o2;
			// Explicit comparisons avoid subtraction overflow. Equal ids compare as 0, so a
			// TreeSet using this keeps only one creative per optimost id.
			return creative1.getOptimostId() == creative2.getOptimostId() ? 0 : creative1.getOptimostId() < creative2.getOptimostId() ? -1 : 1;
		}
	}

	/**
	 * Copies data from an optimost portfolio to a Livesite portfolio.
	 * @param src The source of data.
	 * @param target The target for the data.
	 */
	public static void copy(com.melvaza.optimost.model.Portfolio src, Portfolio target) {
		target.setOptimostId(src.getPortfolioID());
		target.setBranch(src.getName());
		target.setDescription(src.getDescription());		
		target.setInternalDomains(src.getInternalDomains());
	}
	
	/**
	 * Copies data from an optimost counter to a Livesite counter.
	 * @param src The source of data.
	 * @param target The target for the data.
	 */
	public static void copy(com.melvaza.optimost.model.Counter src, Counter target) {
		target.setOptimostId(src.getCounterID());
		target.setName(src.getName());
		target.setDescription(src.getDescription());
	}
	
	/**
	 * Copies the optimost ids of the included optimost objects
	 * from an optimost Experiment that has returned from an optimost adapter
	 * code call, into the Livesite Experiment that was the target of that
	 * optimost adapter code call. The optimost objects included in the
	 * optimost client experiment must be a subset of those in the Livesite
	 * Experiment.
	 * @param optimostExperiment The source of the optimost ids.
     * @param experiment The livesite Experiment to populate with optimost ids
	 */
	public static void copyExperimentIds(com.melvaza.optimost.model.Experiment optimostExperiment, Experiment experiment) {		
		// Both models are walked in parallel by position. Each optimost list must be in the same
		// order and at least as long as its LiveSite counterpart, otherwise next() throws
		// NoSuchElementException.
		experiment.getPortfolio().setOptimostId(optimostExperiment.getPortfolio().getPortfolioID());
		Iterator<com.melvaza.optimost.model.Subject> subjectIterator = optimostExperiment.getSubjects().iterator();
		for (Subject subject : experiment.getSubjects()) {
			com.melvaza.optimost.model.Subject optimostSubject = subjectIterator.next();
			subject.setOptimostId(optimostSubject.getSubjectID());
			subject.setTrialId(optimostSubject.getTrialID());
			Iterator<Persona> personaIterator = optimostSubject.getPersonas().iterator();
			for (Segment segment : subject.getSegments()) {
				// Module ids are copied only for the default segment. They are taken from the
				// modules of the first persona's template.
				if (com.melvaza.livesite.model.rule.Segment.DEFAULT.getId().equals(segment.getRuleSegmentId())) {
					Iterator<com.melvaza.optimost.model.Module> moduleIterator = optimostSubject.getPersonas().get(0).getTemplate().getModules().iterator();
					for (Module module : subject.getModules()) {
						com.melvaza.optimost.model.Module thatModule = moduleIterator.next();
						module.setOptimostId(thatModule.getSubjectModuleID());
					}
				}
				// Exactly one persona is consumed per LiveSite segment, in order.
				Persona thatPersona = personaIterator.next();
				segment.setOptimostId(thatPersona.getSegmentID());
				
				// A missing template or a template id of 0 leaves the segment's template id
				// unchanged.
				if (thatPersona.getTemplate() != null && (thatPersona.getTemplate().getTemplateID() != 0)) {
					segment.setTemplateId(thatPersona.getTemplate().getTemplateID());
				}
				Wave currentWave = segment.getCurrentWave();
				// Wave and creative ids are copied only when both sides have a wave.
				if (currentWave != null && thatPersona.getWave() != null) {
					currentWave.setOptimostId(thatPersona.getWave().getWaveID());
					if (currentWave.getRecipe() != null) {
						Iterator<com.melvaza.optimost.model.Creative> creativeIterator = thatPersona.getWave().getCreatives().iterator();
						for (Creative creative : currentWave.getRecipe().getCreatives()) {
							com.melvaza.optimost.model.Creative thatCreative = creativeIterator.next();
							creative.setOptimostId(thatCreative.getCreativeID());
						}
					}
				}
			}
		}
		Iterator<com.melvaza.optimost.model.Counter> counterIterator = optimostExperiment.getCounters().iterator();
		for (Counter c : experiment.getCounters()) {
			com.melvaza.optimost.model.Counter thatCounter = counterIterator.next();
			c.setOptimostId(thatCounter.getCounterID());
		}
	}

    /**
     * Copies the optimost wave ids from an optimost Experiment that has returned from an optimost 
     * setWavesInExperiment adapter code call, into the Livesite Experiment that was the target of that
     * optimost adapter code call. The optimost objects included in the
     * optimost client experiment must match those in the livesite Experiment.
     * 
     * @param optimostExperiment The source of the optimost ids.
     * @param targetLiveSiteExperiment The livesite Experiment to populate with optimost ids
     */
	public static void copyWaveIds(com.melvaza.optimost.model.Experiment optimostExperiment, Experiment targetLiveSiteExperiment) {
		// This walk is driven by the optimost side. Every matching LiveSite segment must have a
		// current wave with a recipe holding at least as many creatives.
		Iterator<Subject> subjectIterator = targetLiveSiteExperiment.getSubjects().iterator();
		for (com.melvaza.optimost.model.Subject subject : optimostExperiment.getSubjects()) {
			Subject livesiteSubject = subjectIterator.next();
			Iterator<Segment> segmentIterator = livesiteSubject.getSegments().iterator();
			for (Persona persona : subject.getPersonas()) {
				Segment segment = segmentIterator.next();				
				Wave wave = segment.getCurrentWave();
				com.melvaza.optimost.model.Wave optimostWave = persona.getWave();
				wave.setOptimostId(optimostWave.getWaveID());
				Iterator<Creative> creativeIterator = wave.getRecipe().getCreatives().iterator();
				for (com.melvaza.optimost.model.Creative creative : optimostWave.getCreatives()) {
					Creative livesiteCreative = creativeIterator.next();
					livesiteCreative.setOptimostId(creative.getCreativeID());
				}								
			}			
		}
	}
	
	/**
	 * Copy the waves from the generated optimost model (as modified by a series of optimost adapter code callbacks) to 
	 * the livesite model objects in a livesite experiment.  The waves are only stored in the personas
	 * in the optimost experiment, not in the experiment's subjects and modules.
	 * 
	 * @param optimostExperiment
	 * @param experiment
	 */
	public static void setCurrentWaves(com.melvaza.optimost.model.Experiment optimostExperiment, Experiment experiment) {
		Iterator<Subject> subjectIterator = experiment.getSubjects().iterator();
		for (com.melvaza.optimost.model.Subject optimostSubject : optimostExperiment.getSubjects()) {
			// A null LiveSite subject aborts with an OptimostException.
			Subject subject = subjectIterator.next(); // should appear in the same order
			if (subject != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("setCurrentWaves: experiment id: " + experiment.getId() +
                                 ", setting waves for subject id: " + subject.getId() + ", name: " + subject.getName());
				}
				for (Persona persona : optimostSubject.getPersonas()) {
					if (LOGGER.isDebugEnabled()) {
					    LOGGER.debug("setCurrentWaves: experiment id: " + experiment.getId() + 
					                 ", subject id: " + subject.getId() + 
					                 ", generating waves for persona: " + persona.getName());
					}
					
					// the second part of the persona name is the rule segment id
					String[] segmentNameRuleId = OptimostUtils.fromDelimitedName(persona.getName());
					// Each persona name must resolve to a segment of this subject through its rule
					// segment id.
					Segment segment = subject.getSegmentByRuleId(segmentNameRuleId[1]);

                    // Initialize the current wave if the segment has none.
					Wave wave = segment.getCurrentWave();

                    // A new wave keeps the design wave name unless the persona supplies a wave
                    // name below.
                    if (wave == null) {
                        wave = new Wave();
                        wave.setName(DESIGN_WAVE_NAME);
                        segment.setCurrentWave(wave);
                    }

					if (persona.getWave() != null) {
						// A wave id of 0 or less is not copied, so any existing id stays.
						if (persona.getWave().getWaveID() > 0) {
							wave.setOptimostId(persona.getWave().getWaveID());
						}
						wave.setName(persona.getWave().getName());
					}
					// The recipe is always replaced, discarding any creatives held before.
					Recipe recipe = new Recipe();
					wave.setRecipe(recipe);
					recipe.setCreatives(toCreatives(persona));
				}
			} else {
			    throw new OptimostException("Invalid " + experiment.getClass().getName() + " object, subject " + optimostSubject.getName() + " not found when present in Optimost Client object: " + optimostExperiment.getClass().getName());
			}
		}
	}

	public static Collection<Creative> toCreatives(Persona optimostPersona) {
        // Creatives are kept sorted by optimost id.
		Collection<Creative> creatives = new TreeSet<Creative>(CREATIVE_COMPARATOR);			
		// Creatives come from the persona's template recipe, not from its wave. Creatives with
		// duplicate ids collapse into one.
		for (com.melvaza.optimost.model.Creative optimostCreative : optimostPersona.getTemplate().getRecipe().getCreatives()) {
			Creative creative = new Creative();
			creative.setOptimostId(optimostCreative.getCreativeId());
            creative.setName("Creative " + creative.getOptimostId());
			for (com.melvaza.optimost.model.Module optimostModule : optimostCreative.getModules()) {
			    // module name holds the component name and the component id
				String[] componentNameId = OptimostUtils.fromDelimitedName(optimostModule.getModuleName());
				// Component creatives are keyed by component id, so modules of the same component
				// share one entry.
				ComponentCreative componentCreative = creative.getComponentCreatives().get(componentNameId[1]);
				if (componentCreative == null) {
					componentCreative = new ComponentCreative();					
					componentCreative.setName(OptimostUtils.toDelimitedName(creative.getName(), componentNameId[1]));
					componentCreative.setComponentName(componentNameId[0]);
					creative.setComponentCreative(componentNameId[1], componentCreative);
				}
			    // variable name holds the property name and the property group id
				for (Variable var : optimostModule.getVariables()) {
					String[] propertyNameAndGroupId = OptimostUtils.fromDelimitedName(var.getName(), 2);
					// Only the first value of the variable is used. Its index is looked up in the
					// template variable of the same name.
					int index = optimostPersona.getTemplate().getModule(optimostModule.getModuleName()).getVariable(var.getName()).getIndex((VariableValue) var.getValues().get(0));
					// A later variable with the same group id overwrites the earlier index.
					componentCreative.getSelectedDatums().put(propertyNameAndGroupId[1], index);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("toCreatives: added selected index: " + index + " for component: " + optimostModule.getModuleName() + ", property: " + propertyNameAndGroupId[0] + ", to component creative.");
                    }
				}
			}
			creatives.add(creative);
		}
		return creatives;
	}
}
