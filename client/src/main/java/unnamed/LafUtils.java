/*
 * Static helpers for Swing appearance. They switch the UIManager look and feel by class name or by
 * instance, refresh a frame's content tree after a switch, put a TiledImageLabel behind a frame's
 * content, and compute a centered position. The private setLaf overloads and setSystemLaf print
 * failures to standard output instead of throwing; setLafByClassName passes its checked exceptions
 * to the caller.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public final class LafUtils  {

  public final static void updateFrameUI(JFrame frame) {
    if (frame == null)
               return;
    // Only the content pane's subtree is refreshed; components outside it, such as a menu bar in
    // the layered pane, are not updated here.
    SwingUtilities.updateComponentTreeUI(frame.getContentPane());
  }

  private final static void setLaf(LookAndFeel laf){
    try {
      UIManager.setLookAndFeel(laf);
    }catch (Exception excep) {
	System.out.println("setLAF:"+excep);
    }
  }
  /**
   * For the look and feels the JDK does not export or has only on some systems: UIManager
   * loads them by name. Failures are printed as above.
   */
  private final static void setLaf(String className){
    try {
      UIManager.setLookAndFeel(className);
    }catch (Exception excep) {
	System.out.println("setLAF:"+excep);
    }
  }
  public final static void setLafByClassName(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException, UnsupportedLookAndFeelException {
    // A class that loads but is not a LookAndFeel fails the cast with ClassCastException, which is
    // unchecked and so is not in the throws list.
    UIManager.setLookAndFeel((javax.swing.LookAndFeel)Class.forName(className).newInstance());
  }

  public final static void setMotifLaf(){
    setLaf("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
  }

  public final static void setWindowsLaf(){
    setLaf("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
  }

  public final static void setMetalLaf(){
    setLaf(new javax.swing.plaf.metal.MetalLookAndFeel());
  }
  public final static void notImplemented(){
    System.out.println("Not Implemented");
  }

  public final static void setSystemLaf() {
    try{
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }catch(Exception E){
     System.out.println("setDefaultLAF:" + E);
   }

  }
  public final static void setFrameBackground(JFrame j, ImageIcon image) {
      if (image == null)
               return;
      JPanel panel = (JPanel) j.getContentPane();
      // The content pane is made transparent so the label placed beneath it in the layered pane
      // can show through.
      panel.setOpaque(false);
      TiledImageLabel label = new TiledImageLabel(image);
      // the Integer object is the layer, not an index
      j.getLayeredPane().add(label, Integer.valueOf(Integer.MIN_VALUE));
      // The bounds are fixed at 1500 by 1500 and do not follow the frame's size.
      label.setBounds(0, 0, 1500, 1500);
  }
  public final static TiledImageLabel createBackground(JPanel panel, ImageIcon image) {
      if (image == null)
           return null;
      panel.setOpaque(false);
      TiledImageLabel label = new TiledImageLabel(image);
      label.setBounds(0, 0, 1500, 1500);
      return label;
  }
  public final static Point centerPoint(Dimension screen, Dimension container) {
      Point p = new Point();
      // Example: a screen 1920 wide and a container 800 wide give x = 560; a container larger than
      // the screen gives a negative coordinate.
      p.x = (screen.width - container.width) / 2;
      p.y = (screen.height - container.height) / 2;
      return p;
  }

}
