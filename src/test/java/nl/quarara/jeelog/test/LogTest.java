package nl.quarara.jeelog.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import nl.quarara.jeelog.Log;
import nl.quarara.jeelog.Logger;

import org.junit.After;
import org.junit.Test;

/**
 * What Log does by its settings in code, through its public calls.
 */
public class LogTest extends PrintedTest
{
	/**
	 * Raw lists of the lines the capture logger got: err at error level, out at any other.
	 */
	private final List out = new ArrayList();
	private final List err = new ArrayList();

	private final Logger capture = new Logger()
	{
		public void error(String message){err.add(message);}
		public void out(String message){out.add(message);}
	};

	/** A caller in a class of its own, for class selection. */
	static class Quiet
	{
		/**
		 * A nested class of its own, so the caller is LogTest$Quiet, which ExcludePathList names.
		 */
		static boolean info(String message)
		{
			Log.info(message);
			return Log.info();
		}
	}

	/** A console object as setConsole takes it. */
	public static class Console
	{
		/**
		 * Log takes toConsole and toError by name; an object without them is refused.
		 */
		public List lines = new ArrayList();
		public void toConsole(String message){lines.add("out "+message);}
		public void toError(String message){lines.add("err "+message);}
	}

	private static Properties properties(String settings) throws IOException
	{
		Properties prop = new Properties();
		prop.load(new StringReader(settings));
		return prop;
	}

	/** Applies the settings with setProperties, then captures the lines that follow. */
	private void configure(String settings) throws IOException
	{
		Log.setProperties(properties(settings));
		// After setProperties, which puts the default logger back.
		new Log().setLogger(capture);
		// setProperties writes a line of its own; these clears drop it.
		out.clear();
		err.clear();
		printed.reset();
	}

	@After
	public void reset()
	{
		// Log's state is static, so each test must leave no thread-local value or own logger
		// behind.
		Log.setThreadLocale(null);
		new Log().setLogger(null);
	}

	/** Each level writes when InfoLevel allows it; an unknown InfoLevel keeps the level. */
	@Test
	public void levels() throws IOException
	{
		// Lower case is accepted.
		configure("InfoLevel=warn\nLineDefinition=%{MESSAGETYPE}%|%{MESSAGE}%");
		Log.error("e");
		Log.warn("w");
		Log.info("i");
		Log.debug("d");
		assertEquals(Arrays.asList(new String[] {"ERROR  |e"}), err);
		// The level name is padded to seven characters.
		assertEquals(Arrays.asList(new String[] {"WARN   |w"}), out);
		assertTrue(Log.error() && Log.warn());
		assertFalse(Log.info() || Log.debug());

		// An unknown level leaves WARN from the settings before.
		configure("InfoLevel=LOUD");
		assertTrue(Log.warn());
		assertFalse(Log.info());

		configure("InfoLevel=OFF");
		Log.error("e");
		assertFalse(Log.error());
		assertEquals(0, err.size());
	}

	/** An exception is written by short class name, with the innermost target's trace. */
	@Test
	public void exceptions() throws IOException
	{
		configure("LineDefinition=%{MESSAGE}%");
		Log.error(new InvocationTargetException(new InvocationTargetException(new IOException("disk full"))));
		// The outer exception is named, with its null message; the trace printed is the innermost
		// one's.
		assertEquals(Arrays.asList(new String[] {"InvocationTargetException: null"}), err);
		assertTrue(printed.toString().startsWith("java.io.IOException: disk full"));

		configure("LineDefinition=%{MESSAGE}%\nPrintErrorStackTrace=FALSE");
		Log.error(new IOException("disk full"));
		assertEquals(Arrays.asList(new String[] {"IOException: disk full"}), err);
		assertEquals(0, printed.size());
	}

	/** Every item of the line definition, literal text between them. */
	@Test
	public void lineLayout() throws IOException
	{
		configure("InfoLevel=INFO\nLineDefinition=<%{CLASS}%|%{CLASS_COMPACT}%|%{METHOD}%|%{METHOD_COMPACT1}%|%{METHOD_COMPACT2}%|%{THREAD}%|%{THREAD_LOCAL}%|%{MESSAGE}%|%{MESSAGETYPE}%>");
		Log.setThreadLocale("tl");
		Log.info("hi");
		String at = "nl.quarara.jeelog.test.LogTest.lineLayout";
		String line = "<nl.quarara.jeelog.test.LogTest|LogTest|"+at+"(LogTest.java:NN)|"+at+"(NN)|"
			+"LogTest.lineLayout(NN) *|"+Thread.currentThread().getName()+" *|tl *|hi|INFO   >";
		// Escapes regex characters first, then lets NN match any line number.
		assertTrue((String)out.get(0), ((String)out.get(0)).matches(line.replaceAll("[.()|$]", "\\\\$0").replaceAll("NN", "\\\\d+")));

		// Changes only the line definition; the capture logger stays.
		Log.buildLogLineDefinitionArray("%{DATE}% %{TIME}% %{TIMESTAMP}%|%{TIME_MS}%|%{UNKNOWN}%.");
		Log.info("");
		// \1 requires the same time in TIMESTAMP and TIME_MS; UNKNOWN writes nothing.
		assertTrue((String)out.get(1), ((String)out.get(1)).matches("\\d{4}-\\d\\d-\\d\\d (\\d\\d:\\d\\d:\\d\\d) \\d{4}-\\d\\d-\\d\\d \\1\\.\\d+ *\\|\\1\\.\\d+ *\\|\\."));
	}

	/** Settings in code apply, and are not from the file. */
	@Test
	public void configurationInCode() throws IOException
	{
		configure("InfoLevel=DEBUG\nLineDefinition=(%{MESSAGE}%)");
		Log.debug("d");
		assertEquals(Arrays.asList(new String[] {"(d)"}), out);
		assertFalse(Log.currentSettingsLoadedFromFile());
	}

	/** Include prefixes admit callers, exclude prefixes inside them drop some again. */
	@Test
	public void classSelection() throws IOException
	{
		// Semicolons separate prefixes; $ names the nested class.
		configure("InfoLevel=INFO\nLineDefinition=%{MESSAGE}%\nIncludePathList=org.other;nl.quarara.jeelog.test\nExcludePathList=nl.quarara.jeelog.test.LogTest$Quiet");
		Log.info("kept");
		assertTrue(Log.info());
		assertFalse(Quiet.info("dropped"));
		assertEquals(Arrays.asList(new String[] {"kept"}), out);

		// No prefix matches this class, so even errors are dropped.
		configure("IncludePathList=org.other");
		Log.error("dropped");
		assertFalse(Log.error());
		assertEquals(0, err.size());
	}

	/** Thread-local values select lines, are inherited by new threads, and pass errors. */
	@Test
	public void threadLocalSelection() throws Exception
	{
		// Prefixes: userA and userX1 match user, and userX1 also matches userX.
		configure("InfoLevel=INFO\nLineDefinition=%{MESSAGE}%\nIncludeThreadLocalList=user\nExcludeThreadLocalList=userX");
		Log.setThreadLocale("userA");
		assertEquals("userA", Log.getThreadLocale(null));
		Log.info("a");
		Thread child = new Thread()
		{
			// Runs with the userA value inherited from the parent thread.
			public void run(){Log.info("child");}
		};
		child.start();
		child.join();
		Log.setThreadLocale("userX1");
		Log.info("x");
		// Errors pass despite the exclusion.
		Log.error("x error");
		Log.setThreadLocale(null);
		// No value matches no include prefix, so the line is dropped.
		Log.info("none");
		assertEquals(Arrays.asList(new String[] {"a", "child"}), out);
		assertEquals(Arrays.asList(new String[] {"x error"}), err);
	}

	/** A console object gets the lines; one without its methods leaves the default logger. */
	@Test
	public void console() throws Exception
	{
		configure("InfoLevel=INFO\nLineDefinition=%{MESSAGE}%");
		Console console = new Console();
		Log.setConsole(console);
		Log.info("i");
		Log.error("e");
		assertEquals(Arrays.asList(new String[] {"out i", "err e"}), console.lines);
		try
		{
			Log.setConsole(new Object());
			fail();
		}
		catch (NoSuchMethodException expected)
		{
		}
		// The failed setConsole left the default logger, which prints to System.out.
		Log.info("default");
		assertEquals("default\n", printedText());
	}

	/** An own logger gets the lines until null or the settings put the default back. */
	@Test
	public void ownLogger() throws IOException
	{
		configure("InfoLevel=INFO\nLineDefinition=%{MESSAGE}%");
		Log.info("own");
		new Log().setLogger(null);
		Log.info("default");
		new Log().setLogger(capture);
		Log.setProperties(properties("InfoLevel=INFO\nLineDefinition=%{MESSAGE}%"));
		Log.info("configured");
		// load properties reaches the own logger, as setProperties writes it before restoring the
		// default.
		assertEquals(Arrays.asList(new String[] {"own", "load properties"}), out);
		assertEquals("default\nconfigured\n", printedText());
	}
}
