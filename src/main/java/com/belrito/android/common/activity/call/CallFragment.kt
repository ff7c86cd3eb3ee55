/*
 * Shows and drives the in-call screen for one call, using CallController as the source of call
 * state and the target of user actions. The fragment registers itself with the controller as its
 * CallEventsListener in onViewCreated and removes itself in onDestroyView. The controller then
 * pushes timer, quality, video-upgrade and updateUI events back to it. updateUI is the central
 * refresh: it reads the current call, switches the screen between the calling, held and active
 * layouts, rebuilds the "more" menu and turns video on or off. The inner VideoController holds the
 * video-mode state: whether video is shown, the local preview's size, position and drag bounds,
 * the 2000 ms auto-hide of controls, and the system UI flags. Most setters go through
 * requireView(), so they need a live view; updates posted through runOnUiThread first check
 * activity and isDetached.
 */
package com.belrito.android.common.activity.call

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner

import com.belrito.android.util.DrawableUtils
import com.belrito.android.logging.Logger
import com.belrito.android.common.activity.AvatarController
import com.belrito.android.common.activity.CallDialog
import com.belrito.android.common.activity.OptionAdapter
import com.belrito.android.common.activity.OptionItem
import com.belrito.android.common.activity.widget.CallEditText
import com.belrito.android.common.calls.Call
import com.belrito.android.common.calls.CallHelper
import com.belrito.android.common.calls.CallSettings
import com.belrito.android.common.calls.VideoViewsAspectRatioListener
import com.belrito.android.common.calls.controller.CallController
import com.belrito.android.common.calls.controller.CallEventsListener
import com.belrito.android.common.recording.CallRecordingManager
import com.belrito.android.common.sip.SipCallManager
import com.belrito.android.common.sip.VideoUpgradeListener

import org.belrito.ui.resources.AppResources

/**
 * Implementing CallEventsListener is what lets CallController call updateTimer, updateCallQuality,
 * createVideoAcceptDialog, removeVideoAcceptDialog and updateUI on this fragment once
 * setFragmentListener(this) has run.
 */
class CallFragment : Fragment(), LifecycleOwner, CallEventsListener {
  /**
   * Both the controller and the sipCallManager below are read once, when the fragment is
   * constructed, and are kept for the fragment's whole lifetime.
   */
  private val callController: CallController = CallController.getInstance()
  /**
   * Each of these three dialog fields keeps the last dialog of its kind, so that opening the same
   * kind again dismisses the old one before the new one is shown.
   */
  private var videoAcceptDialog: CallDialog? = null
  private var transferDialog: CallDialog? = null
  private var directTransferDialog: CallDialog? = null
  private val sipCallManager: SipCallManager = callController.sipCallManager
  /**
   * An inner class instance, so it reaches the fragment's views through requireView(); its
   * view-touching methods need the fragment view to exist.
   */
  private val videoController: VideoController = VideoController()
  private val avatarLoader = AvatarController()
  /**
   * Stored in a field because removeOnGlobalLayoutListener in onDestroyView needs the same
   * instance that was added in onViewCreated. It re-runs adjustAvatarSize on every global layout
   * pass of voiceViews.
   */
  private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { this.adjustAvatarSize() }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The controller's observer follows this fragment's lifecycle from onCreate until the matching
    // removal in onDestroy.
    lifecycle.addObserver(callController.callFragmentLifecycleObserver)
  }

  override fun onDestroy() {
    // The observer is removed before super.onDestroy(), so it does not receive this fragment's
    // ON_DESTROY event through this registration.
    lifecycle.removeObserver(callController.callFragmentLifecycleObserver)
    super.onDestroy()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // attachToRoot is false because the fragment manager attaches the returned view to the
    // container itself.
    return inflater.inflate(AppResources.Layout.call, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val toolbar = requireView().findViewById<Toolbar>(AppResources.Id.toolbar)
    // The back icon is tinted with CallPrimaryText. If the drawable cannot be loaded, the let
    // block is skipped and the navigation icon is set to null.
    toolbar.navigationIcon = ResourcesCompat.getDrawable(resources, AppResources.Drawable2.back_button, null)?.let { drawable ->
      tintWithColor(drawable, AppResources.Color.CallPrimaryText, requireView().findViewById<Toolbar>(AppResources.Id.toolbar).context)
    }
    toolbar.setNavigationContentDescription(getString(AppResources.String.back))
    requireView().findViewById<Toolbar>(AppResources.Id.toolbar).setNavigationOnClickListener {
      // Back navigation is simulated: a KEYCODE_BACK key-up event is sent through an input
      // connection on the parent fragment's view, and no down event is sent.
      BaseInputConnection(parentFragment?.view, true).sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }
    // fitsSystemWindows together with LAYOUT_FULLSCREEN lets the call views extend under the
    // status bar while system-window padding keeps their content clear.
    // VideoController.applyOrientationPadding later changes fitsSystemWindows depending on
    // orientation.
    requireView().findViewById<ConstraintLayout>(AppResources.Id.callViews).fitsSystemWindows = true
    requireView().findViewById<ConstraintLayout>(AppResources.Id.callViews).systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

    // Registering before fragmentViewsReady means that any callback the controller makes while
    // handling that call already finds this listener.
    callController.setFragmentListener(this)

    // The call id comes from the hosting activity's intent extra "EXTRA_CALL_ID", and is -1 when
    // the extra is absent.
    callController.fragmentViewsReady(requireActivity().intent.getIntExtra("EXTRA_CALL_ID", -1))

    // The screen starts from a neutral state: a reset avatar and hidden video views. updateUI
    // later turns video on through updateVideoViews if the call is a video call.
    avatarLoader.resetAvatar(requireView().findViewById(AppResources.Id.avatar))
    videoController.hideVideoViews()

    requireView().findViewById<ConstraintLayout>(AppResources.Id.voiceViews).viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

    // Order matters here: the option icons are tinted first, the click listeners are wired next,
    // and updateUI then fills everything from the current call.
    styleOptionTexts()

    setupButtons()
    updateUI()
  }

  /**
   * Tints the leading icon of every "more" menu option with CallSecondaryText. updateCallMenu
   * calls it again at its end, because the show*Option helpers replace these icons with untinted
   * drawables.
   */
  private fun styleOptionTexts() {
    tintCompoundDrawable(requireView().findViewById(AppResources.Id.speakerSource), AppResources.Color.CallSecondaryText)
    tintCompoundDrawable(requireView().findViewById(AppResources.Id.handsetSource), AppResources.Color.CallSecondaryText)
    tintCompoundDrawable(requireView().findViewById(AppResources.Id.bluetoothSource), AppResources.Color.CallSecondaryText)
    tintCompoundDrawable(requireView().findViewById(AppResources.Id.pauseResumeRecordingOption), AppResources.Color.CallSecondaryText)
    tintCompoundDrawable(requireView().findViewById(AppResources.Id.startStopRecordingOption), AppResources.Color.CallSecondaryText)
    tintCompoundDrawable(requireView().findViewById(AppResources.Id.dialpadOption), AppResources.Color.CallSecondaryText)
    tintCompoundDrawable(requireView().findViewById(AppResources.Id.transferOption), AppResources.Color.CallSecondaryText)
    tintCompoundDrawable(requireView().findViewById(AppResources.Id.conferenceOption), AppResources.Color.CallSecondaryText)
    tintCompoundDrawable(requireView().findViewById(AppResources.Id.newCallOption), AppResources.Color.CallSecondaryText)
    tintCompoundDrawable(requireView().findViewById(AppResources.Id.swapCameraOption), AppResources.Color.CallSecondaryText)
    tintCompoundDrawable(requireView().findViewById(AppResources.Id.videoCallAudioOption), AppResources.Color.CallSecondaryText)
    tintCompoundDrawable(requireView().findViewById(AppResources.Id.participantsOption), AppResources.Color.CallSecondaryText)
    tintCompoundDrawable(requireView().findViewById(AppResources.Id.moveToCellularOption), AppResources.Color.CallSecondaryText)
    tintCompoundDrawable(requireView().findViewById(AppResources.Id.parkOption), AppResources.Color.CallSecondaryText)
    tintCompoundDrawable(requireView().findViewById(AppResources.Id.swapOption), AppResources.Color.CallSecondaryText)
    tintCompoundDrawable(requireView().findViewById(AppResources.Id.mergeOption), AppResources.Color.CallSecondaryText)
    tintCompoundDrawable(requireView().findViewById(AppResources.Id.videoOption), AppResources.Color.CallSecondaryText)
  }

  /**
   * Picks a full or half-size avatar according to how much room voiceViews leaves. Example with
   * size 120: half is 60. If parentHeight is 500 and contentHeight is 500, then content >= parent
   * and the avatar shrinks to 60. If contentHeight is 400, the offset is 460 < 500 and the avatar
   * grows to 120. If contentHeight is 450, the offset is 510, so neither branch runs and the
   * current size is kept.
   */
  private fun adjustAvatarSize() {
    val avatarParams = requireView().findViewById<ImageView>(AppResources.Id.avatar).layoutParams
    val size = context?.resources?.getDimension(AppResources.Dimen.avatar_size)?.toInt()
    val parentHeight = requireView().findViewById<ConstraintLayout>(AppResources.Id.voiceViews).height
    val contentHeight = requireView().findViewById<LinearLayout>(AppResources.Id.voiceContent).height
    // size is null only when the fragment has no context. The dimension is in pixels and is
    // truncated to Int.
    val halfSize: Int = size!! / 2
    val offset = contentHeight + halfSize
    val notEnoughSpaceWithHalfAvatar = contentHeight >= parentHeight
    val enoughSpaceWithFullAvatar = offset < parentHeight
    // The height != target checks mean layoutParams are reassigned only on a real change. Each
    // assignment requests a new layout, which fires layoutListener and calls this method again.
    if (notEnoughSpaceWithHalfAvatar && avatarParams.height != size / 2) {
      avatarParams.height = size / 2
      avatarParams.width = size / 2
      requireView().findViewById<ImageView>(AppResources.Id.avatar).layoutParams = avatarParams
    } else if (enoughSpaceWithFullAvatar && avatarParams.height != size) {
      avatarParams.height = size
      avatarParams.width = size
      requireView().findViewById<ImageView>(AppResources.Id.avatar).layoutParams = avatarParams
    }
  }

  /**
   * Wires the fixed call buttons. Most handlers forward to CallController and then close any open
   * pop-up. The hold and mute buttons' selected states are not set here; updateCallState sets them
   * from the call.
   */
  private fun setupButtons() {

    requireView().findViewById<AppCompatButton>(AppResources.Id.completeTransferButton).setOnClickListener {
      // completeTransferButton is only made visible by updateCompleteTransferButton, when there
      // are transfer-talk-first calls and the current call is accepted.
      callController.finalizeTransferTalkFirst(this.activity)
    }

    // popUpContainer is the backdrop behind the audio-source and more menus, so a tap outside a
    // menu closes the menus.
    requireView().findViewById<LinearLayout>(AppResources.Id.popUpContainer).setOnClickListener {
      hideAllPopUps()
    }

    // Setup hold button
    requireView().findViewById<AppCompatImageButton>(AppResources.Id.holdButton).setOnClickListener {
      // The hold icon is not flipped here. updateCallState later sets holdButton.isSelected from
      // call.isOnHold when the UI is refreshed.
      callController.toggleHold()
      hideAllPopUps()
    }

    // Setup mute button
    requireView().findViewById<AppCompatImageButton>(AppResources.Id.muteButton).setOnClickListener {
      callController.executeMute()
      hideAllPopUps()
    }

    setupAudioButtons()

    setupOptionButtons()

    // Setup End call
    requireView().findViewById<AppCompatImageButton>(AppResources.Id.endCallButton).setOnClickListener {
      // Pop-ups are closed before endCall so no menu stays open on the screen while the call ends.
      hideAllPopUps()
      callController.endCall()
    }

    // Taps on empty space in the button row also close the menus.
    requireView().findViewById<LinearLayout>(AppResources.Id.buttonsRow).setOnClickListener {
      hideAllPopUps()
    }
  }

  /**
   * Uses the nullable view instead of requireView(), so a call made after the view is gone does
   * nothing instead of throwing. Unlike hideAllPopUps, it does not touch video controls.
   */
  private fun hideMoreMenus() {
    val audioSources = view?.findViewById<LinearLayout>(AppResources.Id.audioSources)
    audioSources?.visibility = View.GONE

    val morePopUp = view?.findViewById<ScrollView>(AppResources.Id.morePopUp)
    morePopUp?.visibility = View.GONE

    val popUpContainer = view?.findViewById<LinearLayout>(AppResources.Id.popUpContainer)
    popUpContainer?.visibility = View.GONE
  }

  /**
   * With a Bluetooth device available, the audio button opens a picker of speaker, handset and
   * Bluetooth. Without one, the button toggles the speakerphone directly.
   */
  private fun setupAudioButtons() {
    // speaker
    requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).setOnClickListener {
      if (callController.isBluetoothDeviceAvailable()) {
        // The picker toggles: a second tap closes everything. Opening it hides morePopUp, so only
        // one of the two menus is shown at a time.
        if (requireView().findViewById<LinearLayout>(AppResources.Id.audioSources).visibility == View.VISIBLE) {
          hideMoreMenus()
        } else {
          requireView().findViewById<LinearLayout>(AppResources.Id.popUpContainer).visibility = View.VISIBLE
          requireView().findViewById<LinearLayout>(AppResources.Id.audioSources).visibility = View.VISIBLE
          requireView().findViewById<ScrollView>(AppResources.Id.morePopUp).visibility = View.GONE
        }
      } else {
        hideMoreMenus()
        callController.switchSpeakerphone()
      }
    }
    requireView().findViewById<TextView>(AppResources.Id.speakerSource).setOnClickListener {
      // Each source row sets the audio button's icon right away, before the controller switches
      // the route; updateAudioButton later sets the icon again from the controller's state.
      requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).setImageResource(AppResources.Drawable2.button_speaker)
      hideMoreMenus()
      callController.audioThroughSpeaker()
    }
    requireView().findViewById<TextView>(AppResources.Id.handsetSource).setOnClickListener {
      requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).setImageResource(AppResources.Drawable2.button_handset)
      hideMoreMenus()
      callController.audioThroughHandset()
    }
    requireView().findViewById<TextView>(AppResources.Id.bluetoothSource).setOnClickListener {
      requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).setImageResource(AppResources.Drawable2.button_bluetooth)
      hideMoreMenus()
      callController.audioThroughBluetooth()
    }
  }

  private fun setupOptionButtons() {
    // The more button toggles morePopUp. Before showing it, the participants option is refreshed,
    // and in video mode the controls are shown without auto-hide so they stay up while the menu is
    // open.
    requireView().findViewById<AppCompatImageButton>(AppResources.Id.moreButton).setOnClickListener {
      if (requireView().findViewById<ScrollView>(AppResources.Id.morePopUp).visibility == View.VISIBLE) {
        hideAllPopUps()
      } else {
        updateParticipantsVisibility()
        requireView().findViewById<LinearLayout>(AppResources.Id.popUpContainer).visibility = View.VISIBLE
        requireView().findViewById<ScrollView>(AppResources.Id.morePopUp).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(AppResources.Id.audioSources).visibility = View.GONE
        videoController.showControlsIfVideoShown()

        // Runs after the menu becomes visible, because it chooses accessibility targets by child
        // visibility.
        scrollMoreMenuAccessibility()
      }
    }

    // Pause/Resume recording
    requireView().findViewById<TextView>(AppResources.Id.pauseResumeRecordingOption).setOnClickListener {
      // Check if we are pausing or resuming recording
      (requireView().findViewById<TextView>(AppResources.Id.pauseResumeRecordingOption)).run {
        // The tag is "pause" only after showPauseRecordingOption. Any other value, including
        // "resume" or a tag that was never set, leads to resumeRecording.
        if (tag == "pause") {
          CallRecordingManager.getInstance().pauseRecording()
        } else {
          CallRecordingManager.getInstance().resumeRecording()
        }
      }
      hideAllPopUps()
    }

    // Start/Stop recording
    requireView().findViewById<TextView>(AppResources.Id.startStopRecordingOption).setOnClickListener {
      // Check if we are starting or stopping recording
      (requireView().findViewById<TextView>(AppResources.Id.startStopRecordingOption)).run {
        // The tag is "stop" only after showStopRecordingOption. Any other value, such as "start"
        // or no tag, starts recording.
        if (tag == "stop") {
          CallRecordingManager.getInstance().stopRecording()
        } else {
          CallRecordingManager.getInstance().startRecording()
        }
      }
      hideAllPopUps()
    }

    // Dial Pad
    requireView().findViewById<TextView>(AppResources.Id.dialpadOption).setOnClickListener {
      // Each menu option below runs its action first and then closes the pop-ups.
      callController.showDialpadTab()
      hideAllPopUps()
    }

    // Transfer
    requireView().findViewById<TextView>(AppResources.Id.transferOption).setOnClickListener {
      openTransferList()
      hideAllPopUps()
    }

    // Conference
    requireView().findViewById<TextView>(AppResources.Id.conferenceOption).setOnClickListener {
      callController.requestSipConference()
      hideAllPopUps()
    }

    // New Call
    requireView().findViewById<TextView>(AppResources.Id.newCallOption).setOnClickListener {
      callController.requestNewSipCall()
      hideAllPopUps()
    }

    // Swap Camera
    requireView().findViewById<TextView>(AppResources.Id.swapCameraOption).setOnClickListener {
      callController.swapCamera()
      hideAllPopUps()
    }

    // audio video
    requireView().findViewById<TextView>(AppResources.Id.videoCallAudioOption).setOnClickListener {
      // Switches between Bluetooth and speaker. updateCallMenu labels this option with the route
      // it will switch to.
      if (callController.isAudioThroughBluetooth()) {
        callController.audioThroughSpeaker()
      } else {
        callController.audioThroughBluetooth()
      }
      hideAllPopUps()
    }

    // Room participants
    requireView().findViewById<TextView>(AppResources.Id.participantsOption).setOnClickListener {
      callController.showRoomParticipants()
      hideAllPopUps()
    }

    // move to cellular
    requireView().findViewById<TextView>(AppResources.Id.moveToCellularOption).setOnClickListener {
      showDirectTransferDialog()
      hideAllPopUps()
    }

    requireView().findViewById<TextView>(AppResources.Id.parkOption).setOnClickListener {
      // CallHelper needs an activity, so park is skipped when the fragment is not attached; the
      // pop-ups are closed either way.
      if (activity != null) {
        CallHelper(activity).handleCallPark()
      }
      hideAllPopUps()
    }

    requireView().findViewById<TextView>(AppResources.Id.swapOption).setOnClickListener {
      callController.swapCalls()
      hideAllPopUps()
    }

    requireView().findViewById<TextView>(AppResources.Id.mergeOption).setOnClickListener {
      callController.mergeCalls(activity)
      hideAllPopUps()
    }

    requireView().findViewById<TextView>(AppResources.Id.videoOption).setOnClickListener {
      // The tag "upgrade" is set by showUpgradeVideoOption. Any other tag, such as "downgrade",
      // removes video.
      if (requireView().findViewById<TextView>(AppResources.Id.videoOption).tag == "upgrade") {
        callController.addVideo()
      } else {
        callController.executeRemoveVideo()
      }
      hideAllPopUps()
    }
  }

  /**
   * Only a room call that is neither calling nor on hold changes the participants row, and it is
   * shown only once the room is joined. For every other call the row keeps the visibility
   * updateCallMenu gave it. With no current call the method returns at once.
   */
  private fun updateParticipantsVisibility() {
    val call = callController.currentCall ?: return

    if (view?.findViewById<TextView>(AppResources.Id.participantsOption) != null) {
      if (!call.isCalling() && !call.isOnHold() && call.isRoomCall()) {
        if (callController.hasJoinedRoom(call)) {
          requireView().findViewById<TextView>(AppResources.Id.participantsOption).visibility = View.VISIBLE
        } else {
          requireView().findViewById<TextView>(AppResources.Id.participantsOption).visibility = View.GONE
        }
      }
    }
  }

  /**
   * Closes both menus and, in video mode only, shows the controls again with the 2000 ms auto-hide
   * restarted.
   */
  private fun hideAllPopUps() {
    hideMoreMenus()
    videoController.refreshControls()
  }

  private fun showUpgradeVideoOption() {
    // The six show*Option helpers each set an icon, a label and a tag together. The click
    // listeners branch on the tag, so all three must be changed together.
    requireView().findViewById<TextView>(AppResources.Id.videoOption).setCompoundDrawablesWithIntrinsicBounds(AppResources.Drawable2.more_video, 0, 0, 0)
    requireView().findViewById<TextView>(AppResources.Id.videoOption).setText(AppResources.String.btn_call_to_video)
    requireView().findViewById<TextView>(AppResources.Id.videoOption).tag = "upgrade"
  }

  private fun showDowngradeVideoOption() {
    requireView().findViewById<TextView>(AppResources.Id.videoOption).setCompoundDrawablesWithIntrinsicBounds(AppResources.Drawable2.more_audio, 0, 0, 0)
    requireView().findViewById<TextView>(AppResources.Id.videoOption).setText(AppResources.String.btn_call_to_audio)
    requireView().findViewById<TextView>(AppResources.Id.videoOption).tag = "downgrade"
  }

  private fun showStopRecordingOption() {
    requireView().findViewById<TextView>(AppResources.Id.startStopRecordingOption).setCompoundDrawablesWithIntrinsicBounds(AppResources.Drawable2.more_record_stop, 0, 0, 0)
    requireView().findViewById<TextView>(AppResources.Id.startStopRecordingOption).setText(AppResources.String.btn_call_recording_stop)

    requireView().findViewById<TextView>(AppResources.Id.startStopRecordingOption).tag = "stop"
  }

  private fun showStartRecordingOption() {
    requireView().findViewById<TextView>(AppResources.Id.startStopRecordingOption).setCompoundDrawablesWithIntrinsicBounds(AppResources.Drawable2.more_record_start, 0, 0, 0)
    requireView().findViewById<TextView>(AppResources.Id.startStopRecordingOption).setText(AppResources.String.btn_call_recording_start)

    requireView().findViewById<TextView>(AppResources.Id.startStopRecordingOption).tag = "start"
  }

  private fun showPauseRecordingOption() {
    requireView().findViewById<TextView>(AppResources.Id.pauseResumeRecordingOption).setCompoundDrawablesWithIntrinsicBounds(AppResources.Drawable2.more_record_pause, 0, 0, 0)
    requireView().findViewById<TextView>(AppResources.Id.pauseResumeRecordingOption).setText(AppResources.String.btn_call_recording_pause)

    requireView().findViewById<TextView>(AppResources.Id.pauseResumeRecordingOption).tag = "pause"
  }

  private fun showResumeRecordingOption() {
    // In "on-demand" mode a paused recording is labelled with the start text, but the tag is still
    // "resume", so a tap calls resumeRecording.
    val stringRecordingText = if (CallRecordingManager.getInstance().recordingMode() == "on-demand") {
        AppResources.String.btn_call_recording_start
    } else {
        AppResources.String.btn_call_recording_resume
    }
    requireView().findViewById<TextView>(AppResources.Id.pauseResumeRecordingOption).setText(stringRecordingText)
    requireView().findViewById<TextView>(AppResources.Id.pauseResumeRecordingOption).setCompoundDrawablesWithIntrinsicBounds(AppResources.Drawable2.more_record_resume, 0, 0, 0)
    // Set the tag to resume state
    requireView().findViewById<TextView>(AppResources.Id.pauseResumeRecordingOption).tag = "resume"
  }

  /**
   * Builds a dialog with a phone-number field, prefilled with the user's own number, for moving
   * the call to a mobile number.
   */
  private fun showDirectTransferDialog() {
    val callSettings = CallSettings.getInstance()
    var ownNumber = callSettings.ownPhoneNumber
    // A number that begins with '1' gets a '+' prefix. For example "1234" becomes "+1234"; a null
    // or blank number is left as it is.
    if (!ownNumber.isNullOrBlank() && ownNumber!![0] == '1') {
      ownNumber = "+$ownNumber"
    }

    // Without an activity there is no context for building the dialog, so nothing is shown.
    val activityParent = activity ?: return
    if (!isDetached) {
      val editText = CallEditText(activityParent)
      editText.inputType = InputType.TYPE_CLASS_PHONE
      editText.setHint(AppResources.String.phonenumber)
      editText.setText(ownNumber)

      val layout = LinearLayout(activityParent)
      val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
      // The text field is inset by the large offset on the left and right and by the medium offset
      // at the bottom; there is no top inset.
      val viewOffsetMedium = DrawableUtils.getDimensionPixels(activityParent, AppResources.Dimen.viewOffsetMedium)
      val viewOffsetLarge = DrawableUtils.getDimensionPixels(activityParent, AppResources.Dimen.viewOffsetLarge)
      layout.setPadding(viewOffsetLarge, 0, viewOffsetLarge, viewOffsetMedium)
      layout.addView(editText, params)

      val transferDialogLocal = directTransferDialog

      // An earlier transfer-to-mobile dialog is closed through the controller before a new one is
      // built, so at most one is tracked.
      transferDialogLocal?.let { CallController.getInstance().dismissDialogWithProximityChange(it) }

      val builder = CallDialog.Builder(activityParent)
          .setTitle(AppResources.String.text_transfer_to_mobile)
          .setMessage(AppResources.String.text_call_will_be_transferred_to)
          .setView(layout)
          .setCancelable(true)
      builder.setPositiveButton(AppResources.String.transfer
        ) { dialog, _ ->
          focusAndShowKeyboard(editText)
          CallController.getInstance().dismissDialogWithProximityChange(dialog)
          // An empty entry starts no transfer, but the dialog is still dismissed. A leading '1'
          // gets the same '+' prefix as the prefill: "1222" becomes "+1222", while "+1222" and
          // "0222" are sent unchanged.
          val text = editText.text?.toString()
          text?.let {
            var sanitized = it
            if (sanitized.isNotEmpty()) {
              if (sanitized[0] == '1') sanitized = "+$sanitized"
              callController.startDirectTransfer(activityParent, sanitized)
            }
          }
        }
      .setNegativeButton(AppResources.String.call_cancel) { dialog: DialogInterface, _ ->
          focusAndShowKeyboard(editText)
          CallController.getInstance().dismissDialogWithProximityChange(dialog)
        }
      val createdDialog: CallDialog = builder.create()
      // The cancel listener covers back presses, because the builder made the dialog cancelable.
      // It runs the same focus-and-dismiss steps as the negative button.
      createdDialog.setOnCancelListener { dialog ->
        focusAndShowKeyboard(editText)
        CallController.getInstance().dismissDialogWithProximityChange(dialog)
      }
      // Showing goes through the controller, matching the dismissals, which also go through
      // dismissDialogWithProximityChange.
      CallController.getInstance().showDialogWithProximityChange(createdDialog)
      directTransferDialog = createdDialog
      // The keyboard is requested with SHOW_FORCED right after the dialog is shown, so the number
      // can be typed at once.
      showSoftInput(editText)
    }
  }

  /**
   * With no background call, this goes straight to requestSipTransfer. With one, it offers a
   * choice list whose OptionItem values identify the actions: 0 transfers to the background call
   * and 1 transfers to a new call.
   */
  private fun openTransferList() {
    if (callController.hasBackgroundCalls()) {
      val items: ArrayList<OptionItem> = ArrayList()

      // transfer to background call
      val transferToBackgroundCallString: String = try {
        // The display-name lookup is wrapped in try/catch. On any exception the label uses the
        // transfer_to_user string without the name argument.
        val calleeName: String = callController.getDisplayName(callController.backgroundCall)
        getString(AppResources.String.transfer_to_user, calleeName)
      } catch (e: Exception) {
        getString(AppResources.String.transfer_to_user)
      }
      // Option 0 is offered only when the background call is neither a room call nor a conference,
      // so the list has one or two entries.
      if (!callController.backgroundCall.isRoomCall && !callController.backgroundCall.isConference) {
        items.add(OptionItem(transferToBackgroundCallString, 0))
      }

      // transfer to new call
      items.add(OptionItem(getString(AppResources.String.transfer_to_new), 1))

      // The list uses a 1-pixel divider drawn from the CallSeparators colour, and a cache hint
      // matching the content background.
      val adapter = OptionAdapter(activity, items)
      val listView = ListView(requireActivity())
      listView.setDivider(ContextCompat.getDrawable(requireContext(), AppResources.Color.CallSeparators))
      listView.dividerHeight = 1
      listView.setCacheColorHint(ContextCompat.getColor(requireContext(), AppResources.Color.CallContentBackground))
      listView.adapter = adapter
      val builder = CallDialog.Builder(requireActivity())
      builder.setTitle(AppResources.String.transfer)
          .setView(listView)
          .setCancelable(true)
          .setCanceledOnTouchOutside(true)

      val existing = transferDialog

      // Any earlier transfer dialog is closed before a new one is created, keeping at most one in
      // transferDialog.
      existing?.let { CallController.getInstance().dismissDialogWithProximityChange(it) }

      val dialog = builder.create()
      listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
          dialog?.let { CallController.getInstance().dismissDialogWithProximityChange(it) }
          // The branch is on option.value, not on position, because option 0 can be missing. With
          // one entry, position 0 holds value 1.
          val option = adapter.getOption(position)!!
          when (option.value) {
            0 -> callController.startTransferToBackgroundCall(activity)
            1 -> callController.requestSipTransfer()
          }
        }
      // Cancelling, by back press or a touch outside, closes the dialog through the controller's
      // dismiss path.
      dialog.setOnCancelListener { cancelledDialog ->
        CallController.getInstance().dismissDialogWithProximityChange(cancelledDialog)
      }
      CallController.getInstance().showDialogWithProximityChange(dialog)
      transferDialog = dialog
    } else {
      callController.requestSipTransfer()
    }
  }

  /**
   * Only matters in video mode: VideoController redoes padding, system UI and the local preview
   * layout for the new orientation.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    videoController.onOrientationChanged()
  }

  override fun onHiddenChanged(hidden: Boolean) {
    // Hiding the fragment makes the local preview INVISIBLE and showing it makes it VISIBLE again;
    // this does nothing when video is not shown.
    videoController.setLocalVideoHidden(hidden)
    super.onHiddenChanged(hidden)
  }

  override fun onDestroyView() {
    // Video is stopped first, while the view still exists. On the UI thread runOnUiThread runs its
    // action immediately, so stopVideo2 can still use requireView().
    videoController.stopVideo2()
    requireView().findViewById<ConstraintLayout>(AppResources.Id.voiceViews).viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    // Unregisters so controller callbacks stop reaching this fragment once its view is gone.
    callController.setFragmentListener(null)
    super.onDestroyView()
  }

  fun isOnHold(): Boolean {
    // Returns false when there is no current call.
    return callController.currentCall?.isOnHold ?: false
  }

  /**
   * Owns video-mode layout. showVideo2 and stopVideo2 switch between voice and video screens.
   * Layout and aspect-ratio callbacks resize and place the draggable local preview. The show/hide
   * helpers manage the controls' auto-hide timer and the system bars. Most public methods return
   * early unless videoShown is true.
   */
  private inner class VideoController : VideoViewsAspectRatioListener {
    /**
     * The gate for video mode. Only showVideo2 and stopVideo2 flip it in this file, and each does
     * nothing if it already has the target value.
     */
    private var videoShown = false
    /**
     * Width divided by height of the local preview. This default is used until
     * setLocalVideoViewAspectRatio supplies a value.
     */
    private var aspectRatio: Double = 1.2222222
    /**
     * -1 means the size is unknown; updateLocalVideoLayout does nothing until both values are set.
     */
    private var viewWidth = -1
    private var viewHeight = -1
    /**
     * One listener is shared by every showVideo2 call; updateLocalVideoLayout sets its drag
     * bounds.
     */
    private val dragListener = DragListener()

    fun getDragListener(): DragListener {
      return this.dragListener
    }

    val isVideoShown: Boolean
      get() = videoShown

    fun setVideoShown(videoShown: Boolean) {
      this.videoShown = videoShown
    }

    fun hideVideoViews() {
      requireView().findViewById<RelativeLayout>(AppResources.Id.videoViews).visibility = View.GONE
      requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).visibility = View.GONE
      requireView().findViewById<RelativeLayout>(AppResources.Id.remoteVideoView).visibility = View.GONE
    }

    /**
     * Switches from the voice screen to the video screen once: it sets visibility, attaches the
     * click, touch and system-UI listeners, registers for layout changes and aspect-ratio
     * callbacks, then records the view size and places the local preview.
     */
    fun showVideo2() {
      Logger.debug(TAG, "[call-fragment] showVideo()")
      activity?.runOnUiThread {
        if (activity != null && !isDetached) {
          if (!videoShown) {
            videoShown = true
            hideMoreMenus()
            requireView().findViewById<ConstraintLayout>(AppResources.Id.voiceViews).visibility = View.GONE
            requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(AppResources.Id.videoViews).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(AppResources.Id.videoViews).setOnClickListener { showControlsThenHide() }
            requireView().findViewById<RelativeLayout>(AppResources.Id.remoteVideoView).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).setOnTouchListener(dragListener)
            // The local preview's click shows the controls only while no remote video is
            // available; otherwise this handler does nothing.
            requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).setOnClickListener {
              val call = callController.currentCall ?: return@setOnClickListener
              if (!call.isRemoteVideoAvailable) {
                showControlsThenHide()
              }
            }
            view?.addOnLayoutChangeListener(layoutChangeListener)
            sipCallManager.addVideoViewsAspectRatioListener(this)
            // When the FULLSCREEN flag is cleared, which means the system bars came back, the
            // controls are shown with the auto-hide timer, unless the call is on hold.
            requireView().findViewById<RelativeLayout>(AppResources.Id.videoViews).setOnSystemUiVisibilityChangeListener {
              visibility: Int ->
              if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                if (!isOnHold()) {
                  showControlsThenHide()
                }
              }
            }
            applyOrientationPadding()
            showControlsThenHide()
            // The size is read from the fragment root. It is -1 only when there is no view, which
            // makes updateLocalVideoLayout skip.
            viewWidth = view?.width ?: -1
            viewHeight = view?.height ?: -1
            val call = callController.currentCall ?: return@runOnUiThread
            updateLocalVideoLayout(call.isRemoteVideoAvailable)
          }
        }
      }
    }

    /**
     * Reverses showVideo2: restores the voice screen, detaches the listeners, clears callViews
     * padding, shows the controls with no auto-hide and stops the aspect-ratio updates.
     */
    fun stopVideo2() {
      Logger.debug(TAG, "[call-fragment] stopVideo()")
      activity?.runOnUiThread {
        if (activity != null && !isDetached) {
          if (videoShown) {
            videoShown = false
            requireView().findViewById<ConstraintLayout>(AppResources.Id.voiceViews).visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(AppResources.Id.videoViews).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(AppResources.Id.videoViews).setOnClickListener(null)
            requireView().findViewById<RelativeLayout>(AppResources.Id.remoteVideoView).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).setOnTouchListener(null)
            requireView().findViewById<RelativeLayout>(AppResources.Id.videoViews).setOnSystemUiVisibilityChangeListener(null)
            requireView().findViewById<ConstraintLayout>(AppResources.Id.callViews).setPadding(0, 0, 0, 0)
            showControlsNoAutoHide()
            view?.removeOnLayoutChangeListener(layoutChangeListener)
            sipCallManager.stopVideoViewsAspectRatio()
          }
        }
      }
    }

    /**
     * Used while calling: the video screen is shown with the controls fixed on; outside video mode
     * it does nothing.
     */
    fun showVideoLayout() {
      if (!videoShown) return
      requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).visibility = View.GONE
      requireView().findViewById<RelativeLayout>(AppResources.Id.videoViews).visibility = View.VISIBLE
      requireView().findViewById<ConstraintLayout>(AppResources.Id.voiceViews).visibility = View.GONE
      showControlsNoAutoHide()
    }

    /**
     * Used while on hold. videoViews is made INVISIBLE rather than GONE, so it keeps its place in
     * the layout while voiceViews is shown.
     */
    fun showVoiceLayout() {
      if (!videoShown) return
      requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).visibility = View.GONE
      requireView().findViewById<RelativeLayout>(AppResources.Id.videoViews).visibility = View.INVISIBLE
      requireView().findViewById<ConstraintLayout>(AppResources.Id.voiceViews).visibility = View.VISIBLE
      showControlsNoAutoHide()
    }

    /**
     * Used for an active call: the video screen is shown and the controls hide after 2000 ms.
     */
    fun showVideoLayoutAutoHide() {
      if (!videoShown) return
      requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).visibility = View.GONE
      requireView().findViewById<RelativeLayout>(AppResources.Id.videoViews).visibility = View.VISIBLE
      requireView().findViewById<ConstraintLayout>(AppResources.Id.voiceViews).visibility = View.GONE
      scheduleHide()
    }

    fun setLocalVideoHidden(hidden: Boolean) {
      if (!videoShown) return
      if (hidden) {
        requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).visibility = View.INVISIBLE
      } else {
        requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).visibility = View.VISIBLE
      }
    }

    /**
     * After rotation, padding and system UI follow the new orientation. The preview is re-placed
     * from the stored size, which layoutChangeListener updates when the root view's bounds change.
     */
    fun onOrientationChanged() {
      if (!videoShown) return
      applyOrientationPadding()
      showSystemUi()
      val call = callController.currentCall ?: return
      updateLocalVideoLayout(call.isRemoteVideoAvailable)
    }

    fun showControlsIfVideoShown() {
      if (!videoShown) return
      showControlsNoAutoHide()
    }

    fun refreshControls() {
      if (!videoShown) return
      showControlsThenHide()
    }

    /**
     * In landscape the padding and fitsSystemWindows are cleared so video fills the screen; in
     * portrait fitsSystemWindows is restored and the system pads again.
     */
    private fun applyOrientationPadding() {
      val isLandscape = activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
      if (isLandscape) {
        requireView().findViewById<ConstraintLayout>(AppResources.Id.callViews).setPadding(0, 0, 0, 0)
        requireView().findViewById<ConstraintLayout>(AppResources.Id.callViews).fitsSystemWindows = false
      } else {
        requireView().findViewById<ConstraintLayout>(AppResources.Id.callViews).fitsSystemWindows = true
      }
    }

    /**
     * With remote video, the local preview becomes a third of the short side. In landscape
     * 1920x1080 with ratio 1.5 it is 540x360; maxX=1380, maxY=720, so x=1380-135=1245 and
     * y=720-540=180. In portrait 1080x1920 it is 360x240; maxX=720, maxY=1680, so x=630 and
     * y=1320. Without remote video, the preview fills its parent at (0,0).
     */
    private fun updateLocalVideoLayout(hasRemoteVideo: Boolean) {
      activity?.runOnUiThread {
        if (activity != null && !isDetached) {
          Logger.debug(TAG, "[surfaces] hasRemoteVideo $hasRemoteVideo width: $viewWidth height: $viewHeight")
          if (view == null) return@runOnUiThread

          // Nothing is placed while the preview is hidden or the size is unknown.
          if (requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).visibility != View.VISIBLE) return@runOnUiThread
          if (viewHeight == -1 || viewWidth == -1) return@runOnUiThread

          if (hasRemoteVideo) {
            val isLandscape = viewHeight <= viewWidth
            val params: ViewGroup.LayoutParams = requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).layoutParams
            if (isLandscape) {
              params.height = viewHeight / 3
              params.width = (params.height * aspectRatio).toInt()
              requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).layoutParams = params
            } else {
              params.width = viewWidth / 3
              params.height = (params.width / aspectRatio).toInt()
              requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).layoutParams = params
            }
            Logger.debug(TAG, "[surfaces] setViewsPosition width: ${params.width} height: ${params.height} isLandscape $isLandscape")
            var backgroundViewHeight = 0
            if (requireView().findViewById<RelativeLayout>(AppResources.Id.backgroundCallView).visibility == View.VISIBLE) {
              backgroundViewHeight = requireView().findViewById<RelativeLayout>(AppResources.Id.backgroundCallView).height
            }
            val maxX = viewWidth - params.width
            // The height of a visible background-call banner is subtracted twice from the vertical
            // drag limit.
            val maxY = viewHeight - params.height - backgroundViewHeight * 2
            dragListener.setBounds(0, maxX, 0, maxY)
            requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).x = (maxX - params.width * .25).toFloat()
            requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).y = (maxY - (params.height * 1.5)).toFloat()
            requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).invalidate()
          } else {
            // -1 by -1 is MATCH_PARENT on both axes, so the local video covers the whole video
            // area.
            requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).layoutParams = RelativeLayout.LayoutParams(-1, -1)
            requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).x = 0f
            requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).y = 0f
            requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).invalidate()
          }
          requireView().findViewById<RelativeLayout>(AppResources.Id.videoViews).requestLayout()
          Thread {
              Thread.sleep(200)
              // This runs off the UI thread; a view destroyed during the 200 ms wait ends it.
              val root = view ?: return@Thread
              // After 200 ms the preview and remote views are handed to sipCallManager together
              // with a click handler that shows the controls. This runs on the worker thread, not
              // the UI thread.
              sipCallManager.addVideoViewsAspectRatio(root.findViewById(AppResources.Id.localVideoView), root.findViewById(AppResources.Id.remoteVideoView), View.OnClickListener { showControlsThenHide() })
            }.start()
        }
      }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * hideControlsRunnable runs on that thread.
     */
    private val handler = Handler()
    private val hideControlsRunnable = Runnable {
        hideControlsThenShow()
      }

    /**
     * The size is refreshed and the preview re-placed only when one of the four edges actually
     * moved.
     */
    private val layoutChangeListener = View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        if (top != oldTop || right != oldRight || bottom != oldBottom || left != oldLeft) {
          Logger.debug(TAG, "[surfaces] onLayoutChangeListener left $left oldLeft $oldLeft top $top oldTop $oldTop right $right oldRight $oldRight bottom $bottom oldBottom $oldBottom")
          viewWidth = view.width
          viewHeight = view.height
          val call = callController.currentCall ?: return@OnLayoutChangeListener
          updateLocalVideoLayout(call.isRemoteVideoAvailable)
        }
      }

    /**
     * Cancelling first means repeated taps restart the single 2000 ms timer instead of stacking
     * several hides.
     */
    private fun scheduleHide() {
      cancelHide()
      handler.postDelayed(hideControlsRunnable, 2000)
    }

    private fun cancelHide() {
      handler.removeCallbacks(hideControlsRunnable)
    }

    /**
     * Used for taps: controls appear and hide again after 2000 ms.
     */
    private fun showControlsThenHide() {
      showControls()
      scheduleHide()
    }

    /**
     * Used for menus and layout switches: pending hides are cancelled so the controls stay
     * visible.
     */
    private fun showControlsNoAutoHide() {
      cancelHide()
      showControls()
    }

    /**
     * Hides the controls for full-screen video. While a background-call banner is visible, the
     * toolbar, call bar and number stay visible. The button row is always hidden, and the mute
     * indicator is shown only for a muted call. It then updates the system bars and closes any
     * menus.
     */
    private fun hideControlsThenShow() {
      if (requireView().findViewById<RelativeLayout>(AppResources.Id.backgroundCallView).visibility == View.VISIBLE) {
        requireView().findViewById<Toolbar>(AppResources.Id.toolbar).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(AppResources.Id.callBar).visibility = View.VISIBLE
        requireView().findViewById<TextView>(AppResources.Id.phoneNumber).visibility = View.VISIBLE
      } else {
        requireView().findViewById<Toolbar>(AppResources.Id.toolbar).visibility = View.INVISIBLE
        requireView().findViewById<ConstraintLayout>(AppResources.Id.callBar).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(AppResources.Id.phoneNumber).visibility = View.INVISIBLE
      }
      requireView().findViewById<LinearLayout>(AppResources.Id.buttonsRow).visibility = View.INVISIBLE
      requireView().findViewById<ImageView>(AppResources.Id.videoMuteLightView).visibility = if (callController.currentCall?.isMuted == true) View.VISIBLE else View.GONE
      showSystemUi()
      hideMoreMenus()
    }

    private fun showControls() {
      (requireView().findViewById<Toolbar>(AppResources.Id.toolbar)).run { visibility = View.VISIBLE }
      (requireView().findViewById<ConstraintLayout>(AppResources.Id.callBar)).run { visibility = View.VISIBLE }
      (requireView().findViewById<TextView>(AppResources.Id.phoneNumber)).run { visibility = View.VISIBLE }
      (requireView().findViewById<LinearLayout>(AppResources.Id.buttonsRow)).run { visibility = View.VISIBLE }
      (requireView().findViewById<ImageView>(AppResources.Id.videoMuteLightView)).run { visibility = View.GONE }
      // Runs after the toolbar is made visible, because showSystemUi decides between showing and
      // hiding the bars from the toolbar's visibility.
      showSystemUi()
    }

    /**
     * Does nothing when immersive mode is disabled. In portrait with the toolbar visible the
     * system bars are shown; in landscape, or with the toolbar hidden, the immersive flags are
     * applied.
     */
    private fun showSystemUi() {
      if (DrawableUtils.isImmersiveModeDisabled(context)) return
      activity?.runOnUiThread {
        if (activity != null && !isDetached) {
          val isLandscape = activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
          if (!isLandscape && requireView().findViewById<Toolbar>(AppResources.Id.toolbar).visibility == View.VISIBLE) {
            showSystemUiNow()
          } else {
            hideSystemUi()
          }
        }
      }
    }

    private fun hideSystemUi() {
      // The bars are hidden in IMMERSIVE mode, so a swipe brings them back; showVideo2's system-UI
      // listener sees the FULLSCREEN flag clear.
      requireView().findViewById<RelativeLayout>(AppResources.Id.videoViews).systemUiVisibility =
          (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              or View.SYSTEM_UI_FLAG_FULLSCREEN
              or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    private fun showSystemUiNow() {
      // The layout flags are kept and the hide flags dropped, so the bars show without the content
      // moving.
      requireView().findViewById<RelativeLayout>(AppResources.Id.videoViews).systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    override fun setLocalVideoViewAspectRatio(aspectRatio: Float) {
      // An unchanged ratio returns before any thread hop, so repeated reports cause no relayout.
      // The comparison uses the Float widened to Double.
      if (this@VideoController.aspectRatio == aspectRatio.toDouble()) return

      activity?.runOnUiThread {
        if (activity != null && !isDetached) {
          Logger.debug(TAG, "[surfaces] setLocalSurfaceAspectRatio $aspectRatio")
          // A new local ratio also makes the preview VISIBLE, which updateLocalVideoLayout
          // requires before it does anything.
          requireView().findViewById<RelativeLayout>(AppResources.Id.localVideoView).visibility = View.VISIBLE
          this@VideoController.aspectRatio = aspectRatio.toDouble()
          val call = callController.currentCall ?: return@runOnUiThread
          updateLocalVideoLayout(call.isRemoteVideoAvailable)
        }
      }
    }

    /**
     * The remote ratio value is not used; the callback only marks remote video as available and
     * re-places the preview as a small overlay.
     */
    override fun setRemoteVideoViewAspectRatio(aspectRatio: Float) {
      val call = callController.currentCall ?: return
      call.isRemoteVideoAvailable = true
      updateLocalVideoLayout(true)
    }

    override fun onRemoteVideoStarted() {
      val call = callController.currentCall ?: return
      call.isRemoteVideoAvailable = true
      updateLocalVideoLayout(true)
    }

    /**
     * Without remote video, the local preview goes back to filling the video area.
     */
    override fun onRemoteVideoStopped() {
      val call = callController.currentCall ?: return
      call.isRemoteVideoAvailable = false
      updateLocalVideoLayout(false)
    }

    /**
     * Moves the view by raw screen-coordinate deltas. Each axis moves only when the new position
     * stays strictly inside (min, max); otherwise that axis stays put for that event. For example,
     * with maxX 720, x 700 and dx 30, the result 730 is rejected and x does not change.
     */
    inner class DragListener : View.OnTouchListener {
      private var minX = 0
      private var maxX = 0
      private var minY = 0
      private var maxY = 0

      // The active pointer is the one currently moving our object.
      private var activePointerId = MotionEvent.INVALID_POINTER_ID
      /**
       * The last raw position; each ACTION_MOVE measures its delta from here.
       */
      private var mLastTouchX = 0f
      private var mLastTouchY = 0f

      override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
          MotionEvent.ACTION_DOWN -> {
            val x = event.rawX
            val y = event.rawY
            mLastTouchX = x
            mLastTouchY = y

            // Save the ID of this pointer.
            activePointerId = event.getPointerId(0)
          }

          MotionEvent.ACTION_MOVE -> {
            // Prevent the parent from intercepting the touch event.
            v.parent.requestDisallowInterceptTouchEvent(true)
            // rawX and rawY are screen coordinates, so the view's own movement does not affect the
            // delta.
            val x = event.rawX
            val y = event.rawY
            // Calculate the distance moved.
            val dx = x - mLastTouchX
            // Each axis is checked and moved on its own, so a diagonal drag that hits one edge
            // still slides along the other axis.
            val dy = y - mLastTouchY
            val offsetX = v.x + dx
            val offsetY = v.y + dy
            if (offsetX > minX && offsetX < maxX) {
              v.x += dx
            }
            if (offsetY > minY && offsetY < maxY) {
              v.y += dy
            }
            v.invalidate()
            // Remember this touch position for the next move event.
            mLastTouchX = x
            mLastTouchY = y
          }

          MotionEvent.ACTION_CANCEL -> {
            // Allow the parent to intercept the touch event.
            v.parent.requestDisallowInterceptTouchEvent(false)
            // A cancelled gesture performs no click.
            activePointerId = MotionEvent.INVALID_POINTER_ID
          }

          MotionEvent.ACTION_UP -> {
            // Allow the parent to intercept the touch event.
            v.parent.requestDisallowInterceptTouchEvent(false)
            activePointerId = MotionEvent.INVALID_POINTER_ID
            // Every event is consumed by returning true, so a click is delivered here on
            // ACTION_UP, even after a drag.
            v.performClick()
          }

          MotionEvent.ACTION_POINTER_UP -> {
            val pointerIndex = event.actionIndex
            val pointerId = event.getPointerId(pointerIndex)

            // If the active pointer is released, pick another active pointer.
            if (pointerId == activePointerId) {
              // With two pointers, the other index is 0 or 1. The base is reset so the next move
              // does not jump by the gap between fingers.
              val nextId = if (pointerIndex == 0) 1 else 0
              // Reset the base for the incremental changes of the next ACTION_MOVE.
              mLastTouchX = event.rawX
              mLastTouchY = event.rawY
              activePointerId = event.getPointerId(nextId)
            }
          }
        }
        return true
      }

      /**
       * Set by updateLocalVideoLayout to 0..maxX and 0..maxY; until then all four are 0, so no
       * move passes the strict checks.
       */
      fun setBounds(minX: Int, maxX: Int, minY: Int, maxY: Int) {
        this.minX = minX
        this.maxX = maxX
        this.minY = minY
        this.maxY = maxY
      }
    }
  }

  /**
   * Uses the nullable view, so a tick that arrives after the view is gone changes nothing.
   */
  override fun updateTimer(time: String) {
    activity?.runOnUiThread {
      if (activity != null && !isDetached) {
        view?.findViewById<TextView>(AppResources.Id.timer)?.text = time
      }
    }
  }

  /**
   * 0 means low and also shows the poor-connection banner, 1 means medium and 2 means high; other
   * values leave the icon and banner unchanged.
   */
  override fun updateCallQuality(callQuality: Int) {
    activity?.runOnUiThread {
      if (activity != null && !isDetached) {
        when (callQuality) {
          0 -> {
            requireView().findViewById<ImageView>(AppResources.Id.qualityIcon).setImageResource(AppResources.Drawable2.call_strength_low)
            requireView().findViewById<ImageView>(AppResources.Id.qualityIcon).contentDescription = getString(AppResources.String.accessibility_call_quality_low)
            (requireView().findViewById<TextView>(AppResources.Id.poorConnectionView)).run { visibility = View.VISIBLE }
          }

          1 -> {
            requireView().findViewById<ImageView>(AppResources.Id.qualityIcon).setImageResource(AppResources.Drawable2.call_strength_medium)
            requireView().findViewById<ImageView>(AppResources.Id.qualityIcon).contentDescription = getString(AppResources.String.accessibility_call_quality_medium)
            (requireView().findViewById<TextView>(AppResources.Id.poorConnectionView)).run { visibility = View.GONE }
          }

          2 -> {
            requireView().findViewById<ImageView>(AppResources.Id.qualityIcon).setImageResource(AppResources.Drawable2.call_strength_high)
            requireView().findViewById<ImageView>(AppResources.Id.qualityIcon).contentDescription = getString(AppResources.String.accessibility_call_quality_high)
            (requireView().findViewById<TextView>(AppResources.Id.poorConnectionView)).run { visibility = View.GONE }
          }
        }
      }
    }
  }

  /**
   * Asks whether to accept the other side's switch to video. The dialog cannot be cancelled, so
   * one of the two buttons must be pressed. Any earlier accept dialog is dismissed before this one
   * is created.
   */
  override fun createVideoAcceptDialog(call: Call, videoUpgradeListener: VideoUpgradeListener) {
    Logger.debug(TAG, "[call-fragment] createVideoAcceptDialog() ${call.id}")
    activity?.runOnUiThread {
      if (activity != null && !isDetached) {
        val builder = CallDialog.Builder(requireActivity())
        // The message names the caller through DrawableUtils.getContactIdentity(call.displayName).
        builder.setTitle(getString(AppResources.String.upgradetovideo_title))
            .setMessage(getString(AppResources.String.upgradetovideo, DrawableUtils.getContactIdentity(call.displayName)))
            .setCancelable(false)
            .setPositiveButton(AppResources.String.accept) { dialog: DialogInterface, _ ->
          videoController.showVideo2()
          // On accept, video is shown before the listener and controller are told, and the UI is
          // refreshed in between.
          videoUpgradeListener.onAccepted()
          updateUI()
          callController.acceptVideoUpgrade()
          dialog.dismiss()
        }
            .setNegativeButton(AppResources.String.decline) { dialog: DialogInterface, _ ->
          videoUpgradeListener.onDeclined()
          // If the call no longer exists the dialog is only dismissed; otherwise the UI is
          // refreshed first.
          if (callController.getCall(call.id) == null) {
            dialog.dismiss()
          } else {
            updateUI()
            dialog.dismiss()
          }
        }

        removeVideoAcceptDialog()
        videoAcceptDialog = builder.create()
        videoAcceptDialog!!.show()
      }
    }
  }

  /**
   * Dismissing and clearing the field means a later call does nothing more.
   */
  override fun removeVideoAcceptDialog() {
    videoAcceptDialog?.dismiss()
    videoAcceptDialog = null
  }

  /**
   * Refreshes the whole screen from the current call, on the UI thread and only while attached.
   * With no current call nothing changes. During handover only the name, number, banner, avatar
   * and reconnecting state are updated, and the rest is skipped. adjustAvatarSize runs last
   * because the visible content may have changed.
   */
  override fun updateUI() {
    activity?.runOnUiThread {
      if (activity != null && !isDetached) {
        val call = callController.currentCall ?: return@runOnUiThread

        requireView().findViewById<TextView>(AppResources.Id.displayName).text = callController.getDisplayName(call)
        requireView().findViewById<TextView>(AppResources.Id.phoneNumber).text = callController.getDisplayNumber(call)
        updateBackgroundCallView()
        avatarLoader.updateAvatar(call, requireView().findViewById(AppResources.Id.avatar))

        if (callController.isInHandover()) {
          showReconnectingState()
          return@runOnUiThread
        }
        (requireView().findViewById<TextView>(AppResources.Id.reconnectingPopUp)).run { visibility = View.GONE }
        // Reached only outside handover, after the reconnecting pop-up has been hidden.
        updateRecordingIcon()

        updateVideoViews(call)
        updateCompleteTransferButton(call)
        updateCallState(call)
        // Only calls marked isFAC are checked against the park and retrieve codes.
        if (call.isFAC) checkFeatureAccessCode(call)
        adjustAvatarSize()
      }
    }
  }

  /**
   * The icon shows when recording is enabled and is either paused or active; isSelected separates
   * active (true) from paused (false). Otherwise it is INVISIBLE and keeps its space.
   */
  private fun updateRecordingIcon() {
    if (CallRecordingManager.getInstance().isRecordingEnabled) {
      if (CallRecordingManager.getInstance().isPaused) {
        (requireView().findViewById<ImageView>(AppResources.Id.recordingIcon)).run {
          // A paused recording gets an empty content description.
          isSelected = false
          visibility = View.VISIBLE
          contentDescription = ""
        }
      } else if (CallRecordingManager.getInstance().isActive) {
        (requireView().findViewById<ImageView>(AppResources.Id.recordingIcon)).run {
          isSelected = true
          visibility = View.VISIBLE
          contentDescription = getString(AppResources.String.accessibility_callrecording_recording)
        }
      } else {
        (requireView().findViewById<ImageView>(AppResources.Id.recordingIcon)).run { visibility = View.INVISIBLE }
      }
    } else {
      (requireView().findViewById<ImageView>(AppResources.Id.recordingIcon)).run { visibility = View.INVISIBLE }
    }
  }

  /**
   * Opens the dialpad tab when the dialed number, passed through getContactIdentity, equals the
   * park code or the retrieve code. The park code is checked first and returns on a match.
   */
  private fun checkFeatureAccessCode(call: Call) {
    val facCallPark = callController.facCallPark
    if (facCallPark != null) {
      val cleanNumber = DrawableUtils.getContactIdentity(call.originalDialedNumber)
      if (facCallPark.contentEquals(cleanNumber)) {
        callController.showDialpadTab()
        return
      }
    }
    // Reached when there is no park code or it does not match.
    val facCallRetrieve =
      callController.facCallRetrieve

    if (facCallRetrieve != null) {
      val cleanNumber = DrawableUtils.getContactIdentity(call.originalDialedNumber)
      if (facCallRetrieve.contentEquals(cleanNumber)) {
        callController.showDialpadTab()
      }
    }
  }

  /**
   * Sets up one of three states. isCalling() is checked first, so it wins over hold. On hold, the
   * menu is reduced by resetMenuOptions; when active, the full updateCallMenu runs. The mute
   * state, hold and mute descriptions, and audio button are then set for every state.
   */
  private fun updateCallState(call: Call) {
    if (call.isCalling()) {
      requireView().findViewById<ImageView>(AppResources.Id.qualityIcon).visibility = View.GONE
      requireView().findViewById<ImageView>(AppResources.Id.holdIcon).visibility = View.INVISIBLE
      (requireView().findViewById<AppCompatImageButton>(AppResources.Id.holdButton)).run { visibility = View.GONE }
      (requireView().findViewById<AppCompatImageButton>(AppResources.Id.muteButton)).run { visibility = View.GONE }
      (requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton)).run { visibility = View.VISIBLE }
      (requireView().findViewById<AppCompatImageButton>(AppResources.Id.moreButton)).run { visibility = View.GONE }
      (requireView().findViewById<TextView>(AppResources.Id.message)).run { visibility = View.VISIBLE }
      // While calling, there is no quality, hold, mute or more control; only the audio button and
      // the "calling" message remain.
      requireView().findViewById<TextView>(AppResources.Id.message).setText(AppResources.String.call_calling)
      (requireView().findViewById<TextView>(AppResources.Id.timer)).run { visibility = View.GONE }
      videoController.showVideoLayout()
    } else if (call.isOnHold) {
      requireView().findViewById<ImageView>(AppResources.Id.qualityIcon).visibility = View.GONE
      requireView().findViewById<ImageView>(AppResources.Id.holdIcon).visibility = View.VISIBLE
      // On a remote hold the hold button is hidden and the message is shown. On a local hold the
      // hold button stays, selected, so the user can resume.
      if (call.isRemoteHold) {
        (requireView().findViewById<TextView>(AppResources.Id.message)).run { visibility = View.VISIBLE }
        requireView().findViewById<TextView>(AppResources.Id.message).setText(AppResources.String.call_on_hold)
        (requireView().findViewById<AppCompatImageButton>(AppResources.Id.holdButton)).run { visibility = View.GONE }
      } else {
        (requireView().findViewById<TextView>(AppResources.Id.message)).run { visibility = View.INVISIBLE }
        (requireView().findViewById<AppCompatImageButton>(AppResources.Id.holdButton)).run { visibility = View.VISIBLE }
        requireView().findViewById<AppCompatImageButton>(AppResources.Id.holdButton).isSelected = true
      }
      (requireView().findViewById<AppCompatImageButton>(AppResources.Id.muteButton)).run { visibility = View.GONE }
      (requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton)).run { visibility = View.GONE }
      (requireView().findViewById<TextView>(AppResources.Id.timer)).run { visibility = View.GONE }

      resetMenuOptions()

      // The voice layout stays on during hold even in a video call, with the video views
      // INVISIBLE.
      videoController.showVoiceLayout()
    } else { // active,accepted
      // The active branch covers every call that is neither calling nor on hold.
      requireView().findViewById<ImageView>(AppResources.Id.qualityIcon).visibility = View.VISIBLE
      requireView().findViewById<ImageView>(AppResources.Id.holdIcon).visibility = View.INVISIBLE
      (requireView().findViewById<AppCompatImageButton>(AppResources.Id.holdButton)).run { visibility = View.VISIBLE }
      requireView().findViewById<AppCompatImageButton>(AppResources.Id.holdButton).isSelected = false
      (requireView().findViewById<AppCompatImageButton>(AppResources.Id.muteButton)).run { visibility = View.VISIBLE }
      (requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton)).run { visibility = View.VISIBLE }
      (requireView().findViewById<AppCompatImageButton>(AppResources.Id.moreButton)).run { visibility = View.VISIBLE }
      (requireView().findViewById<TextView>(AppResources.Id.timer)).run { visibility = View.VISIBLE }
      (requireView().findViewById<TextView>(AppResources.Id.message)).run { visibility = View.GONE }

      updateCallMenu(call)

      // Active video calls start with the controls shown and auto-hidden after 2000 ms.
      videoController.showVideoLayoutAutoHide()
    }

    requireView().findViewById<AppCompatImageButton>(AppResources.Id.muteButton).isSelected = call.isMuted
    requireView().findViewById<AppCompatImageButton>(AppResources.Id.muteButton).contentDescription = getString(if (call.isMuted) AppResources.String.accessibility_call_unmute else AppResources.String.accessibility_call_mute)
    requireView().findViewById<AppCompatImageButton>(AppResources.Id.holdButton).contentDescription = getString(if (call.isOnHold) AppResources.String.accessibility_unhold else AppResources.String.accessibility_hold)

    updateAudioButton()
  }

  /**
   * The reduced menu for a held call: transfer, new call, swap and merge follow the same rules as
   * updateCallMenu, and every other option is hidden. The more button is made visible.
   */
  private fun resetMenuOptions() {
    // Transfer is offered only when it is enabled and no transfer-talk-first call exists.
    if (!callController.hasTransferTalkFirstCalls() && callController.isTransferEnabled()) {
      requireView().findViewById<TextView>(AppResources.Id.transferOption).visibility = View.VISIBLE
    } else {
      requireView().findViewById<TextView>(AppResources.Id.transferOption).visibility = View.GONE
    }

    // With a background call, "new call" becomes "swap". Merge depends on the case checked next.
    if (callController.hasBackgroundCalls()) {
      requireView().findViewById<TextView>(AppResources.Id.newCallOption).visibility = View.GONE
      requireView().findViewById<TextView>(AppResources.Id.swapOption).visibility = View.VISIBLE
      // If either call is a conference, merge needs canAddParticipants(). Otherwise it needs
      // conference support and neither call being a room call.
      if (callController.currentCall.isConference ||
        callController.backgroundCall.isConference) {
        if (callController.canAddParticipants()) {
          requireView().findViewById<TextView>(AppResources.Id.mergeOption).visibility = View.VISIBLE
        } else {
          requireView().findViewById<TextView>(AppResources.Id.mergeOption).visibility = View.GONE
        }
      } else if (callController.isConferenceEnabled() &&
        !callController.currentCall.isRoomCall &&
        !callController.backgroundCall.isRoomCall) {
        requireView().findViewById<TextView>(AppResources.Id.mergeOption).visibility = View.VISIBLE
      } else {
        requireView().findViewById<TextView>(AppResources.Id.mergeOption).visibility = View.GONE
      }
    } else {
      requireView().findViewById<TextView>(AppResources.Id.newCallOption).visibility = View.VISIBLE
      requireView().findViewById<TextView>(AppResources.Id.swapOption).visibility = View.GONE
      requireView().findViewById<TextView>(AppResources.Id.mergeOption).visibility = View.GONE
    }

    (requireView().findViewById<TextView>(AppResources.Id.pauseResumeRecordingOption)).run { visibility = View.GONE }
    (requireView().findViewById<TextView>(AppResources.Id.startStopRecordingOption)).run { visibility = View.GONE }

    (requireView().findViewById<TextView>(AppResources.Id.dialpadOption)).run { visibility = View.GONE }
    (requireView().findViewById<TextView>(AppResources.Id.conferenceOption)).run { visibility = View.GONE }

    (requireView().findViewById<TextView>(AppResources.Id.swapCameraOption)).run { visibility = View.GONE }
    (requireView().findViewById<TextView>(AppResources.Id.videoCallAudioOption)).run { visibility = View.GONE }

    (requireView().findViewById<TextView>(AppResources.Id.moveToCellularOption)).run { visibility = View.GONE }
    (requireView().findViewById<TextView>(AppResources.Id.parkOption)).run { visibility = View.GONE }

    (requireView().findViewById<TextView>(AppResources.Id.videoOption)).run { visibility = View.GONE }

    (requireView().findViewById<AppCompatImageButton>(AppResources.Id.moreButton)).run { visibility = View.VISIBLE }
  }

  /**
   * Builds the full menu for an active call. Later sections can override earlier ones: the
   * conference, room and test-call section hides transfer again, and a test call also hides "new
   * call". styleOptionTexts runs at the end to re-tint the icons that were swapped.
   */
  private fun updateCallMenu(call: Call) {
    // -- Enabled, disabled, enabled with codes
    if (callController.hasTransferTalkFirstCalls()) {
      // A pending transfer-talk-first call hides transfer even when transfer is enabled.
      requireView().findViewById<TextView>(AppResources.Id.transferOption).visibility = View.GONE
    } else if (callController.isTransferEnabled()) {
      requireView().findViewById<TextView>(AppResources.Id.transferOption).visibility = View.VISIBLE
    } else {
      requireView().findViewById<TextView>(AppResources.Id.transferOption).visibility = View.GONE
    }

    // SECOND CALL
    if (callController.hasBackgroundCalls()) {
      // Same swap and merge rules as resetMenuOptions.
      requireView().findViewById<TextView>(AppResources.Id.newCallOption).visibility = View.GONE
      requireView().findViewById<TextView>(AppResources.Id.swapOption).visibility = View.VISIBLE
      if (callController.currentCall.isConference ||
        callController.backgroundCall.isConference) {
        if (callController.canAddParticipants()) {
          requireView().findViewById<TextView>(AppResources.Id.mergeOption).visibility = View.VISIBLE
        } else {
          requireView().findViewById<TextView>(AppResources.Id.mergeOption).visibility = View.GONE
        }
      } else if (callController.isConferenceEnabled() &&
        !callController.currentCall.isRoomCall &&
        !callController.backgroundCall.isRoomCall) {
        requireView().findViewById<TextView>(AppResources.Id.mergeOption).visibility = View.VISIBLE
      } else {
        requireView().findViewById<TextView>(AppResources.Id.mergeOption).visibility = View.GONE
      }
    } else {
      requireView().findViewById<TextView>(AppResources.Id.newCallOption).visibility = View.VISIBLE
      requireView().findViewById<TextView>(AppResources.Id.swapOption).visibility = View.GONE
      requireView().findViewById<TextView>(AppResources.Id.mergeOption).visibility = View.GONE
    }

    // recording
    if (CallRecordingManager.getInstance().isRecordingEnabled) {
      // Each mode decides which of the two rows shows. "on-demand" offers pause/resume only while
      // active and start/stop only while inactive. "always-pause-resume" never offers start/stop.
      // "on-demand-user-start" always offers start/stop. Any other mode hides both.
      when (CallRecordingManager.getInstance().recordingMode()) {
        "on-demand" -> {
          // Pause/Resume
          if (CallRecordingManager.getInstance().isActive) {
            (requireView().findViewById<TextView>(AppResources.Id.pauseResumeRecordingOption)).run { visibility = View.VISIBLE }
          } else {
            (requireView().findViewById<TextView>(AppResources.Id.pauseResumeRecordingOption)).run { visibility = View.GONE }
          }

          // Start/Stop
          if (CallRecordingManager.getInstance().isActive) {
            (requireView().findViewById<TextView>(AppResources.Id.startStopRecordingOption)).run { visibility = View.GONE }
          } else {
            (requireView().findViewById<TextView>(AppResources.Id.startStopRecordingOption)).run { visibility = View.VISIBLE }
          }
        }

        "always-pause-resume" -> {
          // Pause/Resume
          if (CallRecordingManager.getInstance().isActive) {
            (requireView().findViewById<TextView>(AppResources.Id.pauseResumeRecordingOption)).run { visibility = View.VISIBLE }
          } else {
            (requireView().findViewById<TextView>(AppResources.Id.pauseResumeRecordingOption)).run { visibility = View.GONE }
          }

          // Start/Stop
          (requireView().findViewById<TextView>(AppResources.Id.startStopRecordingOption)).run { visibility = View.GONE }
        }

        "on-demand-user-start" -> {
          // Pause/Resume
          if (CallRecordingManager.getInstance().isActive) {
            (requireView().findViewById<TextView>(AppResources.Id.pauseResumeRecordingOption)).run { visibility = View.VISIBLE }
          } else {
            (requireView().findViewById<TextView>(AppResources.Id.pauseResumeRecordingOption)).run { visibility = View.GONE }
          }

          // Start/Stop
          (requireView().findViewById<TextView>(AppResources.Id.startStopRecordingOption)).run { visibility = View.VISIBLE }
        }

        else -> {
          (requireView().findViewById<TextView>(AppResources.Id.pauseResumeRecordingOption)).run { visibility = View.GONE }
          (requireView().findViewById<TextView>(AppResources.Id.startStopRecordingOption)).run { visibility = View.GONE }
        }
      }

      // Labels and tags are set even for rows that were just hidden, so a row that becomes visible
      // already matches the recording state.
      if (CallRecordingManager.getInstance().isPaused) {
        showResumeRecordingOption()
      } else {
        showPauseRecordingOption()
      }

      if (CallRecordingManager.getInstance().isActive) {
        showStopRecordingOption()
      } else {
        showStartRecordingOption()
      }
    } else {
      (requireView().findViewById<TextView>(AppResources.Id.pauseResumeRecordingOption)).run { visibility = View.GONE }
      (requireView().findViewById<TextView>(AppResources.Id.startStopRecordingOption)).run { visibility = View.GONE }
    }

    // -- Enabled, disabled, - no state
    (requireView().findViewById<TextView>(AppResources.Id.dialpadOption)).run { visibility = View.VISIBLE }

    // -- Enabled, disabled, enabled with codes
    if (call.isConference || call.isRoomCall || call.isTestCall) {
      (requireView().findViewById<TextView>(AppResources.Id.conferenceOption)).run { visibility = View.GONE }
      // Conference, room and test calls get no conference option and no transfer; plain calls get
      // conference only when it is enabled and no background call exists.
      requireView().findViewById<TextView>(AppResources.Id.transferOption).visibility = View.GONE
      // Test calls also lose participants and new call. Room calls show participants once joined,
      // and conferences always show them.
      if (call.isTestCall) {
        requireView().findViewById<TextView>(AppResources.Id.participantsOption).visibility = View.GONE
        requireView().findViewById<TextView>(AppResources.Id.newCallOption).visibility = View.GONE
      } else if (call.isRoomCall) {
        if (callController.hasJoinedRoom(call)) {
          requireView().findViewById<TextView>(AppResources.Id.participantsOption).visibility = View.VISIBLE
        } else {
          requireView().findViewById<TextView>(AppResources.Id.participantsOption).visibility = View.GONE
        }
      } else {
        requireView().findViewById<TextView>(AppResources.Id.participantsOption).visibility = View.VISIBLE
      }
    } else {
      if (callController.isConferenceEnabled() && !callController.hasBackgroundCalls()) {
        (requireView().findViewById<TextView>(AppResources.Id.conferenceOption)).run { visibility = View.VISIBLE }
      } else {
        (requireView().findViewById<TextView>(AppResources.Id.conferenceOption)).run { visibility = View.GONE }
      }
      (requireView().findViewById<TextView>(AppResources.Id.participantsOption)).run { visibility = View.GONE }
    }

    // Move to cellular
    if (callController.ucConfiguration.isMoveToCellularEnabled()) {
      (requireView().findViewById<TextView>(AppResources.Id.moveToCellularOption)).run { visibility = View.VISIBLE }
    } else {
      (requireView().findViewById<TextView>(AppResources.Id.moveToCellularOption)).run { visibility = View.GONE }
    }

    // Call park
    if (callController.isCallParkEnabled()) {
      (requireView().findViewById<TextView>(AppResources.Id.parkOption)).run { visibility = View.VISIBLE }
    } else {
      (requireView().findViewById<TextView>(AppResources.Id.parkOption)).run { visibility = View.GONE }
    }

    // Video
    if (call.isVideo || callController.canAddVideo()) {
      // Can add video
      requireView().findViewById<TextView>(AppResources.Id.videoOption).visibility = View.VISIBLE
      // The option reads as a downgrade for a video call and as an upgrade otherwise.
      if (call.isVideo) {
        showDowngradeVideoOption()
      } else {
        showUpgradeVideoOption()
      }
    } else if (call.isTestCall && callController.ucConfiguration.isVideoEnabled()) {
      // A test call can get the option when video is enabled in the configuration, even if
      // canAddVideo() is false.
      requireView().findViewById<TextView>(AppResources.Id.videoOption).visibility = View.VISIBLE
      if (call.isVideo) {
        showDowngradeVideoOption()
      } else {
        showUpgradeVideoOption()
      }
    } else {
      requireView().findViewById<TextView>(AppResources.Id.videoOption).visibility = View.GONE
    }

    // -- Always there,
    if (call.isVideo) {
      // Swap camera appears only with more than one camera, as counted by cameraCount.
      requireView().findViewById<TextView>(AppResources.Id.swapCameraOption).visibility = if (cameraCount > 1) View.VISIBLE else View.GONE
      if (callController.isBluetoothDeviceAvailable()) {
        // The Bluetooth toggle appears only in video calls with a Bluetooth device available, and
        // its label names the route a tap will switch to.
        requireView().findViewById<TextView>(AppResources.Id.videoCallAudioOption).visibility = View.VISIBLE
        if (callController.isAudioThroughBluetooth()) {
          requireView().findViewById<TextView>(AppResources.Id.videoCallAudioOption).setText(AppResources.String.btn_call_speaker_value)
          requireView().findViewById<TextView>(AppResources.Id.videoCallAudioOption).setCompoundDrawablesWithIntrinsicBounds(
              AppResources.Drawable2.more_speaker,
              0, 0, 0
          )
        } else {
          requireView().findViewById<TextView>(AppResources.Id.videoCallAudioOption).setText(AppResources.String.btn_call_bluetooth_audio)
          requireView().findViewById<TextView>(AppResources.Id.videoCallAudioOption).setCompoundDrawablesWithIntrinsicBounds(
              AppResources.Drawable2.more_bluetooth,
              0, 0, 0
          )
        }
      } else {
        requireView().findViewById<TextView>(AppResources.Id.videoCallAudioOption).visibility = View.GONE
      }
    } else {
      requireView().findViewById<TextView>(AppResources.Id.swapCameraOption).visibility = View.GONE
      requireView().findViewById<TextView>(AppResources.Id.videoCallAudioOption).visibility = View.GONE
    }
    styleOptionTexts()
  }

  /**
   * With Bluetooth available, the button icon shows the current route: Bluetooth, then speaker,
   * then handset. Without Bluetooth it is a speaker toggle whose selected state and description
   * follow speakerOn.
   */
  private fun updateAudioButton() {
    if (callController.isBluetoothDeviceAvailable()) {
      if (callController.isAudioThroughBluetooth()) {
        requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).setImageResource(AppResources.Drawable2.button_bluetooth)
      } else if (callController.speakerOn) {
        requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).setImageResource(AppResources.Drawable2.button_speaker)
      } else {
        requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).setImageResource(AppResources.Drawable2.button_handset)
      }
      requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).isSelected = false
      // On handset-disabled models the handset row is hidden from the picker; without Bluetooth
      // the whole audio button is hidden instead.
      if (callController.isHandsetDisabledModel) {
        requireView().findViewById<TextView>(AppResources.Id.handsetSource).visibility = View.GONE
      }
    } else {
      requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).setImageResource(AppResources.Drawable2.button_speaker)
      requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).isEnabled = true
      requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).isSelected = callController.speakerOn
      requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).contentDescription = getString(if (callController.speakerOn) AppResources.String.accessibility_speaker_active else AppResources.String.accessibility_speaker_inactive)
      if (callController.isHandsetDisabledModel) {
        requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton).visibility = View.GONE
      }
    }
  }

  private fun updateCompleteTransferButton(call: Call) {
    // Shown only while a transfer-talk-first call exists and the current call is accepted.
    if (callController.hasTransferTalkFirstCalls() && call.isAccepted) {
      (requireView().findViewById<AppCompatButton>(AppResources.Id.completeTransferButton)).run { visibility = View.VISIBLE }
    } else {
      (requireView().findViewById<AppCompatButton>(AppResources.Id.completeTransferButton)).run { visibility = View.GONE }
    }
  }

  /**
   * Switches video on or off from call.isVideo; both calls do nothing if already in that state.
   */
  private fun updateVideoViews(call: Call) {
    if (call.isVideo) {
      videoController.showVideo2()
    } else {
      videoController.stopVideo2()
    }
  }

  private fun showReconnectingState() {
    (requireView().findViewById<TextView>(AppResources.Id.reconnectingPopUp)).run { visibility = View.VISIBLE }
    (requireView().findViewById<ImageView>(AppResources.Id.qualityIcon)).run { visibility = View.VISIBLE }
    (requireView().findViewById<ImageView>(AppResources.Id.recordingIcon)).run { visibility = View.INVISIBLE }
    (requireView().findViewById<ImageView>(AppResources.Id.holdIcon)).run { visibility = View.INVISIBLE }
    (requireView().findViewById<AppCompatImageButton>(AppResources.Id.holdButton)).run { visibility = View.GONE }
    (requireView().findViewById<AppCompatImageButton>(AppResources.Id.muteButton)).run { visibility = View.GONE }
    (requireView().findViewById<AppCompatImageButton>(AppResources.Id.audioButton)).run { visibility = View.GONE }
    (requireView().findViewById<AppCompatButton>(AppResources.Id.completeTransferButton)).run { visibility = View.GONE }
    // Reconnecting always leaves video mode, in addition to hiding the controls above.
    videoController.stopVideo2()
  }

  /**
   * With a background call that has a non-blank name, the banner shows that name and videoViews is
   * anchored below the banner. Otherwise the banner is hidden and videoViews is anchored to the
   * parent top. -1 clears the constraint that is not used.
   */
  private fun updateBackgroundCallView() {
    val displayName = callController.getDisplayName(callController.backgroundCall)
    val params: ConstraintLayout.LayoutParams = requireView().findViewById<RelativeLayout>(AppResources.Id.videoViews).layoutParams as ConstraintLayout.LayoutParams
    if (displayName.isNullOrBlank()) {
      (requireView().findViewById<RelativeLayout>(AppResources.Id.backgroundCallView)).run { visibility = View.GONE }
      params.topToBottom = -1
      params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
    } else {
      (requireView().findViewById<RelativeLayout>(AppResources.Id.backgroundCallView)).run { visibility = View.VISIBLE }
      (requireView().findViewById<TextView>(AppResources.Id.backgroundCallText)).run { text = displayName }
      (requireView().findViewById<RelativeLayout>(AppResources.Id.backgroundCallView)).run { contentDescription = getString(AppResources.String.accessibility_call_hold, displayName) }
      params.topToBottom = requireView().findViewById<RelativeLayout>(AppResources.Id.backgroundCallView).id
      params.topToTop = -1
    }
    requireView().findViewById<RelativeLayout>(AppResources.Id.videoViews).layoutParams = params
  }

  /**
   * Focuses the view and hands it to DrawableUtils.handleSoftInput on the UI thread, only while
   * attached. A null view does nothing.
   */
  private fun focusAndShowKeyboard(view: View?) {
    if (view != null) {
      activity?.runOnUiThread {
        if (activity != null && !isDetached) {
          view.requestFocus()
          DrawableUtils.handleSoftInput(activity, view)
        }
      }
    }
  }

  /**
   * Inside run, this is the view, while activity and isDetached belong to the fragment. The
   * keyboard is requested with SHOW_FORCED.
   */
  private fun showSoftInput(view: View?) {
    view?.run {
      requestFocus()
      val activity: Activity? = activity
      if (activity != null && !isDetached) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this, InputMethodManager.SHOW_FORCED)
      }
    }
  }

  /**
   * Counts cameras with camera2 on Lollipop and later. If that throws CameraAccessException, or on
   * older versions, it uses the legacy Camera count.
   */
  val cameraCount: Int
    get() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        try {
          val manager = requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
          return manager.cameraIdList.size
        } catch (e: CameraAccessException) {
          Logger.error("", "", e)
        }
      }
      return Camera.getNumberOfCameras()
    }

  /**
   * Sends a focus event to the first visible option so screen readers land on the menu. It also
   * makes the end-call button come after the last visible option in accessibility order. Every
   * child of morePopUpContainer is cast to TextView.
   */
  private fun scrollMoreMenuAccessibility() {
    val morePopUpContainer = requireView().findViewById<LinearLayout>(AppResources.Id.morePopUpContainer)

    val menuCount = morePopUpContainer.childCount
    for (i in 0 until menuCount) {
      val textView = morePopUpContainer.getChildAt(i) as TextView
      if (textView.visibility != View.VISIBLE) continue
      textView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
      break
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      // Walks backwards through the options to find the last visible one.
      // accessibilityTraversalAfter exists from Lollipop MR1 on, hence the version check.
      for (i in menuCount downTo 1) {
        val textView = morePopUpContainer.getChildAt(i - 1) as TextView
        if (textView.visibility != View.VISIBLE) continue
        requireView().findViewById<AppCompatImageButton>(AppResources.Id.endCallButton).accessibilityTraversalAfter = textView.id
        break
      }
    }
  }

  companion object {
    private val TAG = Logger.getTag(CallFragment::class.java)

    /**
     * Uses the relative start drawable when there is one, otherwise the left drawable. In both
     * cases all four compound drawables are replaced by the tinted start one alone, so top, end
     * and bottom icons are dropped. With neither drawable, all four are cleared.
     */
    fun tintCompoundDrawable(view: TextView, colorId: Int) {
      val relativeDrawable = view.compoundDrawablesRelative[0]

      var tintedDrawable: Drawable? = null

      if (relativeDrawable != null) {
        tintedDrawable = tintWithColor(relativeDrawable, colorId, view.context)
        if (tintedDrawable != null) {
          view.setCompoundDrawablesWithIntrinsicBounds(tintedDrawable, null, null, null)
          return
        }
      }

      val drawable = view.compoundDrawables[0]

      if (drawable != null) {
        tintedDrawable = tintWithColor(drawable, colorId, view.context)
      }

      view.setCompoundDrawablesWithIntrinsicBounds(tintedDrawable, null, null, null)
    }

    /**
     * Wraps the drawable for compat tinting and applies the colour with SRC_ATOP, so the icon's
     * shape keeps its alpha while its colour is replaced. The colour is resolved with no theme.
     */
    private fun tintWithColor(drawable: Drawable, colorId: Int, context: Context): Drawable {
      val resources = context.resources
      val iconTintColor = ResourcesCompat.getColor(resources, colorId, null)

      val icon = DrawableCompat.wrap(drawable)
      DrawableCompat.setTint(icon, iconTintColor)
      DrawableCompat.setTintMode(icon, PorterDuff.Mode.SRC_ATOP)

      return icon
    }
  }
}
