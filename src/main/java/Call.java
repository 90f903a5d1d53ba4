/*
 * Runs an applet that lets an agent watch and take part in one call through a server the code
 * calls Mona, using either a direct socket or a polling client. init reads the page parameters,
 * builds the AWT panel and starts a reader thread; run connects, sends the monitor request and
 * loops, sending each incoming line to the handler for its one-letter command (leg status, user
 * message, end of monitoring, error). Outgoing traffic goes through sendMessage, so chat text,
 * pushed URLs, screen shots and hang-ups all share the one connection picked by connect. endcall
 * takes the session down and clears readThread, which is what makes the read loop stop.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

/**
 * Acts as Observer of the chat window, as Runnable for the read loop, and as listener for its own
 * buttons and follow-me check box, so all of these handlers share the fields below.
 */
public class Call extends Applet implements Observer, Runnable, ActionListener, ItemListener {
	/**
	 * Sent by connect as "M <callId>" before anything else; in polling mode it goes out under id
	 * "0" and later polls use the call id.
	 */
	private static final String MONITOR_REQUEST = "M";
	/**
	 * A line starting "L" is handed to legCommand with the command letter and its space removed.
	 */
	private static final String LEG_CMD        = "L";	// Leg command from Mona
	/**
	 * Used both ways: incoming lines starting "U" go to userMessage, and sendUserMessage prefixes
	 * every outgoing chat or URL with it.
	 */
	private static final String USER_MSG       = "U";   // User - user message (URL or chat) from Mona
	private static final String ENDMONITOR     = "E";	// End this monitoring session
	private static final String ENDCALL        = "H";	// Hang up the call

	private static final String STARTCHAT      = "C";	// Start chat session
	/**
	 * The run loop ends the call only when this letter comes with INVALID_REQUEST or
	 * INVALID_CALL_ID as its message.
	 */
	private static final String ERROR          = "F"; // Error has occured

	//
	// Monitorable commands
	//

	private static final String CHAT           = "C";
	/**
	 * Shares the letter "U" with USER_MSG; inside a user message it marks a URL payload such as
	 * "U^^address^^frame^^frame".
	 */
	private static final String URL            = "U";

	//
	// Not Monitorable commands
	//

	private static final String BRIDGE         = "B";
	/**
	 * Both BRIDGE and VERSION are logged and skipped by the run loop.
	 */
	private static final String VERSION        = "W";

	//
	// Error messages from Mona
	//

	// The monitor request is malformed or unsupported

	private static final String INVALID_REQUEST    = "INVALID_MONITOR_REQUEST";

	// The callid sent to Mona failed the key test

	private static final String INVALID_CALL_ID    = "INVALID_CALL_ID_TO_MONITOR";

	//
	// Status indications
	//

	private static final String CONNECT       = "C";	// Connected
	/**
	 * Compared with the second token of a leg command; a match ends the call through endcall.
	 */
	private static final String DISCONNECT    = "D";	// Disconnected
	/**
	 * Compared with the third token of a leg command, for a leg other than this call's own; a
	 * match enables the buttons.
	 */
	private static final String MESSAGE_CAPABLE    = "U";	// Message capable

	//
	// Status indication for the PushTextChat button
	//

	private static final String CHATON     = "on";
	private static final String CHATOFF    = "off";
	private static final String CHATONLY   = "only";

	//
	// Other stuff
	//

	private static final int VB_SOCK_TIMEOUT           = 1000;
	/**
	 * The direct socket always uses this port; connect tries it twice before falling back to
	 * polling.
	 */
	private static final int DIRECT_SERVER_PORT        = 4200;
	/**
	 * Kept as a string because it is passed straight to the PollingClient constructor.
	 */
	private static final String POLLING_SERVER_PORT    = "4000";
	/**
	 * Appended to the call id, minus any leading "-", to name the browser window that showURL
	 * targets, so each call gets its own window.
	 */
	private static final String VB_WINDOW_NAME         = "VB_OUTPUT";

	/**
	 * Raised by one before each screen shot so that every upload from this call gets a distinct
	 * file name.
	 */
	private int screenShotCount = 0;
	private String urlHome;
	
	/**
	 * Set only from the "polling" parameter; the mode actually used is held in direct, because
	 * connect can fall back to polling when the socket fails.
	 */
	private boolean isPolling              = false;  // true = polling, false = direct
	/**
	 * Decides whether the netscape.security privilege calls and the JavaScript status line are
	 * tried; they are skipped when this is true.
	 */
	private boolean isInternetExplorer     = false;  // True if we are I/E rather than Netscape, false otherwise.
	/**
	 * With true, paint draws nothing of its own and the text setters write to separate fields;
	 * with false, the old painted layout is used.
	 */
	private boolean useNewUI               = true;  // true = component layout, false = painted layout
	/**
	 * Must be non-empty: showURL and the screen capture read its first character to strip a
	 * leading "-".
	 */
	public  String  callId;                          // The call to monitor
	private String userWebPage;                      // user's initial URL
	/**
	 * Cleared when the "interact" parameter is "false"; the button enable and disable methods then
	 * do nothing.
	 */
	public boolean isInteract = true;
	/**
	 * Written only by connect, then read by sendMessage, read, endcall and run to choose between
	 * the socket and clientConn.
	 */
	private boolean direct     = true;               // direct = true, polling = false

	/**
	 * Opened with a 1000 ms read timeout, so a blocked readLine in run throws
	 * InterruptedIOException each second and the loop can check readThread again.
	 */
	private Socket sock;                             // Socket used in Mona direct comm.
	private BufferedReader input;					 // Input from Mona
	private DataOutputStream output;				 // Output to Mona
	/**
	 * The run loop continues only while this field still points at the running thread; endcall
	 * sets it to null to stop the loop.
	 */
	private Thread readThread;                       // The worker behind the scenes
	/**
	 * Created in run after connect; followMeClicked and endcall use it.
	 */
	private FollowMeMonitor followThread;            // read from follow me window
	private boolean userWebPageExists = true;

	/**
	 * Used only when direct is false; endcall stops it and sets it to null.
	 */
	private PollingClient clientConn;                // Connection to Mona in polling mode
	/**
	 * Created lazily by openChatWindow, so the start-chat command is sent once per call.
	 */
	private ChatClient chat;                         // The chat window


	public final int CallHeight = 140;                    // Standard size of the call window
	public final int CallWidth = 640;
	public final int CallSmall = 54;

	private MediaTracker tracker;                    // Track the loading images
	/**
	 * Once true, waitForImage and oldPaint stop waiting on the tracker.
	 */
	public boolean doneLoading  = false;             // True if done loading
	private static int lastTrackerID = 0;
	private int currentTrackerID;             // my ID
	Image backgroundImage;                           // the background image
	private Color orangeColor = new Color(0xff, 0x99, 0);
	private Color blueColor = new Color(0x00, 0x33, 0x66);
	private Color redColor = new Color(0xcc, 0x33, 0x00);
	String remoteId             = "";
	/**
	 * The three defaults below fill the caller, phone and URL fields until leg commands and the
	 * user page parameter replace them.
	 */
	String userName = LocalizedResource.getString("ids_Call_unknownName");
	String userNumber = LocalizedResource.getString("ids_Call_unknownNumber");
	String userURL = LocalizedResource.getString("ids_Call_unknownURL");
	Image standardButtonUpImage;
	Image standardButtonDownImage;
	Image standardButtonGrayImage;

	String host;
	String urlFileName;
	String urlDirectory;
	String appDir;
	String publicHostname;
	String protocol;

	public final int MAX_LINES = 50;
	public final int MAXURL = 100;
	String[] urlnamearr = new String[MAXURL];
	String[] urlarr = new String[MAXURL];
	int urlcnt = 0;
	int urlnamecnt = 0;
	public int callid = 0;
	public String callkey;
	private TextField pushtf;
	private TextField statustf;
	/**
	 * Read by no method shown here; the call's end state is carried by readThread and direct.
	 */
	boolean hung = false;
	String url;
	/**
	 * Set to false when the reader thread starts and to true by stop.
	 */
	private boolean stopped = false;

	/**
	 * Built in init from the component's toString and put in front of every log line, so output
	 * from several applets can be told apart.
	 */
	private String instName = "";

	private VDivider v1;
	private VDivider v2;
	private Panel leftPanel;

	private Panel leftButtons;

	private ImageButton textChatButton;
	private ImageButton screenShotButton;
	private ImageButton helpButton;

	private Panel leftLabels;

	private Label textChatLabel;
	private Label screenShotLabel;
	private Label helpLabel;

	private Panel rightPanel;

	private Checkbox followCheck;

	private Panel rightButtons;

	private ImageButton hangupButton;
	private ImageButton blackballButton;

	private Panel rightLabels;

	private Label hangupLabel;
	private Label blackballLabel;

	private Panel callerPanel;

	private HDivider divider;

	private Panel detailsPanel;

	private Label callerLabel;
	private TextField callerTextField;
	private Label phoneLabel;
	private TextField phoneTextField;

	private Panel urlPanel;

	private Label connectedFromLabel;
	private TextField urlTextField;
	private Button viewUsersUrlButton;

	/**
	 * Set by shutdown; destroy exits the VM only when this is true.
	 */
	private boolean monitorWindowClosed = false;

	/** Initializes the Applet */

	public void init() {
		// AWT toString has the form "Call[name,x,y,...]", so the text between '[' and the first
		// ',' is the component name; for "Call[panel0,0,0,...]" this gives "Call.panel0".
		instName = "Call." + toString().substring(toString().indexOf('[') + 1, toString().indexOf(','));
		System.out.println("\n>Call.init(): " + instName);
		System.out.println("Call class, version " +  Version.getLoad());

		callId = getParameter("CallId");
		host = getParameter("server");
		urlDirectory = getParameter("url_directory");
		urlFileName = getParameter("url_filename");
		appDir = getParameter("app_dir");
		publicHostname = getParameter("publicHostname");
		protocol = getParameter("protocol");
		String polling = getParameter("polling");
		if (polling != null && polling.equals("true")) {
			isPolling = true;
		}

		String interact = getParameter("interact");

		System.out.println(instName + ".init: checking interact parameter " + interact);

		if (interact != null && interact.equals("false")) {
			isInteract = false;
			System.out.println(instName + ".init: Disabling data exchange features");
		}

		userWebPage = getParameter("userWebPage");
		// A missing value, an empty value or "NONE" all mean there is no starting page; initThread
		// then disables the view button rather than showing a page.
		if (userWebPage == null || (userWebPage.equals("NONE")) || userWebPage.equals("")) {
			userWebPageExists = false;
		}
		// launchBrowser and the screen capture build executable and file paths from appDir, so it
		// must not be empty.
		if ((appDir == null) || (appDir.equals(""))) {
			// The application directory was not passed as a parameter;
			// fall back to the default install location.

			appDir = "C:\\Program Files\\Vendor\\Multimedia Contact Center Agent Notification";
			System.out.println("call.init: application directory missing from Web page - set to " + appDir);
		}

		System.out.println(instName + ".init: Call id = " + callId);
		System.out.println(instName + ".init: Host ip = " + host);
		System.out.println(instName + ".init: Public ip = " + publicHostname);

		try {
			// The browser is recognised from the class name of the applet context; only the three
			// prefixes listed count as Internet Explorer.
			String context = getAppletContext().toString();
			if (context.startsWith("com.ms.applet")
			|| context.startsWith("sun.plugin.viewer.context.IExplorerAppletContext")
			|| context.startsWith("sun.plugin.ocx.ActiveXApplet")) {
				isInternetExplorer = true;
				System.out.println(context + ": init: Browser is Internet Explorer.");
			} else {
				isInternetExplorer = false;
				System.out.println(context + ": init: Browser is NOT Internet Explorer.");
			}
		} catch (Exception e) {
			// Most likely "not Netscape" since it can't fetch the context.
			// However, if it is an unknown context, it may be an I-E emulator,
			// so assume I-E if we can't find out otherwise.
			isInternetExplorer = true;
			System.out.println("init: Exception fetching applet context - assuming we are in IE: '" + e + "'");
		}

		// Set up GUI components
		allocateGUI();
		// The components must exist and be laid out before initThread, because the reader thread
		// and setURLString write to these fields.
		buildGUI();

		initThread();
	}

	/**
	 * Only creates the components; buildGUI adds them to the layout and registers the listeners.
	 * All five image buttons share one image, which is loaded from the code base.
	 */
	public void allocateGUI() {
		v1 = new VDivider();
		v2 = new VDivider();
		leftPanel = new Panel();
		leftButtons = new Panel();
		Image image = getImage("topup.gif", this);
		textChatButton = new ImageButton(image);
		screenShotButton = new ImageButton(image);
		helpButton = new ImageButton(image);
		leftLabels = new Panel();
		textChatLabel = new Label(LocalizedResource.getString("idb_Call_textChatButton"));
		screenShotLabel = new Label(LocalizedResource.getString("idb_Call_screenShotButton"));
		helpLabel = new Label(LocalizedResource.getString("idb_Call_helpButton"));
		rightPanel = new Panel();
		followCheck = new Checkbox(LocalizedResource.getString("idb_Call_followCheck"));
		rightButtons = new Panel();
		hangupButton = new ImageButton(image);
		blackballButton = new ImageButton(image);
		rightLabels = new Panel();
		hangupLabel = new Label(LocalizedResource.getString("idb_Call_hangupButton"));
		blackballLabel = new Label(LocalizedResource.getString("idb_Call_blackballButton"));
		callerPanel = new Panel();
		divider = new HDivider();
		detailsPanel = new Panel();
		callerLabel = new Label(LocalizedResource.getString("idd_Call_callerLabel"));
		callerTextField = new TextField(15);
		phoneLabel = new Label(LocalizedResource.getString("idd_Call_phoneLabel"));
		phoneTextField = new TextField(15);
		urlPanel = new Panel();
		connectedFromLabel = new Label(LocalizedResource.getString("idd_Call_connectedFromLabel"));
		urlTextField = new TextField(40);
		viewUsersUrlButton = new Button(LocalizedResource.getString("idb_Call_viewUsersUrlButton"));
	}

	/**
	 * Loads the image synchronously: the MediaTracker waits on id 0 before returning, so the
	 * caller gets a fully loaded image or, after a logged load error, one that is not complete. It
	 * returns null only when the URL is malformed.
	 */
	public Image getImage(String n, Component c) {
	Image image = null;
	try {
		URL url = new URL(getCodeBase(), n);
		image = c.getToolkit().getImage(url);
	} catch (MalformedURLException m) {
		m.printStackTrace();
		return null;
	}

	MediaTracker tracker = new MediaTracker(c);
	tracker.addImage(image, 0);
	try {
		tracker.waitForID(0);
		if (tracker.isErrorAny()) {
			System.out.println(this + ".getImage: Error loading image " + n);
		}
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	return image;
	}

	/**
	 * Lays the applet out in one row: the left buttons with their labels, a vertical divider, the
	 * follow-me check box above the hangup and block buttons, a second divider, then the caller
	 * details and URL stacked with a horizontal divider between them. A single GridBagLayout
	 * instance serves every panel.
	 */
	public void buildGUI() {
		GridBagLayout gridbag = new GridBagLayout();

		setBackground(Color.lightGray);

		leftButtons.setLayout(new GridLayout(0, 1));
		leftButtons.add(textChatButton);
		leftButtons.add(screenShotButton);
		leftButtons.add(helpButton);
		textChatButton.addActionListener(this);
		screenShotButton.addActionListener(this);
		helpButton.addActionListener(this);

		leftLabels.setLayout(new GridLayout(0, 1));
		leftLabels.add(textChatLabel);
		leftLabels.add(screenShotLabel);
		leftLabels.add(helpLabel);

		leftPanel.setLayout(new BorderLayout());
		leftPanel.add(leftButtons, "West");
		leftPanel.add(leftLabels, "Center");

		// Follow-me starts on, which matches the FollowMeMonitor default that followMeClicked
		// changes only when the box is toggled.
		followCheck.setState(true);
		followCheck.addItemListener(this);
		rightButtons.setLayout(new GridLayout(0, 1));
		rightButtons.add(hangupButton);
		rightButtons.add(blackballButton);
		hangupButton.addActionListener(this);
		blackballButton.addActionListener(this);

		rightLabels.setLayout(new GridLayout(0, 1));
		rightLabels.add(hangupLabel);
		rightLabels.add(blackballLabel);

		// Right panel: follow-me check box, buttons and labels
		rightPanel.setLayout(gridbag);
		GridBagAdder.add(rightPanel, followCheck, 0, 0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER);
		GridBagAdder.add(rightPanel, rightButtons, 0, 1, 1, 2, 0, 0, 0, GridBagConstraints.CENTER);
		GridBagAdder.add(rightPanel, rightLabels, 1, 1, 1, 2, 1, 0, 0, GridBagConstraints.WEST);

		// Caller details
		detailsPanel.setLayout(gridbag);
		GridBagAdder.setPadding(0, 0, new Insets(2, 2, 2, 2));
		GridBagAdder.add(detailsPanel, callerLabel, 0, 0, 1, 1, 0, 0, 0, GridBagConstraints.CENTER);
		GridBagAdder.add(detailsPanel, callerTextField, 1, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		GridBagAdder.add(detailsPanel, phoneLabel, 2, 0, 1, 1, 0, 0, 0, GridBagConstraints.CENTER);
		GridBagAdder.add(detailsPanel, phoneTextField, 3, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		callerTextField.setEditable(false);
		// The detail fields are read-only; the leg-command handlers fill them through
		// setCallerName and setCallString.
		callerTextField.setText(userName);
		phoneTextField.setEditable(false);
		phoneTextField.setText(userNumber);

		// Caller's URL
		urlPanel.setLayout(gridbag);
		GridBagAdder.add(urlPanel, connectedFromLabel, 0, 0, 1, 1, 0, 0, 0, GridBagConstraints.CENTER);
		GridBagAdder.add(urlPanel, urlTextField, 1, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		GridBagAdder.add(urlPanel, viewUsersUrlButton, 2, 0, 1, 1, 0, 0, 0, GridBagConstraints.CENTER);
		urlTextField.setEditable(false);
		urlTextField.setText(userURL);
		viewUsersUrlButton.addActionListener(this);

		divider.setSize(0, 2);
		callerPanel.setLayout(gridbag);
		GridBagAdder.add(callerPanel, detailsPanel, 0, 0, 1, 1, 0, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		GridBagAdder.add(callerPanel, divider, 0, 1, 1, 1, 0, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		GridBagAdder.add(callerPanel, urlPanel, 0, 2, 1, 1, 0, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);

		// Main layout
		setLayout(gridbag);
		v1.setSize(2, 0);
		v2.setSize(2, 0);

		GridBagAdder.add(this, leftPanel, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.CENTER);
		GridBagAdder.add(this, v1, 1, 0, 1, 1, 0, 1, GridBagConstraints.VERTICAL, GridBagConstraints.CENTER);
		GridBagAdder.add(this, rightPanel, 2, 0, 1, 1, 0, 0, GridBagConstraints.BOTH, GridBagConstraints.CENTER);
		GridBagAdder.add(this, v2, 3, 0, 1, 1, 0, 1, GridBagConstraints.VERTICAL, GridBagConstraints.CENTER);
		GridBagAdder.add(this, callerPanel, 4, 0, 1, 1, 1, 0, GridBagConstraints.BOTH, GridBagConstraints.WEST);
	}

	/**
	 * Starts the reader thread only when none exists, so calling it again does not open a second
	 * connection. Priority MIN_PRIORITY + 3 (4 on the standard scale) keeps the network loop below
	 * the GUI thread.
	 */
	public void initThread() {
		setStatusLine("Setting up call");

		if (readThread == null) {
			readThread = new Thread(this);
			readThread.setPriority(Thread.MIN_PRIORITY + 3);
			readThread.start();
			stopped = false;
		}

		if (userWebPageExists) {
			// setURLString also opens the page in the call's window, so the agent sees the
			// caller's page as soon as the applet starts.
			setURLString(userWebPage);
		} else {
			if (isInteract) {
				viewUsersUrlButton.setEnabled(false);
				viewUsersUrlButton.invalidate();
				viewUsersUrlButton.repaint();
			}
		}
	}

	/**
	 * Works only outside Internet Explorer: it asks for the UniversalBrowserWrite privilege and
	 * sets the parent frame's default status text through JavaScript. The text is placed unescaped
	 * inside double quotes, so a message that contains a quote breaks the script. Any failure is
	 * logged and ignored.
	 */
	private void setStatusLine(String s) {
		if (!isInternetExplorer) {
			try {
				netscape.security.PrivilegeManager.enablePrivilege("UniversalBrowserWrite");
				netscape.javascript.JSObject w = netscape.javascript.JSObject.getWindow(this);
				w.eval("parent.defaultStatus = \"" + s + "\"");
			} catch (Exception e) {
				System.out.println(instName + ".setStatusLine: Exception executing"
					+ " 'PrivilegeManager.enablePrivilege(\"UniversalBrowserWrite\")': '" + e + "'");
			}
		}
	}

	/**
	 * Waits once for the images under currentTrackerID; doneLoading is then set to true even when
	 * the wait failed, so later paints never wait again. The flag argument is not used.
	 */
	public void waitForImage(boolean flag) {
	if (!doneLoading) {
		try {
			tracker.waitForID(currentTrackerID);
		} catch (InterruptedException e) {}
		catch (Exception e) {
			System.out.println(instName + ".waitForImage: Error loading id: " + currentTrackerID
				+ ": " + e.getMessage());
			e.printStackTrace();
		}
		doneLoading = true;
	}
	}

	private void redraw() {
	invalidate();
	repaint();
	}

	/**
	 * With useNewUI set, the AWT components draw themselves and nothing is painted here.
	 */
	public void paint(Graphics g) {
		if (!useNewUI) {
			oldPaint(g);
		}
	}

	/**
	 * Draws the old layout over the background image at fixed pixel positions sized for the 640 by
	 * 140 call window; the interactive labels are left out when isInteract is false.
	 */
	public void oldPaint(Graphics g) {
		if (!doneLoading) {
			waitForImage(true);
		}
		g.drawImage(backgroundImage, 0, 0, this);
		g.setFont(new Font("Helvetica", Font.BOLD, 12));
		g.setColor(Color.black);

		if (isInteract) {
			g.drawString("Text Chat", 82, 20);
			g.drawString("Change Web Page List", 175, 20);
			g.drawString("Push Screen Shot", 340, 20);
			g.drawString("Hangup", 480, 20);
			g.drawString("Display Last Page Sent", 435, 108);
			g.drawString("Follow Me Browsing On", 435, 128);
		}
		g.drawString("Help", 590, 20);

		g.setColor(Color.white);
		if (isInteract) {
			g.drawString("Send a Web Page:", 15, 85);
			g.drawString("Current Page:", 50, 120);
		}
		g.drawString("Caller:", 85, 45);
		g.drawString("Call Made From:", 320, 45);
	}

	public void setRemoteId(String s) {
		remoteId = s;
	}

	public String getRemoteId() {
		return remoteId;
	}

	public void setStatus(String s) {
		statustf.setText(s);
	}

	/**
	 * In the old layout, the name and number share the caller field as "name;number", and the
	 * field is rewritten only when the number actually changes.
	 */
	public void setCallString(String s) {
		if (useNewUI) {
			phoneTextField.setText(s);
		} else {
			if (!userNumber.equals(s)) {
				userNumber = s;
				callerTextField.setText(userName + ";" + userNumber);
			}
		}
	}

	/**
	 * Mirrors setCallString: in the old layout a changed name rewrites the shared field with the
	 * stored number.
	 */
	public void setCallerName(String s) {
		if (useNewUI) {
			callerTextField.setText(s);
		} else {
			if (!userName.equals(s)) {
				userName = s;
				callerTextField.setText(userName + ";" + userNumber);
			}
		}
	}

	public void setURLString(String url) {
		userURL = url;
		int pos = userURL.indexOf(",");

		if (pos >= 0) {
			userURL = url.substring(0, pos);
			System.out.println("setURLString: massaging URL <" + url + "> to get <" + userURL + ">");
		}
		urlTextField.setText(userURL);
		showURL(userURL);
	}

	/**
	 * Routes each button by identity; the screen shot runs in its own thread because it starts an
	 * external program and uploads a file.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == viewUsersUrlButton) {
			showURL(userURL);
		} else if (e.getSource() == textChatButton) {
			openChatWindow();
		} else if (e.getSource() == helpButton) {
			helpClicked("Call");
		} else if (e.getSource() == screenShotButton) {
			new ScreenCapture(this).start();
		} else if (e.getSource() == hangupButton) {
			hangupCall();
		} else if (e.getSource() == blackballButton) {
			blockCaller();
		}
	}

	/**
	 * Only the follow-me check box registers this listener.
	 */
	public void itemStateChanged(ItemEvent ie) {
		if (ie.getSource() == followCheck) {
			System.out.println(instName + ".action: Follow me check box clicked");
			followMeClicked();
		}
	}

	/**
	 * Utility function - parse the host IP address from the host - we don't need
	 * any trailing port info.
	 */
	private String getHostIP(String host) {
	// Cuts at the first colon, so "server:8080" gives "server"; a host with no colon comes back
	// unchanged. host must not be null.
	String theHost;
	int pos = host.indexOf(":");
	if (pos < 0) {
		theHost = host;
	} else {
		theHost = host.substring(0, pos);
	}
	return theHost;
	}

	/**
	 * Opens the connection and sends the monitor request; both run and the recovery path in read
	 * call it. Direct mode makes two socket attempts on port 4200, and if both fail it falls back
	 * to a PollingClient on port 4000. direct records which mode won and chooses the path for all
	 * later sends and reads.
	 */
	private void connect() {
		String theHost = getHostIP(host);
		System.out.println(instName + ".connect(): Connecting to host " + theHost + " requested type is "
				+ (isPolling ? "polling" : "direct"));
		if (!isInternetExplorer) {
			try {
				System.out.println(instName + ".connect: Netscape"
					+ " PrivilegeManager.enablePrivilege(\"UniversalConnect\").");
				netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
			} catch (Exception e) {
				System.out.println(instName + ".connect: Exception executing"
					+ " 'PrivilegeManager.enablePrivilege(\"UniversalConnect\")':" + " '" + e + "'");
			}
		}

		// Starts from polling and switches to direct only when the parameter did not ask for
		// polling.
		direct = false;
		if (!isPolling) {
			direct = true;

			// Direct open connection to generic port

			try {
				sock = new Socket(theHost, DIRECT_SERVER_PORT);
				sock.setSoTimeout(VB_SOCK_TIMEOUT);
			} catch (UnknownHostException e) {
				System.out.println(instName+ ".connect: Unknown host error creating Socket: '" + e + "'");
				e.printStackTrace(System.out);
				direct = false;
			} catch (IOException e) {
				System.out.println(instName + ".connect: IOException creating Socket: '" + e + "'");
				e.printStackTrace(System.out);
				direct = false;
			}

			if (!direct) {
				// Retry the direct connection once before
				// reverting to polling mode.

				direct = true;
				try {
					sock = new Socket(theHost, DIRECT_SERVER_PORT);
					sock.setSoTimeout(VB_SOCK_TIMEOUT);
				} catch (UnknownHostException e) {
					System.out.println(instName + ".connect: 2nd time - Unknown host error creating Socket: '" + e + "'");
					direct = false;
				} catch (IOException e) {
					System.out.println(instName + ".connect: 2nd time - IOException creating Socket: '" + e +  "'");
					direct = false;
				}
			}
		}

		if (direct) {
			System.out.println(instName + ".connect: Connect type is direct");
			try {
				input = new BufferedReader(new InputStreamReader(sock
									.getInputStream()));
				output = new DataOutputStream(sock.getOutputStream());
			} catch (IOException e) {
				System.out.println(instName + ".connect:"
							+ " IOException opening input & output"
							+ " stream on socket: '" + e + "'");
				e.printStackTrace(System.out);
			}
		} else {

			System.out.println(instName + ".connect: Connect type is polling");
			clientConn = new PollingClient(theHost, POLLING_SERVER_PORT, true);
			clientConn.setId("0"); // id for the initial monitor request

		}

		// Must follow the choice of transport, because sendMessage reads direct to decide where
		// the request goes.
		sendMessage(MONITOR_REQUEST + " " + callId);
		// the call id is used for the following polls
		if (!direct) {
			// In polling mode the first request goes out under id "0" and every later poll under
			// the call id.
			clientConn.setId(callId);
		}
	}

	/**
	 * The first call creates the chat window, registers this applet as its observer and sends "C
	 * <callId>" to start the session; later calls only bring the window to the front.
	 */
	private void openChatWindow() {
		if (chat == null) {
			chat = new ChatClient(this, this);
			// In Internet Explorer with polling, the chat window is switched by noReturn.
			if (isInternetExplorer && isPolling) {
				chat.noReturn();
			}
			sendMessage(STARTCHAT + " " + callId);
		}
		chat.show();
		chat.toFront();
	}

	private void textChat(Event e) {
		openChatWindow();
	}

	/**
	 * Wraps a payload as "U <callId> all <payload>"; for example, sending a chat line "hi" gives
	 * "U 42 all C hi".
	 */
	private void sendUserMessage(String msg) {
		sendMessage(USER_MSG + " " + callId + " all " + msg);
	}

	/**
	 * Does not stop the monitor; it only makes the FollowMeMonitor ignore or watch follow-me
	 * browsing according to the box.
	 */
	private void followMeClicked() {
		if (followCheck.getState()) {
			followThread.setIgnoreFMB(false);
			System.out.println(instName + ".followMeClicked: Tracking "
							+ "FollowMeMonitor.");
		} else {
			followThread.setIgnoreFMB(true);
			System.out.println(instName + ".followMeClicked: Ignoring "
							+ "FollowMeMonitor.");
		}
	}

	/**
	 * When a reader thread exists, the page leaving the browser hangs the call up, sending the end
	 * messages before the connection closes.
	 */
	public void stop() {
		System.out.println(instName + ".stop()");
		stopped = true;
		if (readThread != null) {
			hangupCall();
		}
	}

	public void shutdown() {
		monitorWindowClosed = true;
		System.out.println("Monitor window closed!");
	}

	/**
	 * Direct mode writes the message and a newline to the socket; writeBytes sends only the low
	 * byte of each character. Polling mode asks for the UniversalConnect privilege outside
	 * Internet Explorer and hands the message to clientConn. Write errors are logged, not thrown,
	 * so a caller cannot tell whether the message went out.
	 */
	private void sendMessage(String message) {
		System.out.println(instName + ".sendMessage(String #message# '" + message + "'). Mode is"
				+ (direct ? " direct." : " polled."));

		if (direct) {
			try {
				output.writeBytes(message + "\n");
			} catch (IOException e) {
				System.out.println(instName + ".sendMessage:"
						+ " IOException writing to socket: '" + e +  "'");
				e.printStackTrace(System.out);
			}

		} else {

			if (!isInternetExplorer) {
				System.out.println(instName + ".sendMessage: Netscape"
					+ " PrivilegeManager.enablePrivilege(\"UniversalConnect\").");
				try {
					netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
				} catch (Exception e) {
					System.out.println(instName + ".sendMessage: Exception executing"
						+ " 'PrivilegeManager.enablePrivilege(\"UniversalConnect\")': '" + e +  "'");
					e.printStackTrace(System.out);
				}
			}
			clientConn.write(message);
		}
	}

	/**
	 * Reads one line in the current mode. In direct mode, end of stream comes back as
	 * INVALID_REQUEST; any exception closes the reader, reconnects (which sends the monitor
	 * request again) and tries one more plain read. A second failure also returns INVALID_REQUEST,
	 * which the run loop logs and skips.
	 */
	private String read() {
		String result = "";
		if (direct) {
			try {
				result = input.readLine();
				System.out.println(instName + ".read: mode is " + (direct ? "direct" : "polling") + " result is '" + result + "'");
				if (result != null) {
					return result;
				}
				return INVALID_REQUEST;
			} catch (Exception e1) {
				System.out.println(instName+ ".read: We got an exception on socket read: '" +  e1 + "'");
				e1.printStackTrace(System.out);
				try {
					input.close();
				} catch (Exception e3) {}

				// Reconnect and try to read once more; if that
				// fails too, report an invalid request.

				connect();
				try {
					result = basicRead();
				} catch (Exception e2) {
					result = INVALID_REQUEST;
					System.out.println(instName + ".read: Recovering - unable to do basic read: '" +  e2 + "'");
				}
			}
		} else {
			if (!isInternetExplorer) {
				System.out.println(instName + ".read: Netscape"
					+ " PrivilegeManager.enablePrivilege(\"UniversalConnect\").");
				try {
					netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
				} catch (Exception e) {
					System.out.println(instName + ".sendMessage: Exception executing"
						+ " 'PrivilegeManager.enablePrivilege(\"UniversalConnect\")': '" + e +  "'");
					e.printStackTrace(System.out);
				}
			}
			result = clientConn.read();
			System.out.println(instName + ".read: mode is " + (direct ? "direct" : "polling")
				+ " result is '" + result + "'");
		}

		return result;
	}

	/**
	 * Used only for the one retry after reconnecting; unlike read, it lets an IOException reach
	 * the caller.
	 */
	private String basicRead() throws IOException {
		String result = "";
		result = input.readLine();
		System.out.println(instName + ".basicRead: result is '" +  result + "'");
		if (result == null) {
			return INVALID_REQUEST;
		}
		return result;
	}

	/**
	 * Call hungup by applet, so end call immediately
	 */
	public void disableApplet() {
		// The empty reason gives the plain "Call completed" status line.
		System.out.println(instName + ".disableApplet()");
		endcall("");
	}

	/**
	 * Tears the session down in a fixed order: status line, buttons disabled, follow-me monitor
	 * stopped, chat ended, then the polling client stopped or the socket closed. readThread is
	 * cleared last, so a loop blocked on the socket wakes with an exception or a timeout and then
	 * finds that it is no longer the reader.
	 */
	private void endcall(String message) {
		System.out.println(instName + ".endcall(String #message# '" + message + "')");

		String statusMessage;
		if (message == null || message.length() < 1) {
			statusMessage = "Call completed";
		} else {
			statusMessage = "Call completed: " + message;
		}
		setStatusLine(statusMessage);
		disableButtons();
		if (followThread != null) {
			followThread.stop();
			followThread = null;
		}
		endChat();
		if (!direct) {
			if (clientConn != null) {
				clientConn.stop();
			}
			clientConn = null;
		} else if (sock != null) {
			try {
				sock.close();
			} catch (IOException e) {}
		}
		readThread = null;
	}

	/**
	 * Both end messages must go out before endcall, which closes the transport they are sent on.
	 */
	public void hangupCall() {
		System.out.println(instName + ".hangupCall()");
		// endcall needs to be called explicitly; in direct mode it closes the
		// socket, which ends the read in run()
		sendMessage(ENDCALL + " " + callId); // sending hangup to Mona

		sendMessage(ENDMONITOR); // Exiting on Mona
		endcall("");
	}

	/**
	 * Shows a modal dialog with two choices, permanent block (preselected) or 30 minutes. On OK it
	 * pushes the goodbye URL on the public host to the caller without opening it here; the
	 * 30-minute choice adds "&t=30" to that URL.
	 */
	public void blockCaller() {
		System.out.println(instName + ".blockCaller()");
	Container durationPanel = new Panel();
	CheckboxGroup group = new CheckboxGroup();
	Label timeLabel = new Label(LocalizedResource.getString("ids_Call_blockCaller_1"));
	Label minutesLabel = new Label(LocalizedResource.getString("ids_Call_blockCaller_30"));
	Checkbox infinite = new Checkbox("", group, true);
	Checkbox min30 = new Checkbox("", group, false);
	durationPanel.setLayout(new GridBagLayout());
	GridBagAdder.setPadding(0, 0, new Insets(2, 2, 2, 2));
	GridBagAdder.add(durationPanel, infinite, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			GridBagConstraints.CENTER);
	GridBagAdder.add(durationPanel, min30, 0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
			GridBagConstraints.CENTER);
	GridBagAdder.add(durationPanel, timeLabel, 1, 0, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.CENTER);
	GridBagAdder.add(durationPanel, minutesLabel, 1, 1, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.CENTER);
	InfoDialog d = new InfoDialog(new Frame(), LocalizedResource.getString("idd_Call_title_block"), durationPanel, InfoDialog.OK | InfoDialog.CANCEL);
	d.show();

	if (d.answer()) {
		if (min30.getState()) {
			sendURL(formatURL(protocol + "://" + publicHostname + "/ivb-cgi-bin/vb.exe?cmd=goodbye&t=30"), false);
		} else {
			sendURL(formatURL(protocol + "://" + publicHostname + "/ivb-cgi-bin/vb.exe?cmd=goodbye"), false);
		}
	}
	}

	private void callStarted() {
		setStatusLine("Call in progress");
	}

	/**
	 * Left alone when isInteract is false, so a non-interactive applet keeps its controls as they
	 * are; the help button and the view-URL button are never disabled here.
	 */
	private void disableButtons() {
		System.out.println(instName + ".disableButtons(): isInteract=" + isInteract);
		if (!isInteract) {
			return;
		}
		textChatButton.setEnabled(false);
		screenShotButton.setEnabled(false);
		followCheck.setEnabled(false);
		hangupButton.setEnabled(false);
		blackballButton.setEnabled(false);

		textChatLabel.setEnabled(false);
		screenShotLabel.setEnabled(false);
		hangupLabel.setEnabled(false);
		blackballLabel.setEnabled(false);
	}

	private void enableButtons() {
		System.out.println(instName + ".enableButtons(): isInteract=" + isInteract);
		if (!isInteract) {
			return;
		}
		textChatButton.setEnabled(true);
		screenShotButton.setEnabled(true);
		followCheck.setEnabled(true);
		hangupButton.setEnabled(true);
		blackballButton.setEnabled(true);

		textChatLabel.setEnabled(true);
		screenShotLabel.setEnabled(true);
		hangupLabel.setEnabled(true);
		blackballLabel.setEnabled(true);
	}

	/**
	 * Parse a LEG command from Mona and update the call state and caller details.
	 */
	private void legCommand(String s) {
		// Splits the message on white space into up to 20 tokens. Token 0 is a call id, 1 the
		// status type, 2 the agent status, 5 the number, 6 the URL-encoded name and 7, when
		// present, the reason.
		System.out.println(instName + ".legCommand(String #message# '" + s + "')");
		String cmds[] = new String[25];
		StringTokenizer st = new StringTokenizer(s);
		int numOfTokens = st.countTokens();
		if (numOfTokens > 0) {
			for (int i=0; i<numOfTokens && i<20; i++) {
				cmds[i] = st.nextToken();
			}
		}

		String callIdFromMona = cmds[0];
		String agentStatus = cmds[2];
		String statusType = cmds[1];
		String reason;
		if (numOfTokens > 7) {
			reason = cmds[7];
		}
		else {
			reason = "";
		}

	    // A leg with this applet's own call id drives the call state: C starts the call, D ends
	    // it, and an OTHER_ANSWER reason ends it with a message about another agent.
	    if (callIdFromMona.equals(callId)) {
	    	if (statusType.equals(CONNECT)) {
	    		callStarted();
	    	} else if (statusType.equals(DISCONNECT)) {
				endcall("");
	    	}
	    	if (reason.equals("OTHER_ANSWER")) {
				endcall("Another agent has answered the call");
	    	}
	    } else {
	    	// The first other leg seen is taken as the remote party, and its number and name fill
	    	// the details; later legs update the details only when they carry the same id.
	    	if (remoteId.equals("")) {
				remoteId = callIdFromMona;
				setCallString(cmds[5]);
				setCallerName(URLDecoder.decode(cmds[6]));
				// A number of "BROWSER" means a web callback: the call is marked started at once
				// and a user message "A" goes to the other side.
				if (cmds[5].equals("BROWSER")) {
					// In Web Callback, contact the customer
					//
					callStarted();
					// And send MONITOR_AVAILABLE message
					//
					sendUserMessage("A");
				}
	    	} else {
		    	if (remoteId.equals(callIdFromMona)) {
					setCallString(cmds[5]);
					setCallerName(URLDecoder.decode(cmds[6]));
		    	}
	    	}

		   	// Checked for every leg other than the applet's own, so any such leg marked U enables
		   	// the buttons.
		   	if (agentStatus.equals(MESSAGE_CAPABLE)) {
				enableButtons();
	        }
	    }
    }

	/**
	 * Parse the User with the command Fetch the Chat text and URL with URL.
	 */
	private void userMessage(String s) {
		System.out.println(instName + ".userMessage(String #message# '" + s + "')");
		int pos = s.indexOf(" ");
	int pos2 = s.indexOf(" ", pos + 1);

	String type = s.substring(pos2 + 1, pos2 + 2);
	String message = s.substring(pos2 + 2, s.length());

	if (type.equals(URL)) {
		int idx2 = message.indexOf("^", 1);
		String url = message.substring(idx2 + 1, message.length());
		int idx3 = url.indexOf("^", 1);
		String urlName = url.substring(idx3 + 2, url.length());
		if (idx3 == -1) {
		showURL(url);
		} else {
		showURLInFrame(url.substring(0, idx3), urlName);
		}
	} else if (type.equals(CHAT)) {
		recieveChat(message);
	}
	}

	/**
	 * Opens or raises the chat window before adding the text, so an incoming chat line always
	 * becomes visible.
	 */
	private void recieveChat(String data) {
		System.out.println(instName + ".recieveChat(String #data# '" + data + "')");
		if (chat == null) {
			openChatWindow();
		} else {
			chat.show();
			chat.toFront();
		}
		chat.putText(data);
	}

	private void endChat() {
		System.out.println(instName + ".endChat()");
		if (chat != null) {
			chat.endChat();
		}
	}

	/**
	 * Format the url for opening a Browser.
	 */
	private String formatURL(String address) {
		String newURL;
		if (address.indexOf("://") == -1) {
		newURL = protocol + "://" + address;
		} else {
		newURL = address;
		}
		return newURL;
	}

	/**
	 * Function to show URLs - should go through one function to handle different
	 * situations and behavior
	 */
	public void showURL(String address) {
	// strip a leading "-" from the call id
	String callIdNumber = "";
	// The window name drops a leading "-" from the call id, so call "-42" shows pages in
	// "42VB_OUTPUT". Errors from URL building or showDocument are logged, not thrown.
	if (!callId.substring(0, 1).equals("-")) {
		callIdNumber = callId;
	} else {
		callIdNumber = callId.substring(1, callId.length());
	}

	System.out.println(instName + ".showURL: Displaying url: '" + address + "' to: '" + callIdNumber + VB_WINDOW_NAME
				+ "'");
	try {
		getAppletContext().showDocument(new URL(formatURL(address)), callIdNumber + VB_WINDOW_NAME);
	} catch (Exception e) {
		System.out.println(instName + ".showURL: Error with showDocument/setText: '" + e + "'");
		e.printStackTrace(System.out);
	}
	}

	/**
	 * Same as showURL except that the caller chooses the target, such as "_blank" or a named
	 * frame.
	 */
	public void showURLInFrame(String address, String frameName) {
		System.out.println(instName + ".showURL: Displaying url: '" + address + "' to: '" + frameName + "'");
		try {
			getAppletContext().showDocument(new URL(formatURL(address)), frameName);
		} catch (Exception e) {
			System.out.println(instName + ".showURL: Error with showDocument/setText: '" + e + "'");
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Main loop of read and process instructions to display *
	 */

	public void run() {
		// Connects and creates the follow-me monitor on this thread, then reads line by line until
		// endcall clears readThread. In direct mode it calls readLine straight away, so the 1000
		// ms socket timeout shows up as InterruptedIOException and just starts another pass. Any
		// other exception leaves the loop for good.
		System.out.println(instName + ".run: Starting read loop");
		connect();
		String pending = null;
		String result;
		String command, message;



		if (followThread == null) {
			followThread = new FollowMeMonitor(this, isInternetExplorer);
		}


		Thread me = Thread.currentThread();

		while (me == readThread) {
			try {
				// A split-off tail from the previous line is handled before anything new is read.
				if (pending == null) {
					result = direct ? input.readLine() : read();
				} else {
					result = pending;
					pending = null;
				}

				int chatPos;
				// Two messages sent in quick succession may arrive merged
				// on one line; split off the trailing user message and
				// process it on the next pass.
				if ((chatPos = result.indexOf("all C ", 18)) != -1) {
					System.out.println(instName + ".run: Found old result, original\t= '" + result + "'");
					int idx = result.lastIndexOf("U", chatPos);
					if (idx > 0) {

						pending = result.substring(idx, result.length());

						result = result.substring(0, idx);
						System.out.println(instName + ".run: New result\t= '"+ result + "' Old result =\t'"+ pending +"'");


					}
				}

				// The command is the text before the first space; a line with no space is all
				// command and an empty message, as with "E".
				int pos = result.indexOf(" ");
				if (pos > -1) {
					// found space
					command = result.substring(0, pos);
					message = result.substring(pos + 1, result.length());
				} else {
					command = result;
					message = "";
				}


				if (command.equals(LEG_CMD)) {
					System.out.println(instName+ ".run: LEG_CMD");
					legCommand(message);
				} else if (command.equals(USER_MSG)) {
					System.out.println(instName + ".run: USER_MSG");
					userMessage(message);
				} else if (command.equals(ENDMONITOR)) {
					System.out.println(instName + ".run: ENDMONITOR");
					endcall("");
				} else if (command.equals(INVALID_REQUEST)) {
					System.out.println(instName + ".run: Invalid request");
			// Error response from Monitor class

				} else if (command.equals(ERROR)
						&& (message.equals(INVALID_REQUEST) || message
								.equals(INVALID_CALL_ID))) {

					endcall("Unable to\tmonitor\tcall");


				} else if (command.equals(BRIDGE)
						|| command.equals(VERSION)) {
					// Command which we won't be monitoring (yet)
					System.out.println(instName + ".run: Bridge\tor version"
							+ " command - ignoring");
				} else {
					// Sleeps half a second after an unknown command, so that a stream of bad lines
					// does not keep the loop spinning.
					System.out.println(instName + ".run: Invalid command: "
							+ command);
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
					} catch (InterruptedIOException e) {
						// not ready - keep looping
					} catch (Exception e) {
						System.out.println(this
								+ ".run: caught\texception " + e);
						break;
					}

				}

				System.out.println(this + ".run: readThread\tis null; quitting");
			}

	/**
	 * Overloading Methods for setting URL to be displayed in Navigator *
	 */

	/**
	 * send the given URL to the caller, optionally showing it here as well
	 */
	public void sendURL(String urlString, boolean showURLToo) {
		// Pushes to the caller's default window name, which is the same VB_WINDOW_NAME constant
		// used for the frame.
		sendURL(urlString, VB_WINDOW_NAME, showURLToo);
	}

	/**
	 * send the given URL with the given frame, optionally showing it here as well
	 */
	public void sendURL(String urlString, String urlFrame, boolean showURLToo) {
		System.out.println(instName + ".sendURL(String #urlString# '" + urlString +  "', boolean #showIt# "
				+ showURLToo + ")");

		// The frame name is sent twice, so the receiver's frame and window fields are the same;
		// locally the page opens in the call's window, not in urlFrame.
		sendUserMessage(URL + "^^" + urlString + "^^" + urlFrame + "^^" + urlFrame);

		if (showURLToo) {
			showURL(urlString);
		}
	}

	/**
	 * send the given URL with the given frame and send the given frame
	 */
	public void sendURLAndFrame(String urlString, String frameName, String urlFrame, boolean showURLToo) {
		System.out.println(instName + ".sendURL(String #urlString# '" + urlString + "', String #urlFrame# '"
				+ urlFrame + "', boolean #showIt# " + showURLToo + ")");

		// Unlike sendURL, the two frame fields can differ, and the local copy opens in urlFrame.
		sendUserMessage(URL + "^^" + urlString + "^^" + frameName + "^^" + urlFrame);
		if (showURLToo) {
			showURLInFrame(urlString, urlFrame);
		}
	}

	/**
	 * Only the chat window's TEXTCHANGED notice is acted on: the window's current text is sent as
	 * "C <text>" inside a user message. arg must be a String, or the cast fails.
	 */
	public void update(Observable o, Object arg) {
		System.out.println(instName + ".update(String #Observable# '" + o + "', Object #obj# " + arg + ")");
		String cmd = (String) arg;
		if (cmd.equals(ChatClient.TEXTCHANGED)) {
			sendUserMessage(CHAT + " " + chat.getText());
		}
	}

	/**
	 * topic is not used; the same help page on the server host always opens in the "VBAgentHelp"
	 * window.
	 */
	public void helpClicked(String topic) {
		showURLInFrame(protocol + "://" + host + "/ivb-monitor/agentHelp/Agent_help.html", "VBAgentHelp");
	}

	/**
	 * Launches an HTML browser to display the given file from the application
	 * directory in a new window.
	 */
	public void launchBrowser(String file) {
		launchBrowser(file, "_blank");
	}

	/**
	 * Launches an HTML browser to display the given file from the application
	 * directory.
	 */
	public void launchBrowser(String file, String window) {
		String slashedAppDir = appDir.replace('\\', '/');
		String fileURL = "file:///" + appDir.charAt(0) + "|" +
			slashedAppDir.substring(2) + "/" + file.replace('\\', '/');

		try {
			String[] cmd = { appDir + "\\shellEx", fileURL };
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			System.out.println(file + ": could not launch the HTML browser.");
		}
	}

	/**
	 * Takes a screen capture with wincap.exe, uploads it to the server and
	 * pushes it to the caller. Runs in its own thread since the capture is slow.
	 */
	static class ScreenCapture extends Thread {
		/**
		 * The capture thread reads and updates fields of this Call, including screenShotCount,
		 * from outside the GUI thread.
		 */
		private final Call  call;

		ScreenCapture(Call c) {
			call = c;
		}

		public void run() {
			pushScreenShot();
		}

		/**
		 * Runs wincap.exe to write a GIF into the application directory and waits for it to
		 * finish. If the file appears, it uploads the file as a multipart form with cmd
		 * "uploadGIF", then pushes the image's public URL to the caller and opens the server copy
		 * here in a new window. Any failure along the way is logged, and nothing is sent to the
		 * caller.
		 */
		public void pushScreenShot() {
			System.out.println(call.instName + ".pushScreenShot()");
			if (!call.isInternetExplorer) {
				try {
					System.out.println(call.instName + ".pushScreenShot: Netscape"
						+ " PrivilegeManager.enablePrivilege: UniversalExecAccess"
						+ " UniversalFileRead UniversalConnect");
					netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
					netscape.security.PrivilegeManager.enablePrivilege("UniversalFileRead");
					netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
				} catch (Exception e) {
					System.out.println(call.instName + ".pushScreenShot: Exception executing"
						+ " 'PrivilegeManager.enablePrivilege': '" + e + "'");
					e.printStackTrace(System.out);
				}
			}

			// strip a leading "-" from the call id
			String callIdNumber = "";

			if (!call.callId.substring(0, 1).equals("-")) {
				callIdNumber = call.callId;
			} else {
				callIdNumber = call.callId.substring(1, call.callId.length());
			}

			call.screenShotCount++;
			// For call "-42" and a third shot this gives "423uploadfile.gif", which serves both as
			// the file name on disk and as the name on the server.
			String gif = callIdNumber + call.screenShotCount + "uploadfile.gif";
			String exe = call.appDir + "\\wincap.exe";
			String file = call.appDir + "\\" + gif;
			String [] args = {exe, file};

			try {
				Process wincap = Runtime.getRuntime().exec(args);
				wincap.waitFor();

				File checkFile = new File(file);

				if (checkFile.exists() ) {
					URL url = new URL(call.protocol + "://" + call.host + "/ivb-cgi-bin/vb.exe");
					URLConnection urlConn = url.openConnection();

					// indicates POST method
					urlConn.setDoOutput(true);

					// do not use a cached copy
					urlConn.setUseCaches(false);

					urlConn.setAllowUserInteraction(false);

					// Specify the content type.
					// forces multipart mode needed for file upload (binary)
					urlConn.setRequestProperty("content-type", "multipart/form-data; boundary=---------------------------3013013639629");
					// The whole file is read into one buffer sized from its length, and only the
					// bytes the single read returned are sent.
					int gifSize = (int) checkFile.length();
					byte[] gifBuffer = new byte[gifSize];

					FileInputStream gifreadfile = new FileInputStream(file);

					DataOutputStream output = new DataOutputStream (urlConn.getOutputStream());

					int bytesRead = gifreadfile.read(gifBuffer,0,gifSize);

					gifreadfile.close();

					// Each part delimiter is the header's boundary with two more leading dashes,
					// and the closing delimiter adds "--" after it.
					String boundary = "-----------------------------3013013639629";
					String lineEnd = "\r\n";

					// compiles the entire datastream in the original order
					String content = boundary + lineEnd;
					content += "Content-Disposition: form-data; name=\"submit\"" + lineEnd;
					content += lineEnd;
					content += "submit" + lineEnd;
					content += boundary + lineEnd;
					content += "Content-Disposition: form-data; name=\"cmd\"" + lineEnd;
					content += lineEnd;
					content += "uploadGIF" + lineEnd;
					content += boundary + lineEnd;
					content += "Content-Disposition: form-data; name=\"filename1\"" + lineEnd;
					content += lineEnd;
					content += gif + lineEnd;
					content += boundary + lineEnd;
					content += "Content-Disposition: form-data; name=\"file1\"; filename=\"" + file + "\"" + lineEnd;
					content += "Content-Type: image/gif" + lineEnd;
					content += lineEnd;

					output.writeBytes(content);
					output.write(gifBuffer,0,bytesRead);
					output.writeBytes(lineEnd + boundary + "--" + lineEnd);

					output.close();

					// reads result

					BufferedReader input
					= new BufferedReader (new InputStreamReader ( urlConn.getInputStream() ) );

					String ldata = null;
					StringBuffer data = new StringBuffer();

					while( (ldata= input.readLine() ) != null ) {

						data.append(ldata+"\n");
					}

					input.close();

					// The server's reply is only logged; the caller is sent the image URL whatever
					// the reply says.
					System.out.println(call.instName + ".pushscreenshot: response was " + data);

					// sends the uploaded image's URL to the caller
					call.sendURL(call.formatURL(call.protocol + "://" + call.publicHostname
						+ "/ivb-agent/agentpush/"+gif),false);

					// opens up a window to display the uploaded image

					call.showURLInFrame(call.protocol + "://" + call.host
						+"/ivb-agent/agentpush/"+gif,"_blank");

				} else {
					System.out.println(call.instName + ".pushScreenShot: file "
						+ file + " does not exist.");

				}

			} catch (Exception e) {
				System.out.println(call.instName + ".pushScreenShot: Exception: '" + e + "'");
				e.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Just before applet is removed.
	 * Exits the VM if the monitor window has been closed.
	 */
	public void destroy() {
		// Exits the whole VM only after shutdown has marked the monitor window closed; otherwise
		// the applet is just logged as destroyed.
		System.out.println("<" + instName + ".destroy");
		if (monitorWindowClosed) {
			System.exit(1);
		}
	}

	/**
	 * Logs the instance name and then runs the normal finalization.
	 */
	protected void finalize() throws Throwable {
		System.out.println("<" + instName + ".finalize");
		super.finalize();
	}
}
