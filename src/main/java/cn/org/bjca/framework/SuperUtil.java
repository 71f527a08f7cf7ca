package cn.org.bjca.framework;

/**
 * Base of the utility classes: logs under the application that uses them.
 */
public class SuperUtil extends Log {

	/**
	 * Only passes the name on, so utility messages land in that app's log.
	 */
	public SuperUtil(String appName) {
		super(appName);
	}
}
