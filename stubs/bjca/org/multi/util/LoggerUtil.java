/*
 * Stand-in for the maker's multi-application logger (bjca.org.multi.util.LoggerUtil), which no
 * registry serves. It appends each line to <logPath>/<app>_system.log, _error.log or _debug.log
 * (stderr while no log path is set); debug lines are written only while debug is on for the app.
 */
package bjca.org.multi.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class LoggerUtil {

	private static String logPath = null;

	private static final Hashtable debugApps = new Hashtable();

	public static synchronized void setLogPath(String path) {
		new File(path).mkdirs();
		logPath = path;
	}

	public static void setDebug(String app, String debug) {
		debugApps.put(String.valueOf(app), Boolean.valueOf("true".equals(debug)));
	}

	public static void systemlog(String app, String msg) {
		write(app, "system", msg);
	}

	public static void errorlog(String app, String msg) {
		write(app, "error", msg);
	}

	public static void errorlog(String app, String msg, Throwable e) {
		StringWriter trace = new StringWriter();
		if (e != null) {
			e.printStackTrace(new PrintWriter(trace));
		}
		write(app, "error", msg + System.lineSeparator() + trace);
	}

	public static void debuglog(String app, String msg) {
		if (Boolean.TRUE.equals(debugApps.get(String.valueOf(app)))) {
			write(app, "debug", msg);
		}
	}

	private static synchronized void write(String app, String kind, String msg) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + kind + "] " + msg;
		if (logPath == null) {
			System.err.println(app + " " + line);
			return;
		}
		String name = (app == null || app.length() == 0 ? "all" : app) + "_" + kind + ".log";
		try (FileWriter out = new FileWriter(new File(logPath, name), true)) {
			out.write(line + System.lineSeparator());
		} catch (Exception e) {
			System.err.println(app + " " + line);
		}
	}
}
