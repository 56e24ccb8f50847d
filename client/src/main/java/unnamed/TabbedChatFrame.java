package unnamed;

import com.meltatra.im.util.SafeResourceBundle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.text.StyledEditorKit;

/**
 * Frame of the chat windows: its WindowManager shows them as tabs; the File menu attaches a file
 * to the current chat and the Format menu styles its compose text (the editor actions work on
 * the text pane that had the focus, FormatMenuListener sets the items from the caret's style).
 */
public class TabbedChatFrame extends JFrame implements ActionListener
{
    private static SafeResourceBundle resources = Resources.chatBundle;

    /** The sizes of the compose panel's size box. */
    private static final int[] sizes = {10, 12, 14, 18, 24, 36};

    /**
     * Created with the frame and placed in the centre; the chat windows are shown in it as tabs.
     */
    private WindowManager windowManager = new WindowManager();
    private JMenuItem attachItem;
    private JCheckBoxMenuItem boldItem;
    private JCheckBoxMenuItem italicItem;
    private JCheckBoxMenuItem underlineItem;
    private JMenu colorMenu;
    private JMenu fontSizeMenu;

    public TabbedChatFrame()
    {
        getContentPane().add(windowManager, BorderLayout.CENTER);

        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu(Resources.defaultBundle.getString("menuTitle_File"));
        attachItem = new JMenuItem(resources.getString("ChatPanel_attach___new_JMenuItem"));
        attachItem.addActionListener(this);
        fileMenu.add(attachItem);
        menuBar.add(fileMenu);

        JMenu formatMenu = new JMenu(resources.getString("menuTitle_Format"));
        // StyledEditorKit actions work on the text pane that last had focus, so no pane is passed
        // to them.
        boldItem = new JCheckBoxMenuItem(new StyledEditorKit.BoldAction());
        boldItem.setText(resources.getString("Bold"));
        italicItem = new JCheckBoxMenuItem(new StyledEditorKit.ItalicAction());
        italicItem.setText(resources.getString("Italic"));
        underlineItem = new JCheckBoxMenuItem(new StyledEditorKit.UnderlineAction());
        underlineItem.setText(resources.getString("Underline"));
        formatMenu.add(boldItem);
        formatMenu.add(italicItem);
        formatMenu.add(underlineItem);

        // the actions are named as FormatMenuListener looks them up, e.g. "foreground-color-ff0000"
        colorMenu = new JMenu(resources.getString("Color"));
        // The group lets only one colour item show as selected at a time.
        ButtonGroup colors = new ButtonGroup();
        for (int i = 0; i < FontFaces.colorItems.length; i++)
        {
            // Every entry of FontFaces.colorItems must be a ColorIcon, or this cast and the one
            // for the icon throw.
            Color color = ((ColorIcon) FontFaces.colorItems[i]).getColor();
            // getRGB includes alpha. Opaque red is 0xffff0000, whose hex form "ffff0000" loses its
            // first two characters and becomes "ff0000".
            String name = "foreground-color-" + Integer.toHexString(color.getRGB()).substring(2);
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(new StyledEditorKit.ForegroundAction(name, color));
            // Clears the action's name as the item text, so only the colour icon shows.
            item.setText("");
            item.setIcon((ColorIcon) FontFaces.colorItems[i]);
            colors.add(item);
            colorMenu.add(item);
        }
        fontSizeMenu = new JMenu(resources.getString("Size"));
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < sizes.length; i++)
        {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(
                new StyledEditorKit.FontSizeAction("font-size-" + sizes[i], sizes[i]));
            item.setText(String.valueOf(sizes[i]));
            group.add(item);
            fontSizeMenu.add(item);
        }
        formatMenu.addSeparator();
        formatMenu.add(colorMenu);
        formatMenu.add(fontSizeMenu);
        formatMenu.addMenuListener(new FormatMenuListener(this));
        menuBar.add(formatMenu);
        setJMenuBar(menuBar);
    }

    /** The File menu's attach item follows the compose panel's attach button. */
    public final void setAttachEnabled(boolean enable)
    {
        attachItem.setEnabled(enable);
    }

    /** Attaches a file to the current chat (or offers to remove the one attached). */
    public final void actionPerformed(ActionEvent e)
    {
        // With no current chat window the click is ignored.
        ChatWindow window = windowManager.getCurrentWindow();
        if (window != null)
        {
            // A null compose panel also makes the click do nothing.
            RoomEditorPanel panel = window.getChatPanel().getEditorPanel().getComposePanel();
            if (panel != null)
                panel.onAttachAction(e);
        }
    }

    /**
     * Static accessors give package classes the private menu items and the window manager.
     */
    static final WindowManager getWindowManager(TabbedChatFrame f)
    {
        return f.windowManager;
    }

    static final JCheckBoxMenuItem getBoldItem(TabbedChatFrame f)
    {
        return f.boldItem;
    }

    static final JCheckBoxMenuItem getItalicItem(TabbedChatFrame f)
    {
        return f.italicItem;
    }

    static final JCheckBoxMenuItem getUnderlineItem(TabbedChatFrame f)
    {
        return f.underlineItem;
    }

    static final JMenu getColorMenu(TabbedChatFrame f)
    {
        return f.colorMenu;
    }

    static final JMenu getFontSizeMenu(TabbedChatFrame f)
    {
        return f.fontSizeMenu;
    }
}
