/*
 * Loads the conversation list and single message threads off the main thread and posts them to two
 * LiveData objects. For a thread, each message gets a balloon position that groups messages from
 * the same sender in the same minute; room-info items are then merged in by timestamp and every
 * item is marked for whether a day header shows above it. The Rx chains carry only a success flag
 * for logging, and the data itself travels through postValue.
 */
package org.belrito.iris.viewmodel;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.belrito.android.logging.Logger;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.callbacks.DayViewListener;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.contacts.MessageRepository;
import org.belrito.iris.repository.ScfModuleManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.TimeUtils;

public class MessageThreadViewModel extends ViewModel{

    /**
     * Holds the conversation-list fetch; a finished or failed fetch counts as disposed, so only a
     * call made while one is running skips starting another.
     */
    Disposable subscription ;
    private MutableLiveData<List<MessageBean>> messages;
    private MutableLiveData<List<DayViewListener>> threadItems;


    public MessageThreadViewModel(){
        messages = new MutableLiveData<>();
        threadItems = new MutableLiveData<>();
    }

    public MutableLiveData<List<MessageBean>> loadMessages() {
        if(subscription == null || subscription.isDisposed()) {
            // The emitter gives one true and completes, or passes on the exception thrown while
            // reading.
            subscription = Flowable.<Boolean>create(emitter ->fetchScfMessages(emitter), BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(success ->logFetchSuccess(success), error->logFetchError(error));
        }
        return messages;
    }

    private void fetchScfMessages(FlowableEmitter<Boolean> emitter) throws Exception {
        Logger.d("MessageBeanViewModel", "SCF getAllMessages");
        List<MessageBean> messageList ;
        try{
            messageList = MessageRepository.getInstance().getAllMessages();
            // With SCF enabled, the repository's messages are turned into conversations by
            // ScfModuleManager before posting.
            if(AppUtils.isScfEnabled()) {
                messageList = ScfModuleManager.getInstance().getConversations(messageList);
            }
            // The list is posted before the emitter signals, so the success log follows the data.
            messages.postValue(messageList);
            emitter.onNext(true);
            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        }
    }


    private static void logFetchSuccess(Object success) throws Exception {
        Logger.d("MessageBeanViewModel", "SCF Messages fetched");
    }

    private static void logFetchError(Throwable error) throws Exception {
        Logger.error("MessageBeanViewModel", "Error while get scf messages", error);
    }

    public MutableLiveData<List<DayViewListener>> loadThread(String threadId) {

        // Runs on the app background executor and is not kept in subscription, so each call starts
        // its own load whatever loadMessages is doing.
        Flowable.<Boolean>create(emitter ->fetchThread(threadId,emitter), BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.from(AppUtils.getBackgroundExecutor()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success ->logThreadSuccess(success), error->logThreadError(error));
        return threadItems;

    }

    private void fetchThread(String threadId,FlowableEmitter<Boolean> emitter) throws Exception {
        List<DayViewListener > list =buildThreadItems(threadId);
        threadItems.postValue(list);
    }


    private static void logThreadSuccess(Object success) throws Exception {
        Logger.d("MessageBeanViewModel", "message thread");
    }

    private static void logThreadError(Throwable error) throws Exception {
        Logger.error("MessageBeanViewModel", "Error while get scf messages thread", error);
    }

    private List<DayViewListener> buildThreadItems(String threadId) {
        ArrayList<MessageBean> messageBeans = MessageRepository.getInstance().getThreadMessages(threadId);

        if(messageBeans != null && messageBeans.size() > 0) {
            // The first message always starts a group (position 1).
            messageBeans.get(0).setBalloonPosition(1);
            int size = messageBeans.size();
            if(size > 1) {
                for (int i = 1; i< size; i++ ) {
                    MessageBean mb = messageBeans.get(i);
                    long prevMsgDate = messageBeans.get(i-1).getTimeStamp();
                    long currMsgDate = mb.getTimeStamp();
                    String prevSender = messageBeans.get(i-1).getSender();
                    String currSender = mb.getSender();
                    // Example: the same sender at 10:15:20 and 10:15:50 is 30 s apart with minute
                    // "15" on both, so position 2; at 10:15:50 and 10:16:10 the minutes differ, so
                    // position 1. The minute check alone would match messages an hour apart, hence
                    // the 60-second bound. Senders compare case-insensitively, and an empty
                    // previous sender always starts a new group.
                    if (!TextUtils.isEmpty(prevSender) && prevSender.equalsIgnoreCase(currSender)
                            && currMsgDate - prevMsgDate <= 60*1000
                            && TimeUtils.format(currMsgDate, "mm").equalsIgnoreCase(TimeUtils.format(prevMsgDate, "mm"))) {
                        // Same sender within the same minute
                        mb.setBalloonPosition(2);
                    } else {
                        mb.setBalloonPosition(1);
                    }
                }
            }
        }

        // Grouping was done on messages alone, so a room-info item that sorts between two messages
        // does not split their group.
        ArrayList<MUCInfo> mucInfoArrayList = MessageRepository.getInstance().getMucInfos(threadId);

        List<DayViewListener> allItems = new ArrayList<>();

        if (messageBeans != null && messageBeans.size() > 0) {
            allItems.addAll(messageBeans);
        }

        if (mucInfoArrayList != null && mucInfoArrayList.size() > 0) {
            allItems.addAll(mucInfoArrayList);

            // Sorting happens only when room infos exist; otherwise messages keep the repository's
            // order. The sort is stable, so on equal timestamps messages stay ahead of room infos.
            Collections.sort(allItems, (MessageThreadViewModel::compareTimestamps));

        }

        if (allItems.size() > 0) {
            DayViewListener msg = allItems.get(0);
            msg.setShowDayView(true);
            int size = allItems.size();
            if (size > 1) {
                for (int i = 1; i < size; i++) {
                    DayViewListener mb = allItems.get(i);
                    long prevMsgDate = allItems.get(i - 1).getTimeStamp();
                    long currMsgDate = mb.getTimeStamp();
                    // A header is hidden only when the items are at most 24 hours apart and share
                    // a day of month: 23:50 on the 3rd and 00:10 on the 4th are 20 minutes apart
                    // but differ in day, so a header shows, and the 24-hour bound stops the same
                    // day of the next month from matching.
                    if (currMsgDate - prevMsgDate <= 24 * 60 * 60 * 1000 && TimeUtils.format(currMsgDate, "d")
                            .equalsIgnoreCase(TimeUtils.format(prevMsgDate, "d"))) {
                        // Do not show Day view
                        mb.setShowDayView(false);
                    } else {
                        mb.setShowDayView(true);
                    }
                }
            }
        }

        return allItems;
    }


    private static int compareTimestamps(DayViewListener x, DayViewListener y) {
        // The subtraction is reduced to its sign, giving the same order as Long.compare for normal
        // timestamps.
        long  actualValue = x.getTimeStamp()-  y.getTimeStamp();
        return (actualValue > 0) ? 1 : (actualValue == 0) ? 0 : -1;
    }

}
