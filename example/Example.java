import nl.quarara.jeelog.Log;

/**
 * A short caller of jeelog: logs at each level, logs a caught exception and shows a thread-local
 * value. Its settings come from the jeeLog.properties beside it, on the classpath.
 */
public class Example
{
	/**
	 * Writes the example's lines.
	 * @param args	- Not used.
	 */
	public static void main(String[] args)
	{
		// Set before any line is logged, so the value applies to every line below in this thread.
		Log.setThreadLocale("user-42");
		Log.error("error line");
		Log.warn("warn line");
		Log.info("info line");
		Log.debug("debug line, left out at InfoLevel=INFO");
		try
		{
			// Always throws NumberFormatException, giving the catch an exception to log.
			Integer.parseInt("forty-two");
		}
		catch (NumberFormatException e)
		{
			Log.error(e);
		}
	}
}
