package sun.plugin.viewer.context;

import java.applet.Applet;

import host.AppletHost;

/**
 * Stand-in for Internet Explorer's Java plug-in: the host stand-in under the name of that
 * plug-in's applet context, by which Call.init tells that it runs in Internet Explorer.
 */
public class IExplorerAppletContext extends AppletHost {
	public IExplorerAppletContext(Applet applet, String[] parameters) {
		super(applet, parameters);
	}
}
