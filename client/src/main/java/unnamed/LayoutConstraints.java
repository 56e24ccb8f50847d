/*
 * Builds a full grid-bag constraint in one expression by handing all eleven values straight to the
 * GridBagConstraints constructor.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints given all at once.
 */
class LayoutConstraints extends GridBagConstraints
{
    LayoutConstraints(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty,
            int anchor, int fill, Insets insets, int ipadx, int ipady)
    {
        super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, insets, ipadx, ipady);
    }
}
