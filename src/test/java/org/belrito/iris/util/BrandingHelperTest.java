/*
 * Checks that branding received as a UMS branding response ends up in colours, preferences and
 * texts. setUp drops the PreferenceUtil singleton and loads a user's preferences. It then parses a
 * bundled JSON resource with Gson, stores it with setBranding and applies it to the application
 * before any test runs. tearDown undoes the branding and the default locale, so the next test in
 * the sandbox starts plain. The tests read results either from a built home screen or straight
 * from resolveColor and getBrandedString.
 */
package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.bt.btcloudvoice.R;
import com.google.gson.Gson;

import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BrandingHelperTest {

    /**
     * Opaque white; as an int it equals -1, which is what getColor and getStatusBarColor return
     * for it.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private Application app;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        locale = Locale.getDefault();
        // Clearing the static instance by reflection makes getInstance build a new one against
        // this sandbox's application.
        Field instance = PreferenceUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The user's file is loaded before branding is applied, since the user preference checked
        // in the first test is read from it.
        PreferenceUtil.getInstance().loadUserPrefs("alice@example.com");
        // The branding as the UMS server sends it for the user's deployment.
        try (Reader json = new InputStreamReader(getClass().getResourceAsStream("/util/branding.json"),
                StandardCharsets.UTF_8)) {
            BrandingHelper.setBranding(new Gson().fromJson(json, DynamicBrandingResponse.class));
        }
        // Applied once here; every test reads its result.
        BrandingHelper.applyBranding(app);
    }

    @After
    public void tearDown() {
        // Restores the default locale the text test changes.
        Locale.setDefault(locale);
        BrandingHelper.reset();
        BrandingHelper.setBranding(null);
    }

    /** Job: the branded colours, white included, are what the home screen shows. */
    @Test
    public void homeScreenShowsBrandedColoursIncludingWhite() {
        // Built after branding is applied, so its views take the branded colours as they are
        // created.
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();

        Toolbar toolbar = home.findViewById(R.id.content_tool_bar);
        assertEquals(WHITE, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(WHITE, home.getWindow().getStatusBarColor());
        // The 0x80 alpha survives, so a branded colour keeps its transparency rather than being
        // made opaque.
        assertEquals(0x80112233, ((TextView) home.findViewById(R.id.callRoomId)).getCurrentTextColor());
        // An empty hex leaves the app's own colour.
        assertEquals(ContextCompat.getColor(app, R.color.DimmedText),
                ((TextView) home.findViewById(R.id.no_item_selected)).getCurrentTextColor());
        // With true as the default, only a stored false passes, so this shows branding wrote the
        // preference.
        assertFalse(PreferenceUtil.getUserBoolean("secureInputText", true));
    }

    /** Unset colours inherit from PrimaryBackground and PrimaryButton; dark mode keeps only PrimaryButton. */
    @Test
    public void derivedColoursAndDarkMode() {
        // None of these four colours is set in the branding, yet each resolves to white through
        // the colour it inherits from.
        assertEquals(WHITE, BrandingHelper.resolveColor(app, R.color.ChatPrimaryText));
        assertEquals(WHITE, BrandingHelper.resolveColor(app, R.color.SecondaryGradient));
        assertEquals(WHITE, BrandingHelper.resolveColor(app, R.color.AccentText));
        assertEquals(WHITE, BrandingHelper.resolveColor(app, R.color.WidgetOn));

        // Set without applying the branding again, so resolveColor reads the dark-mode flag on
        // every call.
        PreferenceUtil.setBooleanValue("key_dark_mode", true);
        // Under dark mode the branded PrimaryBackground is dropped and the app's resource colour
        // comes back.
        assertEquals(ContextCompat.getColor(app, R.color.PrimaryBackground),
                BrandingHelper.resolveColor(app, R.color.PrimaryBackground));
        assertEquals(WHITE, BrandingHelper.resolveColor(app, R.color.MenuIcon));
    }

    /** A branded text is used in the device language, else in English, else the app's own. */
    @Test
    public void brandedTextFallsBackToEnglish() {
        // With no branded French text, lookups fall through.
        Locale.setDefault(Locale.FRENCH);
        assertEquals("Reach Anywhere", BrandingHelper.getBrandedString(app, R.string.broadworks_anywhere));
        // getLocalizedText has no English fallback of its own: for this key under French it gives
        // an empty string, so the fallback lives in getBrandedString.
        assertEquals("", BrandingHelper.getLocalizedText(app, "BroadWorks Anywhere"));
        // An empty map removes every branded text, leaving only the app's string resource.
        BrandingHelper.setLocalizedTexts(new java.util.HashMap<>());
        assertEquals(app.getString(R.string.broadworks_anywhere),
                BrandingHelper.getBrandedString(app, R.string.broadworks_anywhere));
    }
}
