/* Stand-in for the Optimost A/B-testing client (session), written from the project's callers. */
package com.melvaza.optimost;

import com.melvaza.optimost.model.Counter;
import com.melvaza.optimost.model.Creative;
import com.melvaza.optimost.model.CreativeModule;
import com.melvaza.optimost.model.Experiment;
import com.melvaza.optimost.model.Module;
import com.melvaza.optimost.model.Persona;
import com.melvaza.optimost.model.Portfolio;
import com.melvaza.optimost.model.Recipe;
import com.melvaza.optimost.model.Subject;
import com.melvaza.optimost.model.Template;
import com.melvaza.optimost.model.Variable;
import com.melvaza.optimost.model.Wave;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a signed-in user does with the account's data: portfolios, counters, experiments
 * (subjects with their personas, templates, modules, variables and waves) and the JavaScript
 * that pages include. Ids are given by the service (0 or null means "new").
 */
public class OptimostSession {

    private final OptimostTicket mTicket;
    private final Configuration mConfiguration;

    OptimostSession(OptimostTicket ticket, Configuration configuration) {
        mTicket = ticket;
        mConfiguration = configuration;
    }

    public OptimostTicket getTicket() {
        return mTicket;
    }

    private String account() {
        return mTicket.getAccountId();
    }

    private long id(long current) {
        return (current > 0) ? current : OptimostStore.nextId(account());
    }

    public Portfolio savePortfolio(Portfolio portfolio) {
        portfolio.setPortfolioID(id(portfolio.getPortfolioID()));
        OptimostStore.save(account(), "portfolio", portfolio.getPortfolioID(), portfolio);
        return OptimostStore.load(account(), "portfolio", portfolio.getPortfolioID(), Portfolio.class);
    }

    public Portfolio deletePortfolio(long id) {
        Portfolio p = OptimostStore.load(account(), "portfolio", id, Portfolio.class);
        OptimostStore.delete(account(), "portfolio", id);
        return p;
    }

    public Counter saveCounter(Counter counter) {
        counter.setCounterID(id(counter.getCounterID()));
        OptimostStore.save(account(), "counter", counter.getCounterID(), counter);
        return OptimostStore.load(account(), "counter", counter.getCounterID(), Counter.class);
    }

    public Counter deleteCounter(long id) {
        Counter c = OptimostStore.load(account(), "counter", id, Counter.class);
        OptimostStore.delete(account(), "counter", id);
        return c;
    }

    /** The counters that exist among ids, by id. */
    public Map<Long, Counter> getCounter(Collection<Long> ids) {
        Map<Long, Counter> found = new LinkedHashMap<Long, Counter>();
        for (Long id : ids) {
            Counter c = OptimostStore.load(account(), "counter", id, Counter.class);
            if (c != null) {
                found.put(id, c);
            }
        }
        return found;
    }

    /** The script that counts a conversion, for each counter that exists among ids. */
    public Map<Long, String> getCounterCode(Collection<Long> ids) {
        Map<Long, String> code = new LinkedHashMap<Long, String>();
        for (Long id : getCounter(ids).keySet()) {
            code.put(id, script("counter/" + account() + "/" + id));
        }
        return code;
    }

    /** The script every page of the account includes. */
    public String getPageCode() {
        return script("page/" + account());
    }

    /** The script that runs the trial, for each trial that exists among ids. */
    public Map<Long, String> getTrialCode(Collection<Long> ids) {
        Map<Long, String> code = new LinkedHashMap<Long, String>();
        for (Long id : ids) {
            if (OptimostStore.load(account(), "trial", id, Subject.class) != null) {
                code.put(id, script("trial/" + account() + "/" + id));
            }
        }
        return code;
    }

    /** Gives ids to a new portfolio, new subjects, trials, personas, templates, modules and waves, and keeps each subject. */
    public void registerExperiment(Experiment experiment) {
        if (experiment.getPortfolio() != null && experiment.getPortfolio().getPortfolioID() <= 0) {
            savePortfolio(experiment.getPortfolio());
        }
        for (Subject subject : experiment.getSubjects()) {
            subject.setSubjectID(id(subject.getSubjectID()));
            subject.setTrialID(id(subject.getTrialID()));
            for (Persona persona : subject.getPersonas()) {
                persona.setSegmentID(id(persona.getSegmentID()));
                Template template = persona.getTemplate();
                if (template != null) {
                    template.setTemplateID(id(template.getTemplateID()));
                    for (Module module : template.getModules()) {
                        module.setSubjectModuleID(id(module.getSubjectModuleID() == null ? 0 : module.getSubjectModuleID()));
                    }
                }
                if (persona.getWave() != null) {
                    persona.getWave().setWaveID(id(persona.getWave().getWaveID()));
                }
            }
            keep(subject);
        }
    }

    /** Gives ids to the new creatives of the personas' waves and keeps them. */
    public void registerRecipes(Experiment experiment) {
        for (Subject subject : experiment.getSubjects()) {
            Subject kept = kept(subject);
            for (Persona persona : subject.getPersonas()) {
                Wave wave = persona.getWave();
                if (wave != null) {
                    wave.setWaveID(id(wave.getWaveID()));
                    for (Creative creative : wave.getCreatives()) {
                        creative.setCreativeID(id(creative.getCreativeID()));
                    }
                    Persona k = persona(kept, persona);
                    if (k != null) {
                        k.setWave(wave);
                    }
                }
            }
            keep(kept);
        }
    }

    /**
     * Fills each persona with its kept template, wave and recipe. Without registered creatives the
     * recipe is made here: creative i shows value i (modulo the number of values) of every variable.
     * A subject not registered yet (trial 0, an experiment being designed) gets the recipe of its own
     * personas' templates, and nothing is kept.
     */
    public void getRecipes(Experiment experiment) {
        for (Subject subject : experiment.getSubjects()) {
            Subject kept = (subject.getTrialID() > 0) ? kept(subject) : subject;
            for (Persona persona : subject.getPersonas()) {
                Persona k = (kept == subject) ? persona : persona(kept, persona);
                if (k == null || k.getTemplate() == null) {
                    continue;
                }
                Template template = k.getTemplate();
                if (template.getRecipe() == null) {
                    template.setRecipe(makeRecipe(k, kept != subject));
                }
                persona.setTemplate(template);
                persona.setWave(k.getWave());
            }
            if (kept != subject) {
                keep(kept);
            }
        }
    }

    /** Starts the next wave of every persona, showing its recipe's creatives. */
    public void iterateWave(Experiment experiment) {
        for (Subject subject : experiment.getSubjects()) {
            Subject kept = kept(subject);
            for (Persona k : kept.getPersonas()) {
                Wave next = new Wave();
                next.setWaveID(OptimostStore.nextId(account()));
                int number = 1;
                if (k.getWave() != null && k.getWave().getName() != null && k.getWave().getName().matches("Wave \\d+")) {
                    number = Integer.parseInt(k.getWave().getName().substring(5)) + 1;
                }
                next.setName("Wave " + number);
                if (k.getTemplate() != null) {
                    if (k.getTemplate().getRecipe() == null) {
                        k.getTemplate().setRecipe(makeRecipe(k, true));
                    }
                    next.getCreatives().addAll(k.getTemplate().getRecipe().getCreatives());
                }
                k.setWave(next);
                Persona p = persona(subject, k);
                if (p != null) {
                    p.setWave(next);
                }
            }
            keep(kept);
        }
    }

    /** Registered subjects give their creatives new ids; the creatives of one being designed are numbered 1, 2, ... */
    private Recipe makeRecipe(Persona persona, boolean registered) {
        Recipe recipe = new Recipe();
        int count = 1;
        for (Module m : persona.getTemplate().getModules()) {
            for (Variable v : m.getVariables()) {
                count = Math.max(count, v.getValues().size());
            }
        }
        for (int i = 0; i < count; i++) {
            Creative creative = new Creative();
            creative.setCreativeID(registered ? OptimostStore.nextId(account()) : i + 1);
            for (Module m : persona.getTemplate().getModules()) {
                CreativeModule cm = new CreativeModule();
                cm.setSubjectModuleID(m.getSubjectModuleID());
                cm.setModuleName(m.getModuleName());
                cm.setDocumentObjectID(m.getDocumentObjectID());
                for (Variable v : m.getVariables()) {
                    Variable one = new Variable();
                    one.setName(v.getName());
                    if (!v.getValues().isEmpty()) {
                        one.getValues().add(v.getValues().get(i % v.getValues().size()));
                    }
                    cm.getVariables().add(one);
                }
                creative.getModules().add(cm);
            }
            recipe.getCreatives().add(creative);
        }
        return recipe;
    }

    private void keep(Subject subject) {
        OptimostStore.save(account(), "trial", subject.getTrialID(), subject);
    }

    private Subject kept(Subject subject) {
        Subject kept = OptimostStore.load(account(), "trial", subject.getTrialID(), Subject.class);
        if (kept == null) {
            throw OptimostSessionFactory.fault(400, "Unknown trial: " + subject.getTrialID());
        }
        return kept;
    }

    private static Persona persona(Subject subject, Persona like) {
        for (Persona p : subject.getPersonas()) {
            if ((like.getSegmentID() > 0 && p.getSegmentID() == like.getSegmentID())
                || (like.getSegmentID() <= 0 && String.valueOf(p.getName()).equals(String.valueOf(like.getName())))) {
                return p;
            }
        }
        return null;
    }

    private String script(String path) {
        return "<script type=\"text/javascript\" src=\"" + mConfiguration.getServiceUrl() + "/" + path + ".js\"></script>";
    }
}
