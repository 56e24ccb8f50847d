package unnamed;

import com.meltatra.im.net.iIMPrincipal;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the contact tree: the root (type 0), a folder of the user's contacts named by its
 * user object (type 1), a server group (type 2, an iIMGroup with its members below it) or a
 * user (type 4, an iIMUser) with the user's presence (null until the server tells it).
 */
class ContactNode extends DefaultMutableTreeNode {

    /**
     * Fixed at construction: 0 root, 1 folder, 2 group, 4 user.
     */
    private int nodeType;
    private BuddyStatus status = null;

    ContactNode(Object userObject, int nodeType) {
        super(userObject);
        this.nodeType = nodeType;
    }

    int getNodeType() {
        return nodeType;
    }

    BuddyStatus getStatus() {
        return status;
    }

    void setStatus(BuddyStatus status) {
        // Null is accepted and means the presence is not yet known.
        this.status = status;
    }

    /** The tree shows principals by their display name. */
    public String toString() {
        if (getUserObject() instanceof iIMPrincipal)
            return ((iIMPrincipal) getUserObject()).getDisplayName();
        // The root and folders show their user object's text, or null when there is none.
        return super.toString();
    }
}
