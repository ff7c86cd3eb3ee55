/*
 * Checks how the message thread view model marks each message for display: its balloon position
 * and whether a day header precedes it. thread() saves a conversation through MessageRepository as
 * the sync would, then sets each saved message's creation time. The test loads the thread through
 * the view model, observes its LiveData, and waits until the list arrives before reading the
 * flags.
 */
package org.belrito.iris.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belrito.android.umslibrary.model.Message;

import org.belrito.iris.callbacks.DayViewListener;
import org.belrito.iris.contacts.MessageRepository;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.testing.AppDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageThreadViewModelTest {

    /** Messages of one thread, saved as the message sync saves them, then dated as given. */
    private static void thread(String[][] messages, long[] times) {
        List<Message> sync = new ArrayList<>();
        for (String[] m : messages) {
            Message message = new Message();
            // The window id is the peer's, so messages in both directions land in the same thread.
            message.setWindowId("bob@example.com");
            message.setType("chat");
            message.setFrom(m[0]);
            message.setTo("alice@example.com");
            message.setBody(m[1]);
            sync.add(message);
        }
        MessageRepository.getInstance().saveMessages(sync);
        List<MessageBean> saved = MessageRepository.getInstance().getThreadMessages("bob@example.com");
        // Times are applied by position, so times[i] dates messages[i] only as far as the
        // repository returns them in saving order; times must not be longer than the saved list.
        for (int i = 0; i < times.length; i++) {
            saved.get(i).setCreatedTs(times[i]);
        }
    }

    private static long at(int month, int day, int hour, int minute, int second) {
        Calendar time = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so the value depends only on the
        // arguments and the default time zone; the month is zero-based, as Calendar takes it.
        time.clear();
        time.set(2023, month, day, hour, minute, second);
        return time.getTimeInMillis();
    }

    @Test
    public void buildsBalloonsAndDayHeaders() {
        String bob = "bob@example.com";
        thread(new String[][]{{bob, "Hi"}, {bob, "There?"}, {"alice@example.com", "Yes"},
                        {bob, "Two days on"}, {bob, "Later that day"}, {bob, "A month on"}},
                new long[]{at(10, 14, 10, 0, 5), at(10, 14, 10, 0, 45), at(10, 14, 10, 0, 50),
                        at(10, 16, 9, 0, 0), at(10, 16, 11, 0, 0), at(11, 16, 11, 0, 0)});

        MessageThreadViewModel model = new MessageThreadViewModel();
        // A holder array lets the observer lambda hand the list out; it stays null until the first
        // emission.
        List<DayViewListener>[] thread = new List[1];
        // observeForever needs no lifecycle owner; waitFor idles the main looper so the posted
        // value reaches it.
        model.loadThread("bob@example.com").observeForever(items -> thread[0] = items);
        AppDriver.waitFor(() -> thread[0] != null);
        assertNotNull(thread[0]);

        List<Integer> balloons = new ArrayList<>();
        List<Boolean> headers = new ArrayList<>();
        for (DayViewListener item : thread[0]) {
            balloons.add(((MessageBean) item).getBalloonPosition());
            headers.add(((MessageBean) item).isShowDayView());
        }
        // The first two messages from the peer, 40 seconds apart, form one group (1, 2). The reply
        // 5 seconds later changes sender and starts anew (1). The next, two days on, gives 1. The
        // one two hours later that same day also starts a new group (1), and the last, a month on,
        // gives 1.
        assertEquals(Arrays.asList(1, 2, 1, 1, 1, 1), balloons);
        // Headers come on the first message and wherever the day changes: the first, fourth and
        // sixth.
        assertEquals(Arrays.asList(true, false, false, true, false, true), headers);
    }
}
