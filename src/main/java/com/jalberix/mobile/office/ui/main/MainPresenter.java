/*
 * Drives the main chat screen from DataManager. It loads pages of messages, listens for new ones,
 * and stores and sends outgoing chat messages or hands SMS to the view, logging in again with the
 * stored token when the session turns out invalid. Listening depends on two flags set by lifecycle
 * and connectivity callbacks, and it is started or stopped each time either flag changes. All Rx
 * work passes through applySchedulers, and most results reach the view only while it is attached.
 * detachView cancels loading, listening and sends still in progress.
 */
package com.jalberix.mobile.office.ui.main;

import android.util.Pair;

import com.jalberix.mobile.office.data.DataManager;
import com.jalberix.mobile.office.data.model.Message;
import com.jalberix.mobile.office.data.remote.WialonService;
import com.jalberix.mobile.office.ui.mvp.MvpPresenter;
import com.jalberix.mobile.office.util.RxUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class MainPresenter extends MvpPresenter<MainView> {

    private final DataManager dataManager;

    /**
     * Holds the page load in progress, or the login that will retry it; each new loadMessages call
     * cancels whichever one it holds.
     */
    private Subscription loadSubscription;
    /**
     * Holds either the new-message listener or the login that replaces it after an invalid
     * session; null means neither is running, which is the only case in which a listener is
     * started.
     */
    private Subscription newMessagesSubscription;
    /**
     * clear() in detachView cancels every send in progress but leaves the composite usable for
     * later sends.
     */
    private final CompositeSubscription sendSubscriptions = new CompositeSubscription();

    /**
     * Both flags start false, so nothing is listened for until resume and onConnected have both
     * been called.
     */
    private boolean resumed;
    private boolean connected;

    public MainPresenter(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    @Override
    public void detachView() {
        super.detachView();
        RxUtils.unsubscribe(loadSubscription, newMessagesSubscription);
        sendSubscriptions.clear();
    }

    /**
     * Loads the page of messages older than startIndex (0 for the newest). On an invalid session
     * it logs in with the stored token and tries once more.
     */
    public void loadMessages(final long startIndex, final boolean retry) {
        // An older load is cancelled, so its late result cannot replace the page asked for now.
        RxUtils.unsubscribe(loadSubscription);
        loadSubscription = dataManager.getSeveralMessages(startIndex)
                .compose(RxUtils.<List<Message>>applySchedulers())
                .subscribe(new Action1<List<Message>>() {
                    @Override
                    public void call(List<Message> messages) {
                        if (isViewAttached()) {
                            getView().showMessages(messages);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Trace: a first call with retry false fails with an invalid session, logs
                        // in, then calls loadMessages(startIndex, true); if that fails again it
                        // falls to the else branch, so the retry happens at most once.
                        if (!retry && throwable instanceof DataManager.InvalidSessionException) {
                            loginAndLoadMessages(startIndex);
                        } else if (isViewAttached()) {
                            timber.log.Timber.e(throwable, "Error loading messages");
                            getView().showMessages(new ArrayList<Message>());
                        }
                    }
                });
    }

    private void loginAndLoadMessages(final long startIndex) {
        // The page is loaded again whether the login succeeds or fails, always with retry true.
        loadSubscription = dataManager.loginToken(null)
                .compose(RxUtils.<WialonService.LoginResult>applySchedulers())
                .subscribe(new Action1<WialonService.LoginResult>() {
                    @Override
                    public void call(WialonService.LoginResult result) {
                        loadMessages(startIndex, true);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        loadMessages(startIndex, true);
                    }
                });
    }

    public void resume() {
        resumed = true;
        updateNewMessagesSubscription();
    }

    public void pause() {
        resumed = false;
        updateNewMessagesSubscription();
    }

    public void onConnected() {
        connected = true;
        updateNewMessagesSubscription();
    }

    public void onDisconnected() {
        connected = false;
        updateNewMessagesSubscription();
    }

    /**
     * New messages are listened for only while the screen is resumed and connected.
     */
    private void updateNewMessagesSubscription() {
        // Example: resume() then onConnected() starts the listener on the second call; a repeated
        // resume finds the field set and starts nothing; pause() then drops it.
        if (resumed && connected) {
            if (newMessagesSubscription == null) {
                newMessagesSubscription = dataManager.subscribeToNewMessages()
                        .compose(RxUtils.<List<Message>>applySchedulers())
                        .subscribe(new Action1<List<Message>>() {
                            @Override
                            public void call(List<Message> messages) {
                                // Empty batches are ignored, so the view is not updated for
                                // nothing.
                                if (!messages.isEmpty() && isViewAttached()) {
                                    getView().appendMessages(messages, false);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // The error has already ended this listener, so the field is
                                // cleared to let a later call start a new one.
                                newMessagesSubscription = null;
                                if (throwable instanceof DataManager.InvalidSessionException) {
                                    loginAndSubscribeToNewMessages();
                                } else {
                                    // Any other error leaves listening off until the next callback
                                    // that finds both flags true.
                                    timber.log.Timber.e(throwable, "Error receiving new messages");
                                }
                            }
                        });
            }
        } else {
            // The field may hold a re-login instead of a listener, and this cancels that too.
            RxUtils.unsubscribe(newMessagesSubscription);
            newMessagesSubscription = null;
        }
    }

    /**
     * Logs in with the stored token after the session ended, then listens again. The login stands
     * in newMessagesSubscription, so pausing drops it and no second listener starts meanwhile.
     */
    private void loginAndSubscribeToNewMessages() {
        newMessagesSubscription = dataManager.loginToken(null)
                .compose(RxUtils.<WialonService.LoginResult>applySchedulers())
                .subscribe(new Action1<WialonService.LoginResult>() {
                    @Override
                    public void call(WialonService.LoginResult result) {
                        // Cleared before the restart, since updateNewMessagesSubscription starts a
                        // listener only when the field is null.
                        newMessagesSubscription = null;
                        // On a nonzero error code nothing restarts here; listening resumes only on
                        // a later callback.
                        if (result.error == 0) {
                            updateNewMessagesSubscription();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        timber.log.Timber.e(throwable, "Error logging in again");
                        newMessagesSubscription = null;
                    }
                });
    }

    /**
     * A chat message is stored, shown, sent and shown again with the result. An SMS gets the time
     * prefix, is stored and shown as not sent, and goes to the modem number; its delivery report
     * marks it sent.
     */
    public void sendMessage(final Message message, boolean sms) {
        if (sms) {
            // The time prefix becomes part of the stored text, so the SMS sent and the stored copy
            // read the same.
            message.p.text = getView().formatTime(message.t) + message.p.text;
            // A chat failure no longer applies to the SMS
            message._flags &= ~2L;
            storeMessage(message);
            // The view gets the copy read back by _id, so it shows what is stored, flags included,
            // instead of the object passed in.
            getView().appendMessages(Collections.singletonList(dataManager.getMessageById(message._id)), true);
            // The stored id goes along with the SMS so the send result can be matched to this
            // message.
            getView().sendSms(message.p.text, dataManager.getModemNumber(), message._id);
        } else {
            // Stored and shown before the network call, so the message appears at once and stays
            // stored if the send fails.
            storeMessage(message);
            getView().appendMessages(Collections.singletonList(message), true);
            sendSubscriptions.add(dataManager.sendMessage(message)
                    .compose(RxUtils.<Message>applySchedulers())
                    .subscribe(new Action1<Message>() {
                        @Override
                        public void call(Message sent) {
                            // The send's result is shown only if the view is still attached.
                            showMessage(sent);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            timber.log.Timber.e(throwable, "Error sending message");
                            // On failure the local object is shown again, so the view can redraw
                            // it in its current state.
                            showMessage(message);
                        }
                    }));
        }
    }

    private void storeMessage(Message message) {
        // A message without an id has never been stored, so it is added; one that already has an
        // id is updated, not stored twice.
        if (message._id == null) {
            dataManager.addMessage(message);
        } else {
            dataManager.updateMessageById(message);
        }
    }

    private void showMessage(Message message) {
        if (isViewAttached()) {
            getView().appendMessages(Collections.singletonList(message), false);
        }
    }

    /**
     * This only shows the stored copy again and sends nothing; an id with no stored message does
     * nothing.
     */
    public void retryMessage(long messageId) {
        Message message = dataManager.getMessageById(messageId);
        if (message != null) {
            showMessage(message);
        }
    }

    public void removeMessage(long messageId) {
        dataManager.markMessageAsRead(messageId);
    }

    public void addFile(Pair<File, String> file) {
        dataManager.addLocalFile(file);
    }

    /**
     * This and the getters below read the setting from DataManager on each call; nothing is cached
     * here.
     */
    public int getThemeMode() {
        return dataManager.getNightMode();
    }

    public boolean isSmsMode() {
        return dataManager.getSmsMode();
    }

    public int getImageQuality() {
        return dataManager.getImageQuality();
    }

    public boolean isSaveToGalleryEnabled() {
        return dataManager.isSavePhotoToGallery();
    }
}
