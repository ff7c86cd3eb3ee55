/*
 * Keeps an in-call ImageView's avatar in step with the current call, reloading the image only when
 * the kind of call or its shown name changes. updateAvatar compares the incoming call with the
 * remembered state and targetName. It calls applyAvatarFor on a change, and that method picks the
 * branch, records the new state and name, and passes the drawing to the CallController.
 * resetAvatar clears the state so the next update always reloads. Every update then sets the
 * in-call frame from the hold flag.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.widget.ImageView;

import com.belrito.android.util.DrawableUtils;
import com.belrito.android.logging.Logger;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

import org.belrito.ui.resources.AppResources;

import kotlin.jvm.internal.Intrinsics;

public final class AvatarController {

    /**
     * Shared controller fetched once at construction; it draws the default, room and user images.
     */
    private final CallController callController;

    /**
     * Kind of avatar last applied; NONE makes the next updateAvatar reload unconditionally.
     */
    private AvatarState state = AvatarState.NONE;
    /**
     * Room name or user name/number last applied, compared in the ROOM and USER cases; conference
     * and test avatars leave it unchanged.
     */
    private String targetName = "";

    public AvatarController() {
        callController = CallController.getInstance();
    }

    /**
     * Can leave the image as it is, but always refreshes the frame background afterwards.
     */
    public final void updateAvatar(Call call, ImageView avatarView) {
        String str;
        String displayNumber;
        Intrinsics.checkParameterIsNotNull(call, "call");
        Intrinsics.checkParameterIsNotNull(avatarView, "avatarView");
        // Reload the avatar only when the kind of call or its target has changed
        switch (state) {
            case NONE:
                applyAvatarFor(call, avatarView);
                break;
            case CONFERENCE:
                if (!call.isConference()) {
                    applyAvatarFor(call, avatarView);
                    break;
                }
                break;
            case TEST:
                if (!call.isTestCall()) {
                    applyAvatarFor(call, avatarView);
                    break;
                }
                break;
            case ROOM:
                if (!Intrinsics.areEqual((Object) this.targetName, (Object) call.getRoomCallName())) {
                    applyAvatarFor(call, avatarView);
                    break;
                }
                break;
            case USER:
                // A user avatar is replaced whenever the call turns into a conference, test or
                // room call.
                if (call.isConference() || call.isTestCall() || call.isRoomCall()) {
                    applyAvatarFor(call, avatarView);
                    break;
                }
                // Reloads only if the stored name matches neither the display name nor the number.
                // For example, stored "555" (name was empty) against a call named "Ann" with
                // number "555" matches the number, so there is no reload.
                str = this.targetName;
                displayNumber = call.getDisplayName();
                if (!Intrinsics.areEqual((Object) str, (Object) displayNumber)) {
                    str = this.targetName;
                    displayNumber = call.getDisplayNumber();
                    if (!Intrinsics.areEqual((Object) str, (Object) displayNumber)) {
                        applyAvatarFor(call, avatarView);
                        break;
                    }
                    break;
                }
                break;
            default:
                break;
        }
        // Resource id 0 removes the frame while the call is on hold.
        if (call.isOnHold()) {
            avatarView.setBackgroundResource(0);
        } else {
            avatarView.setBackgroundResource(AppResources.Drawable2.avatar_frame_incall);
        }
    }

    /**
     * Forces the default image and clears the state so the next updateAvatar reloads.
     */
    public final void resetAvatar(ImageView avatarView) {
        Intrinsics.checkParameterIsNotNull(avatarView, "avatarView");
        Logger.d("AVATAR-TEST", "AVATAR-TEST reset --> displayDefaultImage");
        state = AvatarState.NONE;
        callController.displayDefaultImage(avatarView);
    }

    /**
     * Checks run in priority order: conference, then test, then room, then user, so a call with
     * several flags gets the first that matches.
     */
    private final void applyAvatarFor(Call call, ImageView view) {
        if (call.isConference()) {
            state = AvatarState.CONFERENCE;
            Logger.d("AVATAR-TEST", "AVATAR-TEST displayDefaultImage");
            callController.displayDefaultImage(view);
        } else if (call.isTestCall()) {
            state = AvatarState.TEST;
            Logger.d("AVATAR-TEST", "AVATAR-TEST displayTestImage");
            Context context = view.getContext();
            int testCall = AppResources.Drawable2.test_call;
            CallController callController = CallController.getInstance();
            Intrinsics.checkExpressionValueIsNotNull(callController, "CallController.getInstance()");
            // The test icon is tinted with the colour the controller's colour provider resolves
            // for the view's context.
            view.setImageDrawable(DrawableUtils.tintedDrawable(context, testCall, callController.getColorProvider().resolve(view.getContext())));
        } else if (call.isRoomCall()) {
            state = AvatarState.ROOM;
            String roomCallName = call.getRoomCallName();
            Intrinsics.checkExpressionValueIsNotNull(roomCallName, "call.roomCallName");
            this.targetName = roomCallName;
            Logger.d("AVATAR-TEST", "AVATAR-TEST displayRoomImage");
            callController.displayRoomImage(call, view);
        } else {
            state = AvatarState.USER;
            String displayName = call.getDisplayName();
            Intrinsics.checkExpressionValueIsNotNull(displayName, "call.displayName");
            CharSequence charSequence = displayName;
            boolean numberEmpty = false;
            // The name remembered for later comparison is the display name, or the display number
            // when the name is empty.
            if (charSequence.length() == 0) {
                displayName = call.getDisplayNumber();
                Intrinsics.checkExpressionValueIsNotNull(displayName, "call.displayNumber");
            } else {
                displayName = call.getDisplayName();
                Intrinsics.checkExpressionValueIsNotNull(displayName, "call.displayName");
            }
            this.targetName = displayName;
            Logger.d("AVATAR-TEST", "AVATAR-TEST displayUserImage");
            String displayNumber = call.getDisplayNumber();
            Intrinsics.checkExpressionValueIsNotNull(displayNumber, "call.displayNumber");
            CharSequence charSequence2 = displayNumber;
            // The number passed on falls back to the display name when the number is empty, while
            // the first argument is always the raw display name.
            if (charSequence2.length() == 0) {
                numberEmpty = true;
            }
            if (numberEmpty) {
                displayNumber = call.getDisplayName();
            } else {
                displayNumber = call.getDisplayNumber();
            }
            callController.displayImage(call.getDisplayName(), displayNumber, call.getAlternativeNumbers(), view);
        }
    }
}
