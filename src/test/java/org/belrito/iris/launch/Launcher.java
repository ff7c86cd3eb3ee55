/*
 * Copies the five command-line arguments into the start.* system properties and runs StartScreen
 * in this JVM through JUnitCore, printing each failure's trace and exiting with 0 on success, 1
 * otherwise.
 */
package org.belrito.iris.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app with Robolectric as its host: Launcher XSI_DATA UMS_DATA USER PASSWORD PNG.
 */
public class Launcher {

    public static void main(String[] args) {
        // Fewer than five arguments throws ArrayIndexOutOfBoundsException before StartScreen runs.
        System.setProperty("start.xsi", args[0]);
        System.setProperty("start.ums", args[1]);
        System.setProperty("start.user", args[2]);
        System.setProperty("start.password", args[3]);
        System.setProperty("start.png", args[4]);
        Result result = new JUnitCore().run(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
