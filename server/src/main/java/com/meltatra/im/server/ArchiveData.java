/*
 * Holds what gets archived for one address or target: its type, id, search URL, category, text
 * buffers, flags and a read access list. The constructor picks the id and category from the type.
 * It then builds the URL and the first keywords from that id, so both depend on the id fixed at
 * construction.
 */
package com.meltatra.im.server;

import java.util.LinkedList;

//represents what gets archived for a particular address/target
class ArchiveData {
	/**
	 * Type codes passed to the constructor; each one selects an id pattern and a category.
	 */
	final static int ALERT = 0;
	final static int CHAT = 1;
	final static int CONFERENCE = 2;
	final static int POLL = 3;
	final static int NEWS = 4;
	final static int POLL_REPLY = 5;

	String URL;
	String address;

	StringBuffer title = new StringBuffer();
	StringBuffer description = new StringBuffer();
	StringBuffer full_text = new StringBuffer();
	StringBuffer keywords;
	String category;

	String id;
	String back;
	String next;
	LinkedList readacl = new LinkedList();
	boolean dirty = false;
	boolean remove = false;
	int TYPE;
	long startTime;
	long lastModified;
	String previous = "";
	String access = "";
	boolean has_data = false;
	boolean deny_access = false; //attempt to determine if a presence update earned the user restricted access data
	boolean renew_access = false; //whether a renewal is necessary
	int numParticipants = 0;

	/**
	 * Example: CHAT with address "a" gives the id "a.<startTime>", so two chats on one address
	 * differ only by creation time; ALERT, POLL and NEWS ids carry no time and repeat for the same
	 * address.
	 */
	ArchiveData(String address, int type) {
		// One clock reading sets both fields; the CHAT, CONFERENCE and POLL_REPLY ids embed it.
		lastModified = startTime = System.currentTimeMillis();
		this.address = address;
		TYPE = type;
		switch (TYPE) {
			case ALERT:
				id = new StringBuffer("Alert.").append(address).toString();
				category = IMPSArchive.ALERT_CATEGORYNAME;
				break;
			case CHAT:
				id = new StringBuffer().append(address).append(".").append(startTime).toString();
				category = IMPSArchive.CHAT_CATEGORYNAME;
				break;
			case CONFERENCE:
				id = new StringBuffer().append(address).append(".").append(startTime).toString();
				category = IMPSArchive.CONFERENCE_CATEGORYNAME;
				break;
			case POLL:
				id = new StringBuffer("Poll.").append(address).toString();
				category = IMPSArchive.POLL_CATEGORYNAME;
				break;
			case NEWS:
				id = new StringBuffer("News.").append(address).toString();
				category = IMPSArchive.NEWS_CATEGORYNAME;
				break;
			// Shares the poll category with POLL, but the start time in its id gives each reply
			// its own id.
			case POLL_REPLY:
				id = new StringBuffer("Poll.Reply.").append(address).append(".").append(startTime).toString();
				category = IMPSArchive.POLL_CATEGORYNAME;
				break;
			default:
				//shouldn't really happen
		}
		//set URL once so that the id is set in there reliably
		URL = new StringBuffer().append(IMPSArchive.SEARCH_SERVLET).append("&scope=").append(id).toString();
		// Keywords start as the id alone, so each record's keywords include its own id.
		keywords = new StringBuffer(id);
	}

}
