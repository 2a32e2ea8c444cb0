package nl.quarara.websphere;

/**
 * Bridge to the WebSphere application server that the application runs in.
 */
public class WebSphereHelper
{
	/**
	 * Gives WebSphere's default log root: the folder <code>logs</code> under the server
	 * profile's root, which WebSphere hands its JVM as the system property user.install.root.
	 * @return	the log folder of the server
	 * @throws IllegalStateException when the code does not run in WebSphere
	 */
	public String getLogFilePath()
	{
		String root = System.getProperty("user.install.root");
		// Null outside WebSphere; the tests clear it to act as such.
		if (root == null)
		{
			throw new IllegalStateException("Not running in WebSphere: system property user.install.root is not set");
		}
		// Forward slash even on Windows, where Java accepts it: root /opt/profile gives
		// /opt/profile/logs.
		return root+"/logs";
	}
}
