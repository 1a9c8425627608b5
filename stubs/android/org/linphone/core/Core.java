package org.linphone.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the native SIP core (not served). It keeps its state in memory: registrations and
 * a log collection; calls change its state as the app's listeners expect.
 */
public class Core {
    public final ArrayList<String> logs = new ArrayList<>();
    public int registerRefreshCount;

    public void refreshRegisters() {
        registerRefreshCount++;
        logs.add("refreshRegisters");
    }

    /** Writes the log collection to a gzip file and returns its path, or null when it can't. */
    public String compressLogCollection() {
        try {
            File file = File.createTempFile("linphone_log", ".gz");
            try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
                for (String line : logs) {
                    out.write((line + "\n").getBytes("UTF-8"));
                }
            }
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }
}
