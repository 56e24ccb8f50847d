package unnamed;

import com.meltatra.im.net.iIMPrincipal;

import java.awt.Frame;
import java.util.Vector;

/**
 * Dialog to add contacts: a UserPickerDialog starting with the principals given; OK adds the
 * chosen ones to the contact list of the session's communicator (Communicator.current).
 */
public class ContactPickerDialog extends UserPickerDialog {

    public ContactPickerDialog(Frame owner, Vector principals, boolean groups) {
        // The Vector must hold only iIMPrincipal objects, or toArray throws ArrayStoreException.
        super(owner, (iIMPrincipal[]) principals.toArray(new iIMPrincipal[0]), true, groups);
        setTitle(bundle.getString("Add_Contact"));
    }

    void accept() {
        // The dialog's own handling runs first; contacts are added only when a communicator
        // exists.
        super.accept();
        if (Communicator.current != null)
            Communicator.current.addContacts(getPrincipals());
    }
}
