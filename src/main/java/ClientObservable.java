import java.util.Observable;

/**
 * An Observable whose owner sets the changed flag itself, so that every notification it
 * sends reaches the observers.
 */
public class ClientObservable extends Observable {
	public void doSetChanged() {
		setChanged();
	}
}
