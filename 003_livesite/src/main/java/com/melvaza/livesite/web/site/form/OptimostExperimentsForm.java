/*
 * Holds a collection of experiments together with display summaries built from them.
 * setExperiments fills both at once: it keeps the given experiments, builds one ExperimentSummary
 * per experiment and sorts the summaries by page name. There is no separate setter for the
 * summaries, so they change only together with the experiments. Each summary takes its page from
 * the experiment's first subject and HTML-escapes the text it holds for display. It reads the
 * activation and deactivation dates from that subject's segment with rule id "0".
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseForm;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.optimost.model.Segment;
import com.melvaza.livesite.optimost.model.Subject;
import com.melvaza.livesite.optimost.model.Wave;
import com.melvaza.livesite.util.VPathHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.HtmlUtils;

public class OptimostExperimentsForm extends BaseForm
{
    /**
     * serialization id.
     */
    private static final long serialVersionUID = 1L;

    private Collection<Experiment> mExperiments = new ArrayList<Experiment>();
    private Collection<ExperimentSummary> mExperimentSummaries = new ArrayList<ExperimentSummary>();

    public Collection<Experiment> getExperiments()
    {
        return mExperiments;
    }

    public void setExperiments(Collection<Experiment> experiments)
    {
        if (experiments != null)
        {
            this.mExperiments = experiments;
            // The summary list is sized to the experiment count and built from scratch, so
            // summaries from an earlier call are discarded.
            this.mExperimentSummaries = new ArrayList<ExperimentSummary>(experiments.size());
            for (Experiment e : experiments)
            {
                this.mExperimentSummaries.add(new ExperimentSummary(e));
            }
            // The raw List cast holds because mExperimentSummaries was just assigned an ArrayList.
            // Sorting uses ExperimentSummary.compareTo, so experiments on pages "Home" and "About"
            // end up ordered About, then Home.
            Collections.sort((List) this.mExperimentSummaries);
        }
        else
        {
            // A null argument leaves both collections empty instead of null, so both getters
            // always return something iterable.
            this.mExperiments = new ArrayList<Experiment>();
            this.mExperimentSummaries = new ArrayList<ExperimentSummary>();
        }
    }

    public Collection<ExperimentSummary> getExperimentSummaries()
    {
        return mExperimentSummaries;
    }

    public void reset(HttpServletRequest request)
    {
        // Both collections get new empty lists, keeping experiments and summaries in step.
        mExperiments = new ArrayList<Experiment>();
        mExperimentSummaries = new ArrayList<ExperimentSummary>();
    }

    /**
     * experiment summary class.
     */
    public class ExperimentSummary implements Comparable<Object>
    {
        private String mPageName;
        private String mPageVPath;
        private String mName;
        private String mDescription;
        private String mId;
        private Date mLastActivationDate;
        private Date mLastDeactivationDate;
        protected Experiment.Status mStatus;
        protected Map<String, Long> mSegmentWaveIds = new HashMap<String, Long>();

        /**
         * Copies display values out of the experiment; a null experiment leaves every field null
         * except the empty segment-wave map. The experiment must have at least one subject, since
         * only the first one its iterator returns is read.
         */
        protected ExperimentSummary(Experiment experiment)
        {
            if (experiment != null)
            {
                Subject subject = experiment.getSubjects().iterator().next();

                String vPath = subject.getPageVpath();
                setPageVPath(vPath);
                // The page name is derived from the subject's vpath through VPathHelper and
                // HTML-escaped like the name and description below, while the vpath itself is
                // stored unescaped.
                setPageName(HtmlUtils.htmlEscape(VPathHelper.getInstance().getPageName(vPath)));

                setName(HtmlUtils.htmlEscape(experiment.getName()));
                setId(experiment.getId());
                setDescription(HtmlUtils.htmlEscape(experiment.getDescription()));

                setStatus(experiment.getStatus());
                // Dates are read only from the segment with rule id "0"; if the subject has no
                // such segment, both dates stay null.
                Segment segment = subject.getSegmentByRuleId("0");
                if(segment != null)
                {
                    // set last activation date
                    Wave wave = segment.getActiveWave();
                    if(wave != null)
                    {
                        setLastActivationDate(wave.getActivationDate());
                    }

                    // set last deactivation date
                    List<Wave> waves = segment.getWaves();
                    int waveCount = waves.size();
                    if(waveCount > 0)
                    {
                        // Walks the waves from last to first and keeps the first deactivation date
                        // found. For waves A (deactivated), B (deactivated), C (not deactivated),
                        // the scan passes C and stops at B. If no wave has a deactivation date,
                        // the field stays null.
                        for(int i = waveCount - 1; i >= 0; i--)
                        {
                            wave = waves.get(i);
                            if(wave.getDeactivationDate() != null)
                            {
                                setLastDeactivationDate(wave.getDeactivationDate());
                                break;
                            }
                        }
                    }
                }
            }
        }

        public String getPageName()
        {
            return mPageName;
        }

        public void setPageName(String name)
        {
            this.mPageName = name;
        }

        public String getPageVPath()
        {
            return mPageVPath;
        }

        public void setPageVPath(String vPath)
        {
            this.mPageVPath = vPath;
        }
        public String getName()
        {
            return mName;
        }

        public void setName(String name)
        {
            this.mName = name;
        }

        public String getDescription()
        {
            return mDescription;
        }

        public void setDescription(String description)
        {
            this.mDescription = description;
        }

        public String getId()
        {
            return mId;
        }

        public void setId(String id)
        {
            this.mId = id;
        }

        public Experiment.Status getStatus()
        {
            return mStatus;
        }

        public void setStatus(Experiment.Status status)
        {
            this.mStatus = status;
        }

        public Date getLastActivationDate()
        {
            return mLastActivationDate;
        }

        public void setLastActivationDate(Date date)
        {
            this.mLastActivationDate = date;
        }

        public Date getLastDeactivationDate()
        {
            return mLastDeactivationDate;
        }

        public void setLastDeactivationDate(Date date)
        {
            this.mLastDeactivationDate = date;
        }

        public Map<String, Long> getSegmentWaveIds()
        {
            return mSegmentWaveIds;
        }

        /**
         * Null becomes an empty map, matching the initial value; the constructor above never fills
         * this map.
         */
        public void setSegmentWaveIds(Map<String, Long> segmentWaveIds)
        {
            if (segmentWaveIds != null)
            {
                this.mSegmentWaveIds = segmentWaveIds;
            }
            else
            {
                this.mSegmentWaveIds = new HashMap<String, Long>();
            }
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(Object o)
        {
            // Orders by page name only. Summaries without a page name sort first. The result is 0
            // when the argument is not a summary.
            if (o != null && (o instanceof ExperimentSummary))
            {
                ExperimentSummary eso = (ExperimentSummary) o;
                if (this.getPageName() == null)
                {
                    return eso.getPageName() == null ? 0 : -1;
                }
                if (eso.getPageName() == null)
                {
                    return 1;
                }
                // String.compareTo compares character codes, so the order is case-sensitive: "Zoo"
                // sorts before "about" because uppercase letters have lower codes. Names are
                // compared after HTML escaping, so "&" takes part as "&amp;".
                return this.getPageName().compareTo(eso.getPageName());
            }
            return 0;
        }
    }
}
