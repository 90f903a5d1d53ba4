/**
 * The applet's version: the release that ChatClient prints, and the release with its load
 * (build) number that Call.init prints.
 */
public class Version {
	private static final String VERSION = "1.0";
	private static final String LOAD = "1";

	public static String getVersion() {
		return VERSION;
	}

	public static String getLoad() {
		return VERSION + " load " + LOAD;
	}
}
