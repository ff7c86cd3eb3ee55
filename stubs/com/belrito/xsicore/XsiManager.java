// Stand-in for com.belrito.xsicore.XsiManager, the outside XSI call-control and push-registration
// library (no registry serves it). It sends its XSI requests through the com.belrito.rest
// transport stand-in.
package com.belrito.xsicore;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

/**
 * Call control and push registration for one XSI user. Every request reports through its
 * callback: status 0 when the server took it, 3 when it refused the credentials, -1 when it
 * could not be sent or no answer came, else the HTTP status.
 */
public class XsiManager {

    /**
     * A push token and the events (e.g. "NEW_CALL", "MWI") it is to be woken for.
     */
    public static class PushNotificationToken {
        public String m_name;
        public List<String> m_notificationEvents;
    }

    private final Manager manager;
    private final String userPath;

    /**
     * @param settings    where the XSI server is and whom to sign in as
     * @param actionsPath the path of the XSI actions on that server, e.g. "/xsi-actions"
     * @param userId      the XSI user the calls and registrations belong to
     */
    public XsiManager(Settings settings, String actionsPath, String userId) throws Exception {
        manager = new Manager(settings);
        String path = actionsPath == null ? "" : actionsPath.replaceAll("^/+|/+$", "");
        userPath = (path.isEmpty() ? "" : "/" + path) + "/v2.0/user/" + userId;
    }

    /**
     * The user's active calls (an XSI Calls document).
     */
    public void getCalls(IResultCallback callback) {
        send(userPath + "/calls", null, 1, callback);
    }

    /**
     * Takes back a call on hold; "all" takes back every held call. address, when given, is the
     * device to bring the call to.
     */
    public void callRetrieve(String callId, String address, IResultCallback callback) {
        send(userPath + "/calls/CallRetrieve?callId=" + encode(callId)
                + (address != null ? "&address=" + encode(address) : ""), null, 3, callback);
    }

    /**
     * Transfers a call to the party at address once the user has spoken to them.
     */
    public void consultTransfer(String callId, String address, IResultCallback callback) {
        send(userPath + "/calls/" + encode(callId) + "/ConsultTransfer?address=" + encode(address),
                null, 4, callback);
    }

    public void newPushNotificationRegistration(String applicationId, String applicationVersion,
                                                String registrationId, String platform,
                                                String platformVersion,
                                                PushNotificationToken[] tokens,
                                                IResultCallback callback) {
        StringBuilder xml = new StringBuilder("<PushNotificationRegistration>")
                .append(element("applicationId", applicationId))
                .append(element("applicationVersion", applicationVersion))
                .append(element("registrationId", registrationId))
                .append(element("platform", platform))
                .append(element("platformVersion", platformVersion))
                .append("<tokens>");
        for (PushNotificationToken token : tokens) {
            xml.append("<token>").append(element("name", token.m_name)).append("<events>");
            if (token.m_notificationEvents != null) {
                for (String event : token.m_notificationEvents) {
                    xml.append(element("event", event));
                }
            }
            xml.append("</events></token>");
        }
        xml.append("</tokens></PushNotificationRegistration>");
        send(userPath + "/PushNotificationRegistrations", xml.toString(), 3, callback);
    }

    /**
     * Deletes a registration; token, when given, limits it to that push token.
     */
    public void deletePushNotificationRegistration(String registrationId, String token,
                                                   IResultCallback callback) {
        send(userPath + "/PushNotificationRegistrations?registrationId=" + encode(registrationId)
                + (token != null ? "&token=" + encode(token) : ""), null, 5, callback);
    }

    private void send(String path, String xml, int requestType, IResultCallback callback) {
        boolean sent = manager.sendRequest(path, null, xml,
                xml != null ? "application/xml; charset=UTF-8" : null, requestType, callback);
        if (!sent) {
            callback.onRequestFinished(-1, new Variant(0, null), 0, new HashMap<String, String>());
        }
    }

    private static String element(String name, String value) {
        String text = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
