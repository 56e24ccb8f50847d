/*
 * Acts on the user's answer to an open-or-save prompt for one attachment, whose file name and
 * bytes it holds. Yes opens the attachment through AppConfig, no saves it through the owning
 * ConversationView, and a failed open falls back to saving.
 */
package unnamed;

import javax.swing.JOptionPane;

/**
 * choice handler for opening attachments.
 */
 class AttachmentOpener implements ChoiceHandler {

   private final ConversationView owner;

    public AttachmentOpener(ConversationView owner, String fileName, byte[] bytes) {

        this.owner = owner;

        this.name = fileName;
        this.data = bytes;
    }
    String name;
    byte[] data;

   /**
    * Returns the save result when it saves, and true after a successful open or for any other
    * answer, such as cancel.
    */
   public final boolean onChoice(int choice) {
       // open
        if (choice == JOptionPane.YES_OPTION) {
            try {
                AppConfig.openAttachment(name, data);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(
                        owner.getFrame(),
                        ConversationView.resourceBundle.getString("Could_not_open_attachment"));
                AppConfig.log(e.getMessage());
                return owner.saveAttachment(name, data);
            }

            // save
        } else if (choice == JOptionPane.NO_OPTION) {
            return owner.saveAttachment(name, data);

        }
        return true;
    }
}
