package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public final class TiledImageLabel extends JLabel {

      private ImageIcon icon;

      //cached attributes 
      private int iconWidth = 0;
      private int iconHeight = 0;
      public boolean centered = false;


    /**
     * Constructs a <code>TiledImageLabel</code>
     *
     * @param icon  <code>ImageIcon</code>
     */
    public TiledImageLabel(ImageIcon icon) {
        // icon must be non-null. Width and height are read here and again in setTiledIcon.
        this.icon = icon;
        iconWidth = this.icon.getIconWidth();
        iconHeight = this.icon.getIconHeight();
    }
    public final void setTiledIcon(ImageIcon icon) {
        this.icon = icon;
        iconWidth = this.icon.getIconWidth();
        iconHeight = this.icon.getIconHeight();
    }
    public final void paintTiled(Graphics gr) {
        Dimension dim = getParent().getSize();

        // Runs one tile past the parent size so edge tiles are drawn in part. Width and height
        // must be positive, or the step never advances.
        for (int i = 0; i < dim.height + iconHeight; i += iconHeight) {
           for (int j = 0; j < dim.width + iconWidth; j += iconWidth) {
              icon.paintIcon(this, gr, j, i);
           }
        }

    }

    public final void paintCentered(Graphics gr) {
        Dimension dim = getParent().getSize();
        // Centres against the parent's size, so this assumes the label sits at the parent's
        // origin. Example: parent 400 wide, icon 100 gives x = 150.
        icon.paintIcon(this, gr, (dim.width - iconWidth) / 2, (dim.height - iconHeight) / 2);
    }

    /**
     * PAINT COMPONENT
     *
     * @param gr  <code>Graphics</code>
     */
    public final void paintComponent(Graphics gr) {
       if (centered) paintCentered(gr);
       else paintTiled(gr);
    }

    /**
     * GET PREFFERED SIZE
     * @return Dimension
     */
    public final Dimension getPreferredSize() {
        // The preferred size is the current size, so layout managers keep whatever bounds were
        // set.
        return new Dimension( super.getSize() );
    }

    /**
     * GET MINIMUM SIZE
     * @return Dimension
     */
    public final Dimension getMinimumSize() {
        return getPreferredSize();
    }
   
  }
