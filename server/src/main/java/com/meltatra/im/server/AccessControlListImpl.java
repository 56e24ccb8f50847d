package com.meltatra.im.server;

import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.iIMPrincipal;
import com.sun.im.provider.AccessControlItem;
import com.sun.im.provider.AccessControlList;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Holds a default access value plus a list of per-principal AccessControlItem entries.
 */
public class AccessControlListImpl implements AccessControlList {

	// the default access when __not__ overriden by _items
	private int _defaultAccess = DestinationAccessControlList.READ;
	// list of AccessControlItem's
	private LinkedList _items = new LinkedList();

	private Iterator _iter = null;

	protected AccessControlListImpl() {

	}

	protected AccessControlListImpl(int defaultAccess) {

		_defaultAccess = defaultAccess;

	}

	protected AccessControlListImpl(DestinationAccessControlList dacl) {
		// Replaces the default with the one from dacl and appends its entries to any items already
		// present.
		init(dacl);
	}

	protected void init(DestinationAccessControlList dacl) {
		_defaultAccess = dacl.getDefault();
		Enumeration e = dacl.entries();
		while (e.hasMoreElements()) {
			iIMPrincipal p = (iIMPrincipal) e.nextElement();
			// A principal that is already listed keeps its first access value, because
			// addPrincipal skips it.
			addPrincipal(p, dacl.getAccess(p));
		}
		_iter = _items.iterator();
	}

	/**
	 * Adds iIMPrincipal p to be allowed access.
	 *
	 *  @param p the principal
	 */
	protected void addPrincipal(iIMPrincipal p, int access) {
		// The probe item has only subjectUID set, so contains() matches by item equality before
		// the other fields are filled in.
		AccessControlItem aci = new AccessControlItem();
		aci.subjectUID = p.getUID();

		// A duplicate add is ignored without any signal and never updates the existing entry.
		if (!_items.contains(aci)) {
			aci.access = access;
			aci.subjectDistinguishedName = p.getDistinguishedName();
			_items.add(aci);
		}
	}

	protected void removePrincipal(iIMPrincipal p) {
		// Removal uses a probe holding only the UID, and an absent principal leaves the list
		// unchanged.
		AccessControlItem aci = new AccessControlItem();
		aci.subjectUID = p.getUID();
		_items.remove(aci);
	}

	// com.sun.im.provider.AccessControlList interface

	/**
	 * Returns the default access when entry is <b>not</b> found in the ACL.
	 *
	 * @return default access
	 */
	public int getDefaultAccess() {
		return _defaultAccess;
	}

	/**
	 * Returns an Enumeration list of <code>AccessControlItem</code> objects
	 *
	 * @return an enumeration of access control items
	 */
	public Enumeration getAccessControlItems() {
		// Each call returns a new enumeration that starts at the first item.
		return new ACLEnumeration();
	}

	public void print() {
		Enumeration e = getAccessControlItems();
		while (e.hasMoreElements()) {
			AccessControlItem aci = (AccessControlItem) e.nextElement();
			System.out.println("    " + aci.subjectUID + " <" + aci.subjectDistinguishedName + ">: " + aci.access + "\r\n");
		}
	}

	class ACLEnumeration implements Enumeration {
		Iterator i = null;

		public ACLEnumeration() {
			if (_items != null) {
				i = _items.iterator();
			}
		}

		public Object nextElement() {
			return i.next();
		}

		public boolean hasMoreElements() {
			// With no iterator this reports an empty enumeration.
			if (i == null) {
				return false;
			}

			return i.hasNext();
		}
	}

}
