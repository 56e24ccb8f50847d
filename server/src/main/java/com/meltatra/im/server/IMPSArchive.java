/*
 * Collects instant-messaging activity (alerts, news messages, chat and conference events and
 * messages, and polls with their replies) into ArchiveData records kept in the shared static table
 * htArchiveData. The event callbacks write HTML full text with %...% placeholders, plain
 * description text and read-ACL lists into these records and set their dirty flag. submitRD turns
 * the dirty records into SOIF DOCUMENT records and posts them over HTTP through callServlet. After
 * a successful post it clears or drops the records and then sends any queued ACL-removal and
 * delete requests. An optional backup file receives a SOIF snapshot of each change, so that a
 * failed post can be replayed later; BACKUP_FILE, BACKUP_FILE_TMP and SUCCESSFUL_SUBMISSION are
 * shared static state, and lock guards the file work. open must run before any callback, because
 * readConfig fills in the attribute names, flags and URL that everything else reads.
 */
package com.meltatra.im.server;

import com.meltatra.am.util.SystemProperties;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.FileUtility;
import com.meltatra.im.util.HtmlUtility;
import com.meltatra.im.util.StringUtility;
import com.sun.im.provider.AccessControlItem;
import com.sun.im.provider.AccessControlList;
import com.sun.im.provider.ArchiveProvider;
import com.sun.im.provider.NewsArchiveProvider;
import com.sun.im.provider.PollArchiveProvider;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Poll;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.ReadOnlyMessagePart;
import com.sun.portal.search.soif.SOIF;
import com.sun.portal.search.soif.SOIFInputStream;
import com.sun.portal.search.soif.SOIFOutputStream;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class IMPSArchive
    extends ArchiveProvider
    implements PollArchiveProvider, NewsArchiveProvider
{
    /**
     * _dateFormat stamps each chat line with the time of day. _dayFormat puts a bracketed
     * year/month/day prefix on the titles of records.
     */
    private SimpleDateFormat _dateFormat=new SimpleDateFormat("HH:mm:ss");
    private SimpleDateFormat _dayFormat=new SimpleDateFormat("[yyyy/MM/dd]");

    /**
     * Joins names in titles, keywords and recipient lists. It holds no '%', so its escaped form is
     * the same two characters that submitMessage trims after the last recipient.
     */
    private static final String NAME_SEPARATOR=", ";

    /**
     * Key under which a chat room's user-to-RD-ACL map is stored in the NMS destination context;
     * writeConferenceEvent, updateUserACL and removeacl all work on that map.
     */
    private static final String PROVIDER_KEY="impsarch";
    /**
     * Event codes for writeConferenceEvent. Each code chooses the placeholder text written for the
     * event, and JOIN, LEFT, CLOSE and OPEN also change the room's state.
     */
    private static final int JOIN=1;
    private static final int CLOSE=2;
    private static final int LEFT=3;
    private static final int OPEN=4;
    private static final int MESSAGE=5;
    private static final int LOGIN=6;
    private static final int LOGOUT=7;

    /**
     * SOIF attribute names and the submit database. They stay null until readConfig runs, so
     * toSOIF and callServlet depend on open having been called first.
     */
    private static String DESCRIPTION;
    private static String FULLTEXT;
    private static String TITLE;
    private static String KEYWORDS;
    private static String READACL;
    private static String ADMIN;
    private static String CLASSIFICATION;
    private static String DATABASE;

    /**
     * Per-type category names default to CATEGORYNAME. They may hold % macros, which toSOIF
     * expands through expandMacro each time a record is converted.
     */
    public static String CATEGORYNAME = "";
    public static String ALERT_CATEGORYNAME;
    public static String CHAT_CATEGORYNAME;
    public static String CONFERENCE_CATEGORYNAME;
    public static String POLL_CATEGORYNAME;
    public static String NEWS_CATEGORYNAME;

    /**
     * All three are in milliseconds once readConfig has run. QUIET_TIME and MAX_WAIT_TIME are
     * configured in minutes, and SUBMIT_TIMER in seconds.
     */
    public static long SUBMIT_TIMER;
    public static long QUIET_TIME;
    public static long MAX_WAIT_TIME;

    /**
     * Every category is on until readConfig finds a non-empty iim_arch.categories; after that,
     * only the listed categories are on.
     */
    public static boolean ARCHIVE_ALERT = true;
    public static boolean ARCHIVE_CHAT = true;
    public static boolean ARCHIVE_CONFERENCE = true;
    public static boolean ARCHIVE_POLL = true;
    public static boolean ARCHIVE_NEWS = true;
    /**
     * With ADMIN_ONLY set, read ACLs carry only the ADMIN entries. IGNORE_EXPLICIT_DENY starts
     * true, but readConfig replaces it with the configured value, which defaults to false.
     */
    public static boolean ADMIN_ONLY = false;
    public static boolean IGNORE_EXPLICIT_DENY = true;

    /**
     * With TEST set, callServlet writes records to psTest instead of posting them; readConfig may
     * point psTest at a file.
     */
    public static boolean TEST = false;
    public static PrintStream psTest = System.out;


    /**
     * Keyed by conference address, message id or poll id. The instance callbacks fill the table
     * and the static submitRD drains it. The two lists queue SOIF requests built by removeacl;
     * each list is replaced only after a successful call.
     */
    static Hashtable htArchiveData = new Hashtable();
    static LinkedList removeaclList = new LinkedList();
    static LinkedList deleteList = new LinkedList();

    //DT servlet URL
    public static String SEARCH_SERVLET = "dt?provider=IMChannel&display=true&last=false";
    /**
     * SEARCH_SERVLET is the prefix of the URLs used to look up, re-ACL or delete stored RDs.
     * SUBMIT_SERVLET is the last path segment readConfig appends when it builds the default post
     * URL.
     */
    public static String SUBMIT_SERVLET = "search";
    private static String SUBMIT_SERVLET_URL;

    /**
     * Values for callServlet's op. Only DELETE changes the submit-operation to delete; any other
     * non-null op still sends update but skips the backup-replay branch.
     */
    private static final String GET = "get";
    private static final String REMOVE_ACL = "removeacl";
    private static final String DELETE = "delete";
    private static final String RUN_RDMGR = "runrdmgr";
    private static final String CGI_URL = "cgiurl";

    /**
     * Placed before the epoch milliseconds inside date placeholders, for example
     * "%{0}TIMESTAMP-1700000000000{0}date%".
     */
    private static final String TIMESTAMP = "TIMESTAMP-";

    private static String BOUNDARY = "---------------------------soimsoif";

    /**
     * Result of the most recent callServlet. readConfig sets it to false when a backup file is
     * left from an earlier run, so the first submitRD replays that file.
     */
    private static boolean SUCCESSFUL_SUBMISSION = false;
    private static Object lock = new Object();

    /**
     * A null BACKUP_FILE turns backup off. BACKUP_FILE_TMP names the temporary copy that submitRD
     * makes just before each post.
     */
    private static String BACKUP_FILE;
    private static String BACKUP_FILE_TMP = null;

    /**
     * callServlet sends these in the header only when both are non-empty.
     */
    private static String ADMIN_DN;
    private static String ADMIN_PASSWORD;


    public IMPSArchive()
    {
        _dateFormat=new SimpleDateFormat("HH:mm:ss");
    }

    /**
     * Posts an RDMHEADER record, then a Request record, then the data records, and returns the
     * SOIF records from the response. It returns null when the response carries an error header,
     * and a partly filled or empty list when an exception occurs. Being static synchronized, it
     * serializes with submitRD, which calls it while already holding the same class lock.
     */
    public static synchronized List callServlet(List soifList, String op)
    {

        LinkedList retList = new LinkedList();
        if (TEST)
        {
            // test mode: the records go to iim_arch.test_file (standard output without it), not to the portal
            Iterator iter = soifList.iterator();
            while (iter.hasNext())
            {
                // printTestData prints its first argument under OP, its second under USER and its
                // third under DATA, so each record is printed with the operation and the admin DN.
                printTestData(op == null ? "update" : op, ADMIN_DN, iter.next().toString());
            }
            psTest.flush();
            SUCCESSFUL_SUBMISSION = true;
            // The returned list is always empty in test mode, so pollAnswer's lookup of a stored
            // poll finds nothing there.
            return retList;
        }
        try
        {
            // SUBMIT_SERVLET_URL is either iim_arch.portal.search or the address readConfig builds
            // from system properties.
            URL url = new URL(SUBMIT_SERVLET_URL);
            HttpURLConnection conn;

            //send http post request
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);


            DataOutputStream outStream = null;
            // With a null list nothing is written, and only the response is read.
            if (soifList != null)
            {
                SOIFOutputStream sos = new SOIFOutputStream(conn.getOutputStream());
                conn.connect();
                SOIF hdr = new SOIF("RDMHEADER", "-");
                hdr.insert("rdm-type", "rd-submit-request");
                // Login fields are added only when both the DN and the password are configured;
                // otherwise the header goes without them.
                if (!ADMIN_DN.equals("") && !ADMIN_PASSWORD.equals(""))
                {
                    hdr.insert("rdm-user", ADMIN_DN);
                    hdr.insert("rdm-password", ADMIN_PASSWORD);
                }

                if (!DATABASE.equals(""))
                {
                    hdr.insert("submit-database", DATABASE);
                }
                sos.write(hdr);
                Log.out.info("[IMPSArchive] Written " + hdr.getSchemaName());

                // Nonpersistent request. The operation is delete only for DELETE, and update for
                // every other op.
                SOIF req = new SOIF("Request", "-");
                req.insert("submit-type", "nonpersistent");
                if (op != null && op.equals(DELETE))
                    req.insert("submit-operation", "delete");
                else
                    req.insert("submit-operation", "update");


                sos.write(req);
                Log.out.info("[IMPSArchive] Written " + req);

                // Replay branch: on a normal submission (op null) after a failure, the whole
                // temporary copy of the backup file is sent instead of soifList. submitRD has
                // already appended the current records to the backup file before copying it, so
                // the copy holds both the unsent earlier snapshots and the current ones. The log
                // names BACKUP_FILE, but the data is read from BACKUP_FILE_TMP.
                if (op == null && !SUCCESSFUL_SUBMISSION && BACKUP_FILE != null)
                {
                    Log.out.info("[IMPSArchive] Submitting the data from backup file " +
                        BACKUP_FILE);

                    SOIFInputStream sis = new SOIFInputStream(BACKUP_FILE_TMP);
                    SOIF soif;
                    while ((soif = sis.readSOIF()) != null)
                    {
                        sos.write(soif);
                        Log.out.info("[IMPSArchive] Written " + soif);

                    }
                } else
                {
                    Iterator iter = soifList.iterator();
                    while (iter.hasNext())
                    {
                        SOIF soif = (SOIF)iter.next();
                        sos.write(soif);
                        Log.out.info("[IMPSArchive] Written " + soif);
                    }

                }
                sos.close();

            }
            if (outStream != null)
            {
                outStream.close();
            }

            //read response

            outStream = null;
            // Each response record is examined in turn. A response with no records leaves
            // SUCCESSFUL_SUBMISSION unchanged from its earlier value.
            SOIFInputStream sis = new SOIFInputStream(conn.getInputStream());
            SOIF soif;

            while ((soif = sis.readSOIF()) != null)
            {
                // An error header marks the submission as failed and merges the backup data back
                // into BACKUP_FILE, so the next submitRD replays it.
                if (soif.getSchemaName().equalsIgnoreCase("RDMHEADER") && soif.contains("rdm-error-message"))
                {
                    Log.out.error("[IMPSArchive] Submit RD failed");
                    SUCCESSFUL_SUBMISSION = false;
                    if (BACKUP_FILE != null)
                        restoreBackup();
                    return null;
                }
                // The first record without an error marks success and discards the temporary copy,
                // because its contents have now been accepted.
                SUCCESSFUL_SUBMISSION = true;
                if (BACKUP_FILE != null)
                {
                    File file = new File(BACKUP_FILE_TMP);
                    if (file.exists())
                        file.delete();
                }
                retList.add(soif);
            }
            sis.close();
            sis = null;

        } catch (ConnectException ce)
        {
            // Any exception, including a refused connection, also marks failure and restores the
            // backup, so no snapshot is lost.
            Log.out.printStackTrace(ce);
            SUCCESSFUL_SUBMISSION = false;
            restoreBackup();
        } catch (Exception e)
        {
            Log.out.printStackTrace(e);
            SUCCESSFUL_SUBMISSION = false;
            restoreBackup();
        }
        return retList;
    }


    /**
     * Walks every record, skips or drops those that are filtered out, converts the dirty ones to
     * SOIF and posts them. On success it clears dirty and drops records flagged remove. Then it
     * flushes the queued removeacl and delete requests. It is called by createNextRD and on chat
     * LEFT events as well as from outside.
     */
    public static synchronized void submitRD()
    {
        long StartTime = System.currentTimeMillis();

        LinkedList soifList = new LinkedList();

        Vector v = new Vector();

        try
        {
            Enumeration e = htArchiveData.keys();
            while (e.hasMoreElements())
            {
                String key = (String )e.nextElement();
                ArchiveData ad = (ArchiveData)htArchiveData.get(key);

                // Records of a disabled category are skipped but stay in the table.
                if (ad.TYPE == ArchiveData.CHAT && !ARCHIVE_CHAT)
                    continue;

                if (ad.TYPE == ArchiveData.CONFERENCE && !ARCHIVE_CONFERENCE)
                    continue;
                // A poll with no pending changes whose age since startTime is over MAX_WAIT_TIME
                // is evicted, under ad.id with its first five characters dropped. It is not dirty,
                // so the check below skips it anyway; pollAnswer later reloads the poll from the
                // search service if needed.
                if (!ad.dirty && ad.TYPE == ArchiveData.POLL && System.currentTimeMillis() - ad.startTime > MAX_WAIT_TIME)
                {
                    htArchiveData.remove(ad.id.substring(5));
                    Log.out.info("[IMPSArchive] Removing the Poll data from the global buffer");
                }

                if (ad.dirty == false)
                {
                    continue;
                }

                // A chat or alert record that has no reader in its ACL is discarded without being
                // sent, unless ADMIN_ONLY is on, in which case only admins read it anyway.
                if (!ADMIN_ONLY && (ad.TYPE == ArchiveData.CHAT || ad.TYPE == ArchiveData.ALERT) && ad.readacl.size() == 0)
                {
                    htArchiveData.remove(key);
                    continue;
                }


                // Records about to leave the table get a footer of %back%/%next% links to the
                // neighbouring RDs that createNextRD chained together.
                if (ad.remove)
                {
                    ad.full_text.append("<center>");
                    if (ad.back != null)
                    {
                        ad.full_text.append("<a href=");
                        ad.full_text.append(ad.back);
                        ad.full_text.append("> ");
                        ad.full_text.append("%back%");
                        ad.full_text.append("</a>");
                    }
                    if (ad.next != null)
                    {
                        ad.full_text.append("<a href=");
                        ad.full_text.append(ad.next);
                        ad.full_text.append("> ");
                        ad.full_text.append("%next%");
                        ad.full_text.append("</a>");
                    }

                    ad.full_text.append("</center>");

                }
                SOIF soif = toSOIF(ad);
                if (soif == null)
                {
                    continue;
                }
                soifList.add(soif);

                // Each outgoing record is appended to the backup file before the file is moved
                // aside below, so the temporary copy includes it.
                backup(soif);


                // Keys of the records actually sent; only these are cleared after a successful
                // post.
                v.add(key);

            }
            if (!soifList.isEmpty())
            {
                synchronized(lock)
                {
                    // Moves the backup file to a new temporary file (createTempFile with a null
                    // suffix uses ".tmp"). Snapshots written during the post then start a fresh
                    // BACKUP_FILE, which restoreBackup merges back if the post fails.
                    if (BACKUP_FILE != null)
                    {
                        byte[] bytes = FileUtility.readByte(BACKUP_FILE);
                        BACKUP_FILE_TMP = File.createTempFile("soif", null).getAbsolutePath();
                        FileUtility.writeByte(BACKUP_FILE_TMP, bytes, false);
                        (new File(BACKUP_FILE)).delete();
                    }
                }

                // The returned list is ignored; the outcome is read from SUCCESSFUL_SUBMISSION.
                callServlet(soifList, null);

                if (SUCCESSFUL_SUBMISSION)
                {
                    // Only the keys sent in this run are touched. Records flagged remove (alerts,
                    // news, closed rooms, chained-off RDs and reloaded polls) leave the table
                    // here.
                    for (int i = 0; i < v.size(); i++)
                    {
                        String id = (String)v.get(i);
                        ArchiveData temp = (ArchiveData)htArchiveData.get(id);
                        temp.dirty = false;
                        if (temp.remove)
                            htArchiveData.remove(id);
                    }
                }

                // The queues are flushed only on runs that also had records to submit. Each
                // callServlet overwrites SUCCESSFUL_SUBMISSION, so each queue is reset on its own
                // call's result.
                if (removeaclList.size() > 0)
                {
                    Log.out.debug("[IMPSArchive] Calling servlet with removeacl command");
                    callServlet(removeaclList, REMOVE_ACL);
                    if (SUCCESSFUL_SUBMISSION)
                    {
                        removeaclList = new LinkedList();
                    }
                }
                if (deleteList.size() > 0)
                {
                    Log.out.debug("[IMPSArchive] Calling servlet with delete command");
                    callServlet(deleteList, DELETE);
                    if (SUCCESSFUL_SUBMISSION)
                    {
                        deleteList = new LinkedList();
                    }
                }

            }
        } catch (Exception e)
        {
            Log.out.warning("[IMPSArchive] Failed to archive message " + e);
            Log.out.printStackTrace(e);

        }
        Log.out.info("[IMPSArchive] Total time required for submitting RD's is " + (System.currentTimeMillis() - StartTime) + " msec");
    }



     /**
      * Reads the archive settings from the server configuration.
      */
    private void readConfig()
    {
        // Fills every static setting. Missing keys take the defaults shown, and an unparsable
        // number throws out of readConfig and therefore out of open.
        ServerConfig config = ServerConfig.getServerConfig();

        DESCRIPTION = config.getSetting("iim_arch.description.attr", "Description");
        FULLTEXT = config.getSetting("iim_arch.full-text.attr", "Full-Text");
        KEYWORDS = config.getSetting("iim_arch.keywords.attr", "Keywords");
        TITLE = config.getSetting("iim_arch.title.attr", "Title");
        READACL = config.getSetting("iim_arch.readacl.attr", "ReadACL");
        ADMIN = config.getSetting("iim_arch.readacl.admin", "");
        try
        {
            // An invalid boolean is logged and leaves the field at its previous value.
            ADMIN_ONLY = StringUtility.getBoolean(config.getSetting("iim_arch.readacl.adminonly", "false"));
        } catch (IllegalArgumentException ex)
        {
            Log.out.error("[IMPSArchive] iim_arch.readacl.adminonly contains invalid value");
        }

        try
        {
            IGNORE_EXPLICIT_DENY = StringUtility.getBoolean(config.getSetting("iim_arch.ignoreexplicitdeny", "false"));
        } catch (IllegalArgumentException ex)
        {
            Log.out.error("[IMPSArchive] iim_arch.ignoreexplicitdeny contains invalid value");
        }


        // The tokens are not trimmed: "chat,poll" turns on chat and poll only, but in "chat, poll"
        // the token " poll" is logged as invalid and polls stay off. Unknown tokens never stop the
        // loop.
        String categories = config.getSetting("iim_arch.categories", "");
        if (!categories.equals(""))
        {
            ARCHIVE_ALERT = ARCHIVE_CHAT = ARCHIVE_POLL = ARCHIVE_CONFERENCE = ARCHIVE_NEWS = false;
            StringTokenizer st = new StringTokenizer(categories, ",");
            while (st.hasMoreTokens())
            {
                String token = st.nextToken();
                if (token.equalsIgnoreCase("alert"))
                {
                    this.ARCHIVE_ALERT = true;
                    continue;
                }
                if (token.equalsIgnoreCase("chat"))
                {
                    this.ARCHIVE_CHAT = true;
                    continue;
                }
                if (token.equalsIgnoreCase("conference"))
                {
                    this.ARCHIVE_CONFERENCE = true;
                    continue;
                }
                if (token.equalsIgnoreCase("news"))
                {
                    this.ARCHIVE_NEWS = true;
                    continue;
                }
                if (token.equalsIgnoreCase("poll"))
                {
                    this.ARCHIVE_POLL = true;
                    continue;
                }
                Log.out.error("[IMPSArchive] iim_arch.categories contains invalid value");

            }

        }
        CLASSIFICATION = config.getSetting("iim_arch.category.attr", "Classification");
        CATEGORYNAME = config.getSetting("iim_arch.categoryname", "");
        ALERT_CATEGORYNAME = config.getSetting("iim_arch.alert.categoryname", CATEGORYNAME);
        CHAT_CATEGORYNAME = config.getSetting("iim_arch.chat.categoryname", CATEGORYNAME);
        CONFERENCE_CATEGORYNAME = config.getSetting("iim_arch.conference.categoryname", CATEGORYNAME);
        POLL_CATEGORYNAME = config.getSetting("iim_arch.poll.categoryname", CATEGORYNAME);
        NEWS_CATEGORYNAME = config.getSetting("iim_arch.news.categoryname", CATEGORYNAME);

        // With the defaults, QUIET_TIME is 10 × 60 × 1000 = 600000 ms, MAX_WAIT_TIME is also
        // 600000 ms, and SUBMIT_TIMER is 120 × 1000 = 120000 ms.
        QUIET_TIME = Long.parseLong(config.getSetting("iim_arch.conference.quiettime", "10")) * 60 * 1000;

        MAX_WAIT_TIME = Long.parseLong(config.getSetting("iim_arch.poll.maxwaittime", "10")) * 60 * 1000;

        SUBMIT_TIMER = Long.parseLong(config.getSetting("iim_arch.submit_timer", "120")) * 1000;
        // Example: maxwaittime 1 (60000 ms) with submit_timer 120 (120000 ms) resets MAX_WAIT_TIME
        // to 121000 ms, one second past the submit interval.
        if (MAX_WAIT_TIME < SUBMIT_TIMER)
        {
            Log.out.notice("[IMPSArchive] iim_arch.poll.maxwaittime should be greater " +
                " than (iim_arch.submit_timer. Resetting the value to " +
                (SUBMIT_TIMER / 1000 + 1) + " sec.");
            MAX_WAIT_TIME = SUBMIT_TIMER + 1000;
        }


        SUBMIT_SERVLET_URL = config.getSetting("iim_arch.portal.search", "");
        if (SUBMIT_SERVLET_URL.equals(""))
        {
            String protocol = SystemProperties.get("com.meltatra.am.server.protocol");
            String host=SystemProperties.get("com.meltatra.am.server.host");
            String port=SystemProperties.get("com.meltatra.am.server.port");
            String uri = config.getSetting("iim_arch.portal.deployuri", "/portal");
            SUBMIT_SERVLET_URL = protocol + "://" + host + ":" + port + uri + "/" + SUBMIT_SERVLET;
        }

        ADMIN_DN = config.getSetting("iim_arch.portal.admindn", "");

        ADMIN_PASSWORD = config.getSetting("iim_arch.portal.adminpassword", "");

        DATABASE = config.getSetting("iim_arch.portal.search.database", "");

        // A different channel name changes only the provider parameter of the lookup URL prefix.
        String provider = config.getSetting("iim_arch.portal.channelname", "IMChannel");
        if (!provider.equals("IMChannel"))
        {
            SEARCH_SERVLET = "dt?provider=" + provider + "&display=true&last=false";
        }

        try
        {
            TEST = StringUtility.getBoolean(config.getSetting("iim_arch.test", "false"));
        } catch (IllegalArgumentException ex)
        {
            Log.out.error("[IMPSArchive] iim_arch.test contains invalid value");
        }


        // An empty setting turns backup off. A file that already exists at startup holds snapshots
        // that were never confirmed, so the submission flag starts false to force a replay.
        BACKUP_FILE = config.getSetting("iim_arch.backup_file", "");
        if (BACKUP_FILE.equals(""))
            BACKUP_FILE = null;
        else if ((new File(BACKUP_FILE)).exists())
            SUCCESSFUL_SUBMISSION = false;
        else SUCCESSFUL_SUBMISSION = true;

        String test_file = config.getSetting("iim_arch.test_file", "");
        if (!test_file.equals(""))
        {
            try
            {
                // Test output is appended to the file; if the file cannot be opened, output falls
                // back to standard output.
                psTest = new PrintStream(new FileOutputStream(test_file, true));
            } catch (FileNotFoundException ex)
            {
                Log.out.info("[IMPSArchive] Test file not found");
                psTest = System.out;
            }
        }
    }

    /**
     * Resolves the user through the realm search base for the address's domain and returns the
     * principal's display name. It falls back to the uid itself when the user is not found or a
     * RealmException is thrown.
     */
    private String getDisplayName(String uid)
    {

        iIMUser u = null;
        try
        {
            StringUtility.getLocalPartFromAddress(uid);
            String userDomain = StringUtility.getDomainFromAddress(uid, NMS.getName());

            Realm r = NMS.getRealm();
            String searchBase = r.getSearchBase(userDomain);

            u = NMS.getRealm()._getiIMUser(searchBase, uid);
            if (u == null)
                return uid;
        } catch (RealmException ex)
        {
            Log.out.printStackTrace(ex);
        }
        if (u == null)
            return uid;
        return ((iIMPrincipal)u).getDisplayName();
    }

    /**
     * On any conversion error the original text is returned unchanged.
     */
    private String removeHTML(String text)
    {
        try
        {
            return (NMS.convertHTMLtoText(text));
        } catch (Exception e)
        {
            Log.out.error(e.toString());
            return text;
        }
    }
    /**
     * Converts the text from HTML, then drops %...% placeholders. For example, "a%x%b" gives "ab":
     * the first '%' starts skipping, and the closing '%' ends it and jumps past itself, so 'b' is
     * the next character appended.
     */
    private StringBuffer removeTags(String text)
    {
        text = removeHTML(text);
        StringBuffer ret = new StringBuffer();
        boolean found = false;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == '%')
            {
                if (i < text.length() - 1)
                {
                    if (text.charAt(i + 1) != '%')
                    {
                        if (found)
                        {
                            found = false;
                            i++;
                        }
                        else
                            found = true;
                    } else
                    {
                        i++;
                        ret.append(text.charAt(i));
                    }
                }
            }
            if (found == false)
                ret.append(text.charAt(i));
        }
        return ret;
    }

    /**
     * Expand the macros
     * @param macro the category string with macros
     */

    private static String expandMacro(String macro)
    {
        // "%%" yields "%", "%y", "%m" and "%d" (either case) give the year, the 1-based month and
        // the day without zero padding, any other "%q" is kept as written, and a '%' at the very
        // end is dropped. For example, "Chat/%y/%m" in March ends in "/3".
        char[] source = macro.toCharArray();
        StringBuffer dest = new StringBuffer();

        int i, j;
        j = 0;
        for (i = 0; i < source.length; i++)
        {
            if (source[i] != '%')
            {
                dest.append(source[i]);
            } else
            {
                // Expand the macro character following '%'
                i++;
                if (i >= source.length)
                {
                    break;
                }
                char ch = source[i];
                switch (ch)
                {
                    case '%':
                        dest.append('%');
                        break;
                    case 'y':
                    case 'Y':
                        dest.append(Calendar.getInstance().get(Calendar.YEAR));
                        break;
                    case 'm':
                    case 'M':
                        dest.append(Calendar.getInstance().get(Calendar.MONTH) + 1);
                        break;
                    case 'd':
                    case 'D':
                        dest.append(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                        break;
                    default:
                        dest.append("%");
                        dest.append(ch);
                }
            }
        }
        return dest.toString();
    }

    /**
     * Doubles every '%', so user text such as "50%" becomes "50%%" and is not read as a
     * placeholder.
     */
    private String addEscapeChar(String text)
    {
        return (StringUtility.replaceString("%", "%%", text));
    }

    /**
     * Falls back to the raw uid when the lookup throws, so ACLs may then hold uids instead of DNs.
     */
    private String getDN(String uid)
    {
        try
        {
            return NMS.getDistinguishedName(uid);
        } catch (Exception e)
        {
            Log.out.printStackTrace(e);
            return uid;
        }
    }

    // archive data types: 0 alert, 1 chat, 2 conference, 3 poll, 4 news, 5 archived like a poll
    private ArchiveData getArchiveData(String address, int type)
    {
        return getArchiveData(address, type, true);
    }

    /**
     * An existing record is returned whatever type is asked for; the type matters only when a new
     * record is created. A null address always gives null.
     */
    private ArchiveData getArchiveData(String address, int type, boolean create)
    {
        if (address == null)
            return null;
        ArchiveData ad = (ArchiveData)htArchiveData.get(address);

        if (ad == null)
        {
            if (!create)
            {
                return null;
            }
            ad = new ArchiveData(address, type);
            htArchiveData.put(address, ad);
        }
        return ad;
    }



    /**
     * Rebuilds the access view of one address. When the default access is not NONE, it only looks
     * for explicit NONE entries, which set deny_access unless IGNORE_EXPLICIT_DENY is on. When the
     * default is NONE, every item granting other access adds its DN to readacl, once each. A null
     * ACL leaves readacl untouched, and errors are only logged.
     */
    private void setReadacl(String address, ArchiveData ad)
    {
        try
        {
            // Reset first, so a deny found on an earlier RD does not carry over once the ACL has
            // changed.
            ad.deny_access = false;
            AccessControlList acl  = NMS.getAccessControlList(address);
            if (acl == null)
                return;
            int def = acl.getDefaultAccess();
            // access value 1 means deny
            if (def != DestinationAccessControlList.NONE)
            {
                Enumeration e = acl.getAccessControlItems();
                while (e.hasMoreElements())
                {
                    AccessControlItem item = (AccessControlItem)e.nextElement();
                    if (item.access == DestinationAccessControlList.NONE)
                    {
                        if (IGNORE_EXPLICIT_DENY)
                        {
                            Log.out.warning("[IMPSArchive] An RD with explicit deny access to " +
                            item.subjectDistinguishedName + " has been added");
                        } else
                        {
                            Log.out.warning("[IMPSArchive] Messages to room " + address + " will not be added");
                            ad.deny_access = true;
                        }
                    }
                }
            } else
            {
                Enumeration e = acl.getAccessControlItems();
                while (e.hasMoreElements())
                {
                    AccessControlItem item = (AccessControlItem)e.nextElement();
                    if (item.access != DestinationAccessControlList.NONE)
                    {
                        if (!ad.readacl.contains(item.subjectDistinguishedName))
                        {
                            ad.readacl.add(item.subjectDistinguishedName);
                            Log.out.debug("[IMPSArchive] Adding " + item.subjectDistinguishedName + " to ReadAcl list for " + address);
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            Log.out.error("[IMPSArchive] " + e.toString());
        }
    }

    /**
     * Used when no explicit reader list exists, so the readers come from the sender and
     * recipients.
     */
    private void submitMessage(ReadOnlyMessage message, ArchiveData ad)
    {
        submitMessage(message, ad, null);
    }
    /**
     * Archives an alert or news message.
     * @param message the message instance.
     */
    private void submitMessage(ReadOnlyMessage message, ArchiveData ad, List accessList)
    {
        // Builds one RD per message. The title has the form "[day] subject [sender]". The body
        // holds from, to, subject and date placeholders followed by the content.
        Date date = new Date();

        ad.title.append(_dayFormat.format(date));
        ad.title.append(" ");
        ad.title.append(message.getHeader("subject"));
        ad.title.append(" [");
        ad.title.append(getDisplayName(message.getOriginator()));
        ad.title.append("]");
        StringBuffer ret = new StringBuffer("%{0}");
        ret.append(HtmlUtility.escape(addEscapeChar(getDisplayName(message.getOriginator()))));
        addNonHTMLText(ad, getDisplayName(message.getOriginator()));
        ret.append("{0}from%");
        ret.append("<br>");

        // For an alert with no explicit reader list and ADMIN_ONLY off, the sender may read its
        // own archived message.
        if (ADMIN_ONLY || ad.TYPE != ArchiveData.ALERT || accessList != null)
        {
        } else
        {
            ad.readacl.add(getDN(message.getOriginator()));
        }

        try
        {
            if (accessList == null)
            {
                if (!ADMIN_ONLY && ad.TYPE == ArchiveData.ALERT)
                {
                    ad.readacl.add(getDN(message.getOriginator()));
                }
            }
            String[] to = message.getRecipients();

            ret.append("%{0}");
            for (int i = 0; i < to.length; i++)
            {
                ret.append(HtmlUtility.escape(addEscapeChar(getDisplayName(to[i]))));
                addNonHTMLText(ad, getDisplayName(to[i]));

                // Without an access list, alert recipients are added by DN; for other types
                // (news), each recipient address has its ACL read through setReadacl.
                if (accessList == null)
                {
                    if (!ADMIN_ONLY && ad.TYPE == ArchiveData.ALERT)
                    {
                        ad.readacl.add(getDN(to[i]));
                    } else if (!ADMIN_ONLY)
                    {
                        setReadacl(to[i], ad);
                    }
                }
                ret.append(addEscapeChar(NAME_SEPARATOR));
            }
            // An explicit access list replaces the recipients as readers for alerts. The
            // recipients are still listed in the text.
            if (accessList != null)
            {
                if (!ADMIN_ONLY && ad.TYPE == ArchiveData.ALERT)
                {
                    Iterator i = accessList.iterator();
                    while (i.hasNext())
                    {
                        ad.readacl.add(getDN((String)i.next()));
                    }
                }
            }
            // Removes the separator left after the last name, so recipients A and B give "%{0}A,
            // B{0}to%".
            int nsLength = addEscapeChar(NAME_SEPARATOR).length();
            ret.delete(ret.length() - nsLength, ret.length());
            ret.append("{0}to%");
            ret.append("<br>");
            ret.append("%subject%");
            ret.append(HtmlUtility.escape(addEscapeChar(message.getHeader("subject"))));
            addNonHTMLText(ad, message.getHeader("subject"));
            ret.append("<br>");
            ret.append("%{0}");
            ret.append(TIMESTAMP);
            ret.append(date.getTime());
            ret.append("{0}date%");
            ret.append("<br>");
            String message_content = appendMessageContent(message);
            ret.append(message_content);
            addNonHTMLText(ad, removeHTML(message_content));

            addHTMLText(ad, ret.toString());

            // Alerts and news are flagged remove at once, so each one leaves the table after its
            // first successful submission.
            ad.dirty = true;
            ad.remove = true;

            backup(ad);

        } catch (Exception e)
        {
            Log.out.warning("[IMPSArchive] Failed to archive message " + e);
            Log.out.printStackTrace(e);
        }
    }

    /**
     * Appends one conference or chat message. A room with deny_access set gets nothing.
     */
    private void writeMessage(ReadOnlyMessage message, ArchiveData ad)
    {
        if (ad.deny_access)
            return;
        // A new chained RD is started when renew_access is set, or after QUIET_TIME of silence in
        // an RD that already has data. For example, with the default 600000 ms, a message 11
        // minutes after the last one in a non-empty RD starts a new RD. ad is reassigned, so the
        // message lands in the new record.
        if (ad.renew_access || (System.currentTimeMillis() - ad.lastModified > QUIET_TIME && ad.has_data))
        {
            ad = createNextRD(ad, ad.address);
            setReadacl(ad.address, ad);
            Log.out.info("[IMPSArchive] A new RD created for conference " + ad.address);

            // The new RD's id and ACL are recorded for every user already tracked in the room.
            if (ad.TYPE == ArchiveData.CHAT)
            {
                updateUserACL(ad);
            }
        }

        try
        {

            Date date = new Date();
            StringBuffer ret = new StringBuffer("");
            ret.append("<span class=eventTimestamp>");
            ret.append(HtmlUtility.escape(addEscapeChar(getDisplayName(message.getOriginator()))));
            addNonHTMLText(ad, getDisplayName(message.getOriginator()));
            ret.append(" ");
            ret.append(_dateFormat.format(date));
            ret.append("</span>");

            String message_content = appendMessageContent(message);
            ret.append(message_content);
            addNonHTMLText(ad, removeHTML(message_content.trim()));

            addHTMLText(ad, ret.toString());
            ad.has_data = true;
            ad.dirty = true;
            // lastModified drives the quiet-time check above.
            ad.lastModified = System.currentTimeMillis();

            backup(ad);

        } catch (Exception e)
        {
            Log.out.warning("[IMPSArchive] Failed to archive message " + e);
            Log.out.printStackTrace(e);
        }
    }

    private void writeConferenceEvent(String conferenceAddress, int type, String uid)
    {
        /* For chat rooms, a map from user to the read ACLs of the room's RDs
         * is kept in the NMS destination context under PROVIDER_KEY.
         */

        ArchiveData ad = getArchiveData(conferenceAddress, ArchiveData.CONFERENCE, true);
        // One timestamp is used for both the event line and a new title.
        Date date = new Date();

        try
        {
            StringBuffer ret = new StringBuffer();
            // Without a uid, the line has no time or name prefix, only the event placeholder.
            if (uid != null)
            {
                ret.append("<span class=eventTimestamp>");
                ret.append(_dateFormat.format(date));
                ret.append("</span>");
                ret.append("%{0}");
                ret.append(HtmlUtility.escape(addEscapeChar(getDisplayName(uid))));
                addNonHTMLText(ad, getDisplayName(uid));
                ret.append("{0}");
            }
            switch (type)
            {
                // has_data is cleared while there are fewer than two participants before the count
                // changes. A room going from 0 to 1 and from 1 to 2 participants is therefore
                // treated as blank; from 2 to 3 it is not.
                case JOIN:
                    ret.append("has_joined_the_room%");
                    if (ad.numParticipants < 2)
                        ad.has_data = false;
                    ad.numParticipants++;

                    break;
                // After the count drops, a room left with fewer than two participants is treated
                // as blank again. An empty conference whose category is disabled is dropped from
                // the table.
                case LEFT:
                    ret.append("has_left_the_room%");
                    ad.numParticipants--;
                    if (ad.numParticipants < 2)
                        ad.has_data = false;
                    if (!ARCHIVE_CONFERENCE && ad.TYPE == ArchiveData.CONFERENCE && ad.numParticipants == 0)
                    {
                        htArchiveData.remove(conferenceAddress);
                        return;
                    }

                    break;
                case CLOSE:
                    ret.append("has_closed_the_room%");
                    if (!ARCHIVE_CHAT)
                    {
                        htArchiveData.remove(conferenceAddress);
                        return;
                    }

                    break;
                // Opening turns the record into a chat room with the chat category, so the chat
                // rules apply to it from then on.
                case OPEN:
                    ret.append("has_opened_the_room%");
                    if (ad != null)
                    {
                        ad.TYPE = ArchiveData.CHAT;
                        ad.category = CHAT_CATEGORYNAME;

                    }
                    break;
                case MESSAGE:
                    break;
                case LOGIN:
                    ret.append("has_logged_in%");
                    break;
                case LOGOUT:
                    ret.append("has_logged_out%");
                    break;
                default:
                    ret.append("unknown%");
                    break;
            }
            if (ad == null)
                return;

            if (!ARCHIVE_CHAT && ad.TYPE == ArchiveData.CHAT)
            {
                return;
            }
            if (!ARCHIVE_CONFERENCE && ad.TYPE == ArchiveData.CONFERENCE)
            {
                return;
            }

            // Each participant's name is added to the title once. The first name gives "[day]
            // Ann", and a later one gives "[day] Ann, Bob". The check is on substrings, so a name
            // already contained in the title is not added again.
            String displayName = getDisplayName(uid);
            if (ad.title.toString().indexOf(displayName) < 0)
            {
                if (ad.title.length() > 0)
                {
                    ad.title.append(NAME_SEPARATOR);
                    ad.title.append(displayName);
                } else
                {
                    ad.title = new StringBuffer(_dayFormat.format(date));
                    ad.title.append(" ");
                    ad.title.append(displayName);
                }
            }

            ad.full_text.append(ret.toString());
            ad.full_text.append("<br>");

            ad.dirty = true;

            if (!ADMIN_ONLY)
            {
                Map userACL;
                // A user joining a chat that already has data gets a new chained RD, so their ACL
                // entry covers only what follows. In a blank room the joiner's DN is added to the
                // current RD. Either way the user's map is replaced by one holding the current RD
                // id and its readacl list.
                if (type == JOIN && ad.TYPE == ArchiveData.CHAT)
                {
                    if (ad.has_data)
                    {
                        Log.out.info("[IMPSArchive] " + uid + " joining existing conference " + conferenceAddress);
                        ad = createNextRD(ad, conferenceAddress);
                        setReadacl(conferenceAddress, ad);
                        userACL = updateUserACL(ad);
                    } else
                    {
                        Log.out.info("[IMPSArchive] " + uid + " joining blank conference " + conferenceAddress);
                        userACL = (Map)NMS.getDestinationContext(conferenceAddress, PROVIDER_KEY);
                        if (userACL == null)
                        {
                            Log.out.info("[IMPSArchive] No hashtable found for conference" +
                                conferenceAddress);
                            userACL = new Hashtable();
                            NMS.setDestinationContext(conferenceAddress, PROVIDER_KEY, userACL);
                        }
                        if (!ad.readacl.contains(getDN(uid)))
                            ad.readacl.add(getDN(uid));
                    }
                    Map rdAcl = new Hashtable();
                    rdAcl.put(ad.id, ad.readacl);
                    userACL.put(uid, rdAcl);
                }
                // On leaving a chat, pending records are sent first. The user keeps read access
                // only if their DN appears in the room's ACL items. Otherwise removeacl strips
                // their DN from every RD recorded for them and queues update or delete requests.
                // In both cases the user leaves the room's map.
                if (type == LEFT && ad.TYPE == ArchiveData.CHAT)
                {
                    submitRD();
                    userACL = (Map)NMS.getDestinationContext(conferenceAddress, PROVIDER_KEY);

                    Log.out.info("[IMPSArchive] RD's for user " + getDisplayName(uid) + " is " + userACL.get(uid));

                    boolean doArchive = false;
                    AccessControlList acl = null;
                    acl = NMS.getAccessControlList(conferenceAddress);
                    if (acl != null)
                    {
                        Enumeration e = acl.getAccessControlItems();
                        while (e.hasMoreElements())
                        {
                            AccessControlItem aci = (AccessControlItem)e.nextElement();
                            if (aci.subjectDistinguishedName.equals(getDN(uid)))
                            {
                                doArchive = true;
                                break;
                            }
                        }
                    }
                    if (doArchive)
                    {
                        Log.out.info("[IMPSArchive] Archiving for user " + uid + " is enabled");

                        // When more than two users are still tracked, renew_access makes the next
                        // message start a new RD.
                        if (userACL.size() > 2)
                            ad.renew_access = true;
                    } else
                    {
                        Log.out.info("[IMPSArchive] Archiving for user " + uid + " is disabled");
                        removeacl((Hashtable)userACL.get(uid), getDN(uid));

                    }
                    userACL.remove(uid);
                }
            }
            //on close, mark the data for removal after the next submission
            if (type == CLOSE)
            {
                ad.remove = true;
            }
            // Every event appends a full snapshot of the record to the backup file, so the file
            // holds one snapshot per change.
            backup(ad);

        } catch (Exception e)
        {
            Log.out.warning("[IMPSArchive] Failed to archive conference event " + e);
            Log.out.printStackTrace(e);
        }
    }

    public void onConferenceMessage(String conferenceAddress, ReadOnlyMessage message)
    {
        // Messages for rooms without a record are ignored; records are created only by room events
        // such as onSetup or onJoin.
        ArchiveData ad = (ArchiveData)htArchiveData.get(conferenceAddress);
        if (ad == null)
            return;
        if (ad.TYPE == ArchiveData.CHAT && !ARCHIVE_CHAT)
            return;

        if (ad.TYPE == ArchiveData.CONFERENCE && !ARCHIVE_CONFERENCE)
            return;

        writeMessage(message, (ArchiveData)htArchiveData.get(conferenceAddress));
    }

    public void onSetup(String conferenceAddress, String uid)
    {
        // OPEN makes the room's record a chat.
        writeConferenceEvent(conferenceAddress, OPEN, uid);
    }


    public void open() throws Exception
    {
        // Configuration is read before the Timer starts, so every static setting is in place
        // before any other method uses it.
        readConfig();
        Timer t = new Timer();
        t.start();
    }


    public void onLogin(String uid)
    {
    }

    public void onJoin(String conferenceAddress, String uid)
    {
        writeConferenceEvent(conferenceAddress, JOIN, uid);
    }

    public void onMessage(ReadOnlyMessage message)
    {
        if (!ARCHIVE_ALERT)
            return;
        // Each alert is keyed by its message id, so every message gets its own record.
        ArchiveData ad = getArchiveData(message.getMessageId(), ArchiveData.ALERT);
        submitMessage(message, ad);
    }

    public void onMessage(List accessList, ReadOnlyMessage message)
    {
        if (!ARCHIVE_ALERT)
            return;
        ArchiveData ad = getArchiveData(message.getMessageId(), ArchiveData.ALERT);
        submitMessage(message, ad, accessList);
    }

    public void  onLogout(String uid)
    {
    }

    public void close()
    {
    }

    public void onClose(String conferenceAddress, String uid)
    {
        writeConferenceEvent(conferenceAddress, CLOSE, uid);
    }

    public void onLeave(String conferenceAddress, String uid)
    {
        writeConferenceEvent(conferenceAddress, LEFT, uid);
    }

    public void onInvite(String conferenceAddress, ReadOnlyMessage message)
    {
    }

    public void onNewsMessage(String addr, ReadOnlyMessage message)
    {
        if (!ARCHIVE_NEWS)
            return;
        // News messages use the same path as alerts under type NEWS, so readers come from
        // setReadacl on each recipient.
        ArchiveData ad = getArchiveData(message.getMessageId(), ArchiveData.NEWS);
        submitMessage(message, ad);
    }

    public void onSubscribe(String addr, String uid)
    {
    }

    public void onUnsubscribe(String addr, String uid)
    {
    }


    public void newPoll(String originator, Poll pollData)
    {
        if (!ARCHIVE_POLL)
            return;

        // With no ADMIN configured, a poll whose access is "none" would have no readers, so it is
        // not archived.
        if (ADMIN.length() < 1 && pollData.getAccess().equals("none"))
            return;

        ArchiveData ad = getArchiveData(pollData.getPollID(), ArchiveData.POLL, false);
        Log.out.debug("[IMPSArchive] new poll: id=" + pollData.getPollID() + " question=" + pollData.getQuestion());

        // Only the first notice for a poll id builds the record; repeated notices are ignored.
        if (ad != null)
            return;
        else
            ad = getArchiveData(pollData.getPollID(), ArchiveData.POLL, true);

        Date date = new Date();
        StringBuffer ret = new StringBuffer("");
        ret.append("%poll_question%");
        ret.append("<br>");
        ret.append(HtmlUtility.escape(addEscapeChar(pollData.getQuestion())));
        addNonHTMLText(ad, pollData.getQuestion());
        ad.title = new StringBuffer(_dayFormat.format(date));

        ad.title.append(" ");
        ad.title.append(pollData.getQuestion() + " [" + getDisplayName(originator) + "]");
        addNonHTMLText(ad, getDisplayName(originator));
        ret.append("<br>");
        ret.append("%{0}");
        ret.append(TIMESTAMP);
        ret.append(date.getTime());
        ret.append("{0}date%");
        ret.append("<br>");

        // Answers are numbered from zero; answers "Yes" and "No" give "%{0}0{0}{1}Yes{1}answer%"
        // and "%{0}1{0}{1}No{1}answer%".
        ret.append("%poll_answers%");
        for (int i = 0; i < pollData.countAnswers(); i++)
        {
            ret.append("<br>");
            ret.append("%{0}");
            ret.append(i);
            ret.append("{0}");
            ret.append("{1}");
            ret.append(HtmlUtility.escape(addEscapeChar(pollData.getAnswer(i))));
            addNonHTMLText(ad, pollData.getAnswer(i));
            ret.append("{1}answer%");
        }

        addHTMLText(ad, ret.toString());

        ad.access = pollData.getAccess();

        // Non-public polls are readable by their originator unless only admins read the archive.
        if (!ADMIN_ONLY && !ad.access.equals("public"))
        {
            ad.readacl.add(getDN(originator));
        }
        // Polls are not flagged remove here, so they stay in memory for replies until submitRD
        // evicts them after MAX_WAIT_TIME.
        ad.dirty = true;

        backup(ad);
    }

    /**
     * Notifies a user replied to the poll.
     */
    public void pollAnswer(String originator, String pollId, String answer)
    {
        if (!ARCHIVE_POLL)
            return;
        StringBuffer ret = new StringBuffer("");
        ret.append("<p>");
        ret.append("%{0}");
        ret.append(HtmlUtility.escape(addEscapeChar(getDisplayName(originator))));
        ret.append("{0}");
        ret.append("replied%");
        ret.append(HtmlUtility.escape(addEscapeChar(answer)));
        ret.append("</p>");

        Log.out.info("[IMPSArchive] Received poll answer from" +
            getDisplayName(originator) + " answer = " + answer);
        boolean submit_now = false;
        ArchiveData ad = getArchiveData(pollId, ArchiveData.POLL, false);
        if (ad == null)
        {
            Log.out.info("[IMPSArchive] Getting the Poll data from database.");
            try
            {
                // The query is posted with op GET and asks for the stored RD of this poll. A null
                // result means the service reported an error.
                SOIF query = new SOIF("DOCUMENT", SEARCH_SERVLET + "&scope=Poll." + pollId);

                LinkedList list = new LinkedList();
                list.add(query);
                LinkedList soifList = (LinkedList)callServlet(list, GET);
                if (soifList == null)
                    return;


                // The first DOCUMENT in the response rebuilds the record: full text, description,
                // title, category and every ReadACL value.
                for (int j = 0; j < soifList.size(); j++)
                {
                    SOIF soif = (SOIF)soifList.get(j);
                    if (soif.getSchemaName().equalsIgnoreCase("DOCUMENT"))
                    {
                        ad = new ArchiveData(pollId, ArchiveData.POLL);
                        htArchiveData.put(pollId, ad);
                        ad.full_text = new StringBuffer(soif.getValue(FULLTEXT));
                        ad.description = new StringBuffer(soif.getValue(DESCRIPTION));
                        ad.title = new StringBuffer(soif.getValue(TITLE));
                        ad.category = soif.getValue(CLASSIFICATION);
                        String value;
                        int i = 0;
                        // Indexed values are read from 0 upward until the first missing index.
                        while ((value = soif.getValue(READACL, i++)) != null)
                        {
                            ad.readacl.add(value);
                        }
                        submit_now = true;
                        break;
                    }
                }
            } catch (Exception e)
            {
                Log.out.warning("[IMPSArchive] Error parsing portal server search response: " +
                    e.toString());
                Log.out.printStackTrace(e);
            }
        }
        if (ad == null)
            return;
        addHTMLText(ad, ret.toString());
        addNonHTMLText(ad, getDisplayName(originator));
        addNonHTMLText(ad, answer);

        backup(ad);

        // A reloaded poll is dropped from memory after its next successful submission and is
        // reloaded again for a later reply.
        if (submit_now)
            ad.remove = true;

        ad.dirty = true;
    }

    /**
     * Returns the text before the opening '%' of the first reply placeholder. For
     * "Q%{0}Ann{0}replied%yes", it finds "replied%", backs up to the last '%' (37 is the code of
     * '%') that is not part of a "%%" pair, and returns "Q".
     */
    private String retrivePoll(String text)
    {
        int endTag = 0;
        int startTag = 0;
        do
        {
            endTag = text.indexOf("replied%", endTag + 1);
            if (endTag == -1)
                return text;
        } while (text.charAt(endTag + 8) == '%');
        //start backtracking
        String substr = text.substring(0, endTag);

        while (true)
        {
            startTag = substr.lastIndexOf(37);
            if (substr.charAt(startTag - 1) != '%')
            {
                break;
            } else
            {
                substr = substr.substring(0, startTag - 1);
            }
        }
        return text.substring(0, startTag);
    }

    private void addHTMLText(ArchiveData ad, String text)
    {
        ad.full_text.append(text);
        Log.out.debug("[IMPSArchive] Archived HTML text: " + text);
    }

    /**
     * Skips text already found in the description as a substring; otherwise appends it trimmed,
     * followed by a space. With description "Ann Bob ", both "Ann" and "An" are skipped.
     */
    private void addNonHTMLText(ArchiveData ad, String text)
    {
        if (ad.description.toString().indexOf(text) >= 0)
            return;
        ad.description.append(text.trim());
        ad.description.append(" ");
        Log.out.debug("[IMPSArchive] Archived Non HTML text: " + text);
    }

    /**
     * '%' is escaped before HTML escaping, which applies only to text/plain parts; CRLF line ends
     * become LF. A message with no parts gives "".
     */
    private String appendMessageContent(ReadOnlyMessage message)
    throws CollaborationException
    {
        StringBuffer ret = new StringBuffer();
        //only the first part of the message is archived
        ReadOnlyMessagePart[] parts = message.getReadOnlyParts();
        if (parts.length > 0)
        {
            String text = addEscapeChar(parts[0].getContent());
            if (parts[0].getContentType().equals("text/plain"))
                text = HtmlUtility.escape(text);
            text = StringUtility.substitute(text, "\r\n", "\n");
            ret.append(text);
        }

        return ret.toString();
    }

    /**
     * Chains a new record after ad: ad links forward and the new record links back through their
     * URLs. Both share the same title StringBuffer. The old record is flagged dirty and remove and
     * sent at once, with its footer, before the new record takes its place under key.
     */
    private ArchiveData createNextRD(ArchiveData ad, String key)
    {
        ArchiveData newad = new ArchiveData(ad.address, ad.TYPE);

        ad.next = newad.URL;
        newad.back = ad.URL;
        newad.title = ad.title;
        ad.dirty = true;
        ad.remove = true;
        submitRD();
        htArchiveData.put(key, newad);
        Log.out.debug("[IMPSArchive] created next RD: " + newad.URL);
        return newad;
    }

    /**
     * Converts an ArchiveData object to SOIF.
     * @param ad ArchiveData object to be converted.
     * @return SOIF object representing the ArchiveData object.
     */
    private static SOIF toSOIF(ArchiveData ad)
    {
        // The record's URL is the SOIF URL, so later submissions of the same record update the
        // same RD. Keywords are the record's keywords, then ", ", then the title.
        SOIF soif = new SOIF("DOCUMENT", ad.URL);

        soif.insert(TITLE, ad.title.toString());
        soif.insert(DESCRIPTION, ad.description.toString());

        soif.insert(FULLTEXT, ad.full_text.toString());
        String strKeyword = ad.keywords + NAME_SEPARATOR + ad.title.toString();
        soif.insert(KEYWORDS, strKeyword);

        // A conference record with an empty readacl gets no ReadACL at all unless ADMIN_ONLY is
        // on. Otherwise the ADMIN entries come first, then readacl. For example, ADMIN "cn=a;cn=b"
        // with readacl [X] gives ReadACL 0=cn=a, 1=cn=b, 2=X.
        if (ad.TYPE != ArchiveData.CONFERENCE || ADMIN_ONLY || !ad.readacl.isEmpty())
        {
            StringTokenizer st = new StringTokenizer(ADMIN, ";");

            int count = 0;
            while(st.hasMoreTokens())
            {
                String stracl = st.nextToken();
                soif.insert(READACL, stracl, count);
                count++;
            }

            if (!ADMIN_ONLY && !ad.readacl.isEmpty())
            {
                for (int i = 0; i < ad.readacl.size(); i++)
                {
                    String stracl = (String)ad.readacl.get(i);
                    soif.insert(READACL, stracl, i + count);
                }
            }
        }
        if (ad.category == null)
            ad.category = "";
        // The category is expanded at conversion time, so a %y or %m macro reflects the moment of
        // submission.
        if (!ad.category.equals(""))
        {
            String expanded = IMPSArchive.expandMacro(ad.category);
            soif.insert(CLASSIFICATION, expanded);
        }
        return soif;
    }

    private static void backup(ArchiveData ad)
    {
        if (BACKUP_FILE == null)
            return;

        // Records of disabled categories are not backed up; poll replies follow the poll switch.
        switch (ad.TYPE)
        {
            case ArchiveData.ALERT:
                if (!ARCHIVE_ALERT)
                    return;
                break;
            case ArchiveData.CHAT:
                if (!ARCHIVE_CHAT)
                    return;
                break;
            case ArchiveData.CONFERENCE:
                if (!ARCHIVE_CONFERENCE)
                    return;
                break;
            case ArchiveData.POLL:
                if (!ARCHIVE_POLL)
                    return;
                break;
            case ArchiveData.NEWS:
                if (!ARCHIVE_NEWS)
                    return;
                break;
            case ArchiveData.POLL_REPLY:
                if (!ARCHIVE_POLL)
                    return;
                break;
        }
        try
        {
            SOIF soif = toSOIF(ad);
            backup(soif);
        } catch (Exception e)
        {
            Log.out.printStackTrace(e);
        }
    }

    private static void backup(SOIF soif)
    {
        if (BACKUP_FILE == null)
            return;

        // Appends under lock, so a submitRD moving the file never sees a partly written snapshot.
        // Write errors are only logged.
        synchronized(lock)
        {
            try
            {
                FileUtility.writeByte(BACKUP_FILE, soif.toByteArray(), true);
            } catch (IOException ex)
            {
                Log.out.printStackTrace(ex);
            }
        }
    }

    /**
     * After a failed post, appends whatever was written to BACKUP_FILE since it was moved aside
     * onto the temporary copy, then writes the merged bytes back as the new BACKUP_FILE. The
     * temporary copy keeps its contents for the next replay.
     */
    public static void restoreBackup()
    {
        synchronized(lock)
        {
            byte[] bytes = FileUtility.readByte(BACKUP_FILE);
            if (bytes != null)
                FileUtility.writeByte(BACKUP_FILE_TMP, bytes, true);

            bytes = FileUtility.readByte(BACKUP_FILE_TMP);
            if (bytes != null)
                FileUtility.writeByte(BACKUP_FILE, bytes, false);

        }

    }

    /**
     * list maps RD ids to the readacl lists stored for the user, which are the same list objects
     * the records use, so removal also changes any live record. Each RD whose list held the user
     * gets a request. It is a delete when no ADMIN is set and no reader is left; otherwise it is a
     * removeacl update listing the ADMIN entries and then the remaining readers.
     */
    private void removeacl(Hashtable list, String user)
    {
        Enumeration e = list.keys();
        while (e.hasMoreElements())
        {
            String id = (String)e.nextElement();
            LinkedList acl = (LinkedList)list.get(id);
            Log.out.debug("[IMPSArchive] RD = " + id);
            if (acl.remove(user))
            {
                Log.out.debug("[IMPSArchive] Removed user " + user + " from the acl list of " + id);
                SOIF soif = new SOIF("DOCUMENT", SEARCH_SERVLET + "&scope=" + id);

                if (ADMIN.equals("") && acl.size() == 0)
                {
                    Log.out.debug("[IMPSArchive] ReadACL size is 0");
                    deleteList.add(soif);
                    continue;
                }

                StringTokenizer st = new StringTokenizer(ADMIN, ";");

                int count = 0;
                while (st.hasMoreTokens())
                {
                    String stracl = st.nextToken();
                    soif.insert(READACL, stracl, count);
                    count++;
                }

                for (int i = 0; i < acl.size(); i++)
                {
                    String stracl = (String)acl.get(i);
                    soif.insert(READACL, stracl, i + count);
                }
                removeaclList.add(soif);
                Log.out.debug("[IMPSArchive] Added " + id + " to the removeacl list");


            }
        }
    }


    /**
     * Adds this RD's id and readacl to the map of every user tracked in the room. If the room has
     * no map yet, an empty one is created and stored under PROVIDER_KEY.
     */
    private Map updateUserACL(ArchiveData ad)
    {
        Map userACLMap = (Map)NMS.getDestinationContext(ad.address, PROVIDER_KEY);
        if (userACLMap != null)
        {
            Iterator iter = userACLMap.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry)iter.next();
                Map newval = (Map)entry.getValue();
                newval.put(ad.id, ad.readacl);
                entry.setValue(newval);
            }
        }
        else
        {
            Log.out.info("[IMPSArchive] No hashtable found for conference" +
                ad.address);
            userACLMap = new Hashtable();
            NMS.setDestinationContext(ad.address, PROVIDER_KEY, userACLMap);
        }

        return userACLMap;
    }

    /**
     * Each record is printed as three marked sections, in the order the arguments are given.
     */
    private static void printTestData(String data, String op, String user)
    {
        psTest.println("---START OP---");
        psTest.println(data);
        psTest.println("---END OP---");

        psTest.println("---START USER---");
        psTest.println(op);
        psTest.println("---END USER---");

        psTest.println("---START DATA---");
        psTest.println(user);
        psTest.println("---END DATA---");
    }

}
