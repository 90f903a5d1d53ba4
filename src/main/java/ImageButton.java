/*
 * Canvas push button that shows an image on a 3D rectangle one pixel larger on each side than the
 * image. It draws sunken while the mouse is held down. A release while pressed sends
 * ACTION_PERFORMED to the listeners, and leaving the component cancels the press without firing.
 */
import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * A class for label buttons which are images
 */
public class ImageButton extends Canvas {

  protected Image label;
  protected boolean pressed=false;
  private ActionListener actionListener;

  public ImageButton(Image label) {
    this.label=label;
    enableEvents (AWTEvent.MOUSE_EVENT_MASK);
    setBackground (Color.lightGray);
  }

  public void paint(Graphics g) {
    g.setColor (getBackground());
    // Width and height plus 2 leave a one-pixel edge around the image drawn at (1,1), and !pressed
    // chooses raised or sunken.
    g.fill3DRect (0, 0, label.getWidth(this)+2, label.getHeight(this)+2, !pressed);
    g.drawImage (label, 1, 1, this);
  }

  public Dimension getPreferredSize() {
    while(label.getWidth(this)<0); // <-- this is in hope that ImageObserver will update size of image
    return new Dimension(label.getWidth(this)+2, label.getHeight(this)+2);
  }

  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  public void addActionListener(ActionListener al)  {
    // The multicaster chains listeners, so the single actionPerformed call on release reaches
    // every registered one.
    actionListener = AWTEventMulticaster.add(actionListener, al);
    enableEvents (AWTEvent.MOUSE_EVENT_MASK);
  }

  public void removeActionListener(ActionListener al)  {
    actionListener = AWTEventMulticaster.remove(actionListener, al);
  }

  public void processMouseEvent(MouseEvent e) {

    switch(e.getID()) {
     case MouseEvent.MOUSE_PRESSED:
       if (!pressed) {
         pressed=true;
         repaint();
       }
     break;
     case MouseEvent.MOUSE_RELEASED:
       if (pressed) {
         if (actionListener != null)
           actionListener.actionPerformed (new ActionEvent (this, ActionEvent.ACTION_PERFORMED, ""));
         pressed=false;
         repaint();
       }
     break;
     case MouseEvent.MOUSE_EXITED:
       // Exiting while held clears pressed, so a later release outside the component fires
       // nothing.
       if (pressed) {
         pressed=false;
         repaint();
       }
    }

    super.processMouseEvent (e);
  }

}
