package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

/**
 * A flow layout that gives every visible component the width of the
 * widest one and wraps the components into rows, which are aligned
 * left, centered or right.
 */
public class AlignedFlowLayout
implements LayoutManager, Serializable
{
    private static final long serialVersionUID = 1L;

    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;

    /**
     * Constructs a new AlignedFlowLayout with centered alignment and a default 5-unit horizontal
     * as well as vertical gap.
     */
    public AlignedFlowLayout()
    {
        this(CENTER, 5, 5);
    }


    /**
     * Constructs a new AlignedFlowLayout with the given alignment, horizontal gap
     * and vertical gap.
     */
    public AlignedFlowLayout(int align, int horizontalGap, int verticalGap)
    {
        alignment = align;
        hgap = horizontalGap;
        vgap = verticalGap;
    }

    /**
     * Returns the alignment this layout is set to.
     */
    public final int getAlignment()
    {
        return alignment;
    }

    /**
     * Sets the alignment of this layout to newAlignment.
     */
    public final void setAlignment(int newAlignment)
    {
        alignment = newAlignment;
    }

    /**
     * Returns the horizontal gap between components.
     */
    public final int getHgap()
    {
        return hgap;
    }

    /**
     * Sets the horizontal gap between components to newHgap.
     */
    public final void setHgap(int newHgap)
    {
        hgap = newHgap;
    }

    /**
     * Returns the vertical gap between components.
     */
    public final int getVgap()
    {
        return vgap;
    }

    /**
     * Sets the vertical gap between components to newVgap.
     */
    public final void setVgap(int newVgap)
    {
        vgap = newVgap;
    }

    /**
     * Adds the specified component to the layout.
     * Not used by this class.
     */
    public final void addLayoutComponent(String name, Component comp)
    {
    }

    /**
     * Removes the specified component from the layout.
     * Not used by this class.
     */
    public final void removeLayoutComponent(Component comp)
    {
    }

    /**
     * Returns the preferred dimensions for this layout given the
     * <i>visible</i> components in the specified target container.
     * @param target the container that needs to be laid out
     * @return the preferred dimensions to lay out the
     * subcomponents of the specified container.
     * @see java.awt.Container
     * @see #minimumLayoutSize
     * @see java.awt.Container#getPreferredSize
     */
    public final Dimension preferredLayoutSize(Container target)
    {
        // The width counts every visible component as the widest width, all in one row; the height
        // is the tallest preferred height.
        Dimension size = new Dimension(0, 0);
        int count = target.getComponentCount();
        int widest;
        int j = widest = 0;
        for (j = 0; j < count; j++)
        {
            Component comp = target.getComponent(j);
            if (comp.isVisible())
                widest = Math.max(widest, comp.getPreferredSize().width);
        }
        for (j = 0; j < count; j++)
        {
            Component comp = target.getComponent(j);
            if (!comp.isVisible())
                continue;
            Dimension compSize = comp.getPreferredSize();
            size.height = Math.max(size.height, compSize.height);
            // Uses the raw index, so when component 0 is hidden the first visible one still gets a
            // leading gap.
            if (j > 0)
                size.width += hgap;
            size.width += widest;
        }
        Insets insets = target.getInsets();
        size.width += insets.left + insets.right + hgap * 2;
        size.height += insets.top + insets.bottom + vgap * 2;
        return size;
    }

    /**
     * Returns the minimum dimensions needed to layout the <i>visible</i>
     * components contained in the specified target container.
     * @param target the container that needs to be laid out
     * @return the minimum dimensions to lay out the
     * subcomponents of the specified container.
     * @see #preferredLayoutSize
     * @see java.awt.Component#getMinimumSize
     *
     * @see java.awt.Container
     */
    public final Dimension minimumLayoutSize(Container target)
    {
        Dimension size = new Dimension(0, 0);
        int count = target.getComponentCount();
        int widest;
        int j = widest = 0;
        for (j = 0; j < count; j++)
        {
            Component comp = target.getComponent(j);
            if (comp.isVisible())
                widest = Math.max(widest, comp.getPreferredSize().width);
        }
        for (j = 0; j < count; j++)
        {
            Component comp = target.getComponent(j);
            if (!comp.isVisible())
                continue;
            Dimension compSize = comp.getMinimumSize();
            size.height = Math.max(size.height, compSize.height);
            if (j > 0)
                size.width += hgap;
            size.width += widest;
        }
        Insets insets = target.getInsets();
        size.width += insets.left + insets.right + hgap * 2;
        size.height += insets.top + insets.bottom + vgap * 2;
        return size;
    }

    /**
     * Arguments: x, y, free width left in the row, row height, and the start index (inclusive) and
     * end index (exclusive). CENTER shifts by half the free width. Each component is centered
     * vertically in the row.
     */
    private final void layoutRow(Container target, int x, int y, int freeWidth, int rowHeight, int rowStart, int rowEnd)
    {
        switch (alignment)
        {
            case LEFT:
                break;
            case CENTER:
                x += freeWidth / 2;
                break;
            case RIGHT:
                x += freeWidth;
                break;
        }
        for (int j = rowStart; j < rowEnd; j++)
        {
            Component comp = target.getComponent(j);
            if (!comp.isVisible())
                continue;
            Dimension compSize = comp.getSize();
            comp.setLocation(x, y + (rowHeight - compSize.height) / 2);
            x += hgap + compSize.width;
        }
    }

    /**
     * Lays out the specified container according to this layout.
     * Each visible component gets the width of the widest one and its own
     * preferred height; a new row starts when the container width is exceeded.
     * @param target the specified component being laid out.
     * @see java.awt.Container
    */
    public final void layoutContainer(Container target)
    {
        Insets insets = target.getInsets();
        // Usable row width. Example: width 300, insets 0, hgap 5 gives 290.
        int maxWidth = target.getSize().width - (insets.left + insets.right + hgap * 2);
        int count = target.getComponentCount();
        int rowWidth = 0;
        int y = insets.top + vgap;
        int rowHeight = 0;
        int rowStart = 0;
        int widest = 0;
        for (int j = 0; j < count; j++)
        {
            Component comp = target.getComponent(j);
            if (comp.isVisible())
                widest = Math.max(widest, comp.getPreferredSize().width);
        }
        for (int j = 0; j < count; j++)
        {
            Component comp = target.getComponent(j);
            if (!comp.isVisible())
                continue;
            Dimension compSize = comp.getPreferredSize();
            comp.setSize(widest, compSize.height);
            // Wraps when adding the next component would overflow. A row always takes at least one
            // component, even one wider than the container.
            if (rowWidth != 0 && rowWidth + widest > maxWidth)
            {
                layoutRow(target, insets.left + hgap, y, maxWidth - rowWidth, rowHeight, rowStart, j);
                rowWidth = widest;
                y += vgap + rowHeight;
                rowHeight = compSize.height;
                rowStart = j;
            }
            else
            {
                if (rowWidth > 0)
                    rowWidth += hgap;
                rowWidth += widest;
                rowHeight = Math.max(rowHeight, compSize.height);
            }
        }
        // Lays out the last, unfinished row.
        layoutRow(target, insets.left + hgap, y, maxWidth - rowWidth, rowHeight, rowStart, count);
    }

    /**
     * Returns the String representation of this AlignedFlowLayout's values.
     * @return a string representation of this AlignedFlowLayout.
     */
    public final String toString()
    {
        String str = "";
        switch(alignment)
        {
            case LEFT:
                str = ",align=left";
                break;
            case CENTER:
                str = ",align=center";
                break;
            case RIGHT:
                str = ",align=right";
                break;
        }
        return getClass().getName() + "[hgap=" + hgap + ",vgap=" + vgap + str + "]";
    }

    // Fields
    int alignment;
    int hgap;
    int vgap;
}
