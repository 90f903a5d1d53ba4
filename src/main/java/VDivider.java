/*
 * Draws a vertical etched groove along its left edge: a dark grey line with a bright grey line
 * just right of it, over the full height.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

public class VDivider extends Canvas
{
    public VDivider()
    {
     repaint();
    }

    public void paint( Graphics g )
    {
    Dimension d = getSize();

    g.setColor( new Color(100,100,100) );	// dark grey
    g.drawLine(0, 0, 0, d.height-1);

    g.setColor( new Color(240,240,240) );   	// bright grey
    g.drawLine(1, 0, 1, d.height-1);
    }
}
