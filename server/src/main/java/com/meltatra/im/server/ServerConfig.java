/*
 * Loads the server's properties file once, on first request, from the path NMS reports, and serves
 * trimmed, unquoted settings from it. The singleton is created and loaded under the class lock,
 * and reset drops it so the next request reloads the file. A file naming only other modules is
 * rejected, leaving no properties loaded.
 */
package com.meltatra.im.server;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class ServerConfig {
    private static ServerConfig sc;
    private Properties props;
    private static final String MODULE = "iim_server";
    private static final String MODULEKEY = "iim.comm.modules";

    private ServerConfig()
    {
    }

    public static synchronized ServerConfig getServerConfig()
    {
	if (sc == null) {
	    sc = new ServerConfig();
	    sc.load();
	}
	return sc;
    }

    /**
     * Forgets the loaded file, so that a server started again in the same JVM reads the one NMS names now.
     */
    static synchronized void reset()
    {
	sc = null;
    }


    /**
     * Returns false when the file is unreadable or lists modules without iim_server;
     * getServerConfig ignores the result.
     */
    private boolean load()
    {
	boolean ret = true;
        props = new Properties();

	try {
	   File f = new File(NMS.getConfigurationFile());
	   FileInputStream is = new FileInputStream(f);
	   props.load(is);
	   String module = props.getProperty(MODULEKEY, "");
	   // An empty or missing module list is accepted; otherwise the list must contain the module
	   // name as a substring.
	   if (!module.equals("") && module.indexOf(MODULE) == -1) {
	       Log.out.error("Configuation file is not for "+MODULE);
	       props = null;
	       ret = false;
           }
	   is.close();
            }
             catch (Exception e) {
		    Log.out.error("Could not load configuration file " + e.toString());
                    Log.out.printStackTrace(e);
			ret = false;
            }
	return ret;
    }
    /**
     * Trims, then strips one surrounding pair of quotes. Example: a stored value of ' "x y" '
     * becomes 'x y'.
     */
    public String getSetting(String name, String defaultValue) {
        String s = props.getProperty(name, defaultValue);
        if (s != null) {
            s = s.trim();
            // strip off quotes
            if (s.startsWith("\"") && s.endsWith("\"")) {
                s = s.substring(1, s.length()-1);
            }
        }
        return s;
    }
    /**
     * Trims and unquotes the already processed value again, so "\"\"a\"\"" loses both pairs and
     * becomes a; an unknown name gives null.
     */
    public String getSetting(String name) {
        String s = getSetting(name, null);
        if (s != null) {
            s = s.trim();
            // strip off quotes
            if (s.startsWith("\"") && s.endsWith("\"")) {
                s = s.substring(1, s.length()-1);
            }
        }
        return s;
    }
    /**
     * @return an array of keys with the correct prefix
     */
    public String[] getSettingKeys(String startswith) {
        Vector v = new Vector();
        Enumeration e = props.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            if (key.startsWith(startswith)) {
                v.add(key);
            }
        }
        String[] ret = new String[v.size()];
        v.copyInto(ret);
	return ret;
    }


}
