package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import sun.plugin.viewer.context.IExplorerAppletContext;

/**
 * Stand-in for the applet's host, a browser's Java plug-in (Netscape's, or Internet Explorer's
 * with -ie), which no registry serves. It does the browser's part only: it loads the applet
 * Call, gives it its name=value parameters, this stub and this context, calls init() and start(),
 * shows it in a window sized to it, and calls stop() and destroy() when the window closes.
 * showDocument prints the URL and the target window that a browser would open it in.
 *
 *   java host.AppletHost [-ie] CallId=42 server=localhost:8080 protocol=http ...
 */
public class AppletHost implements AppletStub, AppletContext {
	private final Applet applet;
	private final Map<String, String> parameters = new HashMap<>();
	private final Map<String, InputStream> streams = new HashMap<>();
	private final Frame frame = new Frame("Call");
	private boolean active = false;

	public AppletHost(Applet applet, String[] parameters) {
		this.applet = applet;
		for (String parameter : parameters) {
			int pos = parameter.indexOf('=');
			this.parameters.put(parameter.substring(0, pos), parameter.substring(pos + 1));
		}
		applet.setStub(this);
	}

	public static void main(String[] args) throws Exception {
		Applet applet = (Applet) Class.forName("Call").getDeclaredConstructor().newInstance();
		if (args.length > 0 && args[0].equals("-ie")) {
			new IExplorerAppletContext(applet, Arrays.copyOfRange(args, 1, args.length)).open();
		} else {
			new AppletHost(applet, args).open();
		}
	}

	/** Starts the applet in its window; closing the window stops and destroys it. */
	public void open() {
		frame.add(applet);
		applet.init();
		applet.start();
		active = true;
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				active = false;
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
	}

	public boolean isActive() {
		return active;
	}

	/** The page and the code base are both the folder that holds the applet's class. */
	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new URL(applet.getClass().getResource(applet.getClass().getSimpleName() + ".class"), ".");
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return name.equals(parameters.get("name")) ? applet : null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.out.println("AppletHost.showDocument: " + url + " in window " + target);
	}

	public void showStatus(String status) {
		System.out.println("AppletHost.showStatus: " + status);
	}

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
