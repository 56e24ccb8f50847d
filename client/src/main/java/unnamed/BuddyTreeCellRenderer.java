package unnamed;

import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Color;
import java.awt.Component;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws contact tree rows, choosing icons by node type and presence, with tooltips built from a
 * shared template.
 */
class BuddyTreeCellRenderer extends DefaultTreeCellRenderer 
{

	static SafeResourceBundle resourceBundle =
        new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");

    /** Cached resource from the i18n string bundle */
    public static String tooltipTemplate = null;
    /**
     * Declared but never read or written in this class; tooltips are cached on each BuddyStatus
     * instead.
     */
    private static Hashtable tooltipCache = null;

    /*
    *The tooltip template.
    */
    static 
    {
        // The template comes from the brand bundle rather than the communicator bundle; if it is
        // null, no tooltips are built.
        final SafeResourceBundle res = new SafeResourceBundle("com.sun.im.desktop.brand.brand");
        tooltipTemplate = res.getString("messenger.contact.tooltip.html");
    }

    private static final String DISPLAY_NAME_MACRO = "{displayname}";
    private static final String STATUS_MACRO = "{status}";

	/**
	* Construct new renderer
	*/
	public BuddyTreeCellRenderer() 
    {
	    //create option for closed or open icon
        setOpenIcon(IconLoader.getIcon(IconLoader.FOLDER_OPEN, this));
        setClosedIcon(IconLoader.getIcon(IconLoader.FOLDER_CLOSED, this));
	}

    /**
     * Compute the label for a buddy
     * @param user who's label to compute
     * @param bs the user's status
     * @return label that might contain status supplemental information
     */
    private final String buildLabel(iIMUser user, BuddyStatus bs) 
    {
        String displayName = user.getDisplayName();
        if (displayName == null) 
        {
            // A contact with no display name always shows as "?" and gets no watch indicator.
            return "?";
        }

        //append the watch indicator to the label if the status asks for it
        if(bs != null && bs.showsWatchIndicator())
        {
            // The label pattern holds __MACRO1__ for the name and __MACRO2__ for the indicator
            // text, and they are replaced in that order.
            String text = resourceBundle.getString("BuddyListPanel_user_label_txt");
            String macro = resourceBundle.getString("BuddyListPanel_user_label_status_watch_indicator");
            
            displayName = StringUtility.substitute(text,"__MACRO1__", displayName);
            displayName = StringUtility.substitute(displayName, "__MACRO2__", macro);
        }
        return displayName;
    }

	/**
	* Overriden method to return custom cell renderer component
	* @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(JTree,Object,boolean,boolean,boolean,int,boolean)
	*/
	public final Component getTreeCellRendererComponent(JTree tree, Object value, 
					boolean isSelected, boolean expanded, boolean leaf, int row,
					boolean hasFocus) 
    {

        // The super call resets text, icon and colours for this row, so each branch only changes
        // what differs.
        JLabel label = (JLabel)super.getTreeCellRendererComponent(tree, value,
		 	isSelected,
		 	expanded,
		 	leaf, row, hasFocus);
		 	
        if (value instanceof ContactNode) 
        {
            ContactNode node = (ContactNode)value;

            // Only node types 2 and 4 are customised; any other node keeps the default rendering
            // and whatever tooltip the renderer had before.
            switch(node.getNodeType()) 
            {
                case 2:
                    // Both branches set the same icon, so expanded and collapsed nodes look alike.
                    if (expanded) 
                    {
                        label.setIcon(IconLoader.getIcon(IconLoader.GROUPS, this));
                    } 
                    else 
                    {
                        label.setIcon(IconLoader.getIcon(IconLoader.GROUPS, this));
                    }
                    // The tooltip is cleared here because this one renderer is reused for every
                    // row.
                    setToolTipText(null);
                    break;

                case 4:
                    //render label with status
                    iIMUser user = (iIMUser)node.getUserObject();
                    BuddyStatus bs = node.getStatus();

                    label.setText(buildLabel(user,bs));
                    
                    //choose which presence icon to use
                    if (bs == null) 
                    {
                        label.setIcon(IconLoader.getIcon(IconLoader.OFFLINE, this));
                    }
                    else if (!bs.isIdle() && !bs.isAwayOrIdle()) 
                    {
                        // Online contacts are checked before forwarded ones, and phoneState picks
                        // between the two online icons.
                        if(!bs.isOnline()) 
                        {
                            // Any positive phoneState outranks the forwarded state.
                            if(bs.phoneState > 0)
                                label.setIcon(IconLoader.getIcon(IconLoader.JUST_OFFLINE, this));
                            else 
                            {
                                if (bs.isForwarded()) 
                                {
                                    label.setIcon(IconLoader.getIcon(IconLoader.FORWARDED, this));
                                } 
                                else 
                                {
                                    label.setIcon(IconLoader.getIcon(IconLoader.OFFLINE, this));
                                }
                            }
                        }
                        else 
                        {
                            if(bs.phoneState > 0) 
                            {
                                label.setIcon(IconLoader.getIcon(IconLoader.JUST_ONLINE, this));
                            } 
                            else 
                            {
                                label.setIcon(IconLoader.getIcon(IconLoader.ONLINE, this));
                            }
                        }
                    }
                    else 
                    {
                        // Idle outranks away-or-idle when both are true.
                        if (bs.isIdle()) 
                        {
                            label.setIcon(IconLoader.getIcon(IconLoader.IDLE, this));
                        } 
                        else 
                        {
                            label.setIcon(IconLoader.getIcon(IconLoader.AWAY, this));
                        }
                    }
                    
                    //display toolTip if it exists
                    setToolTipText(buildToolTip(user, bs));
            }
        }
        
        // Selected rows get white text only on Windows; other platforms keep the default selection
        // colours.
        if (isSelected && PlatformUtil.isWin()) 
        {
            //make sure text in user selected row appears white
            label.setForeground(Color.white);
        }
        
        return label;
	}
	
	/**
     * Build the tool tip text for the contact from the static template, using string
     * substitution for the contact attributes, display name and status. The result is
     * cached in the contact status.
	 */
	private final String buildToolTip(iIMPrincipal id, BuddyStatus bs) 
    {
		// The tooltip is stored on the status object, so it is built once per status and a new
		// status starts with no tooltip.
		if(bs == null) 
        {
		    return null;
		}

		String tip = bs.getToolTip();
		if(tip == null) 
        {
			// With no template the result stays null and is not cached, so the check runs again on
			// the next render.
			if(tooltipTemplate != null) 
            {
				Map attrs = id.getAttributes();
				String t = tooltipTemplate;
				if(attrs != null) 
                {
				    // The first pass fills ${attr:name} macros from the attribute map; the second
				    // replaces any macros that are left with empty text.
				    t = StringUtility.substituteMacros(tooltipTemplate
							,attrs
							,"${attr:"
                            ,"}");
					t = StringUtility.substituteMacros(t
                            ,"${attr:"
                            ,"}"
                            ,"");
				}
				// Display name and status are filled in after the attribute pass, so attribute
				// values that contain these macros get expanded too.
				t = StringUtility.substitute(t, DISPLAY_NAME_MACRO, id.getDisplayName());
				t = StringUtility.substitute(t, STATUS_MACRO, bs.statusText);
					
				bs.setToolTip(tip=t);
			}
		}
		return tip;
	}
}
