package com.meltatra.im.server;

import com.meltatra.im.util.StringUtility;
import com.sun.im.provider.ArchiveProvider;
import com.sun.im.provider.NewsArchiveProvider;
import com.sun.im.provider.PollArchiveProvider;
import com.sun.im.service.Poll;
import com.sun.im.service.ReadOnlyMessage;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A proxy provider to a list of ArchiveProvider's. The configuration of this instance
 * relies on the following configuration settings:
 * <PRE>
 * iim_server.msg_archive=true|false         (default false)
 * iim_server.msg_archive.provider=?
 * iim_server.msg_archive.url=?
 * iim_server.msg_archive.auto=true|false
 * </PRE>
 * <P><B>iim_server.msg_archive</B> (default value: <code>false</code>) flag used to enable the archiving service
 * <P><B>iim_server.msg_archive.provider=?</B> provider to be used for archiving (example:
 * <code>com.meltatra.im.server.ExampleArchiveProvider</code>). If not specified
 * then this class ArchiveProviders defaults to ExampleArchiveProvider.
 * <P>ArchiveProviders will load each comma separated provider.  Each should be inherited
 * from ArchiveProvider.
 * <P><B>iim_server.msg_archive.url=?</B> messgae archive location (example: <code>file:///tmp/iim_msg.log</code>)
 * <P><B>iim_server.msg_archive.auto=false|true</B> (default value: <code>false</code>) set to true to archive all mail Alerts
 */
public class ArchiveProviders extends ArchiveProvider implements
		PollArchiveProvider, NewsArchiveProvider {
	/**
	 * Setting keys read once by the constructor.
	 */
	public static final String USE_ARCHIVE = "iim_server.msg_archive";
	public static final String ARCHIVE_URL = "iim_server.msg_archive.url";
	public static final String ARCHIVE_PROVIDER = "iim_server.msg_archive.provider";
	public static final String AUTO_ARCHIVE = "iim_server.msg_archive.auto";
	// Configuration parameters
	private boolean _archiveEnabled = false;
	/**
	 * These become true only when a loaded provider implements the matching interface.
	 */
	private boolean _pollArchiveEnabled = false;
	private boolean _newsArchiveEnabled = false;
	private boolean _autoArchive = false;

	protected boolean enabled() {
		return _archiveEnabled;
	}

	protected boolean autoArchive() {
		return _autoArchive;
	}

	protected boolean isPollArchiveEnabled() {
		return _pollArchiveEnabled;
	}

	protected boolean isNewsArchiveEnabled() {
		return _newsArchiveEnabled;
	}

	private LinkedList _providers = new LinkedList();

	private static ArchiveProviders me = null;

	/**
	 * Creates the shared instance on the first call and returns it after that. The public
	 * constructor still allows separate instances.
	 */
	public static ArchiveProviders getArchiveProvider() {
		if (me == null) {
			me = new ArchiveProviders();
		}

		return me;
	}

	/**
	 * Default constructor for this class. (Instances are created by this
	 * class's singleton factory getArchiveProvider())
	 *
	 */
	public ArchiveProviders() {
		// All configuration is read here. Later setting changes do not affect this instance.
		ServerConfig sc = ServerConfig.getServerConfig();

		// A value that fails to parse is treated as disabled.
		try {
			_archiveEnabled = StringUtility.getBoolean(sc.getSetting(
					USE_ARCHIVE, "false"));
		} catch (Exception e) {
			_archiveEnabled = false;
		}

		// When archiving is disabled, _providers stays empty and every event method loops over
		// nothing.
		if (_archiveEnabled) {
			String s;

			if ((s = sc.getSetting(ARCHIVE_PROVIDER)) != null) {
				// The setting is a comma-separated list of class names, each trimmed. For example,
				// "a.B, c.D" loads a.B and then c.D.
				StringTokenizer st = new StringTokenizer(s, ",");
				while (st.hasMoreTokens()) {
					ArchiveProvider archive = null;
					try {
						// The class needs an accessible no-argument constructor.
						archive = (ArchiveProvider) Class.forName(
								st.nextToken().trim()).newInstance();
					} catch (Exception e) {
						// The message shows the whole setting string, not just the failing token.
						System.err
								.println("Failed to load archive provider: "
										+ s);
					}

					// A provider is added only after open() returns. A class that failed to load
					// leaves archive null, so this block throws, prints the open failure and adds
					// nothing.
					try {
						archive.open();
						_providers.add(archive);
						// The poll and news capability flags follow the interfaces of the
						// providers that loaded.
						if (archive instanceof PollArchiveProvider) {
							_pollArchiveEnabled = true;
						}
						if (archive instanceof NewsArchiveProvider) {
							_newsArchiveEnabled = true;
						}
					} catch (Exception e) {
						System.err.println("Failed to open archive provider");
					}
				}
			} else {
				// Without a provider setting, the example provider writes to the configured URL or
				// to iim_msg.log in the log directory. The poll and news flags stay false.
				ArchiveProvider archive = new ExampleArchiveProvider(sc
						.getSetting(
								ARCHIVE_URL,
								new StringBuffer().append(NMS.getLogDir())
										.append(File.separator).append(
												"iim_msg.log").toString()));

				try {
					archive.open(); // makes the log's directory
				} catch (Exception e) {
					System.err.println("Failed to open archive provider");
				}
				_providers.add(archive);

			}

			// Auto-archiving is read only when archiving is enabled and stays false otherwise.
			try {
				_autoArchive = StringUtility.getBoolean(sc.getSetting(
						AUTO_ARCHIVE, "false"));
			} catch (Exception e) {
				_autoArchive = false;
			}
		}
	}

	/**
	 * When an client logs in to IMPS server and archiver is enabled, the archiver logs it.
	 *
	 * @param uid String
	 */
	public void onLogin(String uid) {
		// Providers are called in configuration order. An exception from one stops the loop, and
		// later providers do not see the event.
		Iterator i = _providers.iterator();

		while (i.hasNext()) {
			ArchiveProvider p = (ArchiveProvider) i.next();
			p.onLogin(uid);
		}
	}

	/**
	 * When an client logs out of IMPS server and archiver is enabled, the archiver logs it.
	 *
	 * @param uid String
	 */
	public void onLogout(String uid) {
		Iterator i = _providers.iterator();

		while (i.hasNext()) {
			ArchiveProvider p = (ArchiveProvider) i.next();
			p.onLogout(uid);
		}
	}

	/**
	 * When a conference is started in the IMPS server, the archiver logs it.
	 *
	 * @param conferenceAddress String
	 * @param uid String
	 */
	public void onSetup(String conferenceAddress, String uid) {
		Iterator i = _providers.iterator();

		while (i.hasNext()) {
			ArchiveProvider p = (ArchiveProvider) i.next();
			p.onSetup(conferenceAddress, uid);
		}
	}

	/**
	 * When a user joins a conference in the IMPS server, the archiver logs it.
	 *
	 * @param conferenceAddress String
	 * @param uid String
	 */
	public void onJoin(String conferenceAddress, String uid) {
		Iterator i = _providers.iterator();

		while (i.hasNext()) {
			ArchiveProvider p = (ArchiveProvider) i.next();
			p.onJoin(conferenceAddress, uid);
		}
	}

	/**
	 * When a user leaves a conference in the IMPS server, the archiver logs it.
	 *
	 * @param conferenceAddress String
	 * @param uid String
	 */
	public void onLeave(String conferenceAddress, String uid) {
		Iterator i = _providers.iterator();

		while (i.hasNext()) {
			ArchiveProvider p = (ArchiveProvider) i.next();
			p.onLeave(conferenceAddress, uid);
		}
	}

	/**
	 * When a user closes a conference in the IMPS server, the archiver logs it.
	 *
	 * @param conferenceAddress String
	 * @param uid String
	 */
	public void onClose(String conferenceAddress, String uid) {
		Iterator i = _providers.iterator();

		while (i.hasNext()) {
			ArchiveProvider p = (ArchiveProvider) i.next();
			p.onClose(conferenceAddress, uid);
		}
	}

	/**
	 * When the client sends an invite message to IMPS server, the archiver logs it.
	 *
	 * @param conferenceAddress String
	 * @param message ReadOnlyMessage
	 */
	public void onInvite(String conferenceAddress, ReadOnlyMessage message) {
		Iterator i = _providers.iterator();

		while (i.hasNext()) {
			ArchiveProvider p = (ArchiveProvider) i.next();
			p.onInvite(conferenceAddress, message);
		}
	}

	/**
	 * When the IMPS server sends a message
	 * <p/>
	 * If the destintation is a user (not a channel) then the archiver will logs this message based on system policy.
	 * <p/>
	 * If the system policy is set to archive the Internet mail then the archiver will log other than mail related
	 * info (i.e. extract title & descriptiopn). If the user set his/her privacy then only the from/to/timestamp plus
	 * simple meta data are archived. If the user has not set privacy rules then all the content of the message + meta data are archived.
	 *
	 * @param message ReadOnlyMessage
	 */
	public void onMessage(ReadOnlyMessage message) {
		Iterator i = _providers.iterator();

		while (i.hasNext()) {
			ArchiveProvider p = (ArchiveProvider) i.next();
			p.onMessage(message);
		}
	}

	/**
	 * When the IMPS server sends a message
	 * <p/>
	 * If the destintation is a user (not a channel) then the archiver will logs this message based on system policy.
	 * <p/>
	 * If the system policy is set to archive the Internet mail then the archiver will log other than mail related
	 * info (i.e. extract title & descriptiopn). If the user set his/her privacy then only the from/to/timestamp plus
	 * simple meta data are archived. If the user has not set privacy rules then all the content of the message + meta data are archived.
	 *
	 * @param message ReadOnlyMessage
	 */
	public void onMessage(List accessList, ReadOnlyMessage message) {
		// The access list is passed to each provider unchanged.
		Iterator i = _providers.iterator();

		while (i.hasNext()) {
			ArchiveProvider p = (ArchiveProvider) i.next();
			p.onMessage(accessList, message);
		}
	}

	/**
	 * When the a client sends a message to IMPS server to be broadcasted to the participants according to the
	 * privacy rules, the archiver logs it.
	 *
	 * @param message ReadOnlyMessage
	 */
	public void onConferenceMessage(String conferenceAddress,
			ReadOnlyMessage message) {
		Iterator i = _providers.iterator();

		while (i.hasNext()) {
			ArchiveProvider p = (ArchiveProvider) i.next();
			p.onConferenceMessage(conferenceAddress, message);
		}
	}

	/**
	 * @throws Exception
	 */
	public void open() throws Exception {
	}

	/**
	 * Closes providers in order. A throw from one leaves the rest open.
	 */
	public void close() {
		me = null; // the next server start opens the providers anew
		Iterator i = _providers.iterator();

		while (i.hasNext()) {
			ArchiveProvider p = (ArchiveProvider) i.next();
			p.close();
		}
	}

	/**
	 * A news message was published for a given URI.
	 *
	 * @param message the message to be sent
	 * @param addr the URI we are sending it to
	 */
	public void onNewsMessage(String addr, ReadOnlyMessage message) {
		// News events go only to providers that implement NewsArchiveProvider. Others are skipped.
		Iterator i = _providers.iterator();

		while (i.hasNext()) {
			ArchiveProvider p = (ArchiveProvider) i.next();
			if (p instanceof NewsArchiveProvider) {
				((NewsArchiveProvider) p).onNewsMessage(addr, message);
			}
		}
	}

	/**
	 * A user has subscribed to a news channel for a specific URI
	 *
	 * @param addr URI that the user has subscribed for
	 * @param uid uid of user subscribing
	 */
	public void onSubscribe(String addr, String uid) {
		Iterator i = _providers.iterator();

		while (i.hasNext()) {
			ArchiveProvider p = (ArchiveProvider) i.next();
			if (p instanceof NewsArchiveProvider) {
				((NewsArchiveProvider) p).onSubscribe(addr, uid);
			}
		}
	}

	/**
	 * A user has unsubscribed from a news channel for a specific URI
	 *
	 * @param addr URI that the user has unsubscribed from
	 * @param uid uid of user unsubscribing
	 */
	public void onUnsubscribe(String addr, String uid) {
		Iterator i = _providers.iterator();

		while (i.hasNext()) {
			ArchiveProvider p = (ArchiveProvider) i.next();
			if (p instanceof NewsArchiveProvider) {
				((NewsArchiveProvider) p).onUnsubscribe(addr, uid);
			}
		}
	}

	/**
	 * A new poll was created
	 *
	 * @param originator whoever created the poll
	 * @param pollData the actual poll question and possible answers
	 */
	public void newPoll(String originator, Poll pollData) {
		// Poll events go only to providers that implement PollArchiveProvider.
		Iterator i = _providers.iterator();

		while (i.hasNext()) {
			ArchiveProvider p = (ArchiveProvider) i.next();
			if (p instanceof PollArchiveProvider) {
				((PollArchiveProvider) p).newPoll(originator, pollData);
			}
		}
	}

	/**
	 * A new poll answer was submitted.
	 *
	 * @param originator the poll that the answer corresponds to
	 * @param pollId the ID of the poll
	 * @param answer the answer that was chosen
	 */
	public void pollAnswer(String originator, String pollId, String answer) {
		Iterator i = _providers.iterator();

		while (i.hasNext()) {
			ArchiveProvider p = (ArchiveProvider) i.next();
			if (p instanceof PollArchiveProvider) {
				((PollArchiveProvider) p).pollAnswer(originator, pollId, answer);
			}
		}
	}
}
