/*
 * Builds an initials avatar with AvatarDrawableBuilder and sets it as the image of a view. The
 * initials come from the name parts or the display name, and the colour from the branded avatar
 * background. The nested Companion holds the type value that makes the builder draw a circle.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.bt.btcloudvoice.R;

import org.belrito.iris.util.BrandingHelper;

/**
 * Puts initials avatars on image views, for people who have no picture.
 */
public class AvatarDrawableGenerator {

    /**
     * The avatar kinds, named as a Kotlin companion object is.
     */
    public static final Companion Companion = new Companion();

    private final Context context;

    public AvatarDrawableGenerator(Context context) {
        this.context = context;
    }

    /**
     * Shows the initials of the person on the view: the first letters of the first and last name
     * when they are given, else of the first and last word of the display name.
     */
    public void loadAvatarForNameParts(String firstName, ImageView view, String displayName,
                                       String lastName, int type, PresenceBean presence) {
        // The display name is used only when both name parts are empty. Otherwise a missing part
        // adds nothing, so first name "anna" with no last name gives "A".
        String initials = TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)
                ? getInitials(displayName) : firstLetter(firstName) + firstLetter(lastName);
        // A view that has not been laid out reports width 0, so the avatar_size dimension is used
        // instead.
        int size = view.getWidth() > 0 ? view.getWidth() : context.getResources().getDimensionPixelSize(R.dimen.avatar_size);
        view.setImageDrawable(AvatarDrawableBuilder.fromSize(size)
                .withPresence(presence)
                .withType(type)
                .withInitials(initials, BrandingHelper.resolveColor(context, R.color.AvatarBackground)));
    }

    private static String getInitials(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        // Trimmed first so leading spaces do not produce an empty first word. "  mary jane smith "
        // splits into three words and yields "MS", a single word gives one letter, and a name of
        // only spaces gives an empty string.
        String[] words = name.trim().split("\\s+");
        return words.length > 1 ? firstLetter(words[0]) + firstLetter(words[words.length - 1]) : firstLetter(words[0]);
    }

    private static String firstLetter(String word) {
        // Upper-cases in the device's default locale.
        return TextUtils.isEmpty(word) ? "" : word.substring(0, 1).toUpperCase();
    }

    public static class Companion {

        /**
         * The builder draws a circle only for this value; any other type gives a rectangle.
         */
        private static final int TYPE_AVATAR = 1;

        public int getTypeAvatar() {
            return TYPE_AVATAR;
        }
    }
}
