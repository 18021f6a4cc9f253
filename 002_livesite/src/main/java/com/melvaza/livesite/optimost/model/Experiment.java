package com.melvaza.livesite.optimost.model;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Optimost Experiment information.
 */
public class Experiment extends AbstractOptimostModel
{
    private static final long serialVersionUID = 1L; //JDK serialization

    /**
     * Status enum.  Used to denote the status of this experiment.
     */
    public static enum Status
    {
        /**
         * Codes are matched by findByCode, so each must stay distinct.
         */
        NOT_STARTED(0),
        STOPPED(1),
        RUNNING(2);

        protected int mCode;

        Status(int code)
        {
            mCode = code;
        }

        public int getCode() { return mCode; }
        /**
         * Enum constants are shared, so a new code applies everywhere and changes what findByCode
         * returns.
         */
        public void setCode(int code) { mCode = code; }

        public static Status findByCode(int code)
        {
            for (Status s : Status.values())
                if (s.getCode() == code) return s;
            // An unknown code gives null, not a default.
            return null;
        }
    }

    /**
     * PublishAction enum.
     */
    public static enum PublishAction
    {
        STOP_EXPERIMENT(-1),
        NO_ACTION(0),
        START_NEW_WAVE(1),
        RESTART_CURRENT_WAVE(2);

        protected int mCode;

        PublishAction(int code)
        {
            mCode = code;
        }

        public int getCode() { return mCode; }
        public void setCode(int code) { mCode = code; }

        /**
         * An unknown code gives null, not NO_ACTION.
         */
        public static PublishAction findByCode(int code)
        {
            for (PublishAction p : PublishAction.values())
                if (p.getCode() == code) return p;
            return null;
        }
    }

    /**
     * Error enum.
     */
    public static enum Error
    {
        UNKNOWN(-1),
        INCOMPLETE_EXPERIMENT(0),
        TOO_MANY_EXPERIMENTAL_VALUES(1),
        INCOMPLETE_EXPERIMENT_COUNTERS(2),
        INCOMPLETE_EXPERIMENT_COMPONENTS(3);

        protected int mCode;

        Error(int code)
        {
            mCode = code;
        }

        public int getCode() { return mCode; }
        public void setCode(int code) { mCode = code; }

        /**
         * An unknown code gives null, not UNKNOWN.
         */
        public static Error findByCode(int code)
        {
            for (Error error : Error.values())
                if (error.getCode() == code) return error;
            return null;
        }
    }

    // The Experiment Name
    protected String mName;
    // The Experiment Description
    protected String mDescription;
    // The Portfolio
    protected Portfolio mPortfolio;
    // Experiment Subjects
    protected Collection<Subject> mSubjects = new HashSet<Subject>();
    // Experiment Counters
    protected Collection<Counter> mCounters = new HashSet<Counter>();
    // The last Publish Action
    protected PublishAction mPublishAction;
    // The errors belonging to this experiment
    protected Collection<Error> mErrors = new HashSet<Error>();

    /**
     * Simple constructor.
     */
    public Experiment()
    {
        super();
        // A new experiment starts with START_NEW_WAVE, the same default getPublishAction gives for
        // null.
        mPublishAction = PublishAction.START_NEW_WAVE;
    }

    /**
     * Get the name.
     * 
     * @return String
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Set the name.
     * 
     * @param name
     */
    public void setName(String name)
    {
        mName = name;
    }

    /**
     * Get the description.
     * 
     * @return String
     */
    public String getDescription()
    {
        return mDescription;
    }

    /**
     * Set the description.
     * 
     * @param description
     */
    public void setDescription(String description)
    {
        mDescription = description;
    }

    /**
     * Get the portfolio.
     * 
     * @return Portfolio
     */
    public Portfolio getPortfolio()
    {
        return mPortfolio;
    }

    /**
     * Set the portfolio.
     * 
     * @param portfolio
     */
    public void setPortfolio(Portfolio portfolio)
    {
        mPortfolio = portfolio;
    }

    /**
     * Get the collection of Subjects
     *
     * @return Collection<Subject>
     */
    public Collection<Subject> getSubjects()
    {
        return mSubjects;
    }

    /**
     * Set the collection of Subjects
     *
     * @param subjects
     */
    public void setSubjects(Collection<Subject> subjects)
    {
        if (null == subjects)
        {
            mSubjects = new HashSet<Subject>();
        }
        else
        {
            mSubjects = subjects;
        }
    }

    /**
     * Adds a subject to this experiment.
     *
     * @param subject
     */
    public void addSubject(Subject subject)
    {
        // Matches by equals, so a subject already present is not added twice.
        if (!getSubjects().contains(subject))
        {
            getSubjects().add(subject);
        }
    }

    /**
     * Get the subject for the given subject name.
     *
     * @param name The name of the subject.
     * @return Subject
     */
    public Subject getSubjectByName(String name)
    {
        // The first match in set order wins, and that order is not fixed. A null name matches a
        // subject whose name is null.
        for (Subject subject : getSubjects())
            if (StringUtils.equals(subject.getName(), name))
                return subject;
        return null;
    }

    /**
     * Get the subject for the given page vpath.
     *
     * @param pageVpath The page vpath of the subject.
     * @return Subject
     */
    public Subject getSubjectByPageVpath(String pageVpath)
    {
        for (Subject subject : getSubjects())
            if (StringUtils.equals(subject.getPageVpath(), pageVpath))
                return subject;
        return null;
    }

    /**
     * Get the collection of Counters
     *
     * @return Collection<Counter>
     */
    public Collection<Counter> getCounters()
    {
        return mCounters;
    }

    /**
     * Set the collection of Counters
     *
     * @param counters
     */
    public void setCounters(Collection<Counter> counters)
    {
        if (null == counters)
        {
            mCounters = new HashSet<Counter>();
        }
        else
        {
            mCounters = counters;
        }
    }

    /**
     * Get the last publishing action.
     *
     * @return PublishAction, GUARANTEES never null.  If no publish action has been set, the default of START_NEW_WAVE is returned.
     */
    public PublishAction getPublishAction()
    {
        // The setter accepts null, and the default is returned in its place.
        if (null == mPublishAction)
            return PublishAction.START_NEW_WAVE;
        return mPublishAction;
    }

    /**
     * Set the publushing action.
     *
     * @param publishAction PublishAction
     */
    public void setPublishAction(PublishAction publishAction)
    {
        mPublishAction = publishAction;
    }

    /**
     * Get the errors associated to this experiment.
     *
     * @return Collection<Error>, GUARANTEES never null.
     */
    public Collection<Error> getErrors()
    {
        return mErrors;
    }

    /**
     * Set the errors associated to this experiment.
     *
     * @param errors Collection<Error>
     */
    public void setErrors(Collection<Error> errors)
    {
        if (null == errors)
        {
            mErrors = new HashSet<Error>();
        }
        else
        {
            mErrors = errors;
        }
    }

    /**
     * Get the status of an Optimost Experiment.
     * 
     * @return Status
     */
    public Status getStatus()
    {
        // RUNNING if any segment has an active wave. Otherwise STOPPED if some segment has more
        // than one wave. Otherwise NOT_STARTED, which includes a segment with a single inactive
        // wave. For example, two segments with one active wave give RUNNING and log a mismatch of
        // 1 against 2.
        Status status = Status.NOT_STARTED;

        boolean hasWaves = false;
        int activeWaveCount = 0;
        int segmentCount = 0;

        // For each Segment, find the Wave that is active...
        for (Subject subject : getSubjects())
        {
            for (Segment segment : subject.getSegments())
            {
                if (this.mLogger.isDebugEnabled())
                    this.mLogger.debug("getStatus: processing segment: " + segment);

                // Short-cut finding an "active" wave for the segment...
                Wave wave = subject.getActiveWave(segment.getRuleSegmentId());
                if (null != wave)
                {
                    if (this.mLogger.isDebugEnabled())
                        this.mLogger.debug("getStatus: found active wave: " + wave);

                    activeWaveCount++;
                    if (!hasWaves) hasWaves = true;
                }
                else
                {
                    // No active wave...
                    if (!hasWaves && segment.getWaves().size() > 1)
                    {
                        // The existence of multiple waves means the segment has at least been started
                        hasWaves = true;
                    }
                }
                // Every segment is counted, active or not, to compare with the active wave count.
                segmentCount++;
            }
        }

        // If there are active waves on the experiment, it is running...
        if (activeWaveCount > 0)
        {
            // Failsafe to ensure logic works properly
            if (activeWaveCount != segmentCount && this.mLogger.isErrorEnabled())
                this.mLogger.error("getStatus: active wave mismatch.  active wave count: " + activeWaveCount
                         + ", should equal segment count: " + segmentCount + ".");
            // It is running...
            status = Status.RUNNING;
        }
        else if (hasWaves)
        {
            // If no active waves, but at least one wave exists, it is stopped...
            status = Status.STOPPED;
        }

        return status;
    }

    /**
     * Returns a string representation of this instance.
     *
     * @return String
     */
    @Override
    public String toString()
    {
        // getStatus walks every subject, segment and wave, so printing needs those loaded and
        // writes its debug logs. The portfolio is printed by id only, because Portfolio.toString
        // prints its experiments.
        return new ToStringBuilder(this)
            .appendSuper(super.toString())
            .append("name", mName)
            .append("description", mDescription)
            .append("portfolioId", mPortfolio == null ? null : mPortfolio.getId())
            .append("subjects", mSubjects)
            .append("publishAction", String.valueOf(mPublishAction))
            .append("status", getStatus())
            .append("counters", mCounters)
            .toString();
    }
}
