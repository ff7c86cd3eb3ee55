/*
 * Holds the app's dynamic branding in static state and applies it to views. A response stored with
 * setBranding is turned by applyBranding into a color-override map, localized texts and a logo URL
 * prefix. resolveColor is the single color lookup: it checks the overrides and the dark-mode
 * preference before falling back to color resources, and the apply and create methods build tint
 * lists, state drawables and cursor colors from what it returns. Logos are cached as PNG files in
 * an images folder under the app root directory; a missing file is fetched through Glide on the
 * main thread and saved from a background thread. applyBranding must run after setBranding, and
 * reset clears the overrides and prefix that every later lookup shares.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.bt.btcloudvoice.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * All state sits in static fields, so every caller in the process sees the same branding and the
 * same logo settings.
 */
public class BrandingHelper {

    private static final String LOG_TAG = "org.belrito.iris.util.f";
    /**
     * Last response passed to setBranding; while it is null, the endpoint getters read saved
     * preferences instead.
     */
    private static DynamicBrandingResponse branding;
    /**
     * Maps a color resource id to the ARGB int that replaces it; resolveColor reads it and
     * applyBranding rebuilds it.
     */
    private static Map<Integer, Integer> colorOverrides = new HashMap<>();
    /**
     * Text overrides keyed first by text name, then by language code, each holding the display
     * string.
     */
    private static Map<String, Map<String, String>> localizedTexts = new HashMap<>();
    /**
     * Base URL that logo file names are appended to; while null or empty, loadLogo shows the
     * bundled drawable instead of downloading.
     */
    public static String logoUrlPrefix;
    /**
     * Filled lazily from AppUtils.getRootDirectory by loadLogo and clearLogoCache; cached logos
     * live in its imagesDirName subfolder.
     */
    public static String imageRootDir;
    public static String imagesDirName = "/Images/";

    /**
     * Replaces the whole map rather than merging, so ids missing from the new map go back to their
     * resource colors.
     */
    public static void setColorOverrides(Map<Integer, Integer> colorOverrides) {
        BrandingHelper.colorOverrides = colorOverrides;
    }

    /**
     * Dark mode redirects AccentText, MenuIcon and WidgetOn to PrimaryButton, and in that mode
     * only PrimaryButton may take an override; every other id comes straight from the resources.
     * In light mode any id found in colorOverrides wins. Example: with PrimaryButton overridden to
     * 0xFF0066CC, asking for MenuIcon in dark mode returns 0xFF0066CC, while in light mode it
     * returns MenuIcon's own override or resource color.
     */
    public static int resolveColor(Context context, int colorResource) {
        int color;

        // The preference is read on every call, so toggling dark mode affects every color resolved
        // afterwards without rebuilding the override map.
        boolean isDarkMode = PreferenceUtil.getBooleanValue("key_dark_mode", false);

        if (isDarkMode) {
            if (colorResource == R.color.AccentText
                    || colorResource == R.color.MenuIcon
                    || colorResource == R.color.WidgetOn
                    ) {
                colorResource = R.color.PrimaryButton;
            }
            if (colorResource == R.color.PrimaryButton) {
                if (colorOverrides.containsKey(colorResource)) {
                    color = colorOverrides.get(colorResource);
                } else {
                    color = ContextCompat.getColor(context, colorResource);
                }
            } else {
                color = ContextCompat.getColor(context, colorResource);
            }
        } else {
            if (colorOverrides.containsKey(colorResource)) {
                color = colorOverrides.get(colorResource);
            } else {
                color = ContextCompat.getColor(context, colorResource);
            }
        }

        return color;
    }

    /**
     * Expects one leading character such as '#', which substring(1) drops without checking it.
     * Example: "#336699" parses to 0x336699, and adding 0xFF000000 makes it 0xFF336699; the
     * addition only works because six or fewer digits leave the top byte zero.
     */
    public static int parseHexColor(String hexString) {
        if (!TextUtils.isEmpty(hexString)) {
            String hex = hexString.substring(1);
            // Parsed as long so that eight-digit values with a high alpha byte fit
            int color = (int) Long.parseLong(hex, 16);
            // Eight-digit input keeps its own alpha. White ("#FFFFFF", "#FFFFFFFF") also gives -1.
            if (hex.length() <= 6) {
                color += 0xFF000000;
            }
            return color;
        } else {
            // Null or empty input returns -1, the same int as opaque white.
            return -1;
        }
    }

    public static void setLocalizedTexts(Map<String, Map<String, String>> localizedTexts) {
        BrandingHelper.localizedTexts = localizedTexts;
    }

    /**
     * Only R.string.broadworks_anywhere can be overridden, looked up under its matching text name.
     * The current language is tried first, then "en", and an empty string counts as missing at
     * both steps; otherwise the bundled string resource is returned.
     */
    public static String getBrandedString(Context context, int stringId) {
        if (stringId == R.string.broadworks_anywhere && localizedTexts.containsKey("BroadWorks Anywhere")) {
            String text = localizedTexts.get("BroadWorks Anywhere").get(AppUtils.getLanguageCode());
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
            text = localizedTexts.get("BroadWorks Anywhere").get("en");
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        }
        return context.getResources().getString(stringId);
    }

    /**
     * ColorStateList uses the first entry that matches, so the disabled entries win over checked:
     * a disabled switch shows the faded thumb and pale track whether checked or not. Checked and
     * enabled gives a thumb in the tint on a track lightened 70% toward white; unchecked gives
     * WidgetOff lightened 90% for the thumb and plain WidgetOff for the track.
     */
    public static void applySwitchTint(SwitchCompat widget, int tint) {
        int tintLight = lighten(tint, 0.7f);

        int colorOff = BrandingHelper.resolveColor(AppUtils.getAppContext(), R.color.WidgetOff);
        // Thumb colors
        int enabledThumbUnchecked = lighten(colorOff, 0.9f);
        // Scaling alpha by 0.3 turns an opaque 255 into 77, since 76.5 is rounded up.
        int disabledThumbUnchecked = scaleAlpha(enabledThumbUnchecked, 0.3f);

        // Track colors
        int enabledTrackUnchecked = lighten(colorOff, 0.7f);

        ColorStateList thumbStates = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        }, new int[]{
                disabledThumbUnchecked,
                tint,
                enabledThumbUnchecked
        });

        ColorStateList trackStates = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        }, new int[]{
                enabledTrackUnchecked,
                tintLight,
                colorOff
        });

        widget.setThumbTintList(thumbStates);
        widget.setTrackTintList(trackStates);
    }

    /**
     * Only alpha changes, and Math.round is used, so factor 0.5 on alpha 255 gives 128.
     */
    public static int scaleAlpha(int color, float factor) {
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green
                (color), Color.blue(color));
    }

    /**
     * The integer resource is read as a percentage, capped at 100 and then truncated after
     * scaling, so 50 gives alpha 127 and 100 gives 255. The base color's own alpha is discarded.
     */
    public static int withOpacityResource(Context context, int opacityResource, int baseColor) {
        int opacityInt = context.getResources().getInteger(opacityResource);
        opacityInt = Math.min(opacityInt, 100);
        int alpha = (int) (opacityInt * 2.55f);
        return Color.argb(alpha, Color.red(baseColor), Color.green(baseColor), Color.blue
                (baseColor));
    }

    /**
     * Moves each RGB channel toward 255 by the given fraction: c becomes c*(1-amount)+255*amount,
     * truncated. Example: amount 0.7 turns channel 0 into 178 and channel 100 into 208, while
     * alpha is kept.
     */
    public static int lighten(int color, float amount) {
        int lightenedRed = (int) ((Color.red(color) * (1 - amount) / 255 + amount) * 255);
        int lightenedGreen = (int) ((Color.green(color) * (1 - amount) / 255 + amount) * 255);
        int lightenedBlue = (int) ((Color.blue(color) * (1 - amount) / 255 + amount) * 255);
        return Color.argb(Color.alpha(color), lightenedRed, lightenedGreen, lightenedBlue);
    }

    /**
     * Scales each RGB channel by factor and rounds; the min(…, 255) clamp only matters for factors
     * above 1. Example: factor 0.85 turns 200 into 170, as used for pressed login buttons.
     */
    public static int darken(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    /**
     * Needs a background whose constant state is a DrawableContainer state with GradientDrawable
     * children, since tintDrawableLayers casts to both.
     */
    public static void applyViewBackgroundTint(Context context, View view) {
        tintDrawable(context, view.getBackground(), R.color.selector_color, R.color
                .AvatarBackground);
    }

    /**
     * mutate() comes first so the colors land in state owned by this button's drawable rather than
     * state shared with other views loaded from the same resource; the stroke uses
     * AvatarBackground and child index 1 gets selector_color.
     */
    public static void tintButtonBackground(Context context, Button button) {
        Drawable theDrawable = button.getBackground();
        theDrawable.mutate();
        tintDrawableLayers(context, theDrawable, R.color.ContentBackground, R.color
                .AvatarBackground, R.color.AvatarBackground, R.color.selector_color);
    }

    public static void applyReverseButtonColor(Context context, Button button) {
        tintDrawable(
                context,
                button.getBackground(),
                R.color.PrimaryButtonReverse,
                R.color.PrimaryButton);
    }

    /**
     * A null background is skipped, but a background of any other drawable type makes the cast
     * throw ClassCastException.
     */
    public static void setGradientColor(Context context, View view, int colorRes) {
        GradientDrawable gradientDrawable = (GradientDrawable) view.getBackground();
        if (gradientDrawable != null) {
            gradientDrawable.setColor(BrandingHelper.resolveColor(context, colorRes));
        }
    }

    /**
     * Passing -1 for stroke and disabled color makes tintDrawableLayers draw no stroke and give
     * every child except the last the inner color.
     */
    public static void tintDrawable(Context context, Drawable drawable, int colorResource, int
            strokeColorResource) {
        tintDrawableLayers(context, drawable, colorResource, strokeColorResource, -1, -1);
    }

    /**
     * Unlike tintDrawable this works on a plain GradientDrawable background and does nothing for
     * any other background type.
     */
    public static void applyPrimaryButtonFill(Context context, Button button) {
        // 1) Validate input
        if (button == null) {
            return;
        }
        Drawable bg = button.getBackground();
        if (!(bg instanceof GradientDrawable)) {
            return;
        }
        GradientDrawable gd = (GradientDrawable) bg;
        // 2) Look up branded color
        int fillColor = BrandingHelper.resolveColor(
                context,
                R.color.PrimaryButton
        );
        // 3) Apply the fill color
        gd.setColor(fillColor);
    }

    // Colors every GradientDrawable child of a state container; the last child gets the outer color
    public static void tintDrawableLayers(Context context, Drawable drawable, int innerRing, int
            outerRing, int strokeColor, int disabledInnerRing) {
        // The drawable must be a DrawableContainer such as a StateListDrawable and each non-null
        // child a GradientDrawable, or the casts throw. Colors are written into the constant
        // state's children, so drawables sharing that state change with it.
        DrawableContainer.DrawableContainerState state = (DrawableContainer
                .DrawableContainerState) drawable.getConstantState();
        if (state != null) {
            int numStates = state.getChildCount();
            Drawable[] drawables = state.getChildren();
            for (int i = 0; i < numStates; i++) {
                GradientDrawable drawableItem = (GradientDrawable) drawables[i];
                if (drawableItem != null) {
                    if (i != numStates - 1) {
                        // -1 is the sentinel for no disabled color. Example: with three children
                        // and a disabled color, child 0 gets innerRing, child 1 gets
                        // disabledInnerRing and child 2, being last, gets outerRing; with only two
                        // children, index 1 is last and gets outerRing instead.
                        if (disabledInnerRing != -1 && i == 1) {
                            drawableItem.setColor(BrandingHelper.resolveColor(context,
                                    disabledInnerRing));
                        } else {
                            drawableItem.setColor(BrandingHelper.resolveColor(context,
                                    innerRing));
                        }
                    } else {
                        drawableItem.setColor(BrandingHelper.resolveColor(context, outerRing));
                    }
                    if (strokeColor != -1) {
                        // One density-independent pixel from the system display density, truncated
                        // to int: density 2.625 gives a 2-pixel stroke and densities below 1 give
                        // 0.
                        float strokeWidth = Resources.getSystem().getDisplayMetrics().density *
                                1f;
                        drawableItem.setStroke((int) strokeWidth, BrandingHelper.resolveColor
                                (context, strokeColor));
                    }
                }
            }
        }
    }

    public static void tintImageView(ImageView imageView, int color) {
        AppUtils.applyTint(imageView.getDrawable(), color);
    }

    // Colors every ColorDrawable child of a state container; the last child gets the outer color
    public static void tintColorDrawables(Context context, Drawable drawable, int innerRing, int
            outerRing) {
        // Same child indexing as tintDrawableLayers, but for ColorDrawable children and with no
        // disabled slot or stroke.
        DrawableContainer.DrawableContainerState state = (DrawableContainer
                .DrawableContainerState) drawable.getConstantState();
        int
                numStates = state.getChildCount();
        Drawable[] drawables = state.getChildren();
        for (int i = 0; i < numStates; i++) {
            ColorDrawable drawableItem = (ColorDrawable) drawables[i];
            if (drawableItem != null) {
                if (i != numStates - 1) {
                    drawableItem.setColor(BrandingHelper.resolveColor(context, innerRing));
                } else {
                    drawableItem.setColor(BrandingHelper.resolveColor(context, outerRing));
                }
            }
        }
    }
    /**
     * Only logo_top has a downloadable counterpart, and its file name follows the dark-mode
     * preference at the time of the call; every other id returns null so callers fall back to the
     * bundled drawable.
     */
    public static String resourceToLogoName(int id) {
        if (id == R.drawable.logo_top) {

            boolean isDarkMode = PreferenceUtil.getBooleanValue("key_dark_mode", false);

            if (isDarkMode) {
                return "darkmode-logo-top";
            } else {
                return "logo-top";
            }
        }

        return null;
    }

    /**
     * A null imageView still takes the download branch, which is how setLogoPrefix prefetches the
     * logo into the cache without showing it. With a view, a cached PNG is decoded and shown and
     * the method stops; otherwise downloadLogo fetches it, and the bundled drawable is used when
     * the id has no logo name.
     */
    public static void loadLogo(Context context, ImageView imageView, int resourceId) {
        if (imageRootDir == null) {
            imageRootDir = AppUtils.getRootDirectory();
        }

        // Makes sure the images folder exists before any file under it is read or written.
        AppUtils.createDirectory(imageRootDir, imagesDirName);

        if (!TextUtils.isEmpty(logoUrlPrefix) || imageView == null) {
            String logoName = resourceToLogoName(resourceId);
            if (logoName == null && imageView != null) {
                imageView.setImageDrawable(ContextCompat.getDrawable(context, resourceId));
                return;
            }

            // The cache path is imageRootDir, then imagesDirName, then the logo name; fetchLogo
            // writes to this same path.
            File logoDir = new File(imageRootDir, imagesDirName);
            File logoFile = new File(logoDir, logoName);

            // If downloaded logo file exists, display on top
            if (logoFile.exists()) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                    // Returning here skips the download, so a cached logo is not refreshed by this
                    // call; clearLogoCache has to run first to force a new download.
                    return;
                } catch (Exception e) {
                    Logger.error(LOG_TAG, e.getMessage(), e);
                }
            }
            downloadLogo(context, logoName, imageView, resourceId);
        } else {
            // No logo URL configured: show the bundled drawable
            imageView.setImageDrawable(ContextCompat.getDrawable(context, resourceId));
        }
    }

    /**
     * Same cache-then-download steps as loadLogo, but with an explicit file name and no prefix or
     * folder checks; fetchLogo uses it to fall back from the dark logo to "logo-top".
     */
    public static void loadLogoFile(Context context, ImageView imageView, int resourceId, String logoName) {
        File logoDir = new File(imageRootDir, imagesDirName);
        File logoFile = new File(logoDir, logoName);

        // If downloaded logo file exists, display on top
        if (logoFile.exists()) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
                return;
            } catch (Exception e) {
                Logger.error(LOG_TAG, e.getMessage(), e);
            }
        }
        downloadLogo(context, logoName, imageView, resourceId);
    }

    /**
     * Posts the fetch to the main looper because Glide requires into(Target) to be called on the
     * main thread; the download therefore starts after this method returns.
     */
    public static void downloadLogo(Context context, final String logoName, final ImageView imageView, final int resourceId) {
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(() -> downloadLogoNow(context, logoName, imageView, resourceId));
    }

    private static void downloadLogoNow(final Context context, final String logoName, final ImageView imageView, final int resourceId) {
        fetchLogo(context, logoName, imageView, resourceId, null);
    }

    /**
     * Builds the URL from logoUrlPrefix, the logo name, a density bucket and a timestamp query,
     * then lets Glide deliver the result to the target below. onComplete, when given, runs after
     * the file write on success, or straight away on failure.
     */
    public static void fetchLogo(final Context context, final String logoName, final ImageView imageView, final int resourceId, final Runnable onComplete) {
        SimpleTarget<BitmapDrawable> target = new SimpleTarget<BitmapDrawable>() {
            @Override
            public void onResourceReady(BitmapDrawable resource, Transition<? super BitmapDrawable> glideAnimation) {
                Logger.debug(LOG_TAG, "onResource ready");
                final Bitmap bitmap = resource.getBitmap();
                // The bitmap is shown before it is saved, so the view updates without waiting for
                // the disk write.
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
                // Created on the thread running this callback, which Glide runs on the main
                // thread, so onComplete is posted back there from the writer thread.
                final android.os.Handler handler = new android.os.Handler();
                // PNG compression and file output run on a new thread to keep disk work off the
                // main thread.
                new Thread(new Runnable() {
                    public void run() {
                        File logoDir = new File(imageRootDir, imagesDirName);
                        File logoFile = new File(logoDir, logoName);

                        // The old file is removed before writing; if the write then fails, no
                        // cached copy remains and the next load downloads again.
                        if (logoFile.exists()) {
                            logoFile.delete();
                        }

                        try {
                            FileOutputStream out = new FileOutputStream(logoFile);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                            Logger.error(LOG_TAG, e.getMessage(), e);
                        } finally {
                            // Placed in finally so the callback is posted even when saving throws.
                            if (onComplete != null) {
                                handler.post(onComplete);
                            }
                        }
                    }
                }).start();

            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                Logger.warn(LOG_TAG, "onLoadFailed: Glide error");
                // A missing dark-mode logo falls back to the light "logo-top" file, cached or
                // downloaded, while any other failure shows the bundled drawable. onComplete then
                // runs at once, before that fallback download finishes.
                if (logoName.contains("darkmode")) {
                    loadLogoFile(context, imageView, resourceId, "logo-top");
                } else {
                    if (imageView != null) {
                        imageView.setImageDrawable(ContextCompat.getDrawable(context, resourceId));
                    }
                }

                if (onComplete != null) {
                    onComplete.run();
                }
            }
        };

        String densityBucket = getDensityBucket(context);
        // Example: logo-top at density 2.0 appends logo-top-xhdpi.png?timestamp and the current
        // time in milliseconds to the prefix; the changing time gives each request a distinct URL
        // so no earlier cached response is reused.
        String logoUrl = logoUrlPrefix + logoName + "-" + densityBucket + "" +
                ".png?timestamp" + System.currentTimeMillis();
        Logger.debug(LOG_TAG, "Downloading logo image " + logoUrl);
        // Glide.with throws for a destroyed Activity context; the exception is logged and the view
        // keeps whatever it showed.
        try {
            Glide.with(context).as(BitmapDrawable.class)
                    .load(logoUrl)
                    .into(target);
        } catch (Exception e) {
            Logger.debug(LOG_TAG, "Glide Exception(Activity might be destroyed)");
            Logger.error(LOG_TAG, e.getMessage(), e);
        }
    }

    // Helpers for logo download and load.
    public static void setLogoPrefix(String prefix) {
        logoUrlPrefix = prefix;
        // Setting the prefix immediately prefetches logo_top into the cache with no view attached.
        loadLogo(AppUtils.getAppContext(), null, R.drawable.logo_top);
    }

    public static void loadInfoPage(WebView webView, Context context) {
        if (TextUtils.isEmpty(logoUrlPrefix)) {
            String infoHtml = BrandingHelper.readRawResource(R.raw.info, context);
            webView.loadDataWithBaseURL("file:///android_res/raw/", infoHtml, "text/html", null,
                    null);
        } else {
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setJavaScriptEnabled(true);

            String rootDir = AppUtils.getRootDirectory();
            File imageFile = new File(new File(rootDir, imagesDirName), resourceToLogoName(R
                    .drawable.logo_top));
            // Dark mode may have only the light logo cached, so the light file is the fallback.
            if(!imageFile.exists()) {
                imageFile = new File(new File(rootDir, imagesDirName), "logo-top");
            }
            String infoHtml = BrandingHelper.readRawResource(R.raw.info, context);

            // If neither file exists the page keeps the image reference it ships with.
            if (imageFile.exists()) {
                infoHtml += "<script>document.getElementsByTagName('img')[0].src = " +
                        "'file://" +
                        imageFile.getAbsolutePath() + "';</script>";
            }
            webView.loadDataWithBaseURL("file:///android_res/raw/", infoHtml, null, null, null);
        }
    }

    /**
     * Reads the whole stream through AppUtils.readAllBytes and decodes it with the platform
     * default charset, which is UTF-8 on Android.
     */
    public static String readRawResource(int resourceId, Context context) {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        if (inputStream != null) {
            return new String(AppUtils.readAllBytes(inputStream));
        }
        return null;
    }

    /**
     * Maps display density to the bucket name used in logo URLs; each threshold is an inclusive
     * lower bound, so 2.625 gives xhdpi, 3.0 gives xxhdpi and 0.75 gives ldpi.
     */
    public static String getDensityBucket(Context context) {
        String densityBucket = "";
        double density = context.getResources().getDisplayMetrics().density;
        if (density >= 4.0) {
            densityBucket = "xxxhdpi";
        } else if (density >= 3.0) {
            densityBucket = "xxhdpi";
        } else if (density >= 2.0) {
            densityBucket = "xhdpi";
        } else if (density >= 1.5) {
            densityBucket = "hdpi";
        } else if (density >= 1.0) {
            densityBucket = "mdpi";
        } else {
            densityBucket = "ldpi";
        }
        return densityBucket;
    }

    /**
     * Deletes both the light and the dark logo_top files regardless of the current mode, so the
     * next loadLogo downloads whichever one it needs.
     */
    public static void clearLogoCache(Context context) {
        if (imageRootDir == null) {
            imageRootDir = AppUtils.getRootDirectory();
        }

        for (int resourceId : new int[]{R.drawable.logo_top}) {
            if (resourceId == R.drawable.logo_top) {
                deleteCachedFile("logo-top");
                deleteCachedFile("darkmode-logo-top");
            }
        }
    }

    /**
     * A null name is ignored, and a failed delete is not reported to the caller.
     */
    public static void deleteCachedFile(String logoName) {
        File logoDir = new File(imageRootDir, imagesDirName);

        if (logoName != null) {
            File logoFile = new File(logoDir, logoName);
            if (logoFile.exists()) {
                logoFile.delete();
            }
        }
    }

    /**
     * Builds the override maps from the branding response and installs them. Colour names with no
     * matching color resource (id 0) and empty hex values are skipped.
     */
    public static void applyBranding(Context context) {
        // Does nothing until setBranding has stored a response with a branding body, leaving any
        // earlier overrides in place.
        if (BrandingHelper.getBranding() != null && BrandingHelper.getBranding().getBranding() != null) {
            Map<Integer, Integer> colorOverrides = new HashMap<>();
            Map<String, Map<String, String>> textOverrides = new HashMap<>();

            for (DynamicBrandingResponse.Color color : BrandingHelper.getBranding().getBranding().getColors()) {
                Resources resources = context.getResources();
                String packageName = context.getPackageName();
                int resId = resources.getIdentifier(color.getName(), "color", packageName);
                if (resId != 0) {
                    // parseHexColor runs before the empty check; for an empty hex its -1 result is
                    // simply discarded by the check below.
                    int colorHex = BrandingHelper.parseHexColor(color.getHex());
                    if (!TextUtils.isEmpty(color.getHex())) {
                        colorOverrides.put(resId, colorHex);
                    }
                }
            }

            // Derived defaults: a brand that sets PrimaryBackground but not ChatPrimaryText or
            // SecondaryGradient gets the same color for those, while an explicit value always wins
            // because of the containsKey checks.
            if (colorOverrides.containsKey(R.color.PrimaryBackground)) {
                if (!colorOverrides.containsKey(R.color.ChatPrimaryText)) {
                    colorOverrides.put(R.color.ChatPrimaryText, colorOverrides.get(R.color.PrimaryBackground));
                }
                if (!colorOverrides.containsKey(R.color.SecondaryGradient)) {
                    colorOverrides.put(R.color.SecondaryGradient, colorOverrides.get(R.color.PrimaryBackground));
                }
            }

            // PrimaryButton likewise seeds AccentText, MenuIcon and WidgetOn, which keeps light
            // mode matching dark mode, where resolveColor already maps those three to
            // PrimaryButton.
            if (colorOverrides.containsKey(R.color.PrimaryButton)) {

                if (!colorOverrides.containsKey(R.color.AccentText)) {
                    colorOverrides.put(R.color.AccentText, colorOverrides.get(R.color.PrimaryButton));
                }

                if (!colorOverrides.containsKey(R.color.MenuIcon)) {
                    colorOverrides.put(R.color.MenuIcon, colorOverrides.get(R.color.PrimaryButton));
                }
                if (!colorOverrides.containsKey(R.color.WidgetOn)) {
                    colorOverrides.put(R.color.WidgetOn, colorOverrides.get(R.color.PrimaryButton));
                }
            }

            // The new map replaces the old one, so colors absent from this response return to
            // their resource values.
            BrandingHelper.setColorOverrides(colorOverrides);

            // Groups entries by text name and language; a repeated name and language pair keeps
            // the last string seen.
            for (DynamicBrandingResponse.Text text : BrandingHelper.getBranding().getBranding().getText()) {
                Map<String, String> languages = textOverrides.get(text.getName());
                if (languages == null) {
                    languages = new HashMap<>();
                    textOverrides.put(text.getName(), languages);
                }
                languages.put(text.getLanguage(), text.getString());
            }
            BrandingHelper.setLocalizedTexts(textOverrides);
            DynamicBrandingResponse.Image image = BrandingHelper.getBranding().getBranding().getImages();
            String brandingLogoUrl = image != null ? image.getSrc() : null;
            // Stores the response's paste/edit flag under "secureInputText", handing the bundled
            // boolean resource to the response method as its argument.
            PreferenceUtil.setUserBoolean("secureInputText", BrandingHelper
                    .getBranding().getBranding().isUsernameAndPasswordPasteEditActionEnabled
                            (context.getResources
                                    ().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled)));
            // Runs last; a null image source clears the prefix, and a non-empty one starts the
            // logo prefetch through loadLogo.
            BrandingHelper.setLogoPrefix(brandingLogoUrl);
        }
    }

    public static void setBranding(DynamicBrandingResponse branding) {
        BrandingHelper.branding = branding;
    }

    public static DynamicBrandingResponse getBranding() {
        return branding;
    }

    /**
     * A stored response always takes precedence over the saved preference, even when its endpoint
     * value is null.
     */
    public static String getEndpointUrl() {
        if (branding == null) {
            return PreferenceUtil.getStringValue("uServerAdd", null);
        } else {
            return branding.getXsiEndpointUrl();
        }
    }

    public static String getActionsPath() {
        if (branding == null) {
            return PreferenceUtil.getStringValue("uAction", null);
        } else {
            return branding.getXsiActionsPath();
        }
    }

    /**
     * Falls back to "en" only when the current language has no entry; an empty string stored for
     * that language is returned as is, unlike in getBrandedString. Unknown names give null.
     */
    public static String getLocalizedText(Context context, String textName) {
        Map<String, String> languages = localizedTexts.get(textName);
        if (languages != null) {
            String text = languages.get(AppUtils.getLanguageCode());
            return (text == null) ? languages.get("en") : text;
        }
        return null;
    }

    /**
     * clear() empties, in place, the map object last passed to setColorOverrides; localized texts,
     * the stored response and cached logo files are all kept.
     */
    public static void reset() {
        if (colorOverrides != null) {
            colorOverrides.clear();
        }

        logoUrlPrefix = null;
    }

    // VM
    public static int getVmNormalColor(Context context) {
        // CellSelectedBackground with its alpha replaced by the vm_normal percentage.
        return BrandingHelper.withOpacityResource(
                context,
                R.integer.vm_normal,
                BrandingHelper.resolveColor(context, R.color.CellSelectedBackground)
        );
    }

    /**
     * Fill is CellSelectedBackground at the vm_selected percentage, outlined in
     * SecondaryBackground and wrapped in a one-layer LayerDrawable.
     */
    public static LayerDrawable createSelectedCellDrawable(Context context) {
        // Inner fill
        GradientDrawable fillShape = new GradientDrawable();
        fillShape.setShape(GradientDrawable.RECTANGLE);
        fillShape.setCornerRadius(
                context.getResources().getDimensionPixelSize(R.dimen.vm_selected_corner_radius)
        );
        fillShape.setColor(
                BrandingHelper.withOpacityResource(
                        context,
                        R.integer.vm_selected,
                        BrandingHelper.resolveColor(context, R.color.CellSelectedBackground)
                )
        );
        fillShape.setStroke(
                context.getResources().getDimensionPixelSize(R.dimen.vm_selected_stroke_width),
                BrandingHelper.resolveColor(context, R.color.SecondaryBackground)
        );
        return new LayerDrawable(new Drawable[]{fillShape});
    }

    // Shared method: Create rounded drawable
    private static LayerDrawable createRoundedDrawable(int color, float radius) {
        // A radius of 0 gives square corners, as used for menu items.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(radius);
        shape.setColor(color);
        return new LayerDrawable(new Drawable[]{shape});
    }

    private static StateListDrawable createFocusDrawable(Context context, int height) {
        // Every entry uses the same 20/255 tint of PrimaryContentText, about 8% opacity, so the
        // field looks the same in all states. The height argument is used as corner radius, and
        // half the view height gives fully rounded ends.
        StateListDrawable selector = new StateListDrawable();
        // Get base color from resources
        int baseColor = BrandingHelper.resolveColor(
                context,
                R.color.PrimaryContentText
        );
        // Mostly transparent version of the base color
        int lightAlphaColor = Color.argb(
                20, // Alpha out of 255
                Color.red(baseColor),
                Color.green(baseColor),
                Color.blue(baseColor)
        );
        // Light background
        LayerDrawable lightColor = createRoundedDrawable(
                lightAlphaColor,
                height
        );
        // Focused background (same color)
        LayerDrawable focusedColor = createRoundedDrawable(
                lightAlphaColor,
                height
        );
        // Focused state
        selector.addState(new int[]{android.R.attr.state_focused}, focusedColor);
        // Not focused: light background
        selector.addState(new int[]{-android.R.attr.state_focused}, lightColor);
        // Pressed state: same as focused
        selector.addState(new int[]{android.R.attr.state_pressed}, focusedColor);
        // Enabled state: light background
        selector.addState(new int[]{android.R.attr.enabled}, lightColor);
        // Disabled state: light background
        selector.addState(new int[]{-android.R.attr.enabled}, lightColor);
        // Default state: light background
        selector.addState(StateSet.WILD_CARD, lightColor);
        return selector;
    }

    public static void applyEditTextStyle(EditText editText, int secondaryTextColorId) {
        Context context = editText.getContext();

        // measure(0, 0) passes UNSPECIFIED for both dimensions, giving the content-wrapped height
        // even before layout has run.
        editText.measure(0, 0);
        int height = editText.getMeasuredHeight();

        // Half the height becomes the corner radius, e.g. 96 px gives 48 for pill-shaped ends; a
        // height of 0 stays 0 and gives square corners.
        editText.setBackground(createFocusDrawable(context, height > 0 ? (height >> 1) : height));

        // Resolve cursor color
        int resolvedColor = BrandingHelper.resolveColor(context, secondaryTextColorId);

        // Apply cursor color
        if (Build.VERSION.SDK_INT > 28) {
            // setTextCursorDrawable exists from API 29, so newer devices set a tinted
            // cursor_searchdrawable directly.
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable
                    .cursor_searchdrawable);
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(resolvedColor, PorterDuff.Mode
                        .SRC_IN));
            }
            editText.setTextCursorDrawable(drawable);
        } else {
            try {
                // Use reflection to modify cursor on API 28 and below
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                // Reads the cursor resource the view already uses, then replaces the editor's
                // cursor drawable array with two tinted instances of it; a field missing on a
                // given platform build throws, which is logged and leaves the default cursor.
                int mCursorDrawableRes = f.getInt(editText);

                Field editorField = TextView.class.getDeclaredField("mEditor");
                editorField.setAccessible(true);
                Object editor = editorField.get(editText);

                Field cursorDrawableField = editor.getClass().getDeclaredField("mCursorDrawable");
                cursorDrawableField.setAccessible(true);

                Drawable[] drawables = new Drawable[2];
                for (int i = 0; i < drawables.length; i++) {
                    drawables[i] = ContextCompat.getDrawable(context, mCursorDrawableRes);
                    drawables[i].setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
                }
                cursorDrawableField.set(editor, drawables);
            } catch (Exception e) {
                Logger.error("DynamicBranding", "applyEditTextBranding() failed",
                        e);
            }
        }
    }

    /**
     * Enabled views get PrimaryButton and disabled ones the same color at half alpha; every state
     * set either has or lacks state_enabled, so the first two entries cover every state lookup.
     */
    public static ColorStateList createPrimaryTextColorList(Context context) {
        int primaryColor = BrandingHelper.resolveColor(
                context,
                R.color.PrimaryButton
        );
        int disabledColor = scaleAlpha(primaryColor, 0.5f); // 50% opacity

        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_enabled},
                        StateSet.WILD_CARD
                },
                new int[]{
                        primaryColor,
                        disabledColor,
                        BrandingHelper.resolveColor(context, android.R.color.transparent)
                }
        );
    }

    /**
     * Same layout as createPrimaryTextColorList, built from PrimaryButtonReverse.
     */
    public static ColorStateList createReverseTextColorList(Context context) {
        int primaryColor = BrandingHelper.resolveColor(
                context,
                R.color.PrimaryButtonReverse
        );
        int disabledColor = scaleAlpha(primaryColor, 0.5f); // 50% opacity

        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_enabled},
                        StateSet.WILD_CARD
                },
                new int[]{
                        primaryColor,
                        disabledColor,
                        BrandingHelper.resolveColor(context, android.R.color.transparent)
                }
        );
    }

    // ===== Apply Disabled State to Login Button =====
    public static void applyLoginButtonDisabledStyle(
            Context context,
            Button loginButton
    ) {
        // 1. Get common resources
        int cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.button_height) / 2;
        // 2. Resolve color values
        int symbolicGreen = BrandingHelper.resolveColor(context, R.color.SymbolicGreen);
        // The background is SymbolicBlack at its disabled opacity when disabled, SymbolicGreen
        // darkened to 85% when pressed, and plain SymbolicGreen otherwise, with corners at half
        // the button height.
        int symbolicBlack = BrandingHelper.resolveColor(context, R.color.SymbolicBlack);
        int primarytoColor = BrandingHelper.resolveColor(context, R.color.SecondaryContentText);
        // createColorStateList returns its first argument for disabled views, so disabled text is
        // SecondaryContentText at the disabled opacity and enabled text is PrimaryButtonReverse.
        int dimmedGreen = BrandingHelper.resolveColor(context, R.color.PrimaryButtonReverse);
        // 3. Apply text color with opacity
        loginButton.setTextColor(
                createColorStateList(
                        withOpacityResource(context, R.integer.loginbutton_disabled_text_opacity, primarytoColor), dimmedGreen
                )
        );
        // 4. Apply background with opacity
        loginButton.setBackground(
                createButtonStateDrawable(
                        symbolicGreen,  // Enabled state
                        withOpacityResource(context, R.integer.loginbutton_disabled_background_opacity, symbolicBlack), // Disabled
                        // background
                        cornerRadius
                )
        );
    }

    public static void applyDialpadButtonStyle(
            Context context,
            ImageButton imageButton
    ) {
        // Pressed and disabled states use TertiaryBackground at the dialpad_button_presses_state
        // opacity, while the resting state is TertiaryBackground as resolved; both shapes are
        // ovals.
        int bgTrans = BrandingHelper.resolveColor(context, R.color.TertiaryBackground);
        int dialpadHoverColor = BrandingHelper
                .withOpacityResource(context, R.integer.dialpad_button_presses_state, bgTrans);
        // 1. Apply state drawable
        imageButton.setBackground(createPressableStateDrawable(bgTrans, dialpadHoverColor));

    }

    private static StateListDrawable createPressableStateDrawable(
            int colorEnabled,
            int colorDisabled
    ) {
        // Entries are checked in the order added, so the empty catch-all set must come last or it
        // would hide the disabled and pressed entries.
        StateListDrawable states = new StateListDrawable();

        // Disabled state
        states.addState(new int[]{-android.R.attr.state_enabled},
                createOvalDrawable(colorDisabled)
        );

        // Pressed state
        states.addState(new int[]{android.R.attr.state_pressed},
                createOvalDrawable(colorDisabled) // Use disabled color for pressed
        );

        // Enabled/default state
        states.addState(new int[]{},
                createOvalDrawable(colorEnabled)
        );

        return states;
    }

    private static GradientDrawable createOvalDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        // An oval fills the view bounds and is a circle only for square views.
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    // ===== Helper: Create StateListDrawable with disabled state =====
    private static StateListDrawable createButtonStateDrawable(
            int colorEnabled,
            int colorDisabled,
            int cornerRadius
    ) {
        // Order matters as in createPressableStateDrawable: disabled wins over pressed, and the
        // empty set is the fallback.
        StateListDrawable states = new StateListDrawable();

        // Disabled state
        states.addState(
                new int[]{-android.R.attr.state_enabled},
                createRectDrawable(colorDisabled, cornerRadius)
        );
        // Pressed state
        states.addState(
                new int[]{android.R.attr.state_pressed},
                createRectDrawable(BrandingHelper.darken(colorEnabled, 0.85f), cornerRadius)
        );

        // Enabled/default state
        states.addState(
                new int[]{},
                createRectDrawable(colorEnabled, cornerRadius)
        );

        return states;
    }

    private static GradientDrawable createRectDrawable(int color, float cornerRadius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        // Radius in pixels; applyLoginButtonDisabledStyle passes half the button height.
        shape.setCornerRadius(cornerRadius);
        return shape;
    }

    // ===== Helper: Create ColorStateList =====
    private static ColorStateList createColorStateList(int colorEnabled, int colorDisabled) {
        // The first argument is returned for the disabled state and the second for every other
        // state, matching how applyLoginButtonDisabledStyle passes its colors.
        return new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{}
                },
                new int[]{
                        colorEnabled,   // Disabled color
                        colorDisabled   // Enabled color
                }
        );
    }

    public static void applyButtonTextColors(Context context, Button button) {
        // Create states for color list
        int[][] states = {
                new int[]{android.R.attr.state_selected},  // state_selected (highest priority)
                new int[]{android.R.attr.state_focused},  // state_focused
                new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected},  // state_pressed and not selected
                new int[]{android.R.attr.state_selected, -android.R.attr.state_pressed},  // state_selected and not pressed
                new int[]{}  // default
        };

        // Corresponding resolved colors
        int[] colors = {
                BrandingHelper.resolveColor(context, R.color.PrimaryButton),  // state_selected
                BrandingHelper.resolveColor(context, R.color.PrimaryButton),  // state_focused
                BrandingHelper.resolveColor(context, R.color.SecondaryText),       // state_pressed and not selected
                BrandingHelper.resolveColor(context, R.color.SecondaryText),       // state_selected and not pressed
                BrandingHelper.resolveColor(context, R.color.SecondaryText)        // default
        };

        // Create and apply color list
        ColorStateList colorList = new ColorStateList(states, colors);
        button.setTextColor(colorList);
    }

    public static StateListDrawable createMenuItemBackground(Context context) {
        // Default state drawable
        LayerDrawable defaultDrawable = createRoundedDrawable(
                BrandingHelper.resolveColor(context, R.color.MenuBackground),
                0f
        );
        // Selected/Pressed state drawable
        LayerDrawable selectedDrawable = createRoundedDrawable(
                getCellSelectedColor(context),
                0f
        );
        // Create state list drawable
        StateListDrawable stateList = new StateListDrawable();
        // Focused, pressed and selected items share the cell-selected color; the empty set added
        // last is the MenuBackground fallback, with square corners.
        stateList.addState(new int[]{android.R.attr.state_focused}, selectedDrawable);
        stateList.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);
        stateList.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        stateList.addState(new int[]{}, defaultDrawable); // Default state
        return stateList;
    }

    public static int getCellSelectedColor(Context context) {
        // CellSelectedBackground with its alpha replaced by the cell_selected percentage, shared
        // by menu items.
        return BrandingHelper.withOpacityResource(
                context,
                R.integer.cell_selected,
                BrandingHelper.resolveColor(context, R.color.CellSelectedBackground)
        );
    }

    /**
     * Performs the same cursor tinting as applyEditTextStyle without changing the background; on
     * API 28 and below failures are logged under a different tag.
     */
    public static void applyEditTextCursorColor2(EditText editText, int primaryTextColorId) {
        Context context = editText.getContext();
        // Resolve cursor color
        int resolvedColor = BrandingHelper.resolveColor(context, primaryTextColorId);
        // Apply cursor color
        if (Build.VERSION.SDK_INT > 28) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable
                    .cursor_searchdrawable);
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(resolvedColor, PorterDuff.Mode
                        .SRC_IN));
            }
            editText.setTextCursorDrawable(drawable);
        } else {
            try {
                // Use reflection to modify cursor on API 28 and below
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                int mCursorDrawableRes = f.getInt(editText);

                Field editorField = TextView.class.getDeclaredField("mEditor");
                editorField.setAccessible(true);
                Object editor = editorField.get(editText);

                Field cursorDrawableField = editor.getClass().getDeclaredField("mCursorDrawable");
                cursorDrawableField.setAccessible(true);

                Drawable[] drawables = new Drawable[2];
                for (int i = 0; i < drawables.length; i++) {
                    drawables[i] = ContextCompat.getDrawable(context, mCursorDrawableRes);
                    drawables[i].setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
                }
                cursorDrawableField.set(editor, drawables);
            } catch (Exception e) {
                Logger.error("Cursor Color", "applyEditTextCursorColor() failed",
                        e);
            }
        }
    }
}
