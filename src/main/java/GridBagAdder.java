import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Adds a component to a container laid out by a GridBagLayout, with its constraints in one call.
 * The padding set by setPadding holds for every add after it.
 */
public class GridBagAdder {
	private static int ipadx = 0;
	private static int ipady = 0;
	private static Insets insets = new Insets(0, 0, 0, 0);

	public static void setPadding(int ipadx, int ipady, Insets insets) {
		GridBagAdder.ipadx = ipadx;
		GridBagAdder.ipady = ipady;
		GridBagAdder.insets = insets;
	}

	public static void add(Container container, Component component, int gridx, int gridy, int gridwidth,
			int gridheight, double weightx, double weighty, int fill, int anchor) {
		container.add(component, new GridBagConstraints(gridx, gridy, gridwidth, gridheight, weightx, weighty,
				anchor, fill, insets, ipadx, ipady));
	}
}
