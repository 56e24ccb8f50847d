package unnamed;

import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * A BuddyListGroup represents a set of contacts (users or groups) in the
 * roster
 */
class BuddyListGroup {
	/**
	 * Holds NamedPrincipalKey entries, never null, and no two entries are equal.
	 */
	private Vector members;
	private boolean expanded = false;

	/** Constructs an empty contact group. */
	public BuddyListGroup() {
		members = new Vector();
	}

	/** Adds a named principal to the group . */
	public final void addMember(NamedPrincipalKey member) {
		if (member == null)
			return;
			
		if (members.contains(member)){
			return;
		}
		members.add(member);
	}

	/** Adds an array of named principals to the group. */
	public final void setMembers(NamedPrincipalKey[] newMembers) {
		// An empty array is ignored and the current members are kept; use clearMembers to empty
		// the group. A null array throws.
		if (newMembers.length <= 0)
			return;
		members.removeAllElements();// Clear the old list
		for (int i = 0; i < newMembers.length; i++)
			addMember(newMembers[i]);
	}
	
	/** Replaces this group's members with an array of iIMPrincipals. */
	public final void setPrincipals(iIMPrincipal[] principals) {
		if (principals.length <= 0)
			return;
		members.removeAllElements();// Clear the old list
		for (int i = 0; i < principals.length; i++) {
			// Principals that are neither an iIMGroup nor an iIMUser are skipped.
			if (principals[i] instanceof iIMGroup)
				addMember(new GroupPrincipal(((iIMGroup)principals[i]).getUID()));
			else if (principals[i] instanceof iIMUser)
				addMember(new PrincipalKey(((iIMUser)principals[i]).getUID()));
		}
	}


	/** Remove a member from the group. */
	public final void removeMember(String name) {
		AppConfig.debug("BuddyListGroup.removeMember(): " + name);
		if (name == null)
			return;
			
		// A name such as "g:team" matches a member named "team".
		if (name.startsWith("g:")) name = name.substring(2);		// remove the g: prefix
					
		for (int i = 0; i < members.size(); i++) {
			if(((NamedPrincipalKey)members.get(i)).getName().equals(name)) {
				AppConfig.debug("BuddyListGroup.removeMember(): removing " + name);
				// Only the first member with a matching name is removed.
				members.remove(i);
				break;
			}
		}
	}

	/** Returns the member count. */
	public final int getMemberCount() {
		return members.size();
	}
	
	/** Returns the member Principal list. */
	public final List getPrincipalList() {
		// Returns a new list, so changing it does not alter the group.
		LinkedList principalList = new LinkedList();
		for (Iterator members_iter = members.iterator(); members_iter.hasNext();) {
			principalList.add(((NamedPrincipalKey)members_iter.next()).getPrincipal());
		}
		return principalList;
	}
	
	
	/** Determines if the member is in this group. */
	public final boolean containsName(String name) {
		boolean isContained = false;
		if (name == null)
			return false;

		if (name.startsWith("g:")) name = name.substring(2);		// remove the g: prefix

		for (int i = 0; i < members.size(); i++) {
			if (((NamedPrincipalKey)members.get(i)).getName().equals(name)) {
				isContained = true;
				break;
			}
		}
		return isContained;
	}
	
	/** Determines if the Principal is in this group. */
	public final boolean containsPrincipal(iIMPrincipal principal) {
		boolean isContained = false;

		for (int i = 0; i < members.size(); i++) {
			if (((NamedPrincipalKey)members.get(i)).getPrincipal().equals(principal)) {
				isContained = true;
				break;
			}
		}
		
		return isContained;
	}

	/** Clears all members */
	public final void clearMembers() {
		members.removeAllElements();
	}

	/** Sets the group to the specified expanded state. */
	public final void setExpanded(boolean isExpanded) 	{
		expanded = isExpanded;			
	}

	/** Toggles the group expanded state. */
	public final void toggleExpanded() 	{
		expanded = !expanded;
	}

	/** Determines if the group is expanded. */
	public final boolean isExpanded() {
		return expanded;
	}
	
}
