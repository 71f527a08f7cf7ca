package cn.org.bjca.framework;

import bjca.org.multi.util.LoggerUtil;

/**
 * Base of the engines: writes the debug and error logs of one application.
 */
public class Log {

	/**
	 * Every message goes to the log of this name, which is fixed at construction.
	 */
	protected String applicationName;

	public Log(String appName) {
		applicationName = appName;
	}

	public void debuglog(String msg) {
		LoggerUtil.debuglog(applicationName, msg);
	}

	public void errorlog(String msg) {
		LoggerUtil.errorlog(applicationName, msg);
	}

	public void errorlog(String msg, Throwable e) {
		LoggerUtil.errorlog(applicationName, msg, e);
	}
}
