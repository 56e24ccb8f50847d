package unnamed;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The file dialogs: a file to open (attach) and a file to save to. The name, when given, is
 * proposed; the extension (".html"), when given, filters the list and is added to a saved
 * file's name that lacks it. Cancel gives null.
 */
public final class FileChooser {

    public static File chooseFile(Component parent, String name, String extension, String title,
                                  String approveText, String approveMnemonic) {
        JFileChooser chooser = createChooser(name, extension, null);
        chooser.setDialogTitle(title);
        // An empty mnemonic keeps the default; a null one throws NullPointerException.
        if (approveMnemonic.length() > 0)
            chooser.setApproveButtonMnemonic(approveMnemonic.charAt(0));
        if (chooser.showDialog(parent, approveText) != JFileChooser.APPROVE_OPTION)
            return null;
        return chooser.getSelectedFile();
    }

    public static File chooseSaveFile(Component parent, String name, String extension, String description) {
        JFileChooser chooser = createChooser(name, extension, description);
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
            return null;
        File file = chooser.getSelectedFile();
        // The check ignores case: "Notes.HTML" is kept as it is, while "notes" becomes
        // "notes.html".
        if (extension != null && !file.getName().toLowerCase().endsWith(extension.toLowerCase()))
            file = new File(file.getParentFile(), file.getName() + extension);
        return file;
    }

    private static JFileChooser createChooser(String name, String extension, String description) {
        JFileChooser chooser = new JFileChooser();
        if (extension != null) {
            chooser.setFileFilter(new FileNameExtensionFilter(
                description != null ? description : "*" + extension, extension.substring(1)));
            if (name != null)
                name = name + extension;
        }
        if (name != null)
            chooser.setSelectedFile(new File(name));
        return chooser;
    }
}
