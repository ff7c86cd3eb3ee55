/*
 * Tests of UpgradeManager with the installed versionName forced to 2.9 in Robolectric's package
 * info. One test writes a versionControl config straight into HttpManager and reads
 * checkUpgradeStatus. The others restart the StandIns with the sample config's version fields
 * rewritten, run a full login through AppDriver, then check the dialog shown, the next screen and
 * the stored login state. install must run before a login so that the version, the decline
 * timestamp and autoLogin are already set when the check reads them.
 */
package org.belrito.iris.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.bt.btcloudvoice.R;
import com.google.gson.Gson;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The upgrade check of the login against the version control of the client configuration, with
 * version 2.9 installed.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {

    private StandIns standIns;

    @Before
    public void install() throws Exception {
        // The default samples; a test that needs other versions replaces them through serve.
        standIns = StandIns.startSamples();
        // Robolectric's mutable package info changes the versionName the app reads back for its
        // own package, without a real install.
        PackageInfo installed = Shadows.shadowOf(AppUtils.getAppContext().getPackageManager())
                .getInternalMutablePackageInfo(AppUtils.getAppContext().getPackageName());
        installed.versionName = "2.9";
        // A zero timestamp means no earlier decline of the optional offer is on record, so the
        // offer is due.
        PreferenceUtil.setLongValue("RECOMENDED_UPDATE_IGNORED", 0L);
        // A first launch: an earlier test's login does not sign in by itself.
        PreferenceUtil.setBooleanValue("autoLogin", false);
    }

    @After
    public void stop() {
        XsiSessionManager.getInstance().clearSession(true);
        HttpManager.reset();
        standIns.stop();
    }

    private static void versionControl(String mandatory, String recommended) {
        // automaticUpdateEnabled is always true here; the disabled case builds its own JSON.
        config("{\"versionControl\":{\"automaticUpdateEnabled\":true,"
                + "\"downloadLink\":\"https://example.com/app\",\"mandatoryAppVersion\":\"" + mandatory
                + "\",\"recommendedAppVersion\":\"" + recommended + "\"}}");
    }

    private static void config(String json) {
        // The parsed config replaces the one a login would download, so checkUpgradeStatus reads
        // it without any server.
        HttpManager.getInstance().setConfigDetails(new Gson().fromJson(json, ConfigDetailsBean.class));
    }

    /** The sample's config, with the versions it asks for replaced. */
    private void serve(String mandatory, String recommended) throws Exception {
        standIns.stop();
        // The sample carries both versions as "1.0"; the first string is the text to find and the
        // second is its replacement, so serve("", "2.10") serves an empty mandatory version and
        // 2.10 as recommended.
        standIns = StandIns.startSamples("\"mandatoryAppVersion\": \"1.0\", \"recommendedAppVersion\": \"1.0\"",
                "\"mandatoryAppVersion\": \"" + mandatory + "\", \"recommendedAppVersion\": \"" + recommended + "\"");
    }

    /**
     * The alert on the screen other than the login's progress dialog, or null.
     */
    private static AlertDialog upgradeDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog is an AlertDialog too, so without the type check the login's progress
        // dialog would be returned as the upgrade prompt.
        return dialog == null || dialog instanceof ProgressDialog ? null : dialog;
    }

    @Test
    public void upgradeStatusIsNoneOptionalOrMandatory() {
        UpgradeManager upgrades = UpgradeManager.getInstance();
        versionControl("2.9.0", "2.9");
        // Versions compare as numbers part by part: 2.9.0 equals the installed 2.9, so 1000 comes
        // back.
        assertEquals(1000, upgrades.checkUpgradeStatus());
        versionControl("2.1", "2.10");
        // 2.10 counts as above 2.9 because 10 > 9, while mandatory 2.1 is below, so the result is
        // 1002.
        assertEquals(1002, upgrades.checkUpgradeStatus());
        versionControl("3", "2.10");
        // Mandatory 3 is above 2.9, and the result is 1001 even though a recommended version is
        // also above.
        assertEquals(1001, upgrades.checkUpgradeStatus());
        // Switched off, the version control asks for nothing.
        config("{\"versionControl\":{\"automaticUpdateEnabled\":false,"
                + "\"downloadLink\":\"https://example.com/app\",\"mandatoryAppVersion\":\"3\"}}");
        assertEquals(1000, upgrades.checkUpgradeStatus());
    }

    @Test
    public void optionalUpgradeIsOfferedOnceADayAndDeclinedIntoTheHomeScreen() throws Exception {
        serve("", "2.10");
        LoginActivity login = AppDriver.typeLogin(AppDriver.launch(), standIns.xsiAddress(), "alice@example.com", "secret");

        // The login and its config download finish asynchronously, so the test polls until a
        // dialog other than the progress dialog shows.
        assertTrue(AppDriver.waitFor(() -> upgradeDialog() != null));
        AlertDialog dialog = upgradeDialog();
        assertEquals(login.getString(R.string.optional_update_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button declines the optional update.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Intent next = AppDriver.nextScreen(login);
        assertNotNull(next);
        // Declining goes on with the login to the home screen.
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        // Offered a moment ago, it is not offered again today.
        assertEquals(1000, UpgradeManager.getInstance().checkUpgradeStatus());
    }

    @Test
    public void mandatoryUpgradeSignsTheLoginOutToALoginScreenThatOpensTheDownloadLink() throws Exception {
        serve("3.0", "");
        LoginActivity login = AppDriver.typeLogin(AppDriver.launch(), standIns.xsiAddress(), "alice@example.com", "secret");

        Intent next = AppDriver.nextScreen(login);
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The default of true makes this assertion prove that false was actually written.
        assertFalse(PreferenceUtil.getBooleanValue("autoLogin", true));
        assertFalse(AppUtils.isSessionActive());

        // A fresh LoginActivity built from the intent the logout sent shows the mandatory prompt
        // during setup.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        AlertDialog dialog = upgradeDialog();
        assertEquals(again.getString(R.string.mandatory_update_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-slot array lets the lambda hand back the intent it found, since a captured local
        // variable can't be assigned.
        Intent[] download = new Intent[1];
        assertTrue(AppDriver.waitFor(() -> (download[0] = Shadows.shadowOf(again.getApplication()).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, download[0].getAction());
        // The expected link is the one in the served sample config, not the one the versionControl
        // helper writes.
        assertEquals("https://apps.example.com/iris", download[0].getDataString());
    }
}
