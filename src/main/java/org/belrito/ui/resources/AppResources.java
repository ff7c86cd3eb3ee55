/*
 * Maps the resource names that the call screens use to this app's generated R ids, grouped into
 * nested classes by resource type. Each constant is read from R when its nested class is
 * initialized, so it holds the same value as the R field it names. A renamed or removed resource
 * therefore fails to compile here. Code that takes its ids from these classes doesn't need to
 * import the app's R class.
 */
package org.belrito.ui.resources;

import com.bt.btcloudvoice.R;

/**
 * The app's resource ids under the names the call screens use; each one is the app's R id.
 */
public final class AppResources {

    /**
     * Private, so the outer class is never instantiated; only its nested classes hold values.
     */
    private AppResources() {
    }

    /**
     * Drawable ids for the in-call avatar frame, the audio source buttons, the call strength icons
     * and the more-menu audio, video and recording entries.
     */
    public static final class Drawable2 {
        public static final int avatar_frame_incall = R.drawable.avatar_frame_incall;
        public static final int back_button = R.drawable.back_button;
        public static final int button_bluetooth = R.drawable.button_bluetooth;
        public static final int button_handset = R.drawable.button_handset;
        public static final int button_speaker = R.drawable.button_speaker;
        public static final int call_strength_high = R.drawable.call_strength_high;
        public static final int call_strength_low = R.drawable.call_strength_low;
        public static final int call_strength_medium = R.drawable.call_strength_medium;
        public static final int more_audio = R.drawable.more_audio;
        public static final int more_bluetooth = R.drawable.more_bluetooth;
        /**
         * One icon per recording action; the btn_call_recording strings below use the same four
         * suffixes.
         */
        public static final int more_record_pause = R.drawable.more_record_pause;
        public static final int more_record_resume = R.drawable.more_record_resume;
        public static final int more_record_start = R.drawable.more_record_start;
        public static final int more_record_stop = R.drawable.more_record_stop;
        public static final int more_speaker = R.drawable.more_speaker;
        public static final int more_video = R.drawable.more_video;
        public static final int test_call = R.drawable.test_call;
    }

    /**
     * Colour resource ids, not colour values; a caller must resolve them through resources before
     * drawing. Inside AppResources the simple name Color means this nested class.
     */
    public static final class Color {
        public static final int CallContentBackground = R.color.CallContentBackground;
        public static final int CallPrimaryText = R.color.CallPrimaryText;
        public static final int CallSecondaryText = R.color.CallSecondaryText;
        public static final int CallSeparators = R.color.CallSeparators;
    }

    /**
     * Dimension ids; the pixel size comes from resources at run time.
     */
    public static final class Dimen {
        public static final int avatar_size = R.dimen.avatar_size;
        public static final int viewOffsetLarge = R.dimen.viewOffsetLarge;
        public static final int viewOffsetMedium = R.dimen.viewOffsetMedium;
    }

    /**
     * Inside AppResources the simple name String means this nested class, not java.lang.String, so
     * any text-typed member in this file must be written as java.lang.String. The constants are
     * string resource ids, not text.
     */
    public static final class String {
        public static final int accept = R.string.accept;
        public static final int accessibility_call_hold = R.string.accessibility_call_hold;
        public static final int accessibility_call_mute = R.string.accessibility_call_mute;
        public static final int accessibility_call_quality_high = R.string.accessibility_call_quality_high;
        public static final int accessibility_call_quality_low = R.string.accessibility_call_quality_low;
        public static final int accessibility_call_quality_medium = R.string.accessibility_call_quality_medium;
        public static final int accessibility_call_unmute = R.string.accessibility_call_unmute;
        public static final int accessibility_callrecording_recording = R.string.accessibility_callrecording_recording;
        public static final int accessibility_hold = R.string.accessibility_hold;
        public static final int accessibility_speaker_active = R.string.accessibility_speaker_active;
        public static final int accessibility_speaker_inactive = R.string.accessibility_speaker_inactive;
        public static final int accessibility_unhold = R.string.accessibility_unhold;
        public static final int back = R.string.back;
        public static final int btn_call_bluetooth_audio = R.string.btn_call_bluetooth_audio;
        public static final int btn_call_recording_pause = R.string.btn_call_recording_pause;
        public static final int btn_call_recording_resume = R.string.btn_call_recording_resume;
        public static final int btn_call_recording_start = R.string.btn_call_recording_start;
        public static final int btn_call_recording_stop = R.string.btn_call_recording_stop;
        public static final int btn_call_speaker_value = R.string.btn_call_speaker_value;
        public static final int btn_call_to_audio = R.string.btn_call_to_audio;
        public static final int btn_call_to_video = R.string.btn_call_to_video;
        public static final int call_calling = R.string.call_calling;
        public static final int call_cancel = R.string.call_cancel;
        public static final int call_on_hold = R.string.call_on_hold;
        public static final int call_unknown = R.string.call_unknown;
        public static final int decline = R.string.decline;
        public static final int phonenumber = R.string.phonenumber;
        public static final int text_call_will_be_transferred_to = R.string.text_call_will_be_transferred_to;
        public static final int text_transfer_to_mobile = R.string.text_transfer_to_mobile;
        public static final int transfer = R.string.transfer;
        public static final int transfer_to_new = R.string.transfer_to_new;
        public static final int transfer_to_user = R.string.transfer_to_user;
        public static final int upgradetovideo = R.string.upgradetovideo;
        public static final int upgradetovideo_title = R.string.upgradetovideo_title;
    }

    /**
     * Ids of the views the call screens look up, including the pop-ups and the more-menu options.
     */
    public static final class Id {
        public static final int audioButton = R.id.audioButton;
        public static final int audioSources = R.id.audioSources;
        public static final int avatar = R.id.avatar;
        public static final int backgroundCallText = R.id.backgroundCallText;
        public static final int backgroundCallView = R.id.backgroundCallView;
        public static final int bluetoothSource = R.id.bluetoothSource;
        public static final int buttonsRow = R.id.buttonsRow;
        public static final int callBar = R.id.callBar;
        public static final int callViews = R.id.callViews;
        public static final int completeTransferButton = R.id.completeTransferButton;
        public static final int conferenceOption = R.id.conferenceOption;
        public static final int dialpadOption = R.id.dialpadOption;
        public static final int displayName = R.id.displayName;
        public static final int endCallButton = R.id.endCallButton;
        public static final int handsetSource = R.id.handsetSource;
        public static final int holdButton = R.id.holdButton;
        public static final int holdIcon = R.id.holdIcon;
        public static final int localVideoView = R.id.localVideoView;
        public static final int mergeOption = R.id.mergeOption;
        public static final int message = R.id.message;
        public static final int moreButton = R.id.moreButton;
        public static final int morePopUp = R.id.morePopUp;
        public static final int morePopUpContainer = R.id.morePopUpContainer;
        public static final int moveToCellularOption = R.id.moveToCellularOption;
        public static final int muteButton = R.id.muteButton;
        public static final int newCallOption = R.id.newCallOption;
        public static final int parkOption = R.id.parkOption;
        public static final int participantsOption = R.id.participantsOption;
        public static final int pauseResumeRecordingOption = R.id.pauseResumeRecordingOption;
        public static final int phoneNumber = R.id.phoneNumber;
        public static final int poorConnectionView = R.id.poorConnectionView;
        public static final int popUpContainer = R.id.popUpContainer;
        public static final int qualityIcon = R.id.qualityIcon;
        public static final int reconnectingPopUp = R.id.reconnectingPopUp;
        public static final int recordingIcon = R.id.recordingIcon;
        public static final int remoteVideoView = R.id.remoteVideoView;
        public static final int speakerSource = R.id.speakerSource;
        public static final int startStopRecordingOption = R.id.startStopRecordingOption;
        public static final int swapCameraOption = R.id.swapCameraOption;
        public static final int swapOption = R.id.swapOption;
        public static final int timer = R.id.timer;
        public static final int toolbar = R.id.toolbar;
        public static final int transferOption = R.id.transferOption;
        public static final int videoCallAudioOption = R.id.videoCallAudioOption;
        public static final int videoMuteLightView = R.id.videoMuteLightView;
        public static final int videoOption = R.id.videoOption;
        public static final int videoViews = R.id.videoViews;
        public static final int voiceContent = R.id.voiceContent;
        public static final int voiceViews = R.id.voiceViews;
    }

    /**
     * The only layout id, the one named call.
     */
    public static final class Layout {
        public static final int call = R.layout.call;
    }
}
