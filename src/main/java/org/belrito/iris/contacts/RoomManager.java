package org.belrito.iris.contacts;

import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomSetConfig;
import com.belrito.android.umslibrary.response.MyRoomCallBridgeInfoResponse;
import com.belrito.android.xsilibrary.address.SipAddress;
import com.belrito.android.xsilibrary.directory.Contact;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.datamodel.db.CallLogDatabase;
import org.belrito.iris.datamodel.db.ContactDetails;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Manager for room features.
 */
public class RoomManager{

	private static RoomManager instance;
	private SipAddress bridgeInfo;


	private RoomManager(){
	}

	public static RoomManager getInstance(){
		if(instance == null){
			instance = new RoomManager();
		}
		return instance;
	}
	
	/*Returns the Webex meetings URL of the contact, if set*/
	public String getWebexUrl(String userId, String number){
		// The number is used as the vCard key; userId is not read.
		VCardBean mVCardBean = ContactsManager.getInstance().getVCardBean(number);
		if(mVCardBean != null && "webex".equalsIgnoreCase(mVCardBean.getPlatformSelection())){
			// check if webex meeting url available
			if(!TextUtils.isEmpty(mVCardBean.getWebexMeetingsUrl())){
				return mVCardBean.getWebexMeetingsUrl();
			}
		}
		return null;
	}


	/**
	 * @return the chat no associated with the contact
	 */
	public String getChatId(String contactId, String buid){

		// On the Webex platform the chat id comes from the local database, looked up by contact id
		// first and by buid as a fallback. On other platforms it comes from the vCard chat field.
		if(AppUtils.isWebexPlatform()){
			CallLogDatabase db = ((IrisApp) AppUtils.getAppContext().getApplicationContext()).getDatabase();
			if(db != null){
				ContactDetails details = null;
				if(!TextUtils.isEmpty(contactId)) details = db.findContactDetails(null, contactId);
				if(details == null && !TextUtils.isEmpty(buid)) details = db.findContactDetails(buid, null);
				if(details != null && !TextUtils.isEmpty(details.getChatId())) return details.getChatId();
			}
		}else{
			VCardBean mVCardBean = ContactsManager.getInstance().getVCardBean(buid);
			if(mVCardBean != null && !TextUtils.isEmpty(mVCardBean.getChat())) return mVCardBean.getChat();
		}
		return null;
	}

	/**
	 * Returns 1 when a chat room exists, 2 when the vCard selects Webex (Webex platform only), and
	 * -1 otherwise. On Webex, the Webex check runs before the database lookup, so a Webex contact
	 * returns 2 even if it also has a chat id.
	 */
	private int getMeetingType(String contactId, String buid){
		VCardBean mVCardBean = ContactsManager.getInstance().getVCardBean(buid);
		if(AppUtils.isWebexPlatform() == false){
			if(mVCardBean != null && !TextUtils.isEmpty(mVCardBean.getChat())){
				return 1;
			}
		}else{
			// Contact uses Webex as meeting platform
			if(mVCardBean != null && "webex".equalsIgnoreCase(mVCardBean.getPlatformSelection())){
				return 2;
			}
			CallLogDatabase db = ((IrisApp) AppUtils.getAppContext().getApplicationContext()).getDatabase();
			if(db != null){
				ContactDetails details = null;
				if(!TextUtils.isEmpty(contactId)) details = db.findContactDetails(null, contactId);
				if(details == null && !TextUtils.isEmpty(buid)) details = db.findContactDetails(buid, null);
				if(details != null && !TextUtils.isEmpty(details.getChatId())) return 1;
			}
		}
		return -1;
	}


	/**
	 * Returns true if UVS is enabled. Takes into account the fact that this uc-one can
	 * be from another platform
	 * @return true if UVS is supported, false otherwise
	 */
	public boolean isUvsEnabled(){
		if(AppUtils.isUvsForced()) return true;
		UCConfiguration uc = CallController.getInstance().getUCConfiguration();
		String platform = uc != null ? uc.getMeetingPlatform() : null;
		if(uc == null || TextUtils.isEmpty(platform) || !platform.equalsIgnoreCase("uvs")
				|| !CallingModuleManager.getInstance().isUvsSupported()){
			return false;
		}
		return true;
	}

	/**
	 * Returns true if MeetMe is enabled. Takes into account the fact that this uc-one can
	 * be from another platform
	 * @return true if MeetMe is supported, false otherwise
	 */
	public boolean isMeetMeEnabled(){
		if(AppUtils.isUvsForced()) return false;
		UCConfiguration uc = CallController.getInstance().getUCConfiguration();
		String platform = uc != null ? uc.getMeetingPlatform() : null;
		// True for "meet-me", and also for "uvs" when the calling module cannot do UVS, so MeetMe
		// acts as the fallback for unsupported UVS.
		if(uc == null || TextUtils.isEmpty(platform) || (!platform.equalsIgnoreCase("meet-me")
				&& !(platform.equalsIgnoreCase("uvs") && !CallingModuleManager.getInstance().isUvsSupported()))){
			return false;
		}
		return true;
	}

	public boolean isOtherMeetingEnabled(){
		if(AppUtils.isUvsForced()) return false;
		UCConfiguration uc = CallController.getInstance().getUCConfiguration();
		String platform = uc != null ? uc.getMeetingPlatform() : null;
		if(uc == null){
			return false;
		}
		// Accepts "meet-me" or "Other", case-insensitively, unless the configuration disables
		// other meetings.
		if(TextUtils.isEmpty(platform) || (!platform.equalsIgnoreCase("meet-me")
				&& !platform.equalsIgnoreCase("Other"))
		|| (uc.isOtherMeetingDisabled())){
			return false;
		}
		return true;
	}

	/**
	 * @param number the id of the contact to check
	 * @return -1 - none<br>
	 *         1 - MyRoom<br>
	 *         2 - WebEx
	 */
	public int getRoomType(String number){
		// With no logged-in user, every contact reports no room.
		if(HttpManager.getInstance().getUsername() == null) return -1;
		boolean isMe = HttpManager.getInstance().getUsername().equalsIgnoreCase(number);
		int type = getMeetingType(null, number);
		// For the current user, the type is returned only if the matching own-room feature is
		// enabled. For other contacts, any type, including -1, is returned once rooms are enabled.
		if(isMe){
			if(type == 2 && isWebexCrossLaunchEnabled()) return type;
			else if(type == 1 && isMyRoomEnabled()) return type;
		}else if(isRoomsEnabled()) return type;
		return -1;
	}

	/**
	 * @param info the contact to check
	 * @return -1 - none<br>
	 *         1 - MyRoom<br>
	 *         2 - WebEx
	 */
	public int getRoomType(Contact info){
		if(info == null || HttpManager.getInstance().getUsername() == null) return -1;
		boolean isMe = HttpManager.getInstance().getUsername().equalsIgnoreCase(info.getPager());
		// Contact2's manager field is used as the contact id and its pager field as the buid.
		int type = getMeetingType(info.getManager(), info.getPager());
		if(isMe){
			if(type == 2 && isWebexCrossLaunchEnabled()) return type;
			else if(type == 1 && isMyRoomEnabled()) return type;
		}else if(isRoomsEnabled()) return type;
		return -1;
	}

	/**
	 * @param userId the id of the contact to check
	 * @return for the current user, true if the own room can be joined<br>
	 *         for other contacts, true if rooms are enabled
	 */
	public boolean canJoinMyRoom(String userId){
		// Like canStartRoom, a missing user id means the contact is not the current user.
		boolean isMe = !TextUtils.isEmpty(HttpManager.getInstance().getUsername()) && HttpManager.getInstance().getUsername().equalsIgnoreCase(userId);
		ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
		boolean enable = configDetailsBean != null && configDetailsBean.isRoomsEnabled();
		if(isMe){
			// Joining one's own room needs rooms enabled and shown, plus one of three paths: the
			// calling module allows it, MeetMe with a conf-call number, or an other-meeting bridge
			// already fetched.
			return enable && configDetailsBean != null && configDetailsBean.isMyRoomShowEnabled()
					&& (CallingModuleManager.getInstance().isMyRoomJoinEnabled()
							|| (isMeetMeEnabled() && hasConfCall(userId))
							|| (isOtherMeetingEnabled() && bridgeInfo != null));
		}else{
			return enable;
		}
	}


	/**
	 * @param info the contact to check
	 * @return for the current user, true if the own room can be joined<br>
	 *         for other contacts, true if rooms are enabled
	 */
	public boolean canJoinCall(Contact info){
		if(info == null) return false;
		boolean isMe = info != null && !TextUtils.isEmpty(HttpManager.getInstance().getUsername()) && HttpManager.getInstance().getUsername().equalsIgnoreCase(info.getPager());
		ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
		boolean enable = configDetailsBean != null && configDetailsBean.isRoomsEnabled();
		if(isMe){
			return enable && configDetailsBean != null && configDetailsBean.isMyRoomShowEnabled()
					&& (CallingModuleManager.getInstance().isMyRoomJoinEnabled()
							|| (isMeetMeEnabled() && hasConfCall(info.getPager()))
							|| (isOtherMeetingEnabled() && bridgeInfo != null));
		}else{
			return enable;
		}

	}

	/**
	 * @param userId the id of the contact to check
	 * @return true if the user can start or use a conference call feature
	 */
	public boolean canStartRoom(String userId){
		boolean isMe = false;
		if(!TextUtils.isEmpty(HttpManager.getInstance().getUsername())){
			isMe = HttpManager.getInstance().getUsername().equalsIgnoreCase(userId);
		}
		if(isMe){
			return CallingModuleManager.getInstance().isRoomStartEnabled() || (isMeetMeEnabled() && hasConfCall(userId));
		}else{
			// Other contacts' rooms are always treated as startable.
			return true;
		}
	}

	/**
	 * rooms feature
	 * 
	 * @return true if the rooms feature is enabled.
	 */
	public boolean isRoomsEnabled(){
		if(!AppUtils.isRoomsDisabled()){
			ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
			return (configDetailsBean != null && configDetailsBean.isRoomsEnabled());
		}
		return false;
	}

	/**
	 * @return true or false if the my room feature is enabled.
	 */
	public boolean isMyRoomEnabled(){
		if(!AppUtils.isRoomsDisabled()){
			ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
			if(configDetailsBean != null && configDetailsBean.isRoomsEnabled()){
				return (configDetailsBean.isMyRoomShowEnabled() && configDetailsBean.isMyRoomEnabled());
			}
		}
		return false;
	}

	/**
	 * @return true or false if the webex cross launch feature is enabled.
	 */
	public boolean isWebexCrossLaunchEnabled(){
		if(AppUtils.isWebexPlatform()){
			ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
			if(configDetailsBean != null){
				return (configDetailsBean.isMyRoomShowEnabled() && configDetailsBean.getWebexCrossLaunch());
			}
		}
		return false;
	}

	/**
	 *
	 * @return true if either MyRoom or Webex tab enabled
	 */
	public boolean hasAnyRoom(){
		return (isMyRoomEnabled() || isWebexCrossLaunchEnabled());
	}

	/**
	 * @param mVCardBean the vCard to check
	 * @return true if the contact uses Webex and has a Webex meetings URL
	 */
	public boolean isWebexMeeting(VCardBean mVCardBean){
		return (mVCardBean != null && "webex".equalsIgnoreCase(mVCardBean.getPlatformSelection())
				&& !TextUtils.isEmpty(mVCardBean.getWebexMeetingsUrl()));
	}

	/**
	 * Checks for room status and confcall and returns a dial string
	 * That can be used to make a call.
	 * @param info the contact to check
	 * @param mVCardBean see if it contains a valid conference call string
	 * @return a formatted dial string
	 */
	private String buildDialString(Contact info, VCardBean mVCardBean){
		String callInfo = null;
		boolean statusBased = false;
		// Presence status wins over the vCard: when both a status note and a status are set, the
		// vCard conf call is ignored.
		if(!TextUtils.isEmpty(info.getStatusNote())
				&& !TextUtils.isEmpty(info.getStatus())){
			statusBased = true;
		}else if(mVCardBean != null && !TextUtils.isEmpty(mVCardBean.getConfCall())){
			// Semicolons become commas so the conf-call fields are dialed as pauses, for example
			// "5551234;9876" becomes "5551234,9876".
			callInfo = mVCardBean.getConfCall().replace(';', ',');
		}
		if(statusBased){
			String conferenceId = info.getStatusNote();
			// Resolve the bridge id unless the status note is already a number
			if(!AppUtils.isPhoneNumber(info.getStatusNote())){
				conferenceId = XsiSessionManager.getBridgeIdFor(info.getStatusNote());
				// When the lookup returns the note unchanged, the pair is built from that
				// unchanged note; otherwise the resolved bridge id is used on the line below.
				if(conferenceId.equalsIgnoreCase(info.getStatusNote())){
					callInfo = conferenceId + "," + info.getStatus();
				}
			}
			if(TextUtils.isEmpty(callInfo)) callInfo = conferenceId + "," + info.getStatus();
		}
		// Appends a trailing "#" unless one is already present; empty results stay as they are.
		return (!TextUtils.isEmpty(callInfo) && !callInfo.contains("#")) ? callInfo += "#" : callInfo;
	}

	/**
	 * Returns the proper dial string
	 * @param info the contact to check
	 * @return the proper dial string for the given contact
	 */
	public String getRoomDialInfo(org.belrito.iris.datamodel.db.Contact2 info){
		return getCallInfo(ContactsManager.getInstance().toContactInfo(info));
	}

	/**
	 * Returns the proper dial string
	 * @param info the contact to check
	 * @return the proper dial string for the given contact
	 */
	public String getCallInfo(Contact info){
		if(info == null) return null;
		String callInfo = null;
		VCardBean mVCardBean = ContactsManager.getInstance().getVCardBean(info.getPager());
		if(isMeetMeEnabled() || isOtherMeetingEnabled()){
			// For MeetMe or Other, the vCard conf call comes first, then the fetched bridge as
			// "number,confId". The status-based string is used only if both are empty.
			if(mVCardBean != null && !TextUtils.isEmpty(mVCardBean.getConfCall())){
				callInfo = mVCardBean.getConfCall().replace(';', ',');
			}else if(isOtherMeetingEnabled() && bridgeInfo != null){
				StringBuffer sb = new StringBuffer();
				if(!TextUtils.isEmpty(bridgeInfo.getNumber())){
					sb.append(bridgeInfo.getNumber());
					sb.append(',');
				}
				if(!TextUtils.isEmpty(bridgeInfo.getConferenceId())){
					sb.append(bridgeInfo.getConferenceId());
				}
				callInfo = sb.toString();
			}
			if(TextUtils.isEmpty(callInfo)){
				// With MeetMe only, a contact that has a room status does not get a status-based
				// dial string.
				if(isOtherMeetingEnabled() || !ContactsManager.getInstance().hasRoomStatus(info)){
					callInfo = buildDialString(info, null);
				}
			}
		}else if(isUvsEnabled()){
			callInfo = buildDialString(info, mVCardBean);
		}
		return (!TextUtils.isEmpty(callInfo) && !callInfo.contains("#")) ? callInfo += "#" : callInfo;
	}

	/**
	 * Checks if a contact has a conference call number
	 */
	public boolean hasConfCall(String userId){
		VCardBean mVCardBean = ContactsManager.getInstance().getVCardBean(userId);
		if(mVCardBean != null) return !TextUtils.isEmpty(mVCardBean.getConfCall());
		return false;
	}


	public boolean hasCallNumber(Contact info){
		if(info == null) return false;
		return !TextUtils.isEmpty(getCallInfo(info));
	}

	public Observable<MUCRoomConfigResponse> fetchRoomConfig(String name, String room){
		Logger.d("RoomManager", "Fetch room config " + name);
		// The request is sent at subscription time; the observable emits one config or errors.
		return Observable.create(emitter -> requestRoomConfig(room, emitter));
	}

	private void requestRoomConfig(String room, ObservableEmitter emitter) throws Exception{
		HttpManager.getInstance().fetchRoomConfiguration(room, null, new Callback<MUCRoomConfigResponse>(){

			@Override
			public void onResponse(Call<MUCRoomConfigResponse> call, Response<MUCRoomConfigResponse> response){
				// An unsuccessful response, a missing body or a missing config all surface as the
				// same generic error.
				if(response.isSuccessful() && response.body() != null){
					MUCRoomConfigResponse configResponse = response.body();
					if(configResponse != null && configResponse.getConfig() != null){
						emitter.onNext(configResponse);
						emitter.onComplete();
						return;
					}
				}
				emitter.onError(new Exception("error"));
			}

			@Override
			public void onFailure(Call<MUCRoomConfigResponse> call, Throwable t){
				Logger.error("RoomManager", "Failed to fetch others room config", t);
				emitter.onError(new Exception("error"));
			}
		});
	}

	public Observable<Boolean> setRoomConfig(String name, VCardBean mVCardBean){
		MUCRoomSetConfig config = new MUCRoomSetConfig();
		// The same config object is filled by the first flatMap and read by the second, so their
		// order must stay as written.
		return getInstance().fetchRoomConfig(name, mVCardBean.getChat())
				.flatMap((n -> buildRoomSetConfig(config, mVCardBean, name, n)))
				.flatMap((n -> handleSetConfigResponse(config, n)));
	}

	private static ObservableSource<Boolean> handleSetConfigResponse(MUCRoomSetConfig config, Response response) throws Exception{
		if(response.isSuccessful()){
			// Only succeeds if MucInfoHelper already holds a config, since that config is updated
			// in place with the values just sent.
			MUCRoomConfigResponse configResponse = MucInfoHelper.getInstance().getRoomConfig();
			configResponse.setConferenceType(config.getConferenceType());
			configResponse.setConferenceId(config.getConferenceId());
			configResponse.setBridgeId(config.getBridgeId());
			configResponse.setDialInNumber(config.getDialInNumber());
			MucInfoHelper.getInstance().setRoomConfig(configResponse);
			return Observable.just(true);
		}else{
			return Observable.just(false);
		}
	}

	private ObservableSource<? extends Response> buildRoomSetConfig(MUCRoomSetConfig config, VCardBean mVCardBean, String name, MUCRoomConfigResponse response) throws Exception{
		config.setJoinRequiresApproval(response.isJoinRequiresApproval());
		config.setGuestClientRequiresApproval(response.isGuestClientRequiresApproval());
		// The conf call is expected as "dialIn;confId[;pin]". Field 1 also picks the conference
		// type. For example, "5551234;9876;42" gives dial-in 5551234, conference 9876 and pin 42.
		String type = CallingModuleManager.getInstance().getConferenceType(splitConfCall(1, mVCardBean.getConfCall()));
		config.setConferenceType(type);
		// Only UVS conferences carry the user's own bridge id.
		if(type.equalsIgnoreCase("UVS"))
			config.setBridgeId(ContactsManager.getInstance().getMyContact().getBridgeId());
		config.setPersistentroom(true);
		config.setAnonymity("semianonymous");
		config.setConferenceId(splitConfCall(2, mVCardBean.getConfCall()));
		config.setDialInNumber(splitConfCall(1, mVCardBean.getConfCall()));
		config.setSecurityPin(splitConfCall(3, mVCardBean.getConfCall()));
		return HttpManager.getInstance().setRoomConfig(name, mVCardBean.getChat(), config);
	}

	private String splitConfCall(int type, String callInfo){
		String[] values = callInfo.split(";");
		switch(type){
			case 1:
				return TextUtils.isEmpty(values[0]) ? "" : values[0];
			case 2:
				// Empty if the conf call has no semicolon, because index 1 would not exist.
				return (values.length < 2 || TextUtils.isEmpty(values[1])) ? "" : values[1];
			case 3:
				// With other than exactly three fields, the pin falls through to the default and
				// becomes empty.
				if(values.length == 3) return TextUtils.isEmpty(values[2]) ? "" : values[2];
			default:
				break;
		}
		return "";
	}

	public void fetchMyRoomBridgeInfo(){
		// Bridge info is fetched only when the other-meeting platform is active; otherwise the
		// last value is left untouched.
		if(!isOtherMeetingEnabled()){
			return;
		}
		HttpManager.getInstance().getAutoDetectMyRoomCallInfo(new Callback<MyRoomCallBridgeInfoResponse>(){

			@Override
			public void onResponse(Call<MyRoomCallBridgeInfoResponse> call, Response<MyRoomCallBridgeInfoResponse> response){
				if(response.isSuccessful() && response.body() != null){
					MyRoomCallBridgeInfoResponse bridgeResponse = response.body();
					if(bridgeResponse != null && bridgeResponse.getMyRoomCallBridgeData() != null){
						try{
							// A parse failure keeps the previous bridgeInfo.
							bridgeInfo = parseBridgeInfo(bridgeResponse.getMyRoomCallBridgeData());
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onFailure(Call<MyRoomCallBridgeInfoResponse> call, Throwable t){
				Logger.error("RoomManager", "Failed to fetch myroom call info", t);
			}
		});
	}

	public SipAddress getBridgeInfo(){
		return bridgeInfo;
	}

	public SipAddress parseBridgeInfo(final String pDecodedMessage) throws Exception{
		if(TextUtils.isEmpty(pDecodedMessage)) return null;
		Logger.e("RoomManager", "Parsing Room Call BridgeInfo Data");
		String name = null;
		byte[] buffer = null;

		try{
			buffer = Base64.decode(pDecodedMessage.getBytes(), Base64.NO_WRAP);
			// If decoding as text produces a replacement character, the bytes are re-encoded
			// through ISO-8859-1.
			if(new String(buffer).indexOf(65533) != -1) buffer = new String(buffer, StandardCharsets.ISO_8859_1).getBytes();
		}catch(Exception e){
			// Input that is not valid Base64 is parsed as raw XML.
			buffer = pDecodedMessage.getBytes();
		}

		try{
			if(buffer == null || buffer.length <= 0) return null;
			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			InputStream byteIn = new ByteArrayInputStream(buffer);

			xpp.setInput(new InputStreamReader(byteIn, StandardCharsets.UTF_8));
			String tag = null;

			SipAddress bridge = null;
			for(int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()){
				if(event == XmlPullParser.START_TAG){
					tag = xpp.getName().toString();
					if(tag.equalsIgnoreCase("my-room-call-bridge")){ //$NON-NLS-1$
						// Each my-room-call-bridge element starts a fresh address. Text found
						// before that element would hit a null bridge, and text after a closed tag
						// is ignored.
						bridge = new SipAddress();
					}
				}else if(event == XmlPullParser.END_TAG){
					tag = null;
				}else if(event == XmlPullParser.TEXT){
					name = xpp.getText();
					if("dial".equalsIgnoreCase(tag)){
						bridge.setNumber(name);
					}else if("moderatorPin".equalsIgnoreCase(tag)){//$NON-NLS-1$
						bridge.setUser(name);
					}else if("confId".equalsIgnoreCase(tag)){//$NON-NLS-1$
						bridge.setConferenceId(name);
					}else if("securityPin".equalsIgnoreCase(tag)){//$NON-NLS-1$
						bridge.setPin(name);
					}
				}
			}
			// Returns null when the document has no my-room-call-bridge element.
			return bridge;
		}catch(Exception e){
			throw e;
		}

	}
}
