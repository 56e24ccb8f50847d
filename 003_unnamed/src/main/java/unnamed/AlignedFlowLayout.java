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
    public AlignedFlowLayout(int paramInt1, int paramInt2, int paramInt3)
    {
        alignment = paramInt1;
        hgap = paramInt2;
        vgap = paramInt3;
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
    public final void setAlignment(int paramInt)
    {
        alignment = paramInt;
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
    public final void setHgap(int paramInt)
    {
        hgap = paramInt;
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
    public final void setVgap(int paramInt)
    {
        vgap = paramInt;
    }

    /**
     * Adds the specified component to the layout.
     * Not used by this class.
     */
    public final void addLayoutComponent(String paramString, Component paramComponent)
    {
    }

    /**
     * Removes the specified component from the layout.
     * Not used by this class.
     */
    public final void removeLayoutComponent(Component paramComponent)
    {
    }

    /**
     * Returns the preferred dimensions for this layout given the
     * <i>visible</i> components in the specified target container.
     * @param paramContainer the container that needs to be laid out
     * @return the preferred dimensions to lay out the
     * subcomponents of the specified container.
     * @see java.awt.Container
     * @see #minimumLayoutSize
     * @see java.awt.Container#getPreferredSize
     */
    public final Dimension preferredLayoutSize(Container paramContainer)
    {
        // The width counts every visible component as the widest width, all in one row; the height
        // is the tallest preferred height.
        Dimension localDimension = new Dimension(0, 0);
        int i = paramContainer.getComponentCount();
        int k;
        int j = k = 0;
        for (j = 0; j < i; j++)
        {
            Component localComponent1 = paramContainer.getComponent(j);
            if (localComponent1.isVisible())
                k = Math.max(k, localComponent1.getPreferredSize().width);
        }
        for (j = 0; j < i; j++)
        {
            Component localComponent2 = paramContainer.getComponent(j);
            if (!localComponent2.isVisible())
                continue;
            Dimension localComponent2Size = localComponent2.getPreferredSize();
            localDimension.height = Math.max(localDimension.height, localComponent2Size.height);
            // Uses the raw index, so when component 0 is hidden the first visible one still gets a
            // leading gap.
            if (j > 0)
                localDimension.width += hgap;
            localDimension.width += k;
        }
        Insets localInsets = paramContainer.getInsets();
        localDimension.width += localInsets.left + localInsets.right + hgap * 2;
        localDimension.height += localInsets.top + localInsets.bottom + vgap * 2;
        return localDimension;
    }

    /**
     * Returns the minimum dimensions needed to layout the <i>visible</i>
     * components contained in the specified target container.
     * @param paramContainer the container that needs to be laid out
     * @return the minimum dimensions to lay out the
     * subcomponents of the specified container.
     * @see #preferredLayoutSize
     * @see java.awt.Component#getMinimumSize
     *
     * @see java.awt.Container
     */
    public final Dimension minimumLayoutSize(Container paramContainer)
    {
        Dimension localDimension = new Dimension(0, 0);
        int i = paramContainer.getComponentCount();
        int k;
        int j = k = 0;
        for (j = 0; j < i; j++)
        {
            Component localComponent1 = paramContainer.getComponent(j);
            if (localComponent1.isVisible())
                k = Math.max(k, localComponent1.getPreferredSize().width);
        }
        for (j = 0; j < i; j++)
        {
            Component localComponent2 = paramContainer.getComponent(j);
            if (!localComponent2.isVisible())
                continue;
            Dimension localComponent2Size = localComponent2.getMinimumSize();
            localDimension.height = Math.max(localDimension.height, localComponent2Size.height);
            if (j > 0)
                localDimension.width += hgap;
            localDimension.width += k;
        }
        Insets localInsets = paramContainer.getInsets();
        localDimension.width += localInsets.left + localInsets.right + hgap * 2;
        localDimension.height += localInsets.top + localInsets.bottom + vgap * 2;
        return localDimension;
    }

    /**
     * Arguments: x, y, free width left in the row, row height, and the start index (inclusive) and
     * end index (exclusive). CENTER shifts by half the free width. Each component is centered
     * vertically in the row.
     */
    private final void layoutRow(Container paramContainer, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
    {
        switch (alignment)
        {
            case LEFT:
                break;
            case CENTER:
                paramInt1 += paramInt3 / 2;
                break;
            case RIGHT:
                paramInt1 += paramInt3;
                break;
        }
        for (int j = paramInt5; j < paramInt6; j++)
        {
            Component localComponent = paramContainer.getComponent(j);
            if (!localComponent.isVisible())
                continue;
            Dimension localComponentSize = localComponent.getSize();
            localComponent.setLocation(paramInt1, paramInt2 + (paramInt4 - localComponentSize.height) / 2);
            paramInt1 += hgap + localComponentSize.width;
        }
    }

    /**
     * Lays out the specified container according to this layout.
     * Each visible component gets the width of the widest one and its own
     * preferred height; a new row starts when the container width is exceeded.
     * @param paramContainer the specified component being laid out.
     * @see java.awt.Container
    */
    public final void layoutContainer(Container paramContainer)
    {
        Insets localInsets = paramContainer.getInsets();
        // Usable row width. Example: width 300, insets 0, hgap 5 gives 290.
        int i = paramContainer.getSize().width - (localInsets.left + localInsets.right + hgap * 2);
        int k = paramContainer.getComponentCount();
        int m = 0;
        int n = localInsets.top + vgap;
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;
        for (int j = 0; j < k; j++)
        {
            Component localComponent1 = paramContainer.getComponent(j);
            if (localComponent1.isVisible())
                i3 = Math.max(i3, localComponent1.getPreferredSize().width);
        }
        for (int j = 0; j < k; j++)
        {
            Component localComponent2 = paramContainer.getComponent(j);
            if (!localComponent2.isVisible())
                continue;
            Dimension localComponent2Size = localComponent2.getPreferredSize();
            localComponent2.setSize(i3, localComponent2Size.height);
            // Wraps when adding the next component would overflow. A row always takes at least one
            // component, even one wider than the container.
            if (m != 0 && m + i3 > i)
            {
                layoutRow(paramContainer, localInsets.left + hgap, n, i - m, i1, i2, j);
                m = i3;
                n += vgap + i1;
                i1 = localComponent2Size.height;
                i2 = j;
            }
            else
            {
                if (m > 0)
                    m += hgap;
                m += i3;
                i1 = Math.max(i1, localComponent2Size.height);
            }
        }
        // Lays out the last, unfinished row.
        layoutRow(paramContainer, localInsets.left + hgap, n, i - m, i1, i2, k);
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
