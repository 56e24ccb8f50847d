package unnamed;

/**
 * Opens the help page of a topic ("logon", "recipients", ...) in the browser: the page
 * TOPIC.html under the help code base, which the Web Start files give as the argument
 * help_codebase.
 */
public final class HelpLauncher {

    static final String HELP_CODEBASE = "help_codebase";

    public static void showHelp(String topic) {
        String url = getHelpUrl(topic);
        // Without the setting the failure is only logged, and nothing is shown to the user.
        if (url == null)
            AppConfig.log("HelpLauncher.showHelp(" + topic + "): no " + HELP_CODEBASE);
        else
            AppConfig.openBrowser(url);
    }

    /** The URL of the topic's help page; null without a help code base. */
    static String getHelpUrl(String topic) {
        String base = ClientEnv.getConfigValue(HELP_CODEBASE, null);
        if (base == null)
            return null;
        // The base gets exactly one trailing slash, so "docs/help" with topic "logon" gives
        // "docs/help/logon.html".
        if (!base.endsWith("/"))
            base = base + "/";
        return base + topic + ".html";
    }
}
