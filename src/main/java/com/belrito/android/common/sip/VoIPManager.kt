/*
 * Wraps two SDK VoIP clients, a registered one and an optional one-time (regless) one, and sends
 * call operations to whichever was last signed in. init builds the registered client from the
 * config XML plus XSI settings, and builds the regless client too when the UC configuration
 * enables one-time VoIP; updateConfig later pushes new config into both, or creates or releases
 * the regless one. connectSip or connectSipRegless sets activeClient, which most per-call methods
 * use, while accepting, rejecting, push handling, URI creation and FAC lookups go to the
 * registered client. Callbacks from both clients reach their own handlers through delegates built
 * on one shared looper thread. init must run before connectSip; until then most methods do nothing
 * and return null or false.
 */
package com.belrito.android.common.sip

import android.view.View
import android.widget.RelativeLayout
import com.belrito.android.util.LooperThread
import com.belrito.android.util.NamedExternalStorage
import com.belrito.android.logging.Logger
import com.belrito.android.common.config.CellularSettings
import com.belrito.android.common.calls.controller.CallController
import com.belrito.android.common.calls.xsi.XsiCallManager
import com.belrito.voipclient.BSVoIPConfig
import com.belrito.voipclient.IUri
import com.belrito.voipclient.IVoIPCall
import com.belrito.voipclient.IVoIPClient
import com.belrito.voipclient.IVoIPConferenceCall
import com.belrito.voipclient.IVoIPDelegate
import com.belrito.voipclient.VoIPFactory
import com.bt.btcloudvoice.R
import java.util.HashMap

class VoIPManager {

    /**
     * Started once in init and shared by both delegates, so callbacks from both clients are
     * delivered through this one looper.
     */
    private val looperThread: LooperThread

    // used to receive callbacks from sdk (async)
    private val voipDelegate: IVoIPDelegate // reg voip handler
    private val oneTimeVoipDelegate: IVoIPDelegate // no reg voip handler

    private var voipClient: IVoIPClient? = null // used for init,signIn,signOut,getCall

    private var oneTimeVoipClient: IVoIPClient? = null // regless voip client

    // client used for Audio/Video call operations, set on connectSip or connectSipRegless
    private var activeClient: IVoIPClient? = null

    init {
        // looper thread on which sdk callbacks are delivered
        looperThread = LooperThread("VoIPManagerLooperThread")
        looperThread.start()
        // it delivers sdk callback to primary handler onto specified thread (from looper thread)
        voipDelegate = IVoIPDelegate.Factory.createDelegate(looperThread.looper)
        voipDelegate.registerHandler(PrimaryVoipHandler())
        //creating onetimeVoipDelegate
        oneTimeVoipDelegate = IVoIPDelegate.Factory.createDelegate(looperThread.looper)
        oneTimeVoipDelegate.registerHandler(OneTimeVoipHandler())
    }

    // tells if sip stack enabled or disabled
    val isInitialized: Boolean
        get() = voipClient != null

    /**
     * These FAC lookups ask only the registered client and return null before init.
     */
    val facPNRetrieve: String?
        get() = voipClient?.getFACNumber("Push Notification Retrieval")

    val facCallPull: String?
        get() = voipClient?.getFACNumber("Call Retrieve")

    val facCallPark: String?
        get() = voipClient?.getFACNumber("Call Park")

    val facCallRetrieve: String?
        get() = voipClient?.getFACNumber("Call Park Retrieve")

    // update the sip config of the existing clients with new configurations
    fun updateConfig(configXml: String, userAgent: String, deviceLinePort: String, uniqueID: String) {
        // Any exception, including one from building the config, is logged and swallowed, so the
        // caller gets no sign that the update failed.
        try {
            val xsiSettings = XsiCallManager.createXsiSettings()
            val config = BSVoIPConfig(configXml, userAgent, deviceLinePort, xsiSettings, uniqueID)
            voipClient?.updateConfig(config)

            // A null UC configuration counts as disabled and takes the release branch below.
            if (CallController.getInstance().ucConfiguration?.isOneTimeVoipEnabled() == true) {
                // If one-time VoIP is enabled only after init, the regless client is created here
                // instead of updated.
                if (oneTimeVoipClient == null) {
                    initOneTimeVoipClient(config)
                } else {
                    oneTimeVoipClient?.updateConfig(config)
                    // regless invites mode depends on the UC configuration
                    if (CallController.getInstance().ucConfiguration?.isReglessInvitesEnabled() == true) {
                        oneTimeVoipClient?.setReglessInvites(0)
                    } else {
                        // On update the mode is set either way, while initOneTimeVoipClient sets
                        // it only when regless invites are enabled and otherwise leaves the SDK's
                        // own setting.
                        oneTimeVoipClient?.setReglessInvites(2)
                    }
                }
            } else {
                // Dropping the reference before the release keeps per-call methods from reaching a
                // released client.
                if (activeClient === oneTimeVoipClient) activeClient = null
                releaseOneTimeVoipClient()
            }
        } catch (e: Exception) {
            Logger.error(TAG, "Can't intit sip with new config", e)
        }

    }

    /**
     * Uses its own delegate and the "regLess" storage, so its SDK state is kept apart from the
     * registered client's "reg" storage.
     */
    private fun initOneTimeVoipClient(config: BSVoIPConfig) {
        // create onetimecall voip client with regless external storage
        oneTimeVoipClient = VoIPFactory.createVoIPClient(config, config.isVoIPPushNotificationsEnabled, oneTimeVoipDelegate, regLessexternalStorage)
        // regless invites mode depends on the UC configuration
        if (CallController.getInstance().ucConfiguration?.isReglessInvitesEnabled() == true) {
            oneTimeVoipClient?.setReglessInvites(0)
        }
    }

    /**
     * Does nothing when there is no regless client; nulling after release makes isOneTimeVoipReady
     * read state 0 afterwards.
     */
    private fun releaseOneTimeVoipClient() {
        oneTimeVoipClient?.release()
        oneTimeVoipClient = null
    }

    /**
     * SDK Calls
     */

    // create IUri type object by string
    fun createUri(uri: String): IUri? {
        // Always built by the registered client, even when activeClient is the regless one;
        // returns null before init, and transferCall passes that null on.
        return voipClient?.createUri(uri)
    }

    // create the sip clients from the given configuration
    fun init(configXml: String, userAgent: String, deviceLinePort: String, uniqueID: String): Boolean {
        // Becomes false only when an exception is thrown below.
        var isInited = true
        try {
            val xsiSettings = XsiCallManager.createXsiSettings()
            val config = BSVoIPConfig(configXml, userAgent, deviceLinePort, xsiSettings, uniqueID)
            // Cleared first, so no call is routed to a client about to be released; the caller
            // must call connectSip or connectSipRegless again.
            activeClient = null

            // release previous client
            if (voipClient != null) {
                voipClient?.release()
                voipClient = null
            }

            // If creation throws, voipClient stays null and isInitialized reads false, and the old
            // regless client is not released because the release below is skipped.
            voipClient = VoIPFactory.createVoIPClient(config, config.isVoIPPushNotificationsEnabled, voipDelegate, externalStorage)
            // release  the onetimecall client
            releaseOneTimeVoipClient()
            // Init oneTimeCallClient ,if regLess enabled from config
            if (CallController.getInstance().ucConfiguration?.isOneTimeVoipEnabled() == true) {
                initOneTimeVoipClient(config)
            }
            // Applies the stored cellular setting so both new clients start with the current
            // setting.
            setVOIPOverCellularState(CellularSettings.isVoipOverCellularEnabled())

        } catch (exception: Exception) {
            Logger.error(TAG, "Error", exception)
            isInited = false
        }
        Logger.d(TAG, "[reconnectSip] initSip $isInited")
        return isInited
    }

    // connect the signaling , can be called few times in-case sipStack was disconnected
    fun connectSip(): Boolean {
        // The switch happens even when voipClient is null; the result is false when there is no
        // client.
        activeClient = voipClient
        val isConnectInitiated = activeClient?.signIn() ?: false
        Logger.d(TAG, "[reconnectSip] connectSip $isConnectInitiated")
        return isConnectInitiated
    }

    fun reconnectSip() {
        // sign in unless the connection state is 4, 2 or 1
        val conState = voipClient?.connectionState ?: 0
        // Example: state 2 (what isSipConnected tests) or 4 (what isSipReconnecting tests) skips
        // sign-in, while state 0 or 3 calls signIn again.
        if (conState != 4 && conState != 2 && conState != 1) {
            voipClient?.signIn()
        }
    }

    val isSipConnected: Boolean
        get() {
            val conState = voipClient?.connectionState ?: 0
            val isConnected = conState == 2
            Logger.d(TAG, "[reconnectSip] isSipConnected $isConnected conState $conState")
            return isConnected
        }

    val isSipReconnecting: Boolean
        get() {
            val conState = voipClient?.connectionState ?: 0
            val isReconnecting = conState == 4
            Logger.d(TAG, "[reconnectSip] isSipReconnecting $isReconnecting conState $conState")
            return isReconnecting
        }

    /**
     * Checks only the regless client with the same value 2, so it is false while that client does
     * not exist.
     */
    val isOneTimeVoipReady: Boolean
        get() {
            val conState = oneTimeVoipClient?.connectionState ?: 0
            val isConnected = conState == 2
            Logger.d(TAG, "[reconnectSip] isOneTimeVoipReady $isConnected conState $conState")
            return isConnected
        }



    // unregister the sip client
    fun disconnectSip(): Boolean {
        // Signs out only the registered client and leaves activeClient unchanged.
        return voipClient?.signOut() ?: false
    }

    // unload the sip object
    fun unload() {
        // After this, isInitialized is false and every delegating method does nothing until init
        // runs again.
        voipClient?.release()
        voipClient = null
        releaseOneTimeVoipClient()
        activeClient = null
    }

    // recieve and handle the push notification
    fun onPushNotification(data: HashMap<String, String>): Boolean {
        // Returns false before init.
        return voipClient?.handlePushNotification(data) ?: false
    }

    // set the LM authentication token
    fun setLMAuthToken(token: String) {
        voipClient?.setLMAuthToken(token)
    }

    fun setInitialMuteVideo(videoOn: Boolean) {
        // Goes to activeClient, so it has no effect before connectSip or connectSipRegless.
        activeClient?.setStartVideoCallMuted(videoOn)
    }

    fun muteVideo(callId: Int, muted: Boolean) {
        if (muted) {
            activeClient?.getCall(callId)?.muteVideo()
        } else {
            activeClient?.getCall(callId)?.unmuteVideo()
        }
    }

    fun swapCamera(callId: Int) {
        activeClient?.getCall(callId)?.swapCamera()
    }

    fun transferCall(callId: Int, sipUri: String) {
        activeClient?.getCall(callId)?.transferCallToUri(createUri(sipUri))
    }

    fun transferCall(callId: Int, targetCallId: Int) {
        // Both calls are looked up in the active client; an unknown target id passes null to the
        // SDK.
        activeClient?.getCall(callId)?.transferCallToCall(activeClient?.getCall(targetCallId))
    }

    fun holdCallWithListener(callId: Int, holdListener: IVoIPCall.HoldResumeFinish) {
        activeClient?.getCall(callId)?.holdCall(holdListener)
    }

    fun acceptIncomingAudioCall(callId: Int) {
        // Accepting and rejecting always use the registered client, whichever client is active; 0
        // here and 1 in the video variant match the mediaType mapping in startOutgoingCall.
        voipClient?.getCall(callId)?.acceptCall(0)
    }

    fun acceptIncomingVideoCall(callId: Int) {
        voipClient?.getCall(callId)?.acceptCall(1)
    }

    fun rejectCall(callId: Int) {
        voipClient?.getCall(callId)?.rejectCall()
    }

    fun muteCall(callId: Int) {
        activeClient?.getCall(callId)?.muteAudio()
    }

    fun unmuteCall(callId: Int) {
        activeClient?.getCall(callId)?.unmuteAudio()
    }

    fun sendDTMF(callId: Int, symbol: Char) {
        activeClient?.getCall(callId)?.sendDtmfSymbol(symbol)
    }

    fun startOutgoingCall(uri: String, video: Boolean): IVoIPCall? {
        // Example: video = true gives mediaType 1, and false gives 0.
        val mediaType = if (video) 1 else 0
        return activeClient?.startCallWithUri(uri, mediaType)
    }

    fun rejectVideoInvite(callId: Int) {
        // Answers the invite with 0, the same value acceptIncomingAudioCall passes.
        activeClient?.getCall(callId)?.acceptCall(0)
    }

    fun acceptVideoInvite(callId: Int) {
        activeClient?.getCall(callId)?.acceptCall(1)
    }

    fun removeVideo(callId: Int) {
        activeClient?.getCall(callId)?.downgradeCallToAudio()
    }

    fun addVideo(callId: Int) {
        activeClient?.getCall(callId)?.upgradeCallToVideo()
    }

    fun resumeCall(callId: Int, listener: IVoIPCall.HoldResumeFinish) {
        activeClient?.getCall(callId)?.resumeCall(listener)
    }

    fun addParticipantToConferenceWithID(callId: Int, callIds: IntArray) {
        // A slot stays null when its id is not found or activeClient is null, and nulls are passed
        // on as they are.
        val participantArray = arrayOfNulls<IVoIPCall>(callIds.size)
        for (i in participantArray.indices) {
            participantArray[i] = activeClient?.getCall(callIds[i])
        }
        (activeClient?.getCall(callId) as IVoIPConferenceCall).addParticipantToConferenceWithCalls(participantArray)
    }

    fun hangupCall(callId: Int) {
        activeClient?.getCall(callId)?.endCall()
    }

    fun addParticipantToConferenceWithURI(callId: Int, uris: Array<IUri>) {
        (activeClient?.getCall(callId) as IVoIPConferenceCall).addParticipantToConferenceWithUris(uris)
    }

    fun clearVideoViews(callId: Int) {
        // Passing nulls detaches both view holders and the click listener.
        setVideoViews(callId, null, null, null)
    }

    fun setVideoViews(callId: Int, localView: RelativeLayout?, remoteView: RelativeLayout?, remoteViewClickListener: View.OnClickListener?) {
        // Returns without any change when the call id is unknown or no client is active.
        val call = activeClient?.getCall(callId) ?: return
        call.setLocalViewHolder(localView)
        call.setRemoteViewHolder(remoteView)
        call.setRemoteViewClickListener(remoteViewClickListener)
        call.setRemoteViewZoomEnabled(CallController.getInstance().isVideoRemoteViewZoomEnabled)
        // Renderers are refreshed once, after all holders and options are set.
        activeClient?.refreshRenderers()
    }

    fun setNextCallIsEcho() {
        activeClient?.setNextCallIsEcho(true)
    }

    fun setVOIPOverCellularState(enabled: Boolean) {
        // Inverted: enabling VoIP over cellular turns wi-fi-only off, on both clients whichever
        // one is active.
        voipClient?.setCallsOnWiFiOnly(!enabled)
        oneTimeVoipClient?.setCallsOnWiFiOnly(!enabled)
    }

    fun startConferenceCallWithUris(callId: Int, participantList: Array<IUri>, video: Boolean): IVoIPConferenceCall? {
        var conference: IVoIPConferenceCall? = null
        // Returns null when no client is active; an unknown callId passes a null call to the SDK.
        if (activeClient != null) {
            conference = activeClient?.startConferenceCallWithUris(activeClient?.getCall(callId), participantList,
                    video)
        }
        return conference
    }

    fun startConferenceCallWithCalls(callId: Int, participantIds: IntArray, video: Boolean): IVoIPConferenceCall? {
        // The lookups run even when activeClient is null and then fill the array with nulls.
        val participantList = arrayOfNulls<IVoIPCall>(participantIds.size)
        for (i in participantList.indices) {
            participantList[i] = activeClient?.getCall(participantIds[i])
        }

        var conference: IVoIPConferenceCall? = null
        if (activeClient != null) {
            conference = activeClient?.startConferenceCallWithCalls(activeClient?.getCall(callId), participantList, video)
        }
        return conference
    }

    fun startCallRecording(callId: Int) {
        activeClient?.getCall(callId)?.startCallRecording()
    }

    fun stopCallRecording(callId: Int) {
        activeClient?.getCall(callId)?.stopCallRecording()
    }

    fun pauseCallRecording(callId: Int) {
        activeClient?.getCall(callId)?.pauseCallRecording()
    }

    fun resumeCallRecording(callId: Int) {
        activeClient?.getCall(callId)?.resumeCallRecording()
    }

    fun forceUpdateNetworkState() {
        voipClient?.forceUpdateNetworkState()
    }

    fun connectSipRegless() {
        // If one-time VoIP is disabled there is no regless client, so activeClient becomes null
        // and per-call methods do nothing until connectSip.
        activeClient = oneTimeVoipClient
        val isConnectInitiated = activeClient?.signIn() ?: false

        Logger.d(TAG, "[reconnectSip] connectSipRegless $isConnectInitiated")
    }

    fun disconnectSipRegless() {
        // activeClient keeps pointing at the regless client after sign-out.
        val isDisConnectInitiated = oneTimeVoipClient?.signOut() ?: false
        Logger.d(TAG, "[reconnectSip] disconnectSipRegless $isDisConnectInitiated")
    }

    companion object {

        private const val TAG = "VoIPManager"

        // sdk external storage name for reg voip (keys || val)
        private val externalStorage = NamedExternalStorage("reg")

        // sdk external storage name for no reg voip (keys || val)
        private val regLessexternalStorage = NamedExternalStorage("regLess")

        @JvmStatic
        fun localizationString(str: String): String {
            // Matching ignores case, so "Anonymous" maps to call_anonymous; any other input is
            // returned unchanged, with its original case.
            val lowerCaseStr = str.lowercase()
            var resId = -1

            when (lowerCaseStr) {
                "anonymous" -> resId = R.string.call_anonymous
                "private" -> resId = R.string.call_private
                "unknown" -> resId = R.string.call_unknown
                else -> { }
            }

            var result = str
            if (resId != -1) {
                // Needs CallController's context to resolve the string resource.
                result = CallController.getInstance().context.getString(resId)
            }

            return result
        }
    }

}
