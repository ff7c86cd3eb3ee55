package org.belrito.iris.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.MUCRoomSetConfig;
import com.belrito.android.umslibrary.response.UMSResponse;

import org.belrito.iris.http.HttpManagerTest.Reply;
import org.belrito.iris.testing.StandIns;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Rooms (MUC) against the UMS stand-in, once the user is signed in and the device registered.
 * In the data, Alice owns alice-room (Carol and Bob wait to enter it) and Bob owns bob-room,
 * which asks him to approve whoever joins.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerRoomTest {

    static final String MY_ROOM = "alice-room@conference.example.com";
    static final String BOBS_ROOM = "bob-room@conference.example.com";

    StandIns standIns;
    HttpManager http;

    @Before
    public void signIn() throws Exception {
        // Signs in and waits until messaging is registered, through the same path the message
        // tests use.
        standIns = HttpManagerTest.connect(HttpManagerTest.DATA);
        http = HttpManager.getInstance();
    }

    @After
    public void signOut() throws Exception {
        HttpManagerTest.disconnect(standIns);
    }

    @Test
    public void aRoomIsCreatedAndListed() {
        // blockingFirst waits for the first room JID emitted.
        String room = http.createRoomJid(HttpManagerTest.USER).blockingFirst();
        // The sign-in made the user's own room before.
        assertTrue(room, room.matches("alice-room\\d+@conference\\.example\\.com"));
        Reply<MUCRoomListResponse> rooms = new Reply<>();
        http.getActiveRoomList(rooms);
        assertTrue(rooms.await());
        assertTrue(rooms.response.body().getRooms().contains(room));
    }

    @Test
    public void joiningAModeratedRoomWaitsForItsOwner() throws Exception {
        Reply<UMSResponse> joined = new Reply<>();
        // An empty join request is enough to ask to join the room.
        http.joinRoom(BOBS_ROOM, new MUCJoinRoomRequest(), joined);
        assertTrue(joined.await());
        // 202 rather than 200: the room waits for its owner's approval.
        assertEquals(202, joined.response.code());
        // The owner's queue is read directly as Bob, with his own device path and password.
        String bobsQueue = HttpManagerTest.ask(standIns, "GET", "v1/muc/bob-device/queue", "bob@example.com", "bob-pass");
        assertTrue(bobsQueue, bobsQueue.contains("\"nick\":\"alice@example.com\""));
    }

    @Test
    public void aRoomConfigIsSetAndReadBack() {
        MUCRoomSetConfig config = new MUCRoomSetConfig();
        config.setJoinRequiresApproval(true);
        config.setConferenceId("3003");
        // The device id is passed alongside the room; success is read from the response's
        // isSuccessful.
        assertTrue(http.setRoomConfig("alice-device", MY_ROOM, config).blockingFirst().isSuccessful());
        Reply<MUCRoomConfigResponse> read = new Reply<>();
        // The null second argument is accepted.
        http.fetchRoomConfiguration(MY_ROOM, null, read);
        assertTrue(read.await());
        assertTrue(read.response.body().isJoinRequiresApproval());
        assertEquals("3003", read.response.body().getConferenceId());
    }

    @Test
    public void configuringSomeoneElsesRoomFails() {
        // A success maps to null, which Rx turns into an error of its own; onErrorReturn then
        // hands any error back as the value, so blockingFirst returns the Throwable instead of
        // throwing it.
        Throwable error = http.setRoomConfig("alice-device", BOBS_ROOM, new MUCRoomSetConfig())
                .map(response -> (Throwable) null).onErrorReturn(e -> e).blockingFirst();
        assertEquals("Set RoomConfig Failed", error.getMessage());
    }

    @Test
    public void guestRequestsAreListedAcceptedAndRejected() {
        Reply<MUCQueueResponse> queue = new Reply<>();
        http.getMUCQueue(queue);
        assertTrue(queue.await());
        // Two guests wait in the data.
        assertEquals(2, queue.response.body().getQueue().size());
        Reply<UMSResponse> accepted = new Reply<>();
        // Queue entries q1 and q2 are answered by their ids together with the guest's JID.
        http.acceptGuestUser(MY_ROOM, "q1", new MUCGuestRequest("carol@example.com"), accepted);
        assertTrue(accepted.await());
        Reply<UMSResponse> rejected = new Reply<>();
        http.rejectGuestUser(MY_ROOM, "q2", new MUCGuestRequest("bob@example.com"), rejected);
        assertTrue(rejected.await());
        Reply<MUCParticipantList> participants = new Reply<>();
        http.getParticipantList(MY_ROOM, participants);
        assertTrue(participants.await());
        List<String> nicks = new ArrayList<>();
        for (MUCParticipant participant : participants.response.body().getParticipants()) {
            nicks.add(participant.getNickname());
        }
        // The order is checked too: the owner first, then the accepted guest; the rejected guest
        // is absent.
        assertEquals(List.of("alice@example.com", "carol@example.com"), nicks);
        Reply<MUCQueueResponse> after = new Reply<>();
        http.getMUCQueue(after);
        assertTrue(after.await());
        // Handling both requests leaves the queue empty.
        assertTrue(after.response.body().getQueue().isEmpty());
    }
}
