/*
 * Tests ChatClient on its own, with a null parent and a lambda observer in place of Call; close
 * disposes every window each test leaves open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ChatClientTest {
	@After
	public void close() {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	@Test
	public void longLinesAreWrappedWithIndentedContinuations() {
		ChatClient chat = new ChatClient(null, (o, arg) -> { });
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			text.append(" word").append(i);
		}
		chat.putText(text.toString());
		// Component 1 holds the chat text.
		String[] lines = ((TextArea) chat.getComponent(1)).getText().split("\n");
		assertTrue(lines.length > 2);
		assertTrue(lines[0].startsWith("Caller: word0 word1"));
		assertTrue(lines[1].startsWith("       word"));
		// With spaces removed and the 7 characters of "Caller:" dropped, the joined lines must
		// equal the input, so wrapping loses no text.
		assertEquals(text.toString().replace(" ", ""), String.join("", lines).replace(" ", "").substring(7));
	}

	@Test
	public void observersAreToldTheEventWithTheChatId() {
		List<Object> told = new ArrayList<>();
		// The id 3 given here must appear in the observer's "EXIT 3".
		ChatClient chat = new ChatClient(null, (o, arg) -> told.add(arg), 3);
		chat.dispatchEvent(new WindowEvent(chat, WindowEvent.WINDOW_CLOSING));
		assertEquals(List.of("EXIT 3"), told);
	}
}
