/*
 * Drives the Call applet end to end inside AppletHost while the test plays the server by hand: it
 * reads the applet's lines from the accepted socket and writes commands back through toAgent.
 * Widgets are found by searching the applet's component tree by type and position. Clicks are
 * posted to the AWT event queue, so any check after a click either polls with waitFor or reads the
 * socket, which gives up after five seconds. start or connected must run before any helper that
 * uses call, fromAgent or toAgent. close stops the applet, frees port 4200 and disposes every
 * window so the next test can start over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import host.AppletHost;
import sun.plugin.viewer.context.IExplorerAppletContext;

/**
 * Each test starts Call in the host stand-in, with a listener standing for Mona (port 4200, or 4000
 * for polling).
 */
public class CallTest {
	/**
	 * Bound afresh for each test on loopback with a backlog of one, so only the applet under test
	 * is expected to connect.
	 */
	private ServerSocket server;
	private Socket agent;
	private BufferedReader fromAgent;
	private PrintWriter toAgent;
	private Call call;
	/**
	 * Receives "target url" entries from the overridden showDocument; it is a blocking queue so
	 * that nextShown can wait for an entry that is added later.
	 */
	private final BlockingQueue<String> shown = new LinkedBlockingQueue<>();

	@Before
	public void listen() throws Exception {
		server = new ServerSocket(4200, 1, InetAddress.getLoopbackAddress());
		// With this timeout, accept throws after five seconds instead of hanging when the applet
		// never dials in.
		server.setSoTimeout(5000);
	}

	@After
	public void close() throws Exception {
		// The applet is stopped before the sockets close, so that the hang-up lines it sends (see
		// stopHangsUp) still have an open connection.
		if (call != null) {
			call.stop();
		}
		server.close();
		if (agent != null) {
			agent.close();
		}
		// Disposes chat windows and dialogs as well, so that showing() in a later test cannot pick
		// up a window left over from this one.
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	private static String[] parameters(String... more) {
		return Stream.concat(Stream.of("CallId=42", "server=localhost:8080", "protocol=http",
				"publicHostname=public.localhost", "userWebPage=NONE"), Stream.of(more)).toArray(String[]::new);
	}

	private void start(String userWebPage) throws Exception {
		call = new Call();
		// Records each showDocument call instead of printing it; open() then runs init and start
		// and shows the frame.
		new AppletHost(call, parameters("userWebPage=" + userWebPage)) {
			public void showDocument(URL url, String target) {
				shown.add(target + " " + url);
			}
		}.open();
		connected();
	}

	/** Takes the applet's direct connection and its monitor request. */
	private void connected() throws Exception {
		agent = server.accept();
		// The read timeout makes every fromAgent.readLine in a test fail after five seconds rather
		// than block forever.
		agent.setSoTimeout(5000);
		fromAgent = new BufferedReader(new InputStreamReader(agent.getInputStream()));
		toAgent = new PrintWriter(agent.getOutputStream(), true);
		// The applet's first line must be the monitor request, carrying the CallId parameter 42.
		assertEquals("M 42", fromAgent.readLine());
	}

	private String nextShown() throws InterruptedException {
		// Returns null if nothing was shown within five seconds, so the assertEquals that follows
		// fails instead of blocking.
		return shown.poll(5, TimeUnit.SECONDS);
	}

	/**
	 * Depth first, with each parent before its children, so indexes follow the order in which
	 * components were added; a matching container is searched as well.
	 */
	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	/** Text Chat, Push Screen Shot, Help, Hangup, Block Caller, in that order. */
	private ImageButton button(int index) {
		return find(call, ImageButton.class).get(index);
	}

	/** Caller, phone and the caller's URL, in that order. */
	private TextField field(int index) {
		return find(call, TextField.class).get(index);
	}

	private static void click(Component c) {
		// Runs the events on the dispatch thread and returns at once, so callers must wait for the
		// effect.
		EventQueue.invokeLater(() -> {
			if (c instanceof ImageButton) {
				// An ImageButton is driven by a press and a release at (1,1) with a click count of
				// one, not by an ActionEvent.
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
			} else {
				// For a TextField this is what pressing Enter produces.
				c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ""));
			}
		});
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 tries 50 ms apart, about five seconds in all; the final assert evaluates the
		// condition once more, so it passes even if the condition turns true after the last sleep.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static <T extends Window> T showing(Class<T> type) throws InterruptedException {
		List<T> windows = new ArrayList<>();
		// A lambda cannot assign a local, so the match goes into a list. waitFor evaluates the
		// condition again in its assert, so the list may hold the window twice; get(0) takes the
		// first.
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					windows.add(type.cast(w));
					return true;
				}
			}
			return false;
		});
		return windows.get(0);
	}

	/** Presses Text Chat: the chat window opens and the server is told. */
	private ChatClient openChat() throws Exception {
		click(button(0));
		// The server must receive the chat request before the window is looked for.
		assertEquals("C 42", fromAgent.readLine());
		return showing(ChatClient.class);
	}

	private static boolean hasLabel(Container container, String text) {
		// Matches the whole label text exactly.
		return find(container, Label.class).stream().anyMatch(l -> l.getText().equals(text));
	}

	@Test
	public void startSendsMonitorRequestAndOpensTheCallersStartPage() throws Exception {
		// The ",ref=1" suffix must be dropped from the page that is shown; the target is the
		// CallId followed by VB_OUTPUT.
		start("http://localhost/start.html,ref=1");
		assertEquals("42VB_OUTPUT http://localhost/start.html", nextShown());
		assertEquals("http://localhost/start.html", field(2).getText());
		for (String label : new String[] { "Text Chat", "Push Screen Shot", "Help", "Hangup", "Block Caller",
				"Caller:", "Phone:", "Call Made From:" }) {
			assertTrue(label, hasLabel(call, label));
		}
		// The parent is AppletHost's frame.
		assertTrue(call.getParent().isShowing());
	}

	@Test
	public void withoutStartPageViewIsDisabled() throws Exception {
		start("NONE");
		assertFalse(find(call, Button.class).get(0).isEnabled());
		// Waits 300 ms to show that no page is opened when userWebPage is NONE.
		assertEquals(null, shown.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void viewShowsTheCallersPageAgain() throws Exception {
		start("http://localhost/start.html");
		// Discards the start page that is shown automatically, so the next entry can only come
		// from the click.
		nextShown();
		click(find(call, Button.class).get(0));
		assertEquals("42VB_OUTPUT http://localhost/start.html", nextShown());
	}

	@Test
	public void legCommandsShowTheFirstRemoteLegAndOwnLegDownEndsTheCall() throws Exception {
		start("NONE");
		// A leg line for leg 7 (state C) with phone 5551234 and an encoded name; %20 must show as
		// a space.
		toAgent.println("L 7 C U x x 5551234 John%20Smith");
		waitFor(() -> field(0).getText().equals("John Smith"));
		assertEquals("5551234", field(1).getText());
		// A second remote leg (8) must not replace the first one shown; the update to leg 7 must
		// decode + as a space.
		toAgent.println("L 8 C U x x 5559999 Other");
		toAgent.println("L 7 C U x x 5551234 John+Q+Smith");
		waitFor(() -> field(0).getText().equals("John Q Smith"));
		toAgent.println("L 42 C U x x 5550000 Agent");
		assertTrue(button(0).isEnabled());
		toAgent.println("L 42 D U x x 5550000 Agent");
		waitFor(() -> !button(0).isEnabled());
	}

	@Test
	public void anotherAgentAnsweringEndsTheCall() throws Exception {
		start("NONE");
		// A trailing OTHER_ANSWER on the agent's own leg disables Hangup (button 3).
		toAgent.println("L 42 C U x x 5550000 Agent OTHER_ANSWER");
		waitFor(() -> !button(3).isEnabled());
	}

	@Test
	public void webCallbackStartsTheCallAndTellsTheCaller() throws Exception {
		start("NONE");
		// The phone value BROWSER must make the applet reply "U 42 all A" and show BROWSER as the
		// phone.
		toAgent.println("L 7 C U x x BROWSER Jane");
		assertEquals("U 42 all A", fromAgent.readLine());
		assertEquals("BROWSER", field(1).getText());
	}

	@Test
	public void callersMessagesOpenPagesAndChat() throws Exception {
		start("NONE");
		// Fields are separated by ^^: a page with no target opens in 42VB_OUTPUT, and a third
		// field names the window.
		toAgent.println("U 42 all U^^http://localhost/page.html");
		assertEquals("42VB_OUTPUT http://localhost/page.html", nextShown());
		toAgent.println("U 42 all U^^http://localhost/menu.html^^menu");
		assertEquals("menu http://localhost/menu.html", nextShown());

		// Two chat messages arrive on one line. The first opens the chat window, which sends "C
		// 42", and both messages must appear prefixed with "Caller: ".
		toAgent.println("U 42 all C Hello agent U 42 all C are you there?");
		assertEquals("C 42", fromAgent.readLine());
		TextArea output = find(showing(ChatClient.class), TextArea.class).get(0);
		// Waits for the later message, after which the earlier one must already be there.
		waitFor(() -> output.getText().contains("Caller: are you there?"));
		assertTrue(output.getText().contains("Caller: Hello agent"));
	}

	@Test
	public void textChatSendsAndEchoesTheAgentsText() throws Exception {
		start("NONE");
		ChatClient chat = openChat();
		TextField input = find(chat, TextField.class).get(0);
		input.setText("Hello caller");
		click(input);
		assertEquals("U 42 all C Hello caller", fromAgent.readLine());
		input.setText("Sent by the button");
		click(find(chat, Button.class).get(0));
		assertEquals("U 42 all C Sent by the button", fromAgent.readLine());
		assertTrue(find(chat, TextArea.class).get(0).getText().contains("Agent: Hello caller"));

		// Closing only hides the window: Text Chat must show the same ChatClient again.
		chat.dispatchEvent(new WindowEvent(chat, WindowEvent.WINDOW_CLOSING));
		waitFor(() -> !chat.isShowing());
		click(button(0));
		waitFor(chat::isShowing);
	}

	@Test
	public void helpOpensTheAgentHelp() throws Exception {
		start("NONE");
		click(button(2));
		// Built from the protocol and server parameters, http and localhost:8080, and shown in the
		// VBAgentHelp window.
		assertEquals("VBAgentHelp http://localhost:8080/ivb-monitor/agentHelp/Agent_help.html", nextShown());
	}

	@Test
	public void hangUpEndsTheCall() throws Exception {
		start("NONE");
		ChatClient chat = openChat();
		click(button(3));
		assertEquals("H 42", fromAgent.readLine());
		// Hangup sends "H 42" then "E", closes the chat window and disables Block Caller as well.
		assertEquals("E", fromAgent.readLine());
		waitFor(() -> !chat.isShowing());
		assertFalse(button(4).isEnabled());
	}

	@Test
	public void blockCallerFor30Minutes() throws Exception {
		start("NONE");
		click(button(4));
		InfoDialog dialog = showing(InfoDialog.class);
		// Ticks the second checkbox; the expected link uses publicHostname and t=30.
		find(dialog, Checkbox.class).get(1).setState(true);
		// InfoDialog adds OK before Cancel, so index 0 is OK.
		click(find(dialog, Button.class).get(0));
		assertEquals("U 42 all U^^http://public.localhost/ivb-cgi-bin/vb.exe?cmd=goodbye&t=30^^VB_OUTPUT^^VB_OUTPUT",
				fromAgent.readLine());
	}

	@Test
	public void blockCallerCancelledSendsNothing() throws Exception {
		start("NONE");
		click(button(4));
		InfoDialog dialog = showing(InfoDialog.class);
		click(find(dialog, Button.class).get(1));
		waitFor(() -> !dialog.isShowing());
		// The next line must be the hang-up, which proves the cancelled dialog sent nothing in
		// between.
		click(button(3));
		assertEquals("H 42", fromAgent.readLine());
	}

	@Test
	public void stopHangsUp() throws Exception {
		start("NONE");
		call.stop();
		assertEquals("H 42", fromAgent.readLine());
		assertEquals("E", fromAgent.readLine());
		waitFor(() -> !button(3).isEnabled());
	}

	@Test
	public void pollingModeMonitorsOverHttp() throws Exception {
		BlockingQueue<String> posted = new LinkedBlockingQueue<>();
		// Holds a single leg line, which is given to the first GET whose query is id=42.
		BlockingQueue<String> replies = new LinkedBlockingQueue<>(List.of("L 7 C U x x 5551234 John%20Smith"));
		HttpServer mona = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 4000), 0);
		mona.createContext("/", exchange -> {
			byte[] reply = new byte[0];
			if (exchange.getRequestMethod().equals("POST")) {
				// Records "query body", for example "id=0 M 42".
				posted.add(exchange.getRequestURI().getQuery() + " " + new String(exchange.getRequestBody().readAllBytes()));
			} else if (exchange.getRequestURI().getQuery().equals("id=42") && !replies.isEmpty()) {
				// Every other GET gets an empty 200 reply.
				reply = replies.poll().getBytes();
			}
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		mona.start();
		try {
			call = new Call();
			new AppletHost(call, parameters("polling=true")).open();
			assertEquals("id=0 M 42", posted.poll(5, TimeUnit.SECONDS));
			waitFor(() -> field(1).getText().equals("5551234"));
			click(button(0));
			assertEquals("id=42 C 42", posted.poll(5, TimeUnit.SECONDS));
		} finally {
			mona.stop(0);
		}
	}

	@Test
	public void screenShotIsUploadedAndSentToTheCaller() throws Exception {
		String appDir = "C:\\Program Files\\Vendor\\Multimedia Contact Center Agent Notification";
		Path wincap = Paths.get("target/agent-bin", appDir + "\\wincap.exe"); // on the tests' PATH (pom.xml)
		// NOFOLLOW_LINKS makes an existing link count even if its target is missing, so a link
		// made in an earlier run is reused.
		if (!Files.exists(wincap, LinkOption.NOFOLLOW_LINKS)) {
			Files.createDirectories(wincap.getParent());
			Files.createSymbolicLink(wincap, Paths.get("stubs/app_dir/wincap").toAbsolutePath());
		}
		BlockingQueue<String> uploads = new LinkedBlockingQueue<>();
		HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
		web.createContext("/ivb-cgi-bin/vb.exe", exchange -> {
			// ISO-8859-1 maps each byte to one char, so the GIF bytes survive intact for the
			// contains checks.
			uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			// A length of -1 sends no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		web.start();
		try {
			start("NONE");
			click(button(1));
			String upload = uploads.poll(10, TimeUnit.SECONDS);
			assertTrue(upload.contains("name=\"filename1\"\r\n\r\n421uploadfile.gif\r\n"));
			assertTrue(upload.contains("Content-Type: image/gif\r\n\r\nGIF89a"));
			assertEquals("U 42 all U^^http://public.localhost/ivb-agent/agentpush/421uploadfile.gif^^VB_OUTPUT^^VB_OUTPUT",
					fromAgent.readLine());
			// The caller gets the publicHostname link, while the agent's own copy opens in a new
			// window from the server parameter.
			assertEquals("_blank http://localhost:8080/ivb-agent/agentpush/421uploadfile.gif", nextShown());
		} finally {
			web.stop(0);
			// Removes the capture file named after appDir, which is left in the working directory.
			Files.deleteIfExists(Paths.get(appDir + "\\421uploadfile.gif"));
		}
	}

	@Test
	public void followMeForwardsTheAgentsHttpNavigationUnlessUnticked() throws Exception {
		// A feed socket on the local host address, where the applet connects when run under
		// IExplorerAppletContext and receives the browser's navigation events.
		try (ServerSocket feed = new ServerSocket(3368, 1, InetAddress.getLocalHost())) {
			feed.setSoTimeout(5000);
			call = new Call();
			new IExplorerAppletContext(call, parameters()).open();
			connected();
			Socket ie = feed.accept();
			PrintWriter navigations = new PrintWriter(ie.getOutputStream(), true);
			// Each navigation arrives as N^^url^^target^^ and is forwarded as
			// U^^url^^42VB_OUTPUT^^target.
			navigations.println("N^^http://localhost/own.html^^42VB_OUTPUT^^");
			assertEquals("U 42 all U^^http://localhost/own.html^^42VB_OUTPUT^^42VB_OUTPUT", fromAgent.readLine());
			navigations.println("N^^ftp://localhost/file^^42VB_OUTPUT^^");
			navigations.println("N^^http://localhost/menu.html^^menu^^");
			// Reading the menu line next proves that the ftp navigation was not forwarded.
			assertEquals("U 42 all U^^http://localhost/menu.html^^42VB_OUTPUT^^menu", fromAgent.readLine());

			Checkbox follow = find(call, Checkbox.class).get(0);
			follow.setState(false);
			// Checkbox.setState fires no listeners, so the deselection is dispatched by hand.
			follow.dispatchEvent(new ItemEvent(follow, ItemEvent.ITEM_STATE_CHANGED, follow, ItemEvent.DESELECTED));
			navigations.println("N^^http://localhost/private.html^^42VB_OUTPUT^^");
			Thread.sleep(500);
			// After half a second nothing may be waiting, which shows that forwarding stopped once
			// the box was unticked.
			assertFalse(fromAgent.ready());
			ie.close();
		}
	}
}
