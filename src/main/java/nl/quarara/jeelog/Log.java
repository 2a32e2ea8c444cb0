/*
 * Static logging facility: each message passes a global level, optional class-name prefix filters
 * taken from the caller's stack trace and optional prefix filters on an inheritable thread-local
 * value. It is then formatted through a parsed list of line items and passed to the current Logger
 * sink. Class loading builds a default format, picks the log root and reads jeeLog.properties from
 * the classpath, and load(Properties) then resets level, format, filters, sink and the optional
 * FileListener. That listener polls the file and sets reloadProperties, and write() performs the
 * reload before the next message. All configuration lives in shared static fields.
 */
package nl.quarara.jeelog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import nl.quarara.websphere.WebSphereHelper;

public class Log {

	/**
	 * Inherited by threads started after set(); write() prints its String.valueOf for THREAD_LOCAL
	 * items, and threadLocalSelected() matches it against the include and exclude prefixes.
	 */
	private static InheritableThreadLocal threadLocale = new InheritableThreadLocal();


	/**
	 * Higher values are more verbose: a message is written when debugLevel is at least its level,
	 * so OFF (-1) suppresses even ERROR.
	 */
	public static final int OFF = -1;
	public static final int ERROR = 0;
	public static final int WARN = 1;
	public static final int INFO = 2;
	public static final int DEBUG = 3;


	////////////////////////////////////////////////////////
	//Config properties 
	private final static String DIRECTORY = "logs";
	/**
	 * 255 spaces used as a padding source by String.copyValueOf; every pad width in write() and
	 * log(String) must stay within this length.
	 */
	public static char[] blancs = new char[255];
	/**
	 * Parsed format items in output order, rebuilt by buildLogLineDefinitionArray and iterated by
	 * write() and log(String).
	 */
	private static List  logLine = new ArrayList();
	/**
	 * When true, log() captures a stack trace so class and method items and class filters can find
	 * the caller; format items and class-level selection set it.
	 */
	public static boolean callStackNeeded = false;
	public static boolean classLevelSelection = false;
	public static boolean threadLocalSelection = false;
	/**
	 * Starts at ERROR, so level-checked messages issued during class initialisation, before load()
	 * runs, are written only at ERROR level.
	 */
	public static int debugLevel = ERROR;
	public static boolean PrintErrorStackTrace = true;
	public static ArrayList includePaths = new ArrayList();
	public static ArrayList excludePaths = new ArrayList();
	public static ArrayList includeThreadLocals = new ArrayList();
	public static ArrayList excludeThreadLocals = new ArrayList();
	public static Properties prop = new Properties();
	private static FileListener fileListener = null;
	private static File file = null;
	/**
	 * Starts true and is cleared by load(); afterwards only FileListener sets it. While it is
	 * true, classSelected and threadLocalSelected let everything through.
	 */
	private static boolean reloadProperties = true;
	private static boolean currentSettingsLoadedFromFile = false;
	private static String appDir;

	/**
	 * getMethodInfo reads this many stack trace lines: the Throwable header, the frame that built
	 * the trace, the public entry point, and then normally the caller.
	 */
	private static int stackLevel = 4;



	/**
	 * Runs before the second static block, so a format exists when load() first writes through
	 * log(String); load(Properties) replaces it when a properties file is found.
	 */
	static
	{
		for (int x=0;x<blancs.length; x++) blancs[x] = ' ';

		// Default log line is: "[%{MESSAGETYPE}%] %{TIME}% - %{METHOD_COMPACT2}%: %{MESSAGE}%
		Log.buildLogLineDefinitionArray("[%{MESSAGETYPE}%] %{TIME}% - %{METHOD_COMPACT2}%: %{MESSAGE}%");
	}

	public static void setThreadLocale(Object value)
	{
		threadLocale.set(value);
	}

	/**
	 * The argument is ignored; returns the current thread's value, possibly inherited from the
	 * parent thread.
	 */
	public static Object getThreadLocale(Object value)
	{
		return threadLocale.get();
	}

	private static Logger defaultLogger = new Logger()
	{
		// System.err and System.out are looked up on each call, so after fileLogger has redirected
		// them these lines also go to its files.
		public void error(String message){System.err.println(message);}
		public void out(String message){System.out.println(message);}
	};

	private static Logger fileLogger = new Logger()
	{
		// Streams installed by the previous call, kept only so the next call can close them.
		private PrintStream errorStream = null;
		private PrintStream outStream = null;

		public void error(String message)
		{
			try {
				// Every message opens a new append stream on the file and installs it as
				// System.err, so later System.err output also goes to this file; the stream
				// installed before is closed.
				FileOutputStream fos = new FileOutputStream(logRoot+"/"+appDir+"/"+appDir+".system.error.log",true);
				PrintStream ps = new PrintStream(fos);	  
				System.setErr(ps);
				// The new stream is installed before the old one is closed, so System.err does not
				// refer to a closed stream between the two steps.
				if (errorStream != null) errorStream.close();
				errorStream = ps;
				System.err.println(message);
			} catch (FileNotFoundException fnf) {
				fnf.printStackTrace();
			}

		}

		public void out(String message)
		{
			try {
				// Same scheme as error(): with logRoot "logs" and appDir "myapp" this appends to
				// logs/myapp/myapp.system.out.log, installs the stream as System.out and then
				// closes the previous one.
				FileOutputStream fos = new FileOutputStream(logRoot+"/"+appDir+"/"+appDir+".system.out.log",true);
				PrintStream ps = new PrintStream(fos);
				System.setOut(ps);
				if (outStream != null) outStream.close();
				outStream = ps;
				System.out.println(message);
			} catch (FileNotFoundException fnf) {
				fnf.printStackTrace();
			}
		}
	};

	/**
	 * Current sink; load(Properties) reassigns it on every load or reload, overriding setConsole
	 * and setLogger.
	 */
	private static Logger logger = defaultLogger; 

	/**
	 * The logger is reset to the default first, so if the object lacks a public toConsole(String)
	 * or toError(String), the NoSuchMethodException propagates and the default stays in place.
	 */
	public static void setConsole(Object _object) throws NoSuchMethodException
	{
		logger = defaultLogger;
		if (_object != null)
		{
			logger = new ConsoleLogger(_object);
		}
	}

	/**
	 * Changes the static sink for all callers; null restores the console logger.
	 */
	public void setLogger(Logger _logger)
	{
		if (_logger!=null)
		{
			logger = _logger;
		}
		else
		{
			logger = defaultLogger;
		}
	}

	static class ConsoleLogger implements Logger
	{
		/**
		 * One shared argument array; synchronizing on it keeps another thread from replacing
		 * msg[0] between the store and the reflective call.
		 */
		private Object[] msg = new Object[1];
		private final static Class[] parameterTypes = new Class[] {String.class};
		Method toError;
		Method toConsole;
		Object console;

		public ConsoleLogger(Object obj) throws NoSuchMethodException
		{
			console = obj;
			toConsole = obj.getClass().getMethod("toConsole",parameterTypes);
			toError = obj.getClass().getMethod("toError",parameterTypes);
		}

		public void error(String message)
		{
			synchronized(msg)
			{
				msg[0] = message;
				// Failures of the reflective call, including exceptions thrown by the console
				// method, are printed here rather than passed to the caller.
				try{toError.invoke(console,msg);}catch(Exception e){e.printStackTrace();}
			}
		}

		public void out(String message)
		{
			synchronized(msg)
			{
				msg[0] = message;
				try{toConsole.invoke(console,msg);}catch(Exception e){e.printStackTrace();}
			}
		}
	}

	/**
	 * The anonymous loggers read this when they write, not when they are created, so declaring it
	 * after them does not affect them.
	 */
	private static String logRoot;

	static
	{
		try
		{
			logRoot = new WebSphereHelper().getLogFilePath();
			// debugLevel is still ERROR at this point, so this info and the warn below produce no
			// output.
			Log.info(logRoot);
		}
		catch(Throwable t)
		{
			Log.warn(t.getMessage());
			// Any Throwable from the helper puts logs under "logs", relative to the working
			// directory.
			logRoot = DIRECTORY;
		}

		// Must run after logRoot is set, since load() creates logRoot/appDir.
		load();
	}

	private static void load()
	{
		// Default level when no properties file exists; with a file, load(Properties) replaces it
		// and leaves INFO only when InfoLevel has an unrecognised value.
		debugLevel = INFO;
		InputStream ip  = Log.class.getClassLoader().getResourceAsStream("jeeLog.properties");

		if (ip == null)
		{
			// log(String) skips level checks, so this notice is written whatever the level.
			Log.log("No \"jeeLog.properties\" found. Log class wil use default values");
			// Cleared on every path so write() does not retry load() for each message.
			reloadProperties = false;
		}	
		else
		{
			try        
			{
				prop.clear();
				prop.load(ip);

				// Resolves the file from the resource URL; FileListener and getAppDir both work on
				// this File.
				file = new File(Log.class.getClassLoader().getResource("jeeLog.properties").getFile()); 

				// Exceptions from here on, such as a path with too few segments, reach the catch
				// below and the settings are not applied.
				appDir = getAppDir(file);

				// A failed mkdirs only logs a notice; loading continues.
				if(!new File(logRoot+"/"+appDir).exists()) 
				{
					boolean success = (new File(logRoot+"/"+appDir)).mkdirs();
					if(!success)
					{
						Log.log("Problem loading jeeLog.properties");
					}
				}
				// currentSettingsLoadedFromFile is set only after load(prop) returns without
				// throwing.
				load(prop);
				reloadProperties = false;
				currentSettingsLoadedFromFile = true;
			}
			catch (Exception e)
			{        
				Log.log("Problem loading jeeLog.properties");
				reloadProperties = false;
			}        
			finally
			{
				try{ip.close();}catch(Exception e){}
			}
		}  		 
	}

	/**
	 * Returns the fifth segment from the end of the path: for
	 * /x/myapp/war/WEB-INF/classes/jeeLog.properties that is myapp. Fewer than five segments give
	 * a negative index and an ArrayIndexOutOfBoundsException.
	 */
	private static String getAppDir(File file) 
	{
		String path = file.getAbsolutePath();
		// Backslashes are turned into slashes so Windows paths split the same way.
		path = path.replace('\\', '/');
		String[] parentsStrArr = path.split("/");

		return parentsStrArr[parentsStrArr.length-5];
	}

	/**
	 * True while a FileListener is polling, that is, when the last load found a Wait value and an
	 * existing file.
	 */
	public static boolean dynamicReloadingActive()
	{
		return fileListener != null;
	}

	public static boolean currentSettingsLoadedFromFile()
	{
		return currentSettingsLoadedFromFile;
	}

	/**
	 * Load properties for the properties object.
	 * @param   prop    - Properties object with the configuration to be used from now on.
	 */
	public static synchronized void setProperties(Properties prop)
	{
		Log.log("load properties");
		// Removing Wait from the caller's object makes load(prop) stop any running FileListener,
		// so later file changes do not replace settings given in code.
		prop.remove("Wait");
		load(prop);
		currentSettingsLoadedFromFile = false;
		reloadProperties = false;
	}

	private static void load(Properties prop)
	{
		String property;

		// Wait is a polling interval in milliseconds for Thread.sleep. It is honoured only when a
		// properties file was found and exists; otherwise any running listener is stopped.
		property = prop.getProperty("Wait","").trim();

		if (!property.equals("") && file != null && file.exists()) 
		{
			try
			{
				// A non-numeric Wait throws NumberFormatException, which is printed; the rest of
				// the settings still load.
				long w = Long.parseLong(property);

				// A listener that is already running keeps its thread and uses the new interval
				// from its next sleep.
				if (fileListener==null)
					fileListener = new FileListener(file,w);
				else
					fileListener.wait = w;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (fileListener != null)
		{
			fileListener.stop();
			fileListener = null;
		}

		//Set debug level.
		String _debugLevel = prop.getProperty("InfoLevel", "ERROR");
		_debugLevel = _debugLevel.trim();
		// These flags are cleared before the format is rebuilt, so that
		// buildLogLineDefinitionArray and the filter lists below can set them again; clearing them
		// afterwards would lose callStackNeeded for METHOD or CLASS items.
		callStackNeeded = false;
		classLevelSelection = false;
		threadLocalSelection = false;

		// An unrecognised InfoLevel matches none of these and keeps the previous debugLevel, for
		// example DEBUG after FileListener forced it.
		if (_debugLevel.equalsIgnoreCase("OFF"))
		{
			debugLevel = OFF;
		}
		if (_debugLevel.equalsIgnoreCase("ERROR"))
		{
			debugLevel = ERROR;
		}
		if (_debugLevel.equalsIgnoreCase("WARN"))
		{
			debugLevel = WARN;
		}
		if (_debugLevel.equalsIgnoreCase("INFO"))
		{
			debugLevel = INFO;
		}
		if (_debugLevel.equalsIgnoreCase("DEBUG"))
		{
			debugLevel = DEBUG;
		}

		// Any value other than FALSE, in any case, enables stack traces.
		PrintErrorStackTrace = !(prop.getProperty("PrintErrorStackTrace", "TRUE").trim()).equalsIgnoreCase("FALSE");

		// Default log line is: "[%{MESSAGETYPE}%\t] [%{TIMESTAMP}%] - %{MESSAGE}%
		 Log.buildLogLineDefinitionArray(prop.getProperty("LineDefinition", "[%{MESSAGETYPE}%\t] [%{TIMESTAMP}%] - %{MESSAGE}%"));


		// Lists are semicolon-separated prefixes: "com.x;org.y" gives two entries. A class or
		// thread-local value matches when it starts with one of them, so "com.x" also matches
		// "com.xyz.Foo".
		StringTokenizer includesClasses = new StringTokenizer(prop.getProperty("IncludePathList", ""), ";");
		StringTokenizer excludesClasses = new StringTokenizer(prop.getProperty("ExcludePathList", ""), ";");
		StringTokenizer includesThreadLocals = new StringTokenizer(prop.getProperty("IncludeThreadLocalList", ""), ";");
		StringTokenizer excludesThreadLocals = new StringTokenizer(prop.getProperty("ExcludeThreadLocalList", ""), ";");

		String next;
		// Cleared first so a reload replaces the lists instead of adding to them.
		includePaths.clear();
		excludePaths.clear();
		includeThreadLocals.clear();
		excludeThreadLocals.clear();

		while(includesClasses.hasMoreTokens())
		{
		  next = includesClasses.nextToken();
		  
		  if (!next.equals(""))
		  {
			includePaths.add(next);
		  }
		}

		while(excludesClasses.hasMoreTokens())
		{
		  next = excludesClasses.nextToken();
		  
		  if (!(next.equals("")))
		  {
			excludePaths.add(next);
		  }
		}

		while(includesThreadLocals.hasMoreTokens())
		{
		  next = includesThreadLocals.nextToken();
		  
		  if (!next.equals(""))
		  {
			includeThreadLocals.add(next);
		  }
		}

		while(excludesThreadLocals.hasMoreTokens())
		{
		  next = excludesThreadLocals.nextToken();
		  
		  if (!(next.equals("")))
		  {
			excludeThreadLocals.add(next);
		  }
		}

		// Class filtering needs the caller's class, so it also forces a call stack.
		if (includePaths.size()>0 || excludePaths.size()>0)
		{
			classLevelSelection = true;
			callStackNeeded = true;		
		}

		if (includeThreadLocals.size()>0 || excludeThreadLocals.size()>0)
		{
			threadLocalSelection = true;
		}

		String logProp = prop.getProperty("Logger", "DEFAULT").trim();

		// Only the exact upper-case value FILE selects fileLogger; anything else, including
		// "file", falls back to the console logger.
		if (logProp.equals("FILE"))
		{
			logger = fileLogger;
			// Makes sure logRoot/appDir exists before fileLogger opens its files there.
			new File(logRoot+"/"+appDir).mkdirs();
		}
		else
		{
			logger = defaultLogger;
		}
	  }

	/**
	 * Parses "[%{MESSAGETYPE}%] %{TIME}%" into literal "[", code 7, literal "] ", code 2 and a
	 * final empty literal. Item names are trimmed and case-insensitive, and unknown names are
	 * dropped. A "%{" without a closing "}%" ends parsing and discards the rest. It only ever sets
	 * callStackNeeded, so a caller that needs it cleared must clear it first, as load(Properties)
	 * does.
	 */
	public static synchronized void buildLogLineDefinitionArray(String lineDefinition) {
		logLine.clear();
		int x, y;
		// Each format item is stored as a numeric type code, rendered in write()
		while(true)
		{
			x = lineDefinition.indexOf("%{");
			if (x<0)
			{
				// Geen format types meer gevonden, voeg de rest string toe.
				logLine.add(new Type(lineDefinition));
				break;
			}
			y = lineDefinition.indexOf("}%",x);
			if (y<0)
			{
				break;
			}
			if (x!=0)
			{
				logLine.add(new Type(lineDefinition.substring(0, x)));
			}
			String lineItem = lineDefinition.substring(x+2, y).trim();
			// The remainder after "}%" becomes the next text to scan, so literals and items
			// alternate until no "%{" is left.
			lineDefinition=lineDefinition.substring(y+2);
			if (lineItem.equalsIgnoreCase("CLASS"))
			{
				logLine.add(new Type(4));
				callStackNeeded=true;
				continue;
			}
			if (lineItem.equalsIgnoreCase("DATE"))
			{
				logLine.add(new Type(1));
				continue;
			}
			if (lineItem.equalsIgnoreCase("MESSAGE"))
			{
				logLine.add(new Type(6));
				continue;
			}
			if (lineItem.equalsIgnoreCase("MESSAGETYPE"))
			{
				logLine.add(new Type(7));
				continue;
			}
			if (lineItem.equalsIgnoreCase("METHOD"))
			{
				logLine.add(new Type(5));
				callStackNeeded=true;
				continue;
			}
			if (lineItem.equalsIgnoreCase("TIME"))
			{
				logLine.add(new Type(2));
				continue;
			}
			if (lineItem.equalsIgnoreCase("TIMESTAMP"))
			{
				logLine.add(new Type(3));
				continue;
			}
			if (lineItem.equalsIgnoreCase("THREAD"))
			{
				logLine.add(new Type(12));
				continue;
			}
			if (lineItem.equalsIgnoreCase("THREAD_LOCAL"))
			{
				logLine.add(new Type(14));
				continue;
			}
			if (lineItem.equalsIgnoreCase("CLASS"))
			{
				logLine.add(new Type(4));
				callStackNeeded=true;
				continue;
			}
			if (lineItem.equalsIgnoreCase("CLASS_COMPACT"))
			{
				logLine.add(new Type(9));
				callStackNeeded=true;
				continue;
			}
			if (lineItem.equalsIgnoreCase("TIME_MS"))
			{
				logLine.add(new Type(8));
				continue;
			}
			if (lineItem.equalsIgnoreCase("METHOD_COMPACT1"))
			{
				logLine.add(new Type(10));
				callStackNeeded=true;
				continue;
			}
			if (lineItem.equalsIgnoreCase("METHOD_COMPACT2"))
			{
				logLine.add(new Type(11));
				callStackNeeded=true;
				continue;
			}
		}
	}

	/**
	 * Test if output for error log is at this moment available
	 * @return	a <code>boolean</code> true if output available, false if not
	 */
	public static boolean error()
	{
		// The level is checked first, so logable() and its stack trace run only for enabled
		// levels.
		return debugLevel >= ERROR && logable(ERROR);
	}

	/**
	 * Test if output for warn log is at this moment available
	 * @return	a <code>boolean</code> true if output available, false if not
	 */
	public static boolean warn()
	{
		return debugLevel >= WARN && logable(WARN);
	}

	/**
	 * Test if output for info log is at this moment available
	 * @return	a <code>boolean</code> true if output available, false if not
	 */
	public static boolean info()
	{
		return debugLevel >= INFO && logable(INFO);
	}

	/**
	 * Test if output for debug log is at this moment available
	 * @return	a <code>boolean</code> true if output available, false if not
	 */
	public static boolean debug()
	{
		return debugLevel >= DEBUG && logable(DEBUG);
	}
	/**
	 * Repeats log()'s filters without writing anything. Thread-local selection applies only above
	 * ERROR. The trace taken here has logable, the level check method and then the caller as its
	 * frames, which is what getMethodInfo expects. If the class lookup throws, only ERROR passes.
	 */
	private static boolean logable(int level)
	{

		// Error-level messages are never filtered by thread-local selection.
		if (threadLocalSelection && level>ERROR && !threadLocalSelected())
			return false;

		if (classLevelSelection)
		{
			try
			{

				StringWriter sw = new StringWriter();
				new Throwable().printStackTrace(new PrintWriter(sw));
				String callStack = sw.toString();
				if (classSelected(getClassName(callStack)))
				{
					return true;
				}
				else
					return false;
			}
			catch (Exception e)
			{
				if (level==ERROR)
					return true;
				else 
					return false;
			}
		}

		return true;
	}


	/**
	 * Returns false only when a filter rejects the message. An exception thrown here, such as a
	 * failed caller lookup for class selection, makes it write "TYPE: message" unformatted and
	 * still return true; error(Exception) uses the result to decide on the stack trace.
	 */
	private static boolean log(int level, String type, String message)
	{

		if (threadLocalSelection && level>ERROR && !threadLocalSelected())
			return false;

		String callStack = null;
		try 
		{

			// The trace is taken here so its frames are the Throwable header, log, the public
			// method and then the caller, matching stackLevel.
			if (callStackNeeded)
			{				
				StringWriter sw = new StringWriter();
				new Throwable().printStackTrace(new PrintWriter(sw));
				callStack = sw.toString();
			}

			if (classLevelSelection)
			{
				if (!classSelected(getClassName(callStack))) return false;
			}

			// ERROR goes to the sink's error channel, and every other level goes to its normal
			// output.
			if (level==ERROR)
				error(type,callStack,message);
			else
				out(type,callStack,message);

			return true;
		} 
		catch (Exception e)
		{
			String msg = type+": "+message;

			if (level==ERROR)
				if (logger !=null)
					logger.error(msg);
				else System.err.println(msg);
			else
				if (logger !=null)
					logger.out(msg);
				else System.out.println(msg);

			return true;
		}
	}

	/**
	 * Used for error reporting.
	 * @param e	- Exception.
	 */
	public static void error(Exception e)
	{
		// OFF skips everything, including the stack trace.
		if (debugLevel<ERROR) return;

		Throwable t;

		if (log(ERROR,"ERROR",getMessage(e)) && PrintErrorStackTrace)
		{
			// Unwraps nested InvocationTargetExceptions so the printed trace is the one thrown
			// inside the reflectively called method.
			for (t = e;t instanceof InvocationTargetException;t = ((InvocationTargetException)t).getTargetException()); 
			// printStackTrace writes to System.err; with the FILE logger, the error write just
			// above installed its file as System.err, so the trace lands in the same file.
			t.printStackTrace();
		}
	}

	/**
	 * Used for error reporting.
	 * @param message	- Error message to be logged.
	 */
	public static void error(String message) 
	{ 
		if (debugLevel>=ERROR)
			log(ERROR,"ERROR",message);
	}

	/**
	 * Used for warning reporting.
	 * @param message	- Warning message to be logged.
	 */
	public static void warn(String message) 
	{ 
		if (debugLevel>=WARN) 
			log(WARN,"WARN",message);
	}

	/**
	 * Used for normal logging purposes you wanna keep.
	 * @param message	- Information message to be logged.
	 */
	public static void info(String message) 
	{ 
		if (debugLevel>=INFO)
			log(INFO,"INFO",message);
	}

	/**
	 * Used for debugging purposes you don't wanna use after development.
	 * @param message	- Debug message to be logged.
	 */
	public static void debug(String message) 
	{ 
		if (debugLevel>=DEBUG) 
			log(DEBUG,"DEBUG",message);
	}

	/**
	 * Writes a formatted message to the normal output of the current logger.
	 * @param message	- Information message to be logged.
	 */
	private static void out(String type, String callStack, String message) 
	{
		write(type,callStack,message,false);
	}

	/**
	 * Writes a formatted message to the error output of the current logger.
	 * @param message	- Error message to be logged.
	 */
	private static void error(String type, String callStack, String message) 
	{
		write(type,callStack,message,true);
	}

    /**
     * Synchronized so messages and a triggered reload do not interleave. Each format item is
     * rendered in its own try, so one failing item does not drop the line, and only the first
     * failure is kept in ex.
     */
    private static synchronized void write(String messagetype,String callStack,String message,boolean error)
    {

    	// A pending reload from FileListener is applied before formatting, so this message already
    	// uses the new format and sink.
    	if (reloadProperties) load();

    	StringBuffer buffer = new StringBuffer();
		Iterator iterator = logLine.iterator();
		Exception ex = null;

		while(iterator.hasNext())
		{
			Type typeObj = (Type)iterator.next();

			int type =  typeObj.getType();

			switch (type)
			{

			case 0: // STRING
				try{buffer.append(typeObj.getString());}catch(Exception e){if (ex==null) ex=e;}
				break;

			case 1: // DATE
				try{buffer.append(new java.sql.Date(System.currentTimeMillis()).toString());}catch(Exception e){if (ex==null) ex=e;}
				break;

			case 2: // TIME
				try{buffer.append(new java.sql.Time(System.currentTimeMillis()).toString());}catch(Exception e){if (ex==null) ex=e;}
				break;

			case 3: // TIMESTAMP
				try
				{
					String ts = new java.sql.Timestamp(System.currentTimeMillis()).toString();
					buffer.append(ts);
					// Padded to at least 21 characters so shorter timestamps keep the following
					// columns aligned.
					buffer.append(String.copyValueOf(blancs,0,Math.max(0,21-ts.length())));
				}catch(Exception e){if (ex==null) ex=e;}
				break;

			case 4: // CLASS
				try
				{
					buffer.append(getClassName(callStack));
				}catch(Exception e){if (ex==null) ex=e;}

				break;

			case 5: // METHOD
				try
				{
					buffer.append(getMethodInfo(callStack));
				}catch(Exception e){if (ex==null) ex=e;} 
				break;


			case 6: // MESSAGE
				try{buffer.append(message);}catch(Exception e){if (ex==null) ex=e;}
				break;

			case 7: // MESSAGETYPE
				try
				{
					buffer.append(messagetype);
					// Padded to 7 characters: "INFO" gets three spaces and "ERROR" two.
					buffer.append(String.copyValueOf(blancs,0,Math.max(0,7-messagetype.length())));
				}catch(Exception e){if (ex==null) ex=e;}
				break;

			case 8: // TIME_MS
				try
				{
					String ts = new java.sql.Timestamp(System.currentTimeMillis()).toString();
					// Keeps the part after the space, the time of day; a 12-character value such
					// as 12:00:00.123 gets no padding.
					String tsms = ts.substring(ts.indexOf(' ')+1);
					buffer.append(tsms);
					buffer.append(String.copyValueOf(blancs,0,12-tsms.length()));
				}catch(Exception e){if (ex==null) ex=e;}
				break;

			case 9: // CLASS_COMPACT
				try
				{
					String cn=getClassName(callStack);
					// Drops the package: "com.x.Foo" becomes "Foo".
					buffer.append(cn.lastIndexOf('.')<0?cn:cn.substring(cn.lastIndexOf('.')+1));
				}catch(Exception e){if (ex==null) ex=e;}

				break;

			case 10: // METHOD_COMPACT1
				try
				{
						// From "com.x.Foo.bar(Foo.java:12)" this builds "com.x.Foo.bar(12)";
						// without a colon, as in "(Native Method)", it builds "com.x.Foo.bar()".
						String md = getMethodInfo(callStack);
						int x = md.indexOf(":");
						buffer.append(
							md.substring(0, md.indexOf("(")+1)
							+(x>0?md.substring(x+1):")")
							);
				}catch(Exception e){if (ex==null) ex=e;} 
				break;

			case 11: // METHOD_COMPACT2
				try
				{
						String md = getMethodInfo(callStack);
						String cn = getClassName(callStack);
						String cnc = cn.lastIndexOf('.')<0?cn:cn.substring(cn.lastIndexOf('.')+1);
						int x = md.indexOf(":");
						String mdc1 = md.substring(0, md.indexOf("(")+1)
								+(x>0?md.substring(x+1):")");
						// Starting at the short class name turns "com.x.Foo.bar(12)" into
						// "Foo.bar(12)", which is then padded to 40 characters.
						String mdc2 = mdc1.substring(mdc1.indexOf(cnc));
						buffer.append(mdc2);
						buffer.append(String.copyValueOf(blancs,0,Math.max(0,40-mdc2.length())));
				}catch(Exception e){if (ex==null) ex=e;} 
				break;

			case 12: // THREAD
				try
				{
					String ts = Thread.currentThread().getName();
					buffer.append(ts);
					// Thread names are padded to 11 characters; longer names are kept whole.
					buffer.append(String.copyValueOf(blancs,0,Math.max(0,11-ts.length())));
				}catch(Exception e){if (ex==null) ex=e;}
				break;

			case 14: // THREAD_LOCAL
				try
				{
					Object o = threadLocale.get();
					// With no thread-local value, the item is 11 spaces.
					String ts = (o==null?"":String.valueOf(o));
					buffer.append(ts);
					buffer.append(String.copyValueOf(blancs,0,Math.max(0,11-ts.length())));
				}catch(Exception e){if (ex==null) ex=e;}
				break;
			}
		}

		// If an item failed, the caller frames are appended instead of printing the exception. The
		// search finds the line break that ends the last line mentioning this class (both indexOf
		// calls stop at that same break) and appends everything after it. Success clears ex; with
		// no call stack, ex is kept.
		if (ex!=null)
		{
			try
			{
				String name = Log.class.getName();

				int x;
				if (callStack != null)
				if ((x = callStack.lastIndexOf(name))>-1)
				if ((x = callStack.indexOf("\n",x))>-1)
				if ((x = callStack.indexOf("\n",x))>-1)
				{
					buffer.append(callStack.substring(x));
					ex = null;
				}
			} catch(Exception x)
			{
			}
		}
		if (error)
			logger.error(buffer.toString());
		else
			logger.out(buffer.toString());

		//Print exception if thrown.
		if (ex!=null && error)
		{
			ex.printStackTrace();
		}
    }

	/**
	 * Skips to line stackLevel, then past any further lines containing "nl.quarara.jeelog.Log"
	 * after '/' is rewritten to '.'. It cuts "\tat com.x.Foo.bar(Foo.java:12)" down to
	 * "com.x.Foo.bar(Foo.java:12)": text after the first ')' is dropped, then everything up to the
	 * space before the first dot. With fewer lines it uses the last line read.
	 */
	private static String getMethodInfo(String callStack)
	{
		StringTokenizer tk = new StringTokenizer(callStack,"\n");
		String str = " ";

		int x=0;
		while(tk.hasMoreTokens() && x++<stackLevel)
			str = tk.nextToken();

		while ((str = str.replace('/','.')).indexOf("nl.quarara.jeelog.Log")>=0 && tk.hasMoreTokens())
		{
			str = tk.nextToken();
		}

		str = str.trim();
		x = str.indexOf(')');
		if (x>0)
			str = str.substring(0,x+1);

		x = str.indexOf('.');
		if (x>0)
			if ((x = str.lastIndexOf(' ',x))>0)
				str = str.substring(x+1);

		return str;
	}

	/**
	 * Cuts at the last dot before the '(' (or else before the last space, or the end):
	 * "com.x.Foo.bar(Foo.java:12)" gives "com.x.Foo". A string without such a dot makes substring
	 * throw, which the callers catch.
	 */
	private static String getClassName(String callStack)
	{
		
		String methodInfo = getMethodInfo(callStack);
		int x = methodInfo.lastIndexOf("(");
		if(x<0) x = methodInfo.lastIndexOf(" ");
		if(x<0) x = methodInfo.length();
		return methodInfo.substring(0,methodInfo.lastIndexOf(".",x));
		
	}

	/**
	 * A class passes when it starts with some include prefix (if any are set) and with no exclude
	 * prefix. With include "com.x" and exclude "com.x.internal", "com.x.Foo" passes but
	 * "com.x.internal.Bar" does not.
	 */
	private static synchronized boolean classSelected(String className)
	{
		if (reloadProperties) 
			return true;

		if (includePaths.size() > 0)
		{
			boolean include = false;
			for (int i=0; i<includePaths.size(); i++)
			{
				if (className.startsWith((String)includePaths.get(i)))
				{
					include = true;
					break;
				}
			}
			if (!include)
				return false;
		}

		if (excludePaths.size() > 0)
		{
			boolean exclude = false;
			for (int i=0; i<excludePaths.size(); i++)
			{
				if (className.startsWith((String)excludePaths.get(i)))
				{
					exclude = true;
					break;
				}
			}
			if (exclude)
				return false;
			else
				return true;
		}

		return true;

	}

	/**
	 * Same include-then-exclude prefix test, on String.valueOf of the thread-local value. A null
	 * value fails when include prefixes exist and passes when only exclude prefixes do.
	 */
	private static synchronized boolean threadLocalSelected()
	{
		if (reloadProperties) return true;

		Object o = threadLocale.get();

		if (includeThreadLocals.size() > 0)
		{
			if (o==null) return false;

			boolean include = false;

			String tl = String.valueOf(o);

			for (int i=0; i<includeThreadLocals.size(); i++)
			{
				if (tl.startsWith((String)includeThreadLocals.get(i)))
				{
					include = true;
					break;
				}
			}
			if (!include)
				return false;
		}

		if (excludeThreadLocals.size() > 0)
		{
			if (o==null) return true;

			boolean exclude = false;

			String tl = String.valueOf(o);

			for (int i=0; i<excludeThreadLocals.size(); i++)
			{
				if (tl.startsWith((String)excludeThreadLocals.get(i)))
				{
					exclude = true;
					break;
				}
			}
			if (exclude)
				return false;
			else
				return true;
		}

		return true;
	}

	/**
	 * Writes a message of type LOG to the normal output, without level checks
	 * and without call stack information.
	 * @param message	- Information message to be logged.
	 */
	private static void log(String message)
	{
		// Items that need a call stack, a thread or a thread-local value have no case here and are
		// left out. MESSAGETYPE is the unpadded word LOG, and a failing item is silently skipped.
		StringBuffer buffer = new StringBuffer();
		Iterator iterator = logLine.iterator();


		while(iterator.hasNext())
		{
			Type typeObj = (Type)iterator.next();

			int type =  typeObj.getType();

			switch (type)
			{

			case 0: // STRING
				try{buffer.append(typeObj.getString());}catch(Exception e){}
				break;

			case 1: // DATE
				try{buffer.append(new java.sql.Date(System.currentTimeMillis()).toString());}catch(Exception e){}
				break;

			case 2: // TIME
				try{buffer.append(new java.sql.Time(System.currentTimeMillis()).toString());}catch(Exception e){}
				break;

			case 3: // TIMESTAMP
				try
				{
					String ts = new java.sql.Timestamp(System.currentTimeMillis()).toString();
					buffer.append(ts);
					buffer.append(String.copyValueOf(blancs,0,Math.max(0,21-ts.length())));
				}catch(Exception e){}
				break;


			case 6: // MESSAGE
				try{buffer.append(message);}catch(Exception e){}
				break;

			case 7: // MESSAGETYPE
				try{buffer.append("LOG");}catch(Exception e){}
				break;

			case 8: // TIME_MS
				try
				{
					String ts = new java.sql.Timestamp(System.currentTimeMillis()).toString();
					String tsms = ts.substring(ts.indexOf(' ')+1);
						buffer.append(tsms);
					buffer.append(String.copyValueOf(blancs,0,12-tsms.length()));
				}catch(Exception e){}
				break;
			}
		}
		// logger is initialised before the static block that calls load(), so this also works
		// during class loading.
		logger.out(buffer.toString());
	}

	private static String getShortClassName(Object obj)
	{
		String path = obj.getClass().getName();
		int x;

		if ((x = path.lastIndexOf('.'))==-1)
			return path;
		else
			return path.substring(x+1);
	}

	/**
	 * An IOException with message "disk full" gives "IOException: disk full"; a null message
	 * appears as "null".
	 */
	private static String getMessage(Exception e)
	{
		return getShortClassName(e)+": "+ e.getMessage();
	}


	/**
	 * Polls the properties file's modification time on its own thread; it only flags a reload, and
	 * write() does the loading under the class lock.
	 */
	static class FileListener implements Runnable
	{
		private File file = null;
		private long lastmodified = 0;
		/**
		 * Read before every sleep, so an interval set by load(Properties) takes effect after the
		 * current sleep.
		 */
		public long wait;
		/**
		 * Cleared by stop(); the thread notices only after its current sleep ends.
		 */
		public boolean active = true;

		public FileListener(File _file, long _wait)
		{
			super();
			this.file = _file;
			this.wait = _wait;

			Thread listener = new Thread(this);
			// Daemon, so the polling thread does not keep the JVM running.
			listener.setDaemon(true);
			listener.start();
		}

		public void stop()
		{
			active = false;
		}

		public void run()
		{
			// Written only when debugLevel is at least INFO and the filters pass.
			Log.info("Start listening on file "+file.getPath()+" for changes every "+wait+" milliseconds.");

			// Runs until stop() clears active. The first pass only records the modification time;
			// later changes set reloadProperties so the next write re-reads the file, and
			// debugLevel DEBUG lets that write get through the level checks.
			while( Thread.currentThread().isAlive() && active )
			{
				if( file.lastModified() > lastmodified )
				{
					if (lastmodified!=0)
					{
						Log.info("File "+file.getPath()+" changed.");
						// Until the reload runs, classSelected and threadLocalSelected return true, so
						// class and thread-local filtering is off in between.
						reloadProperties = true;
						debugLevel = DEBUG;
					}
					lastmodified = file.lastModified();
				}

				try
				{
					// An interrupt is printed and polling continues.
					Thread.sleep( wait );
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			Log.info("End listening on file "+file.getPath()+" for changes");
		}
	}
}
