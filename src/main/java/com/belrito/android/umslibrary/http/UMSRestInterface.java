/*
 * Retrofit declarations of the messaging server's endpoints. Each method maps to one HTTP verb and
 * path: @Path values are substituted into the template, @Query values are appended to the URL and
 * @Body objects are serialised by the converter. Calling a method only builds a Call, and nothing
 * is sent until the caller executes or enqueues it. Several resources exist in parallel versions
 * (v1 to v4 for super presence, v1 and v2 for presence and the personal assistant), and the caller
 * picks the method that matches the server's version.
 */
package com.belrito.android.umslibrary.http;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.request.FreeTextRequest;
import com.belrito.android.umslibrary.request.LocationRequest;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.request.MUCCreateRoom;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.request.SetContactStorageRequest;
import com.belrito.android.umslibrary.request.SetVCardRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV3;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV4;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.CreateRoomResponse;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.MUCRoomSetConfig;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.MyRoomCallBridgeInfoResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.RegistrationResponse;
import com.belrito.android.umslibrary.response.SendMessageResponse;
import com.belrito.android.umslibrary.response.SetPresenceInfoResponse;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.umslibrary.response.VersionResponse;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The messaging server's REST API, relative to its base URL. udid is this device's client id;
 * the user is the one signed in with Basic authentication unless a path names one.
 */
public interface UMSRestInterface {

    /**
     * Needs neither udid nor username in its path.
     */
    @GET("v1/version")
    Call<VersionResponse> getVersion();

    /**
     * version is "v2" or "v3" (enhanced push registration).
     */
    @POST("{version}/devices/{username}/{udid}")
    Call<RegistrationResponse> register(@Path("version") String version, @Path("username") String username,
                                        @Path("udid") String udid, @Body DeviceRegistrationRequest device);

    /**
     * Removes a device registration. Unlike register, it always uses the v1 path, whatever version
     * was used to register.
     */
    @DELETE("v1/devices/{username}/{udid}")
    Call<UMSResponse> unregisterDevice(@Path("username") String username, @Path("udid") String udid);

    /**
     * The messages since the given time in milliseconds.
     */
    @GET("v1/messages/{udid}")
    Call<MessageResponse> getChangeLog(@Path("udid") String udid, @Query("since") long time);

    /**
     * Posts a new message to the same path that getChangeLog reads with GET.
     */
    @POST("v1/messages/{udid}")
    Call<SendMessageResponse> sendNewMessage(@Path("udid") String udid, @Body SendMessageRequest request);

    /**
     * The read marks travel in the MessageListRequest body, and the answer is a plain UMSResponse.
     */
    @POST("v1/messages/{udid}/read")
    Call<UMSResponse> markMessagesAsRead(@Path("udid") String udid, @Body MessageListRequest request);

    /**
     * Reads vCards through POST, with the selection in the VCardsRequest body rather than in query
     * parameters.
     */
    @POST("v1/vcards")
    Call<VCardResponse> getVCards(@Body VCardsRequest request);

    /**
     * Writes one user's vCard, with the user named in the path.
     */
    @PUT("v1/vcards/{username}")
    Call<SetVCardResponse> setVCard(@Path("username") String username, @Body SetVCardRequest request);

    /**
     * The stored contacts when they changed after the given time.
     */
    @GET("v1/contactstorage")
    Call<ContactStorageResponse> getContactStorage(@Query("since") long timestamp);

    /**
     * The PUT counterpart of getContactStorage, addressed by username rather than by a since
     * timestamp.
     */
    @PUT("v1/contactstorage/{username}")
    Call<UMSResponse> setContactStorage(@Path("username") String username, @Body SetContactStorageRequest request);

    /**
     * Takes the same request and returns the same response type as getV2PresenceInfo; only the
     * version segment of the path differs.
     */
    @POST("v1/presence")
    Call<PresenceInfoResponse> getPresenceInfo(@Body PresenceInfoRequest request);

    @POST("v2/presence")
    Call<PresenceInfoResponse> getV2PresenceInfo(@Body PresenceInfoRequest request);

    @PUT("v1/presence/{udid}")
    Call<SetPresenceInfoResponse> setPresence(@Path("udid") String udid, @Body PresenceBean presence);

    /**
     * Adds a subscription to the presence of the jid in the path, and sends no body.
     */
    @POST("v1/presence/{udid}/subscriptions/{jid}")
    Call<UMSResponse> addPresenceSubscription(@Path("udid") String udid, @Path("jid") String jid);

    /**
     * Each super presence version has its own request type and a DELETE on the same path below, so
     * show and delete can be matched by version.
     */
    @PUT("v1/superpresence/{udid}")
    Call<UMSResponse> showSuperPresence(@Path("udid") String udid, @Body ShowPresenceRequest request);

    /**
     * The v3 show call, paired with deleteSuperPresenceV3.
     */
    @PUT("v3/superpresence/{udid}")
    Call<UMSResponse> showSuperPresenceV3(@Path("udid") String udid, @Body ShowPresenceRequestV3 request);

    /**
     * The v4 show call, paired with deleteSuperPresenceV4.
     */
    @PUT("v4/superpresence/{udid}")
    Call<UMSResponse> showSuperPresenceV4(@Path("udid") String udid, @Body ShowPresenceRequestV4 request);

    /**
     * Clears only the v1 super presence resource; the v3 and v4 resources have their own deletes.
     */
    @DELETE("v1/superpresence/{udid}")
    Call<UMSResponse> deleteSuperPresence(@Path("udid") String udid);

    @DELETE("v3/superpresence/{udid}")
    Call<UMSResponse> deleteSuperPresenceV3(@Path("udid") String udid);

    @DELETE("v4/superpresence/{udid}")
    Call<UMSResponse> deleteSuperPresenceV4(@Path("udid") String udid);

    /**
     * Location, location text and free text are sub-resources of the v1 super presence path, each
     * written by PUT with its own request type.
     */
    @PUT("v1/superpresence/{udid}/location")
    Call<UMSResponse> setSuperPresenceLocation(@Path("udid") String udid, @Body LocationRequest request);

    @PUT("v1/superpresence/{udid}/locationtext")
    Call<UMSResponse> setSuperPresenceLocationText(@Path("udid") String udid, @Body LocationTextRequest request);

    @PUT("v1/superpresence/{udid}/freetext")
    Call<UMSResponse> setSuperPresenceFreeText(@Path("udid") String udid, @Body FreeTextRequest request);

    /**
     * Removes only the free text sub-resource and leaves the rest of the super presence as it was.
     */
    @DELETE("v1/superpresence/{udid}/freetext")
    Call<UMSResponse> deleteSuperPresenceFreeText(@Path("udid") String udid);

    @DELETE("v1/superpresence/{udid}/location")
    Call<UMSResponse> deleteSuperPresenceLocation(@Path("udid") String udid);

    /**
     * The v1 and v2 calls return the same UMSPersonalAssistantData type.
     */
    @GET("v1/personalassistant/{udid}")
    Call<UMSPersonalAssistantData> getPersonalAssistantData(@Path("udid") String udid);

    @GET("v2/personalassistant/{udid}")
    Call<UMSPersonalAssistantData> getV2PersonalAssistantData(@Path("udid") String udid);

    /**
     * Room calls under v1/muc/{udid} act for this device, while those under v1/muc/rooms address
     * the room alone.
     */
    @POST("v1/muc/{udid}/rooms")
    Call<CreateRoomResponse> createRoomJid(@Path("udid") String udid, @Body MUCCreateRoom request);

    /**
     * Lists the rooms this device's user is active in.
     */
    @GET("v1/muc/{udid}/rooms")
    Call<MUCRoomListResponse> getActiveRoomList(@Path("udid") String udid);

    /**
     * Joining is a POST to .../join and leaving is a DELETE on the room path itself.
     */
    @POST("v1/muc/{udid}/rooms/{roomJid}/join")
    Call<UMSResponse> joinRoom(@Path("udid") String udid, @Path("roomJid") String roomJid, @Body MUCJoinRoomRequest request);

    @DELETE("v1/muc/{udid}/rooms/{roomJid}")
    Call<UMSResponse> leaveRoom(@Path("udid") String udid, @Path("roomJid") String roomJid);

    /**
     * Lists the participants of one room, seen from this device.
     */
    @GET("v1/muc/{udid}/rooms/{roomJid}/participants")
    Call<MUCParticipantList> getParticipantList(@Path("udid") String udid, @Path("roomJid") String roomJid);

    /**
     * The requests to enter the user's rooms that wait for an answer.
     */
    @GET("v1/muc/{udid}/queue")
    Call<MUCQueueResponse> getMUCQueue(@Path("udid") String udid);

    /**
     * Accept and reject share the path shape and body type and differ only in the last segment;
     * both roomJid and roomId appear in the path.
     */
    @POST("v1/muc/{udid}/rooms/{roomJid}/requests/{roomId}/accept")
    Call<UMSResponse> acceptGuestUser(@Path("udid") String udid, @Path("roomJid") String roomJid,
                                      @Path("roomId") String roomId, @Body MUCGuestRequest request);

    @POST("v1/muc/{udid}/rooms/{roomJid}/requests/{roomId}/reject")
    Call<UMSResponse> rejectGuestUser(@Path("udid") String udid, @Path("roomJid") String roomJid,
                                      @Path("roomId") String roomId, @Body MUCGuestRequest request);

    /**
     * A room's configuration; roomId, when given, must name the same room.
     */
    @GET("v1/muc/rooms/{roomJid}/config")
    Call<MUCRoomConfigResponse> getRoomConfiguration(@Path("roomJid") String roomJid, @Query("roomId") String roomId);

    /**
     * Returns the raw ResponseBody rather than a typed response, so the caller must read or close
     * it.
     */
    @PUT("v1/muc/rooms/{roomJid}/config/{user}")
    Call<ResponseBody> setRoomConfig(@Path("roomJid") String roomJid, @Path("user") String user, @Body MUCRoomSetConfig config);

    /**
     * Asks the owner of a moderated room to let the signed-in user in.
     */
    @POST("v1/muc/rooms/{roomJid}/requests/{roomId}")
    Call<UMSResponse> authoriseToJoinRoom(@Path("roomJid") String roomJid, @Path("roomId") String roomId,
                                          @Body AuthoriseMUCJoinRoomRequest request);

    /**
     * Answers one subscriber's request to a room, naming that subscriber by userJid; the reject
     * call below takes the same arguments.
     */
    @POST("v1/muc/rooms/{roomJid}/requests/{roomId}/subscribers/{userJid}/accept")
    Call<UMSResponse> acceptSubscriber(@Path("roomJid") String roomJid, @Path("roomId") String roomId,
                                       @Path("userJid") String userJid, @Body MUCGuestRequest request);

    @POST("v1/muc/rooms/{roomJid}/requests/{roomId}/subscribers/{userJid}/reject")
    Call<UMSResponse> rejectSubscriber(@Path("roomJid") String roomJid, @Path("roomId") String roomId,
                                       @Path("userJid") String userJid, @Body MUCGuestRequest request);

    /**
     * Takes no path parameters, so it relies on the signed-in user alone.
     */
    @GET("v1/muc/myroom/bridge")
    Call<MyRoomCallBridgeInfoResponse> getAutoDetectDisabledMyRoomCallBridgeInfo();

    /**
     * The subscribers with the given ids; ids that match none come back as "Not Found" entries,
     * and a lookup that matches nothing answers 404.
     */
    @POST("v1/subscribers")
    Call<List<SubscriberDetailsResponse>> getSubscriberDetails(@Body SubscriberDetailsRequest request);

    /**
     * A page of subscribers whose names or numbers contain the text, from the start-th (counted
     * from 1); the X-Total-Count header gives how many match in all.
     */
    @GET("v1/subscribers")
    Call<List<SubscriberDetailsResponse>> searchSubscribers(@Query("q") String text, @Query("start") int start,
                                                            @Query("results") int results, @Query("sortBy") String sortBy);

    /**
     * The web address of the user's own room, as text.
     */
    @GET("v1/subscribers/{userId}/roomurl")
    Call<ResponseBody> getRoomUrl(@Path("userId") String userId);
}
