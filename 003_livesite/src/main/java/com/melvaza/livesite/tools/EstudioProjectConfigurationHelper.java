/*
 * Ant task that accepts an estudioPropertiesFile attribute. When it runs, it prints a fixed
 * message to standard output, and a BuildException raised there is rethrown after a second message
 * is printed.
 */
package com.melvaza.livesite.tools;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class EstudioProjectConfigurationHelper extends Task {

    private String estudioPropertiesFile;

    public String getEstudioPropertiesFile() {
        return estudioPropertiesFile;
    }

    public void setEstudioPropertiesFile(String estudioPropertiesFile) {
        this.estudioPropertiesFile = estudioPropertiesFile;
    }

    public void execute ()
			throws BuildException
	{
        try {
            System.out.println("Hello from EstudioProjectConfigurationHelper!");
        } catch (BuildException be) {
            System.out.println("Problem from EstudioProjectConfigurationHelper!");
            throw be;
        }
	}

}
