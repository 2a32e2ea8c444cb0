package nl.quarara.jeelog.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;

/**
 * Sends System.out and System.err of each test to one buffer, and puts the runner's streams
 * back after it.
 */
public abstract class PrintedTest
{
	/**
	 * Taken when JUnit builds the instance, before capture swaps the streams.
	 */
	private final PrintStream stdout = System.out;
	private final PrintStream stderr = System.err;
	protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void capture()
	{
		// Autoflush, so each println is in printed before a test reads it.
		PrintStream buffer = new PrintStream(printed, true);
		System.setOut(buffer);
		// One buffer keeps the order of output and error lines.
		System.setErr(buffer);
	}

	/** What the test printed so far, with \n ending each line. */
	protected String printedText()
	{
		return printed.toString().replace(System.lineSeparator(), "\n");
	}

	@After
	public void restore()
	{
		System.setOut(stdout);
		System.setErr(stderr);
	}
}
