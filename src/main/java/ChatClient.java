import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Observer;

/**
 * This Class is a chat window with a large output TextArea,
 * an input field and a send button.
 * Window 
 *  |
 *  +--Panel
 *     |
 *     +--TextField      (inputField)
 *     +--Button         (sendButton) 
 *  |
 *  +--TextArea         (outputArea)
 * 
 * Event processing: This class can be notified about arrival of new messages
 * by not notifying observers but by activating the 'ChatClient.putText' function.
 * To catch changes in this class, implement the Observer pattern.
 */
public class ChatClient extends Frame implements ActionListener
{

//  Constants
//  =========

    public final static String TEXTCHANGED = "TEXT";
    public final static String  EXIT       = "EXIT";

//  Variables
//  =========
   /**
    * Chat observers tell the applet when something was changed
    * Chat gives the output via the 'putText' function
    * <BR>ID is the optional chat id that identifies this 
    * object when multiple chats are in the applet 
    */
    private int           id          = -1;
    private Applet        parent;
    private ClientObservable obs = new ClientObservable();
    private String        textToSend  = "";
    private FontMetrics   metrics;
    private boolean       doReturn    = true;

/**
 * The Panel on south, holding input field and send button
 */
    private Panel panel;
    private TextField  inputField;
    private Button     sendButton;
    private TextArea   outputArea;

   /**
    * Clear the flag which controls the characters
    * entered in the inputField. While doReturn is set
    * to true, entering a return event will send the text
    * to the client.
    */
    public void noReturn() {doReturn = false;}

   /**
    * To be used when you do NOT want to receive
    * events with an ID.
    */
    public ChatClient(Applet pr,Observer o)
    {
    super(LocalizedResource.getString("ids_ChatClient_title"));
    parent = pr;
    obs.addObserver(o);
    initialize();
    }

   /**
    * The optional 'id' number is to be specified if you want to identify
    * observers by their ID in the event.
    */
    public ChatClient(Applet pr,Observer o, int id)
    {
    // The chained constructor already shows the window before id is set, so anything notified that
    // early carries no id.
    this(pr,o);
    this.id = id;
    }

   /**
    * Return the text waiting to be sent and clear it.
    */
    public String getText()
    {
    // Clearing on read hands each text to the observers exactly once.
    String tmp = textToSend;
    textToSend = "";
    return tmp;
    }

	/**
	 * Returns the index of the last space whose prefix fits in wid pixels, searching backwards
	 * through shorter prefixes. It returns -1 when no space lies past index 0. Example: for "ab cd
	 * ef", if "ab cd" fits, the result is 5. This needs metrics, which is only set in show().
	 */
	public int wrappedText(String s,int wid)
	{
	int p = s.lastIndexOf(" ");

    /* is it critical? if one word is bigger than the screen we won't
    solve anything with worrying about correct wrapping */
 	if( p>0 ) if( metrics.stringWidth( s.substring(0,p) ) > wid)
		return wrappedText( s.substring(0,p), wid );

	/* it's not a very good idea to wrap very few symbols from the previous
	wrapping at the new wrapping */
	if( p<1 )
		return -1;

	return p;
	}

	public void putWrappedText(String s,String indent)
	{
	int width = outputArea.getSize().width - 25;

 	String line = indent+s;

	if( metrics.stringWidth( s ) > width )
		{
		int p = wrappedText( line, width );
		// Split only when the break lies more than 10 characters past the indent. Otherwise,
		// including the -1 case, the whole line goes out unwrapped.
		if( p>indent.length()+10)
			{
			outputArea.append( line.substring(0,p) );
			outputArea.append( "\n" );
			// Continuation lines get the indent plus seven spaces, and the space at p is dropped.
			putWrappedText( "       "+line.substring(p+1,line.length()),indent);
			}
		else outputArea.append( line );
		}
	else outputArea.append( line );
	}

    public void putText(String text)
    {
    putWrappedText( LocalizedResource.getString("ids_ChatClient_remote") + text, "" );
    outputArea.append("\n");
    }

   /**
    * Take the typed text, echo it locally and notify the observers
    */
    private void sendText()
    {
    // Text accumulates here until an observer takes it with getText.
    textToSend += inputField.getText();
    if ( textToSend == null) {textToSend = "";}
    inputField.setText("");   //clear
    putWrappedText( LocalizedResource.getString("ids_ChatClient_local")+textToSend+"\n", "   " );
    // Observers receive "TEXT", or "TEXT <id>", and are expected to fetch the text with getText.
    notifyObservers(TEXTCHANGED);
    inputField.requestFocus();
    }

    public void endChat()
    {
    inputField.setEnabled( false );
    sendButton.setEnabled( false );
    hide();
    }

    /**
    * Initialize the working window
    */
    private void initialize()
	{
    // show current libversion
    Object[] args = new Object[1];
    args[0] = Version.getVersion();
    System.out.println( LocalizedResource.getString("idt_ChatClient_version", args) );

    setLayout( new BorderLayout(0,0) );

    // fixed size window for now
    setSize( getInsets().left+getInsets().right+430,
	     getInsets().top+getInsets().bottom+270 );

    panel = new Panel();
    GridBagLayout gridbag = new GridBagLayout();
    panel.setLayout( gridbag );
    setSize( getInsets().left+getInsets().right+430,
	     getInsets().top+getInsets().bottom+270 );

    inputField = new TextField();
    inputField.setBounds( 12, 240, 300, 28);
    inputField.addActionListener( this );

    GridBagConstraints gbc = new GridBagConstraints();
	gbc.weightx = 1.0;
	gbc.weighty = 1.0;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.insets = new Insets(0,0,0,0);
    gridbag.setConstraints(inputField, gbc);
    panel.add( inputField );

    sendButton = new Button( LocalizedResource.getString("idb_ChatClient_send") );
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(0,0,0,0);
    gridbag.setConstraints( sendButton, gbc);
    sendButton.addActionListener( this );
    panel.add( sendButton );

    add( "South", panel);

    outputArea = new TextArea();
    outputArea.setEditable(false);
    outputArea.setBounds(getInsets().left+0,getInsets().top+0,418,233);
    add( "Center", outputArea);

    // override window destroyer in order to generate a window close
    addWindowListener( new WindowAdapter()
                       { public void windowClosing(WindowEvent e)
                         { notifyObservers(EXIT);
			   // The window is only hidden, not disposed, so it can be shown again.
			   hide();}
                       }
                     );

    pack();
    // Showing here means that constructing a ChatClient opens the window and sets metrics.
    show();
    }

   /**
    * The font metrics are only taken once the window is shown
    */
    public void show()
    {
    super.show();
    // Metrics are taken after the window is shown. Any putText before the first show would meet a
    // null metrics.
    metrics = outputArea.getFontMetrics(outputArea.getFont());
    inputField.requestFocus();
    }

   /**
    * Event handler which is invoked by the send button or by pressing enter
    */
    public void actionPerformed(ActionEvent e)
    {
    // The button always sends, while Enter in the field sends only until noReturn is called.
    if (e.getSource() == sendButton) sendText();
    else if ( (e.getSource() == inputField) && doReturn) sendText();
    }

   /**
    * Notify the observers of our changes
    * ID is appended after the event name 
    */
    final void notifyObservers(String info)
    {
    String body;
    // An id of -1 means no id is appended. Example: with id 3, closing sends "EXIT 3".
    if (id == -1) {body = info;} else {body = info + " " + id;}
    // The changed flag is set before every notification so that each event is delivered.
    obs.doSetChanged();
    obs.notifyObservers(body);
    }

}
