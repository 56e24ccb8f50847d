/*
 * Checks repeatedly that an IM server is reachable and reports the stack trace of the first
 * failure. Each Monitor either opens a session with the given login and holds it two seconds
 * before logging out, or, when no uid is set, only opens a connection, plain or SSL as chosen by
 * the static secure flag. run loops until a failure, or stops after one check when the period is
 * zero or less, and leaves the trace in exception. main runs each Monitor on its own thread, joins
 * it, mails the trace when --mail is given, and for a positive period waits and starts a new
 * Monitor.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.CertificateVerify;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.SSLConnectionFactory;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.SecureSessionListener;
import com.sun.im.service.TimeoutException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Monitor implements Runnable, SecureSessionListener {

    /**
     * Milliseconds between checks, as adjusted by the constructor; zero or less means a single
     * check.
     */
    long period;

    String service;

    String uid = null;

    String password = null;

    /**
     * Stack trace text of the failure that ended run, or null; it is reset at the start of each
     * check.
     */
    String exception = null;

    /**
     * When false, timeout exceptions are not treated as failures.
     */
    boolean raiseTimeout;

    public Monitor(long period, boolean raiseTimeout, String service,
            String uid, String password) {
        // Values from 1 to 10000 ms are raised to 10000, while larger values and zero or negative
        // ones are kept: 5000 becomes 10000, 30000 stays 30000 and 0 stays 0.
        this.period = (period > 10000 || period <= 0) ? period : 10000;
        this.service = service;
        this.uid = uid;
        this.password = password;
        this.raiseTimeout = raiseTimeout;
    }
    public void run() {
        while (true) {
            exception = null;
            try {
                // A null uid, as with --nologin, selects the connect-only check.
                if (uid != null) {
                    CollaborationSessionFactory fac = new CollaborationSessionFactory();
                CollaborationSession s = fac.getSession(service, uid, password, this);
                    try {
                        // The session is held for two seconds before logout; an interrupted sleep
                        // is ignored.
                        Thread.sleep(2000);
                    } catch (Exception e) {
                    }
                    if (s != null)
                        s.logout();
                    fac.close();
                } else {
                    Properties props = new Properties();
                    props.put("net.nms", service);
                    // With --ssl, the server certificate is accepted only if the default trust
                    // store validates it.
                    if (secure) {
                        SSLConnectionFactory cf = new SSLConnectionFactory(
                                props);
                        cf.connect(new CertificateVerify() {
                            public boolean doYouTrustCertificate(
                                    X509Certificate[] x509Certificate) {
                                return isTrustedByDefault(x509Certificate);
                            }
                        });
                        cf.close();
                    } else {
                        ConnectionFactory cf = new ConnectionFactory(props);
                        cf.connect();
                        cf.close();
                    }
                }
            } catch (Exception e) {
                // An ignored timeout jumps straight to the next check and skips the period sleep
                // below, so checks repeat with no pause while the server keeps timing out.
                if (e instanceof TimeoutException && !raiseTimeout) {
                    continue;
                }
                // Any other failure is kept as full stack trace text and ends the loop, which lets
                // the join in main return.
                StringWriter w = new StringWriter();
                PrintWriter writer = new PrintWriter(w, true);
                e.printStackTrace(writer);
                exception = w.toString();
                break;
            }
            if (period > 0) {
                try {
                    Thread.sleep(period);
                } catch (Exception e) {
                }
            } else {
                break;
            }
        }
    }

    public String getException() {
        return exception;
    }

    /**
     * Certificate callback for secure sessions, answered by the same default trust check as the
     * SSL connect path.
     */
    public boolean onX509Certificate(X509Certificate pCert[]) {
        return isTrustedByDefault(pCert);
    }

    /**
     * Initialising the factory with a null KeyStore makes it use the platform default trust store.
     * The chain goes to the first X509TrustManager, with the leaf key algorithm, e.g. RSA, as auth
     * type, and the method returns true if that check does not throw. A null or empty chain, an
     * untrusted chain or any other exception gives false.
     */
    private static boolean isTrustedByDefault(X509Certificate[] chain) {
        if (chain == null || chain.length == 0) {
            return false;
        }
        try {
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] tms = tmf.getTrustManagers();
            for (int i = 0; i < tms.length; i++) {
                if (tms[i] instanceof X509TrustManager) {
                    ((X509TrustManager) tms[i]).checkServerTrusted(chain,
                            chain[0].getPublicKey().getAlgorithm());
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Session errors are not recorded here; failures are detected through exceptions in run.
     */
    public void onError(CollaborationException e) {
    }

    public static void usage() {
        System.out
                .println("Usage: java com.meltatra.im.server.Monitor [options]");
        System.out.println("Options:");
        System.out.println("  --help|-h       // prints help");
        System.out.println("  --ssl           // use SSL");
        System.out.println("  --raisetimeout  // do not ignore timeout exceptions");
        System.out.println("  --server|-s <host:port>");
        System.out
                .println("  --mail|-m <valid email address for alerts>");
        System.out
                .println("  --time|-t <sampling period in seconds. default=120>");
        System.out.println("  --factory|-f <session provider class>");
        System.out.println("  --nologin       // connect only - no auth");
    }
    /**
     * Set by --ssl and read by every Monitor for connect-only checks.
     */
    public static boolean secure = false;

    public static boolean nologin = false;

    public static void main(String[] arg) {
        try {
            // The default period is 120 s in ms. --time takes seconds, so -t 30 yields 30000, and
            // -t 0 yields a single check whose result sets the exit status.
            long period = 120 * 1000;
            String service = null;
            String mail = null;
            boolean raiseTimeout = false;

            Log.out.setLogLevel(Log.FATAL_ERROR);
            System
                    .setProperty("com.sun.im.service.CollaborationSessionFactory",
                            "com.meltatra.im.client.api.iIMSecondarySessionFactory");
            // --factory and --ssl both set the same session factory property, so whichever comes
            // later wins. Options taking a value read the next argument; such an option at the end
            // with no value throws, and the outer catch prints the error.
            for (int i = 0; i < arg.length; i++) {
                if (arg[i].equalsIgnoreCase("--factory")
                        || arg[i].equalsIgnoreCase("-f")) {
                    i++;
                    System
                            .setProperty(
                                    "com.sun.im.service.CollaborationSessionFactory",
                                    arg[i]);
                } else if (arg[i].equalsIgnoreCase("--mail")
                        || arg[i].equalsIgnoreCase("-m"))
                    mail = arg[++i];
                else if (arg[i].equalsIgnoreCase("--raisetimeout"))
                    raiseTimeout = true;
                else if (arg[i].equalsIgnoreCase("--ssl")) {
                    secure = true;
                    System
                            .setProperty(
                                    "com.sun.im.service.CollaborationSessionFactory",
                                    "com.meltatra.im.client.api.iIMSecureSecondarySessionFactory");
                } else if (arg[i].equalsIgnoreCase("--nologin")) {
                    nologin = true;
                } else if (arg[i].equalsIgnoreCase("--help")
                        || arg[i].equalsIgnoreCase("-h")) {
                    usage();
                    System.exit(0);
                } else if (arg[i].equalsIgnoreCase("--debug")
                        || arg[i].equalsIgnoreCase("-d")) {
                    System.setProperty("com.meltatra.im.client.api.debug",
                            "true");
                    Log.out.setLogLevel(Log.DEBUG);
                } else if (arg[i].equalsIgnoreCase("--time")
                        || arg[i].equalsIgnoreCase("-t"))
                    period = Long.parseLong(arg[++i]) * 1000;
                else if (arg[i].equalsIgnoreCase("--server")
                        || arg[i].equalsIgnoreCase("-s"))
                    service = arg[++i];
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    System.in));

            // A missing server, and the login and password unless --nologin is given, are read
            // from standard input as plain lines.
            if (service == null) {
                System.out.print("IM server/port: ");
                service = reader.readLine();
            }
            String user = null, password = null;
            if (!nologin) {
                System.out.print("login: ");
                user = reader.readLine();
                System.out.print("password: ");
                password = reader.readLine();
            }
            // The sender address is <user.name>@<local host name>, falling back to localhost when
            // the name cannot be resolved.
            String host = "localhost";
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (Exception ne) {
            }
            String from = System.getProperty("user.name") + "@" + host;
            while (true) {
                Monitor monitor = new Monitor(period, raiseTimeout, service,
                        user, password);
                Thread t = new Thread(monitor);
                t.start();
                // join waits for run to end, which with a positive period happens only on a
                // failure.
                t.join();
                if (mail != null && monitor.getException() != null) {
                    System.out
                            .println("Monitor has returned - send alert email to "
                                    + mail);
                    Email.send(from, "IM Server Monitor", mail,
                            "IM server outage: " + service, monitor
                                    .getException(), false, null);
                }
                // With a period, a new Monitor starts a period after each failure, so the program
                // runs until killed. With no period, the exit code is -1 on failure and 0 on success.
                if (period > 0) {
                    // Uses the Monitor's adjusted period, so short --time values still wait at
                    // least 10 s before the restart.
                    Thread.sleep(monitor.period);
                    continue;
                }
                if (monitor.getException() != null) {
                    System.out.println(monitor.getException());
                    System.exit(-1);
                } else
                    System.exit(0);
            }
        } catch (Exception e) {
            // Errors outside the monitor threads, such as a missing option value or an interrupted
            // join, are printed, and main then returns.
            e.printStackTrace();
        }
    }
}
