import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The connection to Mona in polling mode, over HTTP to http://<host>:<port>/.
 * Each request carries the id set by setId as ?id=<id>: write POSTs a message as the body,
 * read GETs the next message for the applet. After stop() both do nothing.
 */
public class PollingClient {
	private String host;
	private String port;
	private boolean trace;
	private String id = "";
	private boolean stopped = false;

	public PollingClient(String host, String port, boolean trace) {
		this.host = host;
		this.port = port;
		this.trace = trace;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void write(String message) {
		exchange(message);
	}

	/**
	 * Returns the first line of Mona's reply, or "" when it has nothing for us or on an I/O error.
	 */
	public String read() {
		return exchange(null);
	}

	public void stop() {
		if (trace) {
			System.out.println("PollingClient.stop()");
		}
		stopped = true;
	}

	/**
	 * One request: a POST of the message, or a GET when message is null.
	 */
	private String exchange(String message) {
		if (stopped) {
			return "";
		}
		String result = null;
		try {
			URL url = new URL("http://" + host + ":" + port + "/?id=" + id);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			if (message != null) {
				conn.setDoOutput(true);
				DataOutputStream output = new DataOutputStream(conn.getOutputStream());
				output.writeBytes(message);
				output.close();
			}
			BufferedReader input = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			result = input.readLine();
			input.close();
		} catch (IOException e) {
			System.out.println("PollingClient.exchange: IOException with " + host + ":" + port + ": '" + e + "'");
		}
		if (trace) {
			System.out.println("PollingClient." + (message == null ? "read" : "write '" + message + "'")
				+ " id=" + id + " reply '" + result + "'");
		}
		return (result == null) ? "" : result;
	}
}
