package com.melvaza.livesite.rules.verbalizer.builder;

import com.melvaza.livesite.common.xml.constraints.Violation;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * This exception will be thrown if there is a problem with the verbalization.
 * 
 *
 */
public class VerbalizationException extends RuntimeException
{


    /**
     * Unchecked, carrying the verbalization path and any violations.
     */
    protected final String mVerbalizationPath;
    
    protected final List<Violation> mViolations ;

    /**
     * Constructor.
     * @param message The error message.
     * @param verbalizationPath The path of the verbalization document.
     * @param t The cause of the error.
     */
    public VerbalizationException(String message, String verbalizationPath, Throwable t)
    {
        super(message, t);
        this.mVerbalizationPath = verbalizationPath;
        this.mViolations = new ArrayList<Violation>();
    }

    /**
     * Constructor.
     * @param message The error message.
     * @param verbalizationPath the path of the Verbalization.
     */
    public VerbalizationException(String message, String verbalizationPath)
    {
        super(message);
        this.mVerbalizationPath = verbalizationPath;
        this.mViolations = new ArrayList<Violation>();
    }

    public VerbalizationException(String message, String verbalizationPath, List<Violation> violations)
    {
        super(message);
        this.mVerbalizationPath = verbalizationPath;
        // The list is stored as given; from getVerbalization it is the verbalization's own
        // violation list.
        this.mViolations = violations ;
    }
    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage()
    {
        // For example, "Error loading verbalization. [rules/a.xml]".
        return super.getMessage() + " [" + mVerbalizationPath + "]";
    }

    /**
     * @return the verbalizationPath
     */
    public String getVerbalizationPath()
    {
        return mVerbalizationPath;
    }

    /**
     * @return the violations
     */
    public List<Violation> getViolations()
    {
        return mViolations;
    }    
    public boolean hasViolations()
    {
        return !mViolations.isEmpty();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Throwable#printStackTrace()
     */
    @Override
    public void printStackTrace()
    {
        // Throwable's no-argument form prints through printStackTrace(PrintStream), so violations
        // are listed here too.
        super.printStackTrace();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
     */
    @Override
    public void printStackTrace(PrintStream s)
    {
        super.printStackTrace(s);
        // Violations follow the trace, one per tab-indented line.
        if (hasViolations())
        {
            s.println("Violations:");
            for (Violation violation : getViolations())
            {
                s.print("\t");
                s.println(violation.toString());
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
     */
    @Override
    public void printStackTrace(PrintWriter s)
    {
        super.printStackTrace(s);
        if (hasViolations())
        {
            s.println("Violations:");
            for (Violation violation : getViolations())
            {
                s.print("\t");
                s.println(violation.toString());
            }
        }
    }

}
