/*
 * Draws a horizontal etched groove along its top edge: a dark grey line with a bright grey line
 * just below it, across the full width.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

public class HDivider extends Canvas
{
    public HDivider()
    {
     repaint();
    }

    public void paint( Graphics g )
    {
    Dimension d = getSize();

    g.setColor( new Color(100,100,100) );	// dark grey
    g.drawLine(0, 0, d.width-1, 0);

    g.setColor( new Color(240,240,240) );   	// bright grey
    g.drawLine(0, 1, d.width-1, 1);
    }
}
