package com.belravan.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;

public class LogUtil {

	/**
	 * Writes to the log4j logger "UX", as the rest of the project does.
	 */
	public static class Logger {

		private final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("UX");

		public void debug(String message) {
			logger.debug(message);
		}

		public void info(String message) {
			logger.info(message);
		}

		/**
		 * An exception is logged with its stack trace.
		 */
		public void error(Object message) {
			logger.error(message, message instanceof Throwable ? (Throwable) message : null);
		}

		public void error(String message, Throwable t) {
			logger.error(message, t);
		}

		public void warning(String message, Throwable t) {
			logger.warn(message, t);
		}
	}

	private static final Logger logger = new Logger();

	public static Logger getLogger() {
		return logger;
	}

	/**
	 * The exception with its stack trace and causes, as printStackTrace writes it.
	 */
	public static String formatExceptionDetail(Exception ex) {
		StringWriter detail = new StringWriter();
		ex.printStackTrace(new PrintWriter(detail));
		return detail.toString();
	}

	/**
	 * For example "1 minute, 2 seconds and 300 milliseconds".
	 */
	public static String getElapsed(Period period) {
		return PeriodFormat.getDefault().print(period);
	}
}
