package org.belrito.iris.testing;

import com.belrito.stubs.ums.UmsServer;
import com.belrito.stubs.xsi.XsiServer;

import java.io.File;

/**
 * The XSI and UMS stand-ins from stubs/, started on loopback from data files, with the app's
 * settings pointed at them.
 */
public class StandIns {

    public static final String XSI_SAMPLE = "stubs/com/belrito/stubs/xsi/xsi-sample.xml";
    public static final String UMS_SAMPLE = "stubs/com/belrito/stubs/ums/ums-sample.json";
    public static final String ACTIONS_PATH = "/xsi-actions";

    public final XsiServer xsi;
    public final UmsServer ums;

    public StandIns(File xsiData, File umsData) throws Exception {
        xsi = XsiServer.start(xsiData, 0);
        ums = UmsServer.start(umsData, 0);
        System.setProperty("ums.url", ums.getBaseUrl());
    }

    public static StandIns startSamples() throws Exception {
        return new StandIns(new File(XSI_SAMPLE), new File(UMS_SAMPLE));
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
        System.clearProperty("ums.url");
    }
}
