package com.melvaza.livesite.runtime.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoggingInitializer{
	
	protected LogFactory mFactory;
	protected String mConfigFile;
	protected boolean mIninitialized = false;

	public LoggingInitializer(String configFile) {
		mConfigFile = configFile;

		mFactory = LogFactory.getFactory();
		
//		Set the diagnostic destination to STDOUT so we can see commons logging output
		mFactory.setAttribute("org.apache.commons.logging.diagnostics.dest", "STDOUT");
	}

	//Initializes logging once per instance: METHOD WILL THROW AN EXCEPTION IF CALLED A SECOND TIME
	public void initLogging(){
		// A second call on the same instance throws instead of reinitializing. The flag is per
		// instance, so a new instance can run this again.
		if (mIninitialized == false){
		
			System.out.println("initializing logging");

			Log logger = LogFactory.getLog(getClass());
		
			System.out.println("Logging succesfully initialized");
		
//			write one test message
			logger.warn("init logging for " + logger);
		
			// Set only after the test message is written, so a failure before this point leaves
			// the instance able to try again.
			mIninitialized = true;	
		}else{
			throw new RuntimeException("Logging system already initialized");
		}
	}

}
