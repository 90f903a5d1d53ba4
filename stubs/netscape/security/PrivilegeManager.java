package netscape.security;

/**
 * Stand-in for Netscape's Java security API, part of the browser that hosts the applet.
 * A JVM without a security manager has nothing to grant, so asking for a privilege does nothing.
 */
public class PrivilegeManager {
	public static void enablePrivilege(String privilege) {
	}
}
