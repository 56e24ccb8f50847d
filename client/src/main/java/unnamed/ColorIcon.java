/*
 * Paints a fixed-size colored swatch as a Swing icon. In square style it is a filled area inside a
 * drawn border; in text style it is the fill followed by a letter T. The inner size is fixed at
 * construction from the outer size minus the border on each side, so later setters change only
 * colors.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class ColorIcon implements Icon {
    private int width, height;
    private Color color;
    private Color borderColor;
    private int borderWidth;
    private int innerHeight;
    private int innerWidth;
    private int style = STYLE_SQUARE;

    public static final int DEFAULT_BORDER_WIDTH = 2;
    public static final int DEFAULT_SIZE = 32;
    
	public static final int STYLE_SQUARE = 0;
	public static final int STYLE_TEXT = 1;

    /**
     * The inner area loses borderWidth on each side: a width of 32 with a border of 2 leaves a
     * fill 28 pixels wide.
     */
    public ColorIcon(Color color, int width, int height, int borderWidth) {
        this.color = color;
        this.borderWidth = borderWidth;
        this.width = width;
        this.height = height;
        this.borderColor = Color.black;
        this.innerWidth = width - 2*borderWidth;
        this.innerHeight = height - 2*borderWidth;
    }
    
    /**
     * Gives a square icon with the default 2-pixel border. Style should be STYLE_SQUARE or
     * STYLE_TEXT, because paintIcon draws nothing for any other value.
     */
    public ColorIcon(Color color, int size, int style) {
        this(color, size, size, DEFAULT_BORDER_WIDTH);
        this.style = style;
    }

    public final void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    public final void setColor(Color color) {
        this.color = color;
    }

     public final int getIconWidth() { return width; }
     public final int getIconHeight() { return height; }

     public final void paintIcon(Component c, Graphics g, int x, int y) {
    	 if (style == STYLE_TEXT)
    		 paintText(g, x, y);
    	 else if (style == STYLE_SQUARE)
    		 paintSquare(g, x, y);
     }
     
     /**
      * Draws borderWidth nested one-pixel rectangles, outermost first. For a 32-pixel icon with
      * border 2 they span 32 and then 30 pixels. It then fills the inner area and restores the
      * caller's color.
      */
     private final void paintSquare(Graphics g, int x, int y) {
        Color holdColor = g.getColor();

        if (borderWidth > 0) {
            g.setColor(borderColor);
            for (int k = 0; k < borderWidth; k++) {
                g.drawRect(x + k, y + k, width - 2*k - 1, height - 2*k - 1);
            }
        }
        g.setColor(color);
        g.fillRect(x + borderWidth, y + borderWidth, innerWidth, innerHeight);
        g.setColor(holdColor);
    }
     
     /**
      * Draws no border. The T goes 3 pixels right of the fill, with its baseline on the fill's
      * bottom edge and in the fill color, so it lands past the inner area.
      */
     private final void paintText(Graphics g, int x, int y) {
         Color holdColor = g.getColor();

         g.setColor(color);
         g.fillRect(x + borderWidth, y + borderWidth, innerWidth, innerHeight);
         
         g.drawString("T", x + borderWidth + innerWidth + 3, y + borderWidth + innerHeight);
         g.setColor(holdColor);
     }


    public final Color getColor() {
        return color;
    }

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	public final boolean equals(Object object) {
		if(object == null)
			return false;
		if(object instanceof Color) {
			Color other = (Color)object;
			return color.getRGB() == other.getRGB();
		}
		return super.equals(object);
	}
    
}
