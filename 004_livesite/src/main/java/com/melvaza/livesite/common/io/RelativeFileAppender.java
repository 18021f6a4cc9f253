/*
 * A log4j daily rolling file appender that resolves the configured file name against a root
 * directory. The root comes from a system property, then user.home, then the working directory. It
 * creates the directory and file before log4j opens them. The argument constructor and setFile
 * both go through the same resolution. Before writing, non-debug, non-trace string messages have
 * CR and LF replaced by underscores so each event stays on one line.
 */
package com.melvaza.livesite.common.io;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class RelativeFileAppender extends DailyRollingFileAppender {
	static {
		// Runs when the class loads, before any appender reads its file name. The part of the
		// runtime name before '@' becomes the "pid" system property, so "4242@web01" gives "4242".
		RuntimeMXBean rmxb = ManagementFactory.getRuntimeMXBean();
		String pid = rmxb.getName().split("@")[0];
		System.setProperty("pid", pid);
	}
	private static final String PATH_ROOT_KEY = "com.melvaza.livesite.fileappender.root";

	public RelativeFileAppender() {
	}

	public RelativeFileAppender(Layout l, String f, String p)
			throws IOException {
		super(l, getAbsoluteFileName(f), p);
	}

	@Override
	public void setFile(String f) {
		// setFile cannot declare IOException, so a failure to resolve or create the file is
		// rethrown unchecked.
		try {
			super.setFile(getAbsoluteFileName(f));
		} catch (IOException e) {
			throw new RuntimeException("failed to set file " + f, e);
		}
	}

	private static String getAbsoluteFileName(String f) throws IOException {
		boolean debug = Boolean.getBoolean("log4j.debug");
		String fileRoot = System.getProperty(PATH_ROOT_KEY, null);
		if (fileRoot == null) {
			System.err.println(PATH_ROOT_KEY
					+ " System property not set trying user.home");
			System.err
					.println("See Livesite Runtime documentation for correct logging configuration.");
			fileRoot = System.getProperty("user.home", null);
			if (fileRoot == null) {
				System.err
						.println("user.home System property not set defaulting to current directory");
				fileRoot = ".";
			}
		}
		// The name is taken relative to the root: root "/var/app" and "logs/site.log" give
		// "/var/app/logs/site.log".
		File file = new File(fileRoot, f);
		if (debug) {
			System.out.println("log4j:" + RelativeFileAppender.class.getName()
					+ ": " + PATH_ROOT_KEY + "=" + fileRoot);
		}
		// Missing parent directories are created up front. A failure stops configuration instead
		// of leaving log4j to fail later.
		if (!file.getParentFile().exists()) {
			if (!file.getParentFile().mkdirs()) {
				throw new RuntimeException("Can't create log directory "
						+ file.getParentFile().getAbsolutePath());
			}
		}
		if (!file.exists()) {
			if (!file.createNewFile()) {
				throw new RuntimeException("Can't create log file "
						+ file.getAbsolutePath());
			}
		}
		// The writable check makes a bad path fail when the appender is configured, not on the
		// first log call.
		if (!file.canWrite()) {
			throw new RuntimeException("Can't write to log file "
					+ file.getAbsolutePath());
		}
		System.out.println("Logging to the following file :"
				+ file.getAbsolutePath());
		return file.getAbsolutePath();
	}

	@Override
	protected void subAppend(LoggingEvent event) {
		// Line feeds are escaped only in string messages that are not
		// debug or trace messages; all other events are appended unchanged.
		if (event.getLevel() != Level.DEBUG && event.getLevel() != Level.TRACE
				&& event.getMessage() instanceof String) {
			// A new event carries the same logger, timestamp, level and throwable with the escaped
			// message, so the caller's event object is left unchanged.
			event = new LoggingEvent(event.getFQNOfLoggerClass(),
					event.getLogger(), event.getTimeStamp(), event.getLevel(),
					escapeLineFeeds(event.getMessage()),
					event.getThrowableInformation() != null ? event
							.getThrowableInformation().getThrowable() : null);
		}
		super.subAppend(event);
	}

	/**
	 * Escape all the illegal character and return a new instance of log message
	 * Don't change the contents of the logMessage object
	 * 
	 * @param obj
	 *            - Log message object
	 * @return - Sanitized log message
	 */
	private Object escapeLineFeeds(Object obj) {
		if (obj instanceof String) {
			// Each character is replaced separately, so "a\r\nb" becomes "a__b".
			return obj == null ? obj : ((String) obj).replace('\n', '_')
					.replace('\r', '_');
		} else {
			return obj;
		}
	}

}
