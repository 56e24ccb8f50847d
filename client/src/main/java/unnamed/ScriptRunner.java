package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Runs the client's start-up scripts: each non-blank line of the scripts file is a command,
 * started in the file's folder and not waited for. A missing file runs nothing; a command
 * that cannot start is logged and the next one runs. Afterwards loaded is set.
 */
public final class ScriptRunner {

    /** Set once the scripts file has been run. */
    public static boolean loaded = false;

    public static void runScripts(File scripts) {
        if (scripts.exists()) {
            try {
                BufferedReader in = new BufferedReader(new FileReader(scripts));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        line = line.trim();
                        if (line.length() == 0)
                            continue;
                        try {
                            // exec(String) splits the line at whitespace and uses no shell, so
                            // quoted arguments with spaces are not kept together. Output is never
                            // read. A scripts file with no parent folder runs in the current
                            // directory.
                            Runtime.getRuntime().exec(line, null, scripts.getParentFile());
                        } catch (IOException e) {
                            AppConfig.log("script " + line + ": " + e);
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                AppConfig.log("reading " + scripts + ": " + e);
            }
        }
        // Set even when the file is missing or could not be read.
        loaded = true;
    }
}
