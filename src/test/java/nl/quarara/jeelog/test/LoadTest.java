package nl.quarara.jeelog.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What Log does when it loads; each test loads Log afresh in a class loader of its own, with
 * a jeeLog.properties laid out as in a deployed web app.
 */
public class LoadTest extends PrintedTest
{
	/**
	 * Under target, so a build clean removes it too.
	 */
	private static final File WORK = new File("target/jeelog-load");
	private static final File ROOT = new File(WORK, "profile");

	@Before
	public void enterWebSphere() throws IOException
	{
		// Leftover log files of an earlier run would otherwise add lines to the files the tests
		// read.
		delete(WORK);
		// Log reads the log root when its class loads, so this must be set before load.
		System.setProperty("user.install.root", ROOT.getPath());
	}

	@After
	public void leaveWebSphere()
	{
		// Cleared so later tests in the same JVM do not appear to run in WebSphere.
		System.clearProperty("user.install.root");
	}

	private static void delete(File file) throws IOException
	{
		File[] children = file.listFiles();
		// listFiles gives null for a plain or missing file, which ends the recursion.
		for (int i=0; children!=null && i<children.length; i++)
			delete(children[i]);
		Files.deleteIfExists(file.toPath());
	}

	private static File settingsFile(String app)
	{
		// Log names its folder after the .ear folder in this path: app shop gives logs/shop.ear,
		// and no app gives null.
		return new File(WORK, app+".ear/web.war/WEB-INF/classes/jeeLog.properties");
	}

	private static void write(File file, String settings) throws IOException
	{
		file.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(file);
		// ISO-8859-1 is the encoding Properties reads from a byte stream.
		fos.write(settings.getBytes("ISO-8859-1"));
		fos.close();
	}

	/** Loads Log afresh; with settings, from the classes folder of the web app <app>.ear. */
	private static Class load(String app, String settings) throws Exception
	{
		URL[] path = {new File("target/classes").toURI().toURL()};
		if (settings != null)
		{
			write(settingsFile(app), settings);
			path = new URL[] {path[0], settingsFile(app).getParentFile().toURI().toURL()};
		}
		// The parent skips the application class path, so each load gets a new Log with fresh
		// static state and only this settings folder.
		ClassLoader loader = new URLClassLoader(path, ClassLoader.getSystemClassLoader().getParent());
		// True runs Log's static setup, which reads the settings now.
		return Class.forName("nl.quarara.jeelog.Log", true, loader);
	}

	private static Object call(Class log, String name) throws Exception
	{
		return log.getMethod(name).invoke(null);
	}

	private static void call(Class log, String name, Object argument) throws Exception
	{
		// Looks up the method by the argument's exact runtime class, such as String or Properties.
		log.getMethod(name, new Class[] {argument.getClass()}).invoke(null, new Object[] {argument});
	}

	private static String read(File file) throws IOException
	{
		// Log ends lines with the platform separator; turned into \n for comparison.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8").replace(System.lineSeparator(), "\n");
	}

	/** The file applies, and Logger=FILE writes under WebSphere's log root. */
	@Test
	public void fileSettingsAndFileOutputUnderWebSphere() throws Exception
	{
		Class log = load("shop", "InfoLevel=INFO\nLogger=FILE\nLineDefinition=%{MESSAGE}%\n");
		call(log, "info", "written");
		call(log, "debug", "hidden");
		call(log, "error", "failed");
		assertEquals(Boolean.TRUE, call(log, "currentSettingsLoadedFromFile"));
		// Linux only: /proc/self/fd lists the open descriptors of this process.
		int open = new File("/proc/self/fd").list().length;
		call(log, "info", "again");
		call(log, "info", "and again");
		assertEquals("each message's stream is closed by the next", open, new File("/proc/self/fd").list().length);
		File dir = new File(ROOT, "logs/shop.ear");
		assertEquals("written\nagain\nand again\n", read(new File(dir, "shop.ear.system.out.log")));
		assertEquals("failed\n", read(new File(dir, "shop.ear.system.error.log")));
	}

	/** Outside WebSphere the application folder is made under logs in the working directory. */
	@Test
	public void outsideWebSphereTheRootIsLogs() throws Exception
	{
		System.clearProperty("user.install.root");
		File dir = new File("logs/local.ear");
		delete(dir);
		load("local", "InfoLevel=INFO\n");
		assertTrue(dir.isDirectory());
		delete(dir);
		// Removes logs only when empty.
		new File("logs").delete();
	}

	/**
	 * Without the file, Log says so and logs at INFO in the default line; with
	 * no application, Logger=FILE set in code writes under the folder null.
	 */
	@Test
	public void withoutFileDefaultsApply() throws Exception
	{
		Class log = load(null, null);
		call(log, "info", "at info");
		call(log, "debug", "at debug");
		String[] lines = printedText().split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].matches("\\[LOG\\] \\d\\d:\\d\\d:\\d\\d - : No \"jeeLog.properties\" found. Log class wil use default values"));
		// Default line: level padded to seven characters, time, caller and message.
		assertTrue(lines[1], lines[1].matches("\\[INFO   \\] \\d\\d:\\d\\d:\\d\\d - \\w+\\.\\w+\\(.*\\) *: at info"));

		Properties settings = new Properties();
		settings.setProperty("Logger", "FILE");
		settings.setProperty("InfoLevel", "INFO");
		settings.setProperty("LineDefinition", "%{MESSAGE}%");
		call(log, "setProperties", settings);
		call(log, "info", "to the file");
		assertEquals("to the file\n", read(new File(ROOT, "logs/null/null.system.out.log")));
	}

	/**
	 * With Wait a change to the file applies from the next message, and a key taken out
	 * has its default again; setProperties stops it.
	 */
	@Test
	public void changedFileIsApplied() throws Exception
	{
		Class log = load("watched", "InfoLevel=INFO\nWait=20\nLineDefinition=%{MESSAGE}%\n");
		assertEquals(Boolean.TRUE, call(log, "dynamicReloadingActive"));
		// Waits at most 250 × 20 ms = 5 s for the watcher to start.
		for (int i=0; i<250 && !printed.toString().contains("Start listening"); i++)
			Thread.sleep(20);
		Thread.sleep(200);
		File file = settingsFile("watched");
		write(file, "InfoLevel=DEBUG\nWait=20\n");
		// A second later, so the change shows even where file times round to whole seconds.
		file.setLastModified(file.lastModified()+1000);
		// Polls until InfoLevel=DEBUG applies, again at most 5 s.
		for (int i=0; i<250 && !Boolean.TRUE.equals(call(log, "debug")); i++)
			Thread.sleep(20);
		call(log, "debug", "after");
		// LineDefinition left the file, so the default line is back.
		assertTrue(printedText(), printedText().matches("(?s).*\\[DEBUG  \t\\] \\[[^]]*\\] - after\n"));

		// Empty settings in code stop the watcher.
		call(log, "setProperties", new Properties());
		assertEquals(Boolean.FALSE, call(log, "dynamicReloadingActive"));
		assertEquals(Boolean.FALSE, call(log, "currentSettingsLoadedFromFile"));
	}
}
