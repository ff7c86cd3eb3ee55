package org.belrito.iris.testing;

import com.belrito.stubs.ums.UmsServer;
import com.belrito.stubs.xsi.XsiServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The XSI and UMS stand-ins from stubs/, started on loopback from data files, with the app's
 * settings pointed at them.
 */
public class StandIns {

    /**
     * Relative paths, resolved against the working directory the tests run in.
     */
    public static final String XSI_SAMPLE = "stubs/com/belrito/stubs/xsi/xsi-sample.xml";
    public static final String UMS_SAMPLE = "stubs/com/belrito/stubs/ums/ums-sample.json";
    public static final String ACTIONS_PATH = "/xsi-actions";

    public final XsiServer xsi;
    public final UmsServer ums;

    public StandIns(File xsiData, File umsData) throws Exception {
        // Both servers are given port 0, and their real addresses are always read back through
        // getBaseUrl, never assumed.
        xsi = XsiServer.start(xsiData, 0);
        ums = UmsServer.start(umsData, 0);
        // Set only after both servers have started.
        System.setProperty("ums.url", ums.getBaseUrl());
    }

    /**
     * The sample data; each pair of texts given replaces the first by the second in the XSI data
     * (for another config, say).
     */
    public static StandIns startSamples(String... replacements) throws Exception {
        String xsi = new String(Files.readAllBytes(new File(XSI_SAMPLE).toPath()), StandardCharsets.UTF_8);
        // Entries go in pairs of old and new text; an odd count throws
        // ArrayIndexOutOfBoundsException on the last one. String.replace swaps every occurrence,
        // and a text that is not found leaves the data unchanged without error.
        for (int i = 0; i < replacements.length; i += 2) {
            xsi = xsi.replace(replacements[i], replacements[i + 1]);
        }
        // A fresh temporary file per call leaves the sample itself untouched; it is removed when
        // the JVM exits, not by stop().
        File data = File.createTempFile("xsi-data", ".xml");
        data.deleteOnExit();
        Files.write(data.toPath(), xsi.getBytes(StandardCharsets.UTF_8));
        // The UMS data is always the unchanged sample.
        return new StandIns(data, new File(UMS_SAMPLE));
    }

    /**
     * The address a user types on the login screen.
     */
    public String xsiAddress() {
        return xsi.getBaseUrl() + ACTIONS_PATH;
    }

    public void stop() {
        xsi.stop();
        ums.stop();
        // Cleared last so no later test reads the address of a stopped UMS server.
        System.clearProperty("ums.url");
    }
}
