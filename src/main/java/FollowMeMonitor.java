/*
 * Watches a local socket for navigation reports and passes the ones for its call's output window
 * on to the owning Call. The constructor builds the window name from the call id and starts a
 * background thread. When the IE flag is set, that thread reads lines from port 3368 on the local
 * host and splits each into header, URL, navigated frame and new frame. It then calls sendURL or
 * sendURLAndFrame on the parent. Both stop() and end of stream clear runThread, which ends the
 * loop, while setIgnoreFMB only suppresses forwarding.
 */
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;

/************************************************************************************************************************
*
*  PUBLIC CLASS:   FollowMeMonitor
*
*  FollowMeMonitor is a stand-alone component that implements a background thread;
*  it is simply instantiated and starts its own thread.
*
*  The construct is (Call parent, boolean isIE) to allow access to the parent's
*	send method and instance variables and to flag whether it should use internet
*           explorer's "follow me browser" facility.
*
*/

public class FollowMeMonitor 
	implements Runnable 
{
	private Call parent;
	private int delay = 4000;
	private boolean isInternetExplorer, ignoreFMB;
	/**
	 * outputWindowName starts as the call-derived name and is replaced whenever a report carries a
	 * different non-empty new frame name.
	 */
	private String  outputWindowName, lastLocation;
	/**
	 * Doubles as the run flag: the loop keeps going only while this still refers to the thread
	 * running it.
	 */
	private Thread runThread;

public FollowMeMonitor(Call p, boolean isMicrosoftIE)
{
	System.out.println("\n>FollowMeMonitor(Call '"+p+"', boolean #isIE# "+isMicrosoftIE+"): "+this);

	isInternetExplorer = isMicrosoftIE;
	parent = p;

	String callIdNumber;

	// A leading minus is stripped, so callId "-42" and "42" both give the window name
	// "42VB_OUTPUT".
	if (parent.callId.substring(0,1).equals("-"))
	{
		callIdNumber = parent.callId.substring(1, parent.callId.length());
		System.out.println(this+".run: Negative callid >"+parent.callId+"< transformed to >"+callIdNumber+"<");
	}
	else
	{
		callIdNumber = parent.callId;
		System.out.println(this+".run: Positive callid >"+parent.callId+"<");
	}
	outputWindowName = callIdNumber+"VB_OUTPUT";

	ignoreFMB = false;
	runThread = new Thread(this);
	// Priority 4 is one below Thread.NORM_PRIORITY.
	runThread.setPriority(4);
	runThread.start();
}

public void setIgnoreFMB(boolean ignoreFMB)
{
     this.ignoreFMB = ignoreFMB;
}

public void stop()
{
	System.out.println(this+".stop()");
        // The loop checks this once per iteration, so it ends only after the blocked readLine
        // returns a line or end of stream.
        runThread = null;
}


public void run()
{
	System.out.println(this+".run()");

	String s;

	// Without the IE flag the thread logs once and ends, so nothing is forwarded.
	if (isInternetExplorer)
	{
	Socket applet_socket;
		try
		{
		System.out.println(this+".run: Local address is: "+InetAddress.getLocalHost());
		applet_socket = new Socket(InetAddress.getLocalHost(), 3368);
		BufferedReader input = new BufferedReader( new InputStreamReader(applet_socket.getInputStream()));
		System.out.println(this+".run: Current frame name is >"+outputWindowName+"<");
		Thread thisthread = Thread.currentThread();

		while (thisthread == runThread)
		{
			System.out.println(this+".run: Waiting to read...");
			if ((s=input.readLine()) != null)
			{
				if (!s.equals(""))
				{
					// A line containing VB_IGNORE anywhere is dropped whole.
					if (s.indexOf("VB_IGNORE") >= 0)
						System.out.println(this+".run: Ignoring "+s);
					else
				 	{	System.out.println(this+".run: Read: "+s);

						StringTokenizer t = new StringTokenizer(s,"^^");
						String readurl = "";
						String readframename = "";
						String newframename = "";

						//	first skip the header.
						if (t.hasMoreTokens()) t.nextToken();
						// Then get the URL
						if (t.hasMoreTokens()) readurl = t.nextToken();
							// Then get the frame name that the URL was navigated to
						if (t.hasMoreTokens()) readframename = t.nextToken();
						// Then get the frame name that this applet is supposed to listen to.
						if (t.hasMoreTokens()) newframename = t.nextToken();

						// Only URLs starting exactly with "http:" or "https:" pass, so an empty
						// URL is filtered here too.
						if ((readurl.indexOf("http:") != 0)&&(readurl.indexOf("https:") != 0))
						{
							System.out.println(this+".run: Filtering non-HTTP navigation "+readurl);
						}
						else  // reset output window if the call has moved
						{
				 			// The name is updated before the check below, so one line can both
				 			// move the call and navigate the new frame and still be forwarded.
				 			if ((newframename.equals("")==false)&&(newframename.equals(outputWindowName)==false))
							{
								System.out.println("Window name was: " + outputWindowName + "; now is: " + newframename+ ".");
								outputWindowName = newframename;
							}

							if (readframename.equals(outputWindowName))
							{
								if (ignoreFMB)
									System.out.println(this+".run: ignoring FMB");
								else
								{
									System.out.println(this+".run: New Location is "+readurl);
									parent.sendURL(readurl, outputWindowName, false);
								}
							}
							else if ((!readframename.equals("")&&(!readurl.equals(""))))
							{
								// A different frame is forwarded only when the frame and URL are
								// both non-empty.
								if (ignoreFMB)
									System.out.println(this+".run: ignoring FMB");
								else
								{	System.out.println(this+".run: Frame names not equal: our frame >"+outputWindowName+"< read frame >"+readframename+"<");
									// Sends our window name together with the frame that was
									// actually navigated.
									parent.sendURLAndFrame(readurl,outputWindowName,readframename, false);
								}
							}
						}
                			}
				}
				else System.out.println(this+".run: Empty string");
			}
			else
			{
				// A null line means end of stream; clearing runThread ends the loop and leads to
				// the socket close.
				runThread = null;
				System.out.println(this+".run: NULL found!!!!");
			}
		}

		System.out.println(this+".run: Ending 'run' loop.");
		applet_socket.close();
		}
		catch (ConnectException e)
		{
		Object[] args = new Object[1];
		args[0] = e.toString();
			// A refused connection is shown in a dialog owned by a new Frame, and the thread then
			// ends.
			InfoDialog d = new InfoDialog(new Frame(), LocalizedResource.getString("ids_FollowMeMonitor_errorTitle"), LocalizedResource.getString("idt_FollowMeMonitor_socketConnectException",args), InfoDialog.OK);
			d.show();
		}
		catch (Exception e)
		{
			// Any other failure is only logged, and the thread ends.
			System.out.println(this+".run: Exception: '"+e+"'");
			e.printStackTrace(System.out);
		}
	}
}

/**
 * Only logs; ending the thread is done through stop().
 */
public void destroy()
{
	System.out.println("<"+this+".destroy");
}

protected void finalize() throws Throwable
{
	System.out.println("<"+this+".finalize");
	super.finalize();
}


}
