/*
 * Parses a device configuration XML string once into a name-to-value map, then answers feature
 * queries from that map through three readers: flag for booleans, text for strings and list for
 * comma-separated values. Flags go through Boolean.parseBoolean, so only a value equal to "true",
 * ignoring case, turns a feature on; anything else, including a missing value attribute, reads as
 * off. Number checks go through listed, which splits the list again on every query. The map is
 * filled only in the constructor and never changed afterwards.
 */
package com.belrito.android.common.config;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Xml;

import com.belrito.android.logging.Logger;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The calling features the account's device configuration allows. The configuration document
 * holds {@code <setting name="..." value="..."/>} entries; a setting that is missing counts as
 * off, or as empty text. Lists ("emergency-numbers", "excluded-numbers", "meetme-numbers") are
 * comma separated.
 */
public class UCConfiguration {

    private static final String TAG = "UCConfiguration";

    /**
     * Keyed by each setting's name attribute; a repeated name keeps the last value read, and a
     * setting without a value attribute stores null.
     */
    private final Map<String, String> settings = new HashMap<>();

    /**
     * An empty configuration: every feature off, as before the device configuration is loaded.
     */
    public UCConfiguration() {
    }

    /**
     * A document that does not parse leaves the settings read up to the error.
     */
    public UCConfiguration(String configXml) {
        // Null or empty input leaves the map empty, the same as the no-argument constructor.
        if (TextUtils.isEmpty(configXml)) {
            return;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(configXml));
            // Walks every event to the end of the document, so setting elements are picked up at
            // any depth, not only directly under the root.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "setting".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    // Setting elements without a name attribute are skipped.
                    if (name != null) {
                        settings.put(name, parser.getAttributeValue(null, "value"));
                    }
                }
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so bad input never makes the constructor
            // throw.
            Logger.error(TAG, "Can't read the device configuration", e);
        }
    }

    private boolean flag(String name) {
        // A missing setting gives null, which parses as false.
        return Boolean.parseBoolean(settings.get(name));
    }

    private String text(String name) {
        String value = settings.get(name);
        // Missing or valueless settings read as the empty string, never null.
        return value != null ? value : "";
    }

    private List<String> list(String name) {
        String value = text(name);
        if (value.isEmpty()) {
            // Returns a fixed-size empty list, so callers can't add to it.
            return Arrays.asList();
        }
        // Whitespace around each comma is dropped, so "911, 112" yields "911" and "112"; spaces at
        // the very start or end of the whole value stay, and "911,,112" yields an empty middle
        // entry.
        return Arrays.asList(value.split("\\s*,\\s*"));
    }

    /**
     * Numbers are compared without separators, so "9-1-1" matches a listed "911".
     */
    private boolean listed(String name, String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // Removes formatting characters such as dashes and spaces, so "9-1-1" becomes "911".
        String plain = PhoneNumberUtils.stripSeparators(number);
        for (String entry : list(name)) {
            // An entry matches the number as given or its stripped form, but entries themselves
            // are not stripped, so a listed "9-1-1" matches only the exact text "9-1-1".
            if (!entry.isEmpty() && (entry.equals(number) || entry.equals(plain))) {
                return true;
            }
        }
        return false;
    }

    public boolean isVoipEnabled() {
        return flag("voip");
    }

    public String getUserPart() {
        return text("user-part");
    }

    public String getDomain() {
        return text("domain");
    }

    public boolean isVideoEnabled() {
        return flag("video");
    }

    public boolean isVideoRemoteViewZoomEnabled() {
        return flag("video-remote-zoom");
    }

    public boolean isTransferEnabled() {
        return flag("transfer");
    }

    public boolean isConferenceEnabled() {
        return flag("conference");
    }

    public boolean isCallParkEnabled() {
        return flag("call-park");
    }

    public boolean isMoveToCellularEnabled() {
        return flag("move-to-cellular");
    }

    /**
     * "on-demand", "always-pause-resume" or "on-demand-user-start"; empty when the account has no
     * call recording.
     */
    public String getCallRecordingMode() {
        return text("call-recording-mode");
    }

    public boolean isMwiEnabled() {
        return flag("mwi");
    }

    public boolean isVisualVoicemailEnabled() {
        return flag("visual-voicemail");
    }

    public String getVoiceMailCenterNumber() {
        return text("voicemail-number");
    }

    public boolean isCallPushRestricted() {
        return flag("call-push-restricted");
    }

    public boolean isOneTimeVoipEnabled() {
        return flag("one-time-voip");
    }

    public boolean isReglessInvitesEnabled() {
        return flag("regless-invites");
    }

    public boolean isCellularCallingEnabled() {
        return flag("cellular-calling");
    }

    public boolean isEmergencyNumber(String number) {
        return listed("emergency-numbers", number);
    }

    public boolean isUcCallRouted() {
        return flag("uc-call-routed");
    }

    /**
     * "native-dialer" hands emergency numbers to the phone's dialer; any other mode shows the
     * emergency instructions.
     */
    public String getEmergencyDialMode() {
        return text("emergency-dial-mode");
    }

    public boolean isExcludedNumber(String number) {
        return listed("excluded-numbers", number);
    }

    /**
     * "uvs", "meet-me" or "Other".
     */
    public String getMeetingPlatform() {
        return text("meeting-platform");
    }

    public boolean isOtherMeetingDisabled() {
        return flag("other-meeting-disabled");
    }

    public boolean isUvsEnabled() {
        return flag("uvs");
    }

    public String getUvsNumber() {
        return text("uvs-number");
    }

    public List<String> getMeetMeNumbers() {
        // Builds a new list on every call; it is empty when the setting is missing.
        return list("meetme-numbers");
    }

    public boolean isMyRoomJoinEnabled() {
        return flag("my-room-join");
    }

    public boolean isRoomStartEnabled() {
        return flag("room-start");
    }

    public boolean isWxcEnabled() {
        return flag("wxc");
    }

    public String getGuestJoinLink() {
        return text("guest-join-link");
    }
}
