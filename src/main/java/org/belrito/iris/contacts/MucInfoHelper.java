/*
 * Tracks the rooms the user is in, the waiting requests to enter them, the own room's
 * configuration and the room on screen, each list guarded by its own lock. refreshRooms chains two
 * server calls, the room list and then the request queue. loadRequests replaces the cached
 * requests before the optional done runnable is posted to the main thread. Answers go through
 * answerRequest or answerGuest, which wrap the server call in an Observable, and a successful
 * answer removes the request from the cache. Every change to rooms or requests reaches the
 * registered ContentObservers through dispatchChange, and dialogs and toasts use the weakly held
 * Activity and post to the main looper.
 */
package org.belrito.iris.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.bt.btcloudvoice.R;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ConfigManager;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's chat rooms on the messaging server: the rooms the user is in, the requests to enter
 * the user's rooms that wait for an answer (guests, type 2, and members, type 1), the own room's
 * configuration and the room shown on screen. Changes are told to the registered observers on
 * the "mucgcjoinupdate" URI (R.string.mucgcjoinupdate), which the guest requests screen reloads on.
 */
public class MucInfoHelper {

    private static final String TAG = "MucInfoHelper";
    /**
     * Uri.parse of this bare string gives a URI with only a path, no scheme; observers receive it
     * with every change.
     */
    private static final Uri CHANGE_URI = Uri.parse("mucgcjoinupdate");

    private static MucInfoHelper instance;

    /**
     * Bound to the main looper, so everything posted here (toasts, dialogs, done runnables) runs
     * on the UI thread whichever thread the server callback used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ContentObserver> observers = new ArrayList<>();
    /**
     * Room jids the user is in. refreshRooms replaces the set whole, showMucAccessRequest adds to
     * it, leaveRoom removes from it, and saveMucInfo stores it as JSON.
     */
    private final Set<String> activeRooms = new HashSet<>();
    /**
     * Requests waiting for an answer, in the server's queue order; loadRequests replaces them and
     * answerCallback removes one at a time.
     */
    private final List<MUCInfo> requests = new ArrayList<>();
    /**
     * Launch intents whose notification answer waits for processPendingInvites.
     */
    private final List<Intent> pendingInvites = new ArrayList<>();
    /**
     * Weak, so a finished screen can be collected while this singleton lives on; every use calls
     * get() and treats null as no screen, which is the state before attachActivity.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private MUCRoomConfigResponse roomConfig;
    /**
     * Set by setCurrentRoomId; leaveRoom clears it when the room left is the one on screen.
     */
    private String currentRoomId;

    private MucInfoHelper() {
    }

    public static synchronized MucInfoHelper getInstance() {
        if (instance == null) {
            instance = new MucInfoHelper();
        }
        return instance;
    }

    // SCREENS

    /**
     * The screen that shows the room dialogs.
     */
    public void attachActivity(Activity activity) {
        // Only stores the reference; queued notification answers are given when
        // processPendingInvites is called, not here.
        activityRef = new WeakReference<>(activity);
    }

    public String getCurrentRoomId() {
        return currentRoomId;
    }

    public void setCurrentRoomId(String roomId) {
        currentRoomId = roomId;
    }

    /**
     * An app launch from a room notification carries the answer to give; it is given once a
     * screen is attached.
     */
    public void handleLaunchIntent(Activity activity, Intent intent) {
        // Only intents carrying one of the two answer extras are queued; all others are ignored.
        if (intent != null && (intent.hasExtra("mucAcceptGcJoinInviteNotification")
                || intent.hasExtra("mucRejectGcJoinInviteNotification"))) {
            synchronized (pendingInvites) {
                pendingInvites.add(intent);
            }
        }
    }

    /**
     * Gives the answer a notification action asked for (accept or reject) to the request whose id
     * it carries.
     */
    public void handleInviteIntent(Activity activity, Intent intent) {
        // When an intent carries both extras, the accept extra wins and its value is taken as the
        // request id.
        boolean accept = intent.hasExtra("mucAcceptGcJoinInviteNotification");
        String iqId = intent.getStringExtra(accept ? "mucAcceptGcJoinInviteNotification"
                : "mucRejectGcJoinInviteNotification");
        // Only requests already in the cached list can be answered, so refreshRooms must have
        // loaded the queue first; an unknown id is logged and nothing is sent.
        MUCInfo request = findRequest(iqId);
        if (request == null) {
            Logger.warn(TAG, "No waiting request " + iqId);
            return;
        }
        // Subscribing sends the request; the toast reports accepted, rejected or failure.
        answerRequest(request, accept).subscribe(result -> showToast(activity, accept ? R.string.muc_request_accepted
                        : R.string.muc_request_rejected),
                error -> showToast(activity, R.string.unable_to_process));
    }

    /**
     * Answers the notification actions that came while no screen was attached.
     */
    public void processPendingInvites() {
        Activity activity = activityRef.get();
        List<Intent> invites;
        synchronized (pendingInvites) {
            // The queue is emptied before the screen check, so with no attached screen the drained
            // intents are not kept for a later call.
            invites = new ArrayList<>(pendingInvites);
            pendingInvites.clear();
        }
        if (activity != null) {
            for (Intent intent : invites) {
                handleInviteIntent(activity, intent);
            }
        }
    }

    /**
     * A request to enter one of the user's rooms came in: the waiting requests are loaded again
     * and the newest is offered for an answer.
     */
    public void showMucInvite(Activity activity) {
        // With false, a failed room list shows no toast; the lambda runs on the main thread after
        // both loads, whether they succeeded or not.
        refreshRooms(() -> {
            MUCInfo request;
            synchronized (requests) {
                // The last request in queue order is taken as the newest.
                request = requests.isEmpty() ? null : requests.get(requests.size() - 1);
            }
            // With no waiting request, or a screen already finishing, no dialog is shown.
            if (request == null || activity.isFinishing()) {
                return;
            }
            // The text is HTML from getRoomInfoText, whose names are escaped there, rendered with
            // Html.fromHtml; each button subscribes to the answer and toasts its outcome.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.muc_invite_title)
                    .setMessage(Html.fromHtml(getRoomInfoText(request)))
                    .setPositiveButton(R.string.accept, (dialog, which) -> answerRequest(request, true)
                            .subscribe(r -> showToast(activity, R.string.muc_request_accepted),
                                    e -> showToast(activity, R.string.unable_to_process)))
                    .setNegativeButton(R.string.decline, (dialog, which) -> answerRequest(request, false)
                            .subscribe(r -> showToast(activity, R.string.muc_request_rejected),
                                    e -> showToast(activity, R.string.unable_to_process)))
                    .show();
        }, false);
    }

    /**
     * The owner let the user into a room; the room counts as joined.
     */
    public void showMucAccessRequest(Bundle data) {
        // A missing bundle or room jid skips the room update and the change notice, but the
        // accepted dialog is still shown.
        String roomJid = data != null ? data.getString("roomJid") : null;
        if (!TextUtils.isEmpty(roomJid)) {
            synchronized (activeRooms) {
                activeRooms.add(roomJid);
            }
            dispatchChange();
        }
        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            // Shown on the attached screen, not on one passed in, and posted to the main thread;
            // with no screen or a finishing one nothing appears.
            handler.post(() -> new AlertDialog.Builder(activity)
                    .setMessage(R.string.muc_access_accepted)
                    .setPositiveButton(R.string.ok, null)
                    .show());
        }
    }

    public void showMucAccessRejected(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            // The caller's activity is used here; nothing appears when it is null or finishing.
            handler.post(() -> new AlertDialog.Builder(activity)
                    .setMessage(R.string.muc_access_rejected)
                    .setPositiveButton(R.string.ok, null)
                    .show());
        }
    }

    // ROOMS

    /**
     * Loads again the rooms the user is in and the waiting requests; then runs done, if given,
     * on the main thread.
     *
     * @param showError tell the user when the rooms could not be loaded
     */
    public void refreshRooms(Runnable done, boolean showError) {
        // The room call goes first and the queue call only after it answers, so done runs once,
        // after both, whichever of them fails.
        HttpManager.getInstance().getActiveRoomList(new Callback<MUCRoomListResponse>() {
            @Override
            public void onResponse(Call<MUCRoomListResponse> call, Response<MUCRoomListResponse> response) {
                MUCRoomListResponse body = response.body();
                // A response without a body or a room list keeps the previous rooms instead of
                // clearing them.
                if (body != null && body.getRooms() != null) {
                    synchronized (activeRooms) {
                        activeRooms.clear();
                        activeRooms.addAll(body.getRooms());
                    }
                }
                loadRequests(done);
            }

            @Override
            public void onFailure(Call<MUCRoomListResponse> call, Throwable t) {
                Logger.error(TAG, "Room list failed", t);
                if (showError) {
                    showToast(activityRef.get(), R.string.unable_to_process);
                }
                // A failed room list still loads the requests, so done runs in every case.
                loadRequests(done);
            }
        });
    }

    private void loadRequests(Runnable done) {
        HttpManager.getInstance().getMUCQueue(new Callback<MUCQueueResponse>() {
            @Override
            public void onResponse(Call<MUCQueueResponse> call, Response<MUCQueueResponse> response) {
                MUCQueueResponse body = response.body();
                if (body != null && body.getQueue() != null) {
                    synchronized (requests) {
                        requests.clear();
                        for (MUCQueueResponse.Request r : body.getQueue()) {
                            // Every queued request becomes a MUCInfo of type 2, so answerRequest
                            // always answers these through the guest calls.
                            requests.add(new MUCInfo(2, r.getIqId(), r.getRoomJid(), r.getNick(),
                                    null, null, null, r.getTime(), 0L, r.getTime()));
                        }
                    }
                    // Observers hear of a change only when a queue came back; on failure or an
                    // empty body the old requests stay and nothing is sent.
                    dispatchChange();
                }
                finish(done);
            }

            @Override
            public void onFailure(Call<MUCQueueResponse> call, Throwable t) {
                Logger.error(TAG, "Request queue failed", t);
                finish(done);
            }
        });
    }

    private void finish(Runnable done) {
        if (done != null) {
            // Posted, never run inline, so done always runs on the main thread after the current
            // callback returns.
            handler.post(done);
        }
    }

    public boolean isInRoom(String roomJid) {
        synchronized (activeRooms) {
            // A null jid gives false.
            return roomJid != null && activeRooms.contains(roomJid);
        }
    }

    /**
     * A chat id names a room, not a one-to-one chat, when the user is in such a room or it is
     * on the server's conference host.
     */
    public boolean isMucRoom(String chatId) {
        // Example: a jid containing "@conference." counts as a room even before the room list has
        // loaded, while any other jid counts only if it is in the joined set.
        return isInRoom(chatId) || (chatId != null && chatId.contains("@conference."));
    }

    /**
     * Leaves a room on the server.
     *
     * @param showError tell the user when leaving failed
     */
    public void leaveRoom(String roomJid, boolean showError) {
        HttpManager.getInstance().leaveRoom(roomJid, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                // Only a body that is not an error response removes the room; a missing body
                // counts as failure and, with showError, shows a toast.
                if (response.body() != null && !response.body().isErrorResponse()) {
                    synchronized (activeRooms) {
                        activeRooms.remove(roomJid);
                    }
                    // The current room id is cleared only when the room left is the room on
                    // screen.
                    if (roomJid.equals(currentRoomId)) {
                        currentRoomId = null;
                    }
                    dispatchChange();
                } else if (showError) {
                    showToast(activityRef.get(), R.string.unable_to_process);
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Logger.error(TAG, "Leave room failed", t);
                if (showError) {
                    showToast(activityRef.get(), R.string.unable_to_process);
                }
            }
        });
    }

    public MUCRoomConfigResponse getRoomConfig() {
        return roomConfig;
    }

    public void setRoomConfig(MUCRoomConfigResponse roomConfig) {
        this.roomConfig = roomConfig;
        // Every new configuration, null included, is written to preferences at once together with
        // the room set.
        saveMucInfo();
    }

    /**
     * Keeps the rooms and the own room's configuration in the user's preferences.
     */
    public void saveMucInfo() {
        Gson gson = new Gson();
        synchronized (activeRooms) {
            // The room set is serialized under its lock so a concurrent refresh cannot change it
            // mid-write; a null configuration is stored as a null string.
            PreferenceUtil.setUserString("MUC_ROOMS", gson.toJson(activeRooms));
        }
        PreferenceUtil.setUserString("MUC_ROOM_CONFIG", roomConfig != null ? gson.toJson(roomConfig) : null);
    }

    // REQUESTS

    public List<MUCInfo> getRequests() {
        synchronized (requests) {
            // A copy taken under the lock, so callers can iterate while server callbacks replace
            // or shrink the list.
            return new ArrayList<>(requests);
        }
    }

    private MUCInfo findRequest(String iqId) {
        synchronized (requests) {
            for (MUCInfo request : requests) {
                // The first request with this id wins; a null id matches nothing.
                if (request.getIqId() != null && request.getIqId().equals(iqId)) {
                    return request;
                }
            }
        }
        return null;
    }

    /**
     * The request as the app shows it, in HTML: who asks to enter which room.
     */
    public String getRoomInfoText(MUCInfo info) {
        // Example: first name "Ann" with no last name gives "Ann"; when both are empty or null the
        // participant nick is used, and a null name becomes the text "null" through
        // String.valueOf.
        String name = !TextUtils.isEmpty(info.getFirstName()) || !TextUtils.isEmpty(info.getLastName())
                ? ((info.getFirstName() != null ? info.getFirstName() : "") + " "
                + (info.getLastName() != null ? info.getLastName() : "")).trim()
                : info.getParticipantNick();
        // Both values are HTML-escaped because the text is rendered with Html.fromHtml.
        return AppUtils.getAppContext().getString(R.string.muc_request_text,
                TextUtils.htmlEncode(String.valueOf(name)), TextUtils.htmlEncode(String.valueOf(info.getRoomJid())));
    }

    public Observable<String> acceptGuestRequest(String iqId, String roomJid, String nick) {
        return answerGuest(iqId, roomJid, nick, true);
    }

    public Observable<String> rejectGuestRequest(String iqId, String roomJid, String nick) {
        return answerGuest(iqId, roomJid, nick, false);
    }

    public Observable<String> acceptRequest(MUCInfo request) {
        return answerRequest(request, true);
    }

    public Observable<String> rejectRequest(MUCInfo request) {
        return answerRequest(request, false);
    }

    private Observable<String> answerRequest(MUCInfo request, boolean accept) {
        // Type 2 means a guest request, answered with the guest calls; any other type goes to the
        // subscriber calls, which also send the inviter jid.
        if (request.getMucInfoType() == 2) {
            return answerGuest(request.getIqId(), request.getRoomJid(), request.getParticipantNick(), accept);
        }
        // Observable.create sends the call only when subscribed, and sends it again for each
        // further subscriber.
        return Observable.create(emitter -> {
            MUCGuestRequest body = new MUCGuestRequest(request.getParticipantNick());
            Callback<UMSResponse> callback = answerCallback(request.getIqId(), emitter);
            if (accept) {
                HttpManager.getInstance().acceptSubscriber(request.getRoomJid(), request.getIqId(),
                        request.getInviterJid(), body, callback);
            } else {
                HttpManager.getInstance().rejectSubscriber(request.getRoomJid(), request.getIqId(),
                        request.getInviterJid(), body, callback);
            }
        });
    }

    private Observable<String> answerGuest(String iqId, String roomJid, String nick, boolean accept) {
        return Observable.create(emitter -> {
            Callback<UMSResponse> callback = answerCallback(iqId, emitter);
            if (accept) {
                HttpManager.getInstance().acceptGuestUser(roomJid, iqId, new MUCGuestRequest(nick), callback);
            } else {
                HttpManager.getInstance().rejectGuestUser(roomJid, iqId, new MUCGuestRequest(nick), callback);
            }
        });
    }

    /**
     * An answered request leaves the waiting list; the emitter gets the request id.
     */
    private Callback<UMSResponse> answerCallback(String iqId, ObservableEmitter<String> emitter) {
        return new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                // A missing body or an error response fails the Observable with the HTTP status
                // code in the message, and the request stays cached.
                if (response.body() == null || response.body().isErrorResponse()) {
                    emitter.onError(new Exception("Request " + iqId + " not answered: " + response.code()));
                    return;
                }
                synchronized (requests) {
                    // The request is looked up again by id because loadRequests may have replaced
                    // the list since the answer started; if it is gone, remove(null) changes
                    // nothing.
                    MUCInfo request = findRequest(iqId);
                    requests.remove(request);
                }
                // Observers are told before the emitter completes, so a screen that reloads on the
                // change already sees the list without this request.
                dispatchChange();
                emitter.onNext(iqId);
                emitter.onComplete();
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                emitter.onError(t);
            }
        };
    }

    // INVITATIONS

    /**
     * The text that invites someone to the user's own room: the dial-in number, conference id
     * and pin from the own vCard's conference entry ("number;conference;pin"), and the room's
     * chat address; null without a room.
     */
    public String getRoomInvitation() {
        VCardBean vCard = ownVCard();
        if (vCard == null || (TextUtils.isEmpty(vCard.getConfCall()) && TextUtils.isEmpty(vCard.getChat()))) {
            return null;
        }
        // Example: a conference entry "a;b" gives number "a", conference "b" and an empty pin; a
        // null entry gives three empty parts.
        String[] conf = vCard.getConfCall() != null ? vCard.getConfCall().split(";") : new String[0];
        return AppUtils.getAppContext().getString(R.string.myroom_invitation_text,
                conf.length > 0 ? conf[0] : "", conf.length > 1 ? conf[1] : "",
                conf.length > 2 ? conf[2] : "", vCard.getChat() != null ? vCard.getChat() : "");
    }

    /**
     * The link that lets a guest enter the user's own room: the config's "guestJoinUrl" with the
     * room's chat address; null without either.
     */
    public String getGuestJoinLink() {
        VCardBean vCard = ownVCard();
        String base = ConfigManager.getInstance().getParameter("guestJoinUrl");
        if (vCard == null || TextUtils.isEmpty(vCard.getChat()) || TextUtils.isEmpty(base)) {
            return null;
        }
        // appendQueryParameter encodes the chat address and adds the room parameter after any
        // query the base already has.
        return Uri.parse(base).buildUpon().appendQueryParameter("room", vCard.getChat()).build().toString();
    }

    private static VCardBean ownVCard() {
        UserProfileData user = XsiSessionManager.getInstance().getUserProfile();
        if (user == null) {
            return null;
        }
        // Looked up by IMP id first, then by user id when no vCard is stored for the IMP id; with
        // no profile there is no vCard.
        VCardBean vCard = ContactsManager.getInstance().getVCardBean(user.getImpId());
        return vCard != null ? vCard : ContactsManager.getInstance().getVCardBean(user.getUserId());
    }

    // OBSERVERS

    public void registerObserver(ContentObserver observer) {
        synchronized (observers) {
            // A repeated registration is ignored, so an observer gets each change once.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void unregisterObserver(ContentObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    private void dispatchChange() {
        List<ContentObserver> targets;
        synchronized (observers) {
            // Copied under the lock and called outside it, so an observer may unregister itself
            // while being notified without a ConcurrentModificationException.
            targets = new ArrayList<>(observers);
        }
        for (ContentObserver observer : targets) {
            // ContentObserver.dispatchChange calls onChange through the observer's own handler if
            // it has one, otherwise on this thread.
            observer.dispatchChange(false, CHANGE_URI);
        }
    }

    private void showToast(Activity activity, int message) {
        // Without a screen there is no toast; posting lets any thread call this.
        if (activity != null) {
            handler.post(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
        }
    }
}
