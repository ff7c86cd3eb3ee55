/*
 * Draws an avatar into its bounds in one of three ways. A bitmap picture is scaled to cover the
 * bounds and clipped to the shape, any other picture is drawn as it is, and with no picture a
 * filled shape with centred initials is drawn. The shape is a circle only when the type equals the
 * avatar type from AvatarDrawableGenerator, otherwise it is the full rectangle. A presence dot is
 * drawn on top in every case. The setters change this same object and return it, so they chain in
 * any order and build adds nothing.
 */
package org.belrito.iris.customviews;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.bt.btcloudvoice.R;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;

/**
 * A round avatar: a picture, or initials on a coloured disc, with a dot at the bottom right that
 * shows the presence when one is set. It is built in steps, starting from fromDrawable or
 * fromSize, and is itself the drawable.
 */
public class AvatarDrawableBuilder extends Drawable {

    /**
     * Null for fromSize avatars, which draw the filled shape and initials instead.
     */
    private final Drawable picture;
    /**
     * Reported as both intrinsic width and height, so the drawable is square unless its bounds say
     * otherwise.
     */
    private final int size;
    private PresenceBean presence;
    /**
     * Defaults to 0, which is not the avatar type, so an avatar drawn without withType fills its
     * rectangle.
     */
    private int type;
    private String initials;
    /**
     * Colour of the shape behind the initials, set by withInitials.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private AvatarDrawableBuilder(Drawable picture, int size) {
        this.picture = picture;
        this.size = size;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static AvatarDrawableBuilder fromDrawable(Drawable picture) {
        // The larger intrinsic side becomes the size, so an 80 by 120 picture gives a 120 pixel
        // square avatar. A drawable with no intrinsic size reports -1 on both sides.
        return new AvatarDrawableBuilder(picture, Math.max(picture.getIntrinsicWidth(), picture.getIntrinsicHeight()));
    }

    public static AvatarDrawableBuilder fromSize(int size) {
        return new AvatarDrawableBuilder(null, size);
    }

    public AvatarDrawableBuilder withPresence(PresenceBean presence) {
        this.presence = presence;
        return this;
    }

    /**
     * The kind of avatar, see AvatarDrawableGenerator.Companion.getTypeAvatar: a person's avatar
     * is round.
     */
    public AvatarDrawableBuilder withType(int type) {
        this.type = type;
        return this;
    }

    public AvatarDrawableBuilder build() {
        return this;
    }

    /**
     * Draws the initials in white on a disc of the given colour.
     */
    public AvatarDrawableBuilder withInitials(String initials, int backgroundColor) {
        this.initials = initials;
        fillPaint.setColor(backgroundColor);
        return this;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius is half the shorter side, so 100 by 60 bounds give a circle of radius 30
        // centred in them.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // Round only for the avatar type; any other type fills the whole rectangle.
        boolean round = type == AvatarDrawableGenerator.Companion.getTypeAvatar();

        // A bitmap picture is painted through a shader so it takes the round or square shape. A
        // BitmapDrawable without a bitmap falls through to the plain draw below.
        if (picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap() != null) {
            Bitmap bitmap = ((BitmapDrawable) picture).getBitmap();
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // The larger of the two ratios makes the bitmap cover the bounds. A 200 by 100 bitmap
            // in 100 by 100 bounds gets scale max(0.5, 1) = 1, so it keeps its size and the part
            // past the right edge is cut off, because the shader is anchored at the top left
            // rather than centred.
            float scale = Math.max(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
            matrix.setScale(scale, scale);
            // The scale is applied before the translation so the shader's origin lands on the
            // bounds' corner in canvas pixels.
            matrix.postTranslate(bounds.left, bounds.top);
            shader.setLocalMatrix(matrix);
            Paint picturePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            picturePaint.setShader(shader);
            drawShape(canvas, bounds, cx, cy, radius, round, picturePaint);
        } else if (picture != null) {
            // Other drawables get the full bounds and are not clipped to the circle.
            picture.setBounds(bounds);
            picture.draw(canvas);
        } else {
            drawShape(canvas, bounds, cx, cy, radius, round, fillPaint);
            if (initials != null) {
                // Text size is 80 percent of the radius, for example 24 px for a radius of 30.
                textPaint.setTextSize(radius * 0.8f);
                // Ascent is negative and descent positive, so subtracting their mean centres the
                // glyph box on cy. Ascent -20 and descent 6 put the baseline 7 px below the
                // centre.
                float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
                canvas.drawText(initials, cx, baseline, textPaint);
            }
        }

        // The dot is drawn over every kind of picture.
        if (presence != null) {
            Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPaint.setColor(BrandingHelper.resolveColor(AppUtils.getAppContext(), getPresenceColor(presence.getShow())));
            // The dot's radius is a quarter of the avatar's, and its centre sits one dot radius in
            // from the right and bottom edges so it touches that corner. For an avatar radius of
            // 40, the dot has radius 10 and is centred 10 px in from each edge.
            float dotRadius = radius / 4f;
            canvas.drawCircle(bounds.right - dotRadius, bounds.bottom - dotRadius, dotRadius, dotPaint);
        }
    }

    private static void drawShape(Canvas canvas, Rect bounds, float cx, float cy, float radius, boolean round, Paint paint) {
        if (round) {
            canvas.drawCircle(cx, cy, radius, paint);
        } else {
            canvas.drawRect(bounds, paint);
        }
    }

    /**
     * "dnd" is busy, "away" and "xa" are away, anything else is available.
     */
    private static int getPresenceColor(String show) {
        // Colour resource ids are returned and resolved through BrandingHelper by the caller. A
        // null show matches nothing and gives available.
        if ("dnd".equalsIgnoreCase(show)) {
            return R.color.PresenceBusy;
        }
        if ("away".equalsIgnoreCase(show) || "xa".equalsIgnoreCase(show)) {
            return R.color.PresenceAway;
        }
        return R.color.PresenceAvailable;
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the round shape leaves the corners uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
