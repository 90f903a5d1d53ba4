package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for Netscape's bridge from Java to the page's JavaScript, part of the browser that
 * hosts the applet. The applet's window only prints the scripts it is given to evaluate.
 */
public class JSObject {
	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object eval(String script) {
		System.out.println("JSObject.eval: " + script);
		return null;
	}
}
