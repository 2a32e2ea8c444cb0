package nl.quarara.jeelog;

/**
 * Receives the formatted lines of Log. Set one with <code>new Log().setLogger(logger)</code>.
 */
public interface Logger
{
	/**
	 * Writes a line of error level.
	 * @param message	- Formatted line.
	 */
	public void error(String message);

	/**
	 * Writes a line of any other level.
	 * @param message	- Formatted line.
	 */
	public void out(String message);
}
