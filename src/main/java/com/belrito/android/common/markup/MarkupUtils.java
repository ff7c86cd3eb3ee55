/*
 * Turns message markup into displayable text and builds the attribute strings that identify
 * mentions. toDisplayText walks the markup one mention at a time. Both the text between mentions
 * and each mention's inner text go through plain, which strips the remaining tags and decodes
 * entities. Only the mention text gets spans.
 */
package com.belrito.android.common.markup;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Message markup: mentions are written as
 * {@code <spark-mention data-object-type="person" data-object-id="ID">Name</spark-mention>} and a
 * group mention as {@code <spark-mention data-object-type="groupMention" data-group-type="all">}.
 */
public final class MarkupUtils {

    /**
     * Non-greedy and DOTALL, so each mention ends at its own closing tag even when the text spans
     * lines; group 1 is the inner name.
     */
    private static final Pattern MENTION = Pattern.compile("<spark-mention[^>]*>(.*?)</spark-mention>", Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<[^>]+>");

    private MarkupUtils() {
    }

    /**
     * The attribute that marks a mention of the user with this id.
     */
    public static String userMention(String userId) {
        // The closing quote keeps ids apart: for id "4" the string is data-object-id="4", which is
        // not found inside data-object-id="42".
        return "data-object-id=\"" + userId + "\"";
    }

    /**
     * The attribute that marks a group mention of this kind.
     */
    public static String groupMention(String groupId) {
        return "data-group-type=\"" + groupId + "\"";
    }

    /**
     * The text without markup. Mentioned names can be set in bold and, when a colour is given, in
     * that colour.
     */
    public static CharSequence toDisplayText(Context context, CharSequence markup, boolean highlightMentions,
                                             Integer mentionColor) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        if (markup == null) {
            return out;
        }
        String text = markup.toString();
        Matcher matcher = MENTION.matcher(text);
        int last = 0;
        // Example: "Hi [mention of Ann] &amp; co" gives "Hi Ann & co", with bold on "Ann" at
        // offsets 3 to 6.
        while (matcher.find()) {
            out.append(plain(text.substring(last, matcher.start())));
            // The offset is taken in the output, not the markup, because tags and entities shrink
            // the text.
            int start = out.length();
            out.append(plain(matcher.group(1)));
            if (highlightMentions) {
                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (mentionColor != null) {
                    out.setSpan(new ForegroundColorSpan(mentionColor), start, out.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            last = matcher.end();
        }
        out.append(plain(text.substring(last)));
        return out;
    }

    private static String plain(String html) {
        // &amp; is decoded last, so "&amp;lt;" becomes the literal text "&lt;" rather than "<".
        return TAG.matcher(html).replaceAll("").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
