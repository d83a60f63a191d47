/*
 * Runs the hosts command through su -c, optionally followed by options, and returns its combined
 * output as one string, or the exception's text when starting or waiting fails.
 */
package ru.solribex.unifiedhostsmanager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs the device's hosts command as root and returns all that it printed, stdout and stderr
 * together. The options string, when given, already begins with a space.
 */
class Shell {

    static String run(String options) {
        String command = options == null ? "hosts" : "hosts" + options;
        try {
            // Merging stderr into stdout leaves one pipe to drain, so a chatty stderr can't fill
            // up and stall the process.
            Process process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream input = process.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
            // Waiting only after end of stream avoids blocking while unread output fills the pipe.
            process.waitFor();
            return output.toString();
        } catch (IOException | InterruptedException e) {
            // Where su can't even be started, the callers match the message instead
            return e.toString();
        }
    }
}
