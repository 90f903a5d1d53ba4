/*
 * Returns text from the "Agent" resource bundle, which is loaded once for the default locale when
 * the class initializes; the args form fills placeholders through MessageFormat.
 */
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class LocalizedResource {
	public static Locale currentLocale = Locale.getDefault();
	public static ResourceBundle localizedStrings = ResourceBundle.getBundle("Agent", currentLocale);

	public static String getString(String key, Object[] args) {
	  MessageFormat formatter = new MessageFormat("");
	  formatter.setLocale(currentLocale);
	  formatter.applyPattern(localizedStrings.getString(key));
		return formatter.format(args);
	}
	public static String getString(String key) {
		return localizedStrings.getString(key);
	}
}
