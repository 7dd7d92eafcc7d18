/*
 * Acts as the single access point between the UI and the remote messaging service, the local
 * database and the stored preferences. A login chain (login → loginToken → updateDataFlags)
 * obtains a session id that is kept in mSid, along with a server time in mTm. Later calls need
 * that session: message paging, event polling, sending and file links all read mSid, and most use
 * mSid.hashCode() as the database filter hash. Server replies are parsed from JSON into Message
 * lists, merged into the database, and then read back in pages and passed through FillFilesList to
 * attach file URIs. Logging out first removes this device's push registration from the driver
 * record.
 */
package com.jalberix.mobile.office.data;

import android.net.Uri;
import android.util.Pair;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jalberix.mobile.office.data.local.DatabaseHelper;
import com.jalberix.mobile.office.data.local.PreferencesHelper;
import com.jalberix.mobile.office.data.model.Message;
import com.jalberix.mobile.office.data.model.Ribot;
import com.jalberix.mobile.office.data.remote.RibotsService;
import com.jalberix.mobile.office.data.remote.WialonService;
import com.jalberix.mobile.office.util.AttachmentUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;
import rx.functions.Func2;

public class DataManager {

    /**
     * Page size used both as the server loadCount and as the row count for local reads, so one
     * page from the server matches one page from the database.
     */
    public static final int MESSAGES_PART_NUMBER = 30;

    private final WialonService mWialonService;
    private final RibotsService mRibotsService;
    private final PreferencesHelper mPreferencesHelper;
    private final DatabaseHelper mDatabaseHelper;

    /**
     * Server time from the last login or event poll; markMessagesOnServerAsRead sends it as
     * timeTo.
     */
    private long mTm;
    /**
     * Session id from the last successful loginToken; null until then and never cleared by
     * logout().
     */
    private String mSid;

    public DataManager(WialonService wialonService, RibotsService ribotsService,
                       PreferencesHelper preferencesHelper, DatabaseHelper databaseHelper) {
        mRibotsService = ribotsService;
        mPreferencesHelper = preferencesHelper;
        mDatabaseHelper = databaseHelper;
        mWialonService = wialonService;
    }

    public PreferencesHelper getPrefs() {
        return mPreferencesHelper;
    }

    public String getSid() {
        return mSid;
    }

    /**
     * concatMap stores each fetched list in order and emits the items the database helper returns
     * for it.
     */
    public Observable<Ribot> syncRibots() {
        return mRibotsService.getRibots()
                .concatMap(new Func1<List<Ribot>, Observable<Ribot>>() {
                    @Override
                    public Observable<Ribot> call(List<Ribot> ribots) {
                        return mDatabaseHelper.setRibots(ribots);
                    }
                });
    }

    public Observable<List<Ribot>> getRibots() {
        // distinct() drops any emission equal to one already emitted during this subscription, not
        // only consecutive repeats.
        return mDatabaseHelper.getRibots().distinct();
    }

    public boolean hasAuthorizationData() {
        // All three stored values must be present; a partly saved login counts as no login.
        return mPreferencesHelper.getCode() != null
                && mPreferencesHelper.getPhone() != null
                && mPreferencesHelper.getToken() != null;
    }

    public void clearAuthorizationData() {
        // Nulls the login fields and resets the resource id to 0, then wipes cached messages so
        // the next user does not see them.
        mPreferencesHelper.setLoginData(null, null, null, 0);
        mDatabaseHelper.clearMessages();
    }

    public Pair<String, String> getLoginData() {
        return new Pair<>(mPreferencesHelper.getPhone(), mPreferencesHelper.getCode());
    }

    public void storeFirebaseToken(String token) {
        mPreferencesHelper.setFirebaseToken(token);
    }

    public String getFirebaseToken() {
        return mPreferencesHelper.getFirebaseToken();
    }

    public void storeImageQuality(int imageQuality) {
        mPreferencesHelper.setImageQuality(imageQuality);
    }

    public int getImageQuality() {
        return mPreferencesHelper.getImageQuality();
    }

    public int getNightMode() {
        return mPreferencesHelper.getNightMode();
    }

    public boolean getSmsMode() {
        return mPreferencesHelper.getSmsMode();
    }

    public void storeSmsMode(boolean sms) {
        mPreferencesHelper.setSmsMode(sms);
    }

    public void storeNightMode(int nightMode) {
        mPreferencesHelper.setNightMode(nightMode);
    }

    public void storeSavePhotoToGallery(boolean saveToGallery) {
        mPreferencesHelper.setSavePhotoToGallery(saveToGallery);
    }

    public boolean isSavePhotoToGallery() {
        return mPreferencesHelper.isSavePhotoToGallery();
    }

    public String getDriverName() {
        return mPreferencesHelper.getDriverName();
    }

    public String getDriverImageUrl(int imageSize) {
        // Each call appends the current time in milliseconds, so the URL differs every time; for
        // example, resource 12, driver 7 and size 64 give ENDPOINT +
        // "avl_driver_image/12/7/64/abv<millis>.png".
        return  WialonService.ENDPOINT + "avl_driver_image/" +
                getResourceId() + "/" +
                mPreferencesHelper.getDriverId() + "/" +
                imageSize + "/" + "abv" + System.currentTimeMillis() + ".png";
    }

    public long getResourceId() {
        return mPreferencesHelper.getResourceId();
    }

    public long getDriverId() {
        return mPreferencesHelper.getDriverId();
    }

    public void markSmsMessageAsSent(long messageId) {
        mDatabaseHelper.markSmsMessageAsSent(messageId);
    }

    public void markMessageAsRead(long messageId) {
        mDatabaseHelper.markMessageAsRead(messageId);
    }

    public Message getMessageById(long messageId) {
        return mDatabaseHelper.getMessageById(messageId);
    }

    /**
     * Emits either the failed Status itself or, on success, the result of loginToken, so
     * subscribers must check the error field of whichever Response subtype arrives.
     */
    public Observable<WialonService.Response> login(String phoneNumber, String password, String firebaseToken) {
        JsonObject body = new JsonObject();
        body.addProperty("callMode", "status");
        body.addProperty("password", password);
        body.addProperty("phoneNumber", phoneNumber);
        body.addProperty("app", firebaseToken);
        body.addProperty("fl", 3);

        return mWialonService.status(body.toString())
                .flatMap(new Func1<WialonService.Status, Observable<? extends WialonService.Response>>() {
                    @Override
                    public Observable<? extends WialonService.Response> call(WialonService.Status status) {
                        // A login counts as accepted only when error is 0 and a non-empty token h
                        // is returned; h becomes the stored token for later silent logins.
                        if (status.error == 0 && status.h != null && !status.h.isEmpty()) {
                            // Missing rid or id keys fall back to "0"; a non-numeric value makes
                            // parseLong throw, and the exception ends the stream as onError.
                            long resourceId = Long.parseLong(status.drv.containsKey("rid") ? status.drv.get("rid") : "0");
                            long driverId = Long.parseLong(status.drv.containsKey("id") ? status.drv.get("id") : "0");

                            if (status.ul != null) {
                                JsonParser parser = new JsonParser();
                                // The ul payload is decoded with the resource id as key and parsed
                                // as JSON; only the first element of a non-empty array is kept as
                                // the modem number.
                                JsonElement json = parser.parse(AttachmentUtils.decodeXor(status.ul, String.valueOf(resourceId)));
                                if (json.isJsonArray() && json.getAsJsonArray().size() > 0) {
                                    mPreferencesHelper.setModemNumber(json.getAsJsonArray().get(0).getAsString());
                                }
                            }
                            // Preferences are written before the token login runs, so they are
                            // saved even if the second step fails.
                            mPreferencesHelper.setLoginData(phoneNumber, password, status.h, resourceId);
                            mPreferencesHelper.setDriverNameAndId(status.drv.get("nm"), driverId);

                            return loginToken(status.h);
                        } else {
                            return Observable.just(status);
                        }
                    }
                });
    }

    /**
     * Public form always runs the driver push update after a successful token login.
     */
    public Observable<WialonService.LoginResult> loginToken(String token) {
        return loginToken(token, true);
    }

    private Observable<WialonService.LoginResult> loginToken(String token, final boolean updateFlags) {
        JsonObject body = new JsonObject();

        String tokenValue = token;
        // A null token means reuse the stored one; getLatestNewMessageFromServer relies on this to
        // log in again without the caller holding the token.
        if (tokenValue == null) {
            tokenValue = mPreferencesHelper.getToken();
        }
        body.addProperty("token", tokenValue);

        return mWialonService.loginToken(body.toString())
                .flatMap(new Func1<WialonService.LoginResult, Observable<WialonService.LoginResult>>() {
                    @Override
                    public Observable<WialonService.LoginResult> call(WialonService.LoginResult result) {
                        // Session state changes only on success; on failure mSid and mTm keep
                        // their earlier values and the failed result is emitted unchanged.
                        if (result.error == 0 && result.eid != null && !result.eid.isEmpty()) {
                            mSid = result.eid;
                            mTm = result.tm;

                            if (updateFlags) {
                                return updateDataFlags(result);
                            } else {
                                return Observable.just(result);
                            }
                        } else {
                            return Observable.just(result);
                        }
                    }
                });
    }

    /**
     * Reads the driver record for the stored resource and driver, and makes sure it registers this
     * device for push with the current Firebase token. The same loginResult is always emitted; its
     * error field is overwritten when the reply is unusable.
     */
    private Observable<WialonService.LoginResult> updateDataFlags(final WialonService.LoginResult loginResult) {
        JsonObject body = new JsonObject();
        JsonArray spec = new JsonArray();
        JsonObject spec1 = new JsonObject();

        spec1.addProperty("type", "id");
        spec1.addProperty("data", mPreferencesHelper.getResourceId());
        spec1.addProperty("flags", 288);
        spec1.addProperty("mode", 1);
        spec.add(spec1);
        body.add("spec", spec);

        return mWialonService.updateDataFlags(body.toString(), mSid)
                .flatMap(new Func1<JsonElement, Observable<WialonService.LoginResult>>() {
                    @Override
                    public Observable<WialonService.LoginResult> call(JsonElement jsonElement) {
                        // The reply is expected as an array whose first element holds d.drvrs
                        // keyed by the driver id as a string; each level is type-checked so a
                        // malformed reply sets an error code instead of throwing.
                        if (jsonElement.isJsonArray() && jsonElement.getAsJsonArray().size() != 0) {
                            JsonElement json = jsonElement.getAsJsonArray().get(0);
                            final String driverIdKey = String.valueOf(mPreferencesHelper.getDriverId());
                            JsonElement drivers = null;

                            if (json.isJsonObject() &&
                                    json.getAsJsonObject().has("d") && json.getAsJsonObject().get("d").isJsonObject() &&
                                    json.getAsJsonObject().get("d").getAsJsonObject().has("drvrs") && json.getAsJsonObject().get("d").getAsJsonObject().get("drvrs").isJsonObject() &&
                                    json.getAsJsonObject().get("d").getAsJsonObject().get("drvrs").getAsJsonObject().has(driverIdKey)) {
                                drivers = json.getAsJsonObject().get("d").getAsJsonObject().get("drvrs").getAsJsonObject().get(driverIdKey);
                            }

                            if (drivers != null && drivers.isJsonObject()) {
                                // A null result means the push entry already has the current
                                // token, so no update request is sent and loginResult passes
                                // through at the final return.
                                JsonElement driverUpdateJson = updateDriversJson((JsonObject) drivers, true);

                                if (driverUpdateJson != null) {
                                    // itemId, id and callMode are added to the same mutated driver
                                    // object that came from the reply before it is sent back as an
                                    // update.
                                    driverUpdateJson.getAsJsonObject().addProperty("itemId", mPreferencesHelper.getResourceId());
                                    driverUpdateJson.getAsJsonObject().addProperty("id", mPreferencesHelper.getDriverId());
                                    driverUpdateJson.getAsJsonObject().addProperty("callMode", "update");

                                    return mWialonService.updateDriver(driverUpdateJson.toString(), mSid)
                                            .flatMap(new Func1<JsonElement, Observable<WialonService.LoginResult>>() {
                                                @Override
                                                public Observable<WialonService.LoginResult> call(JsonElement response) {
                                                    // Any non-array reply to the driver update is
                                                    // treated as a failure of the whole login.
                                                    if (!response.isJsonArray()) {
                                                        loginResult.error = 6;
                                                    }
                                                    return Observable.just(loginResult);
                                                }
                                            });
                                }
                            } else {
                                loginResult.error = 1001;
                            }
                        } else {
                            loginResult.error = 6;
                        }
                        return Observable.just(loginResult);
                    }
                });
    }

    /**
     * Pages backwards in time: startIndex is a message time used as timeTo, and 0 means the newest
     * page. Server messages are merged into the database, and the page is always read back from
     * the database, so the UI sees local and server messages together.
     */
    public Observable<List<Message>> getSeveralMessages(final long startIndex) {
        return getSeveralMessageFromServer(startIndex, MESSAGES_PART_NUMBER,
                new Func1<JsonElement, Observable<List<Message>>>() {
                    @Override
                    public Observable<List<Message>> call(JsonElement jsonElement) {
                        if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject().has("error")
                                && jsonElement.getAsJsonObject().get("error").getAsInt() == 1) {
                            // Error 1 in the reply is mapped to InvalidSessionException; it is
                            // thrown inside flatMap, so it arrives at the onErrorResumeNext
                            // handler below.
                            throw new InvalidSessionException();
                        } else {
                            Type type = new TypeToken<List<Message>>() {
                            }.getType();
                            List<Message> messages = WialonService.gson.fromJson(jsonElement, type);
                            if (messages.size() > 0) {
                                // Requires a prior successful login; mSid.hashCode() is used as
                                // the filter hash that tags the synced rows.
                                mDatabaseHelper.syncMessages(messages, mSid.hashCode());
                            }
                            return mDatabaseHelper.getMessages(startIndex, MESSAGES_PART_NUMBER)
                                    .map(new FillFilesList());
                        }
                    }
                }).onErrorResumeNext(new Func1<Throwable, Observable<? extends List<Message>>>() {
                    @Override
                    public Observable<? extends List<Message>> call(Throwable throwable) {
                        // Only a session error is passed on to the subscriber; any other failure,
                        // such as a network error, falls back to the cached page so paging still
                        // works offline.
                        if (throwable instanceof InvalidSessionException) {
                            throw new InvalidSessionException();
                        } else {
                            return mDatabaseHelper.getMessages(startIndex, MESSAGES_PART_NUMBER)
                                    .map(new FillFilesList());
                        }
                    }
                });
    }

    /**
     * Builds the read request. timeTo is left out when startIndex is 0 so the server returns its
     * newest messages, and mapper turns the raw reply into the caller's list.
     */
    private Observable<List<Message>> getSeveralMessageFromServer(long startIndex,
                                                                  int number,
                                                                  Func1<JsonElement, Observable<List<Message>>> mapper) {
        JsonObject body = new JsonObject();
        body.addProperty("callMode", "read");
        if (startIndex != 0) {
            body.addProperty("timeTo", startIndex);
        }
        body.addProperty("loadCount", number);
        body.addProperty("resourceId", getResourceId());
        body.addProperty("driverId", getDriverId());
        return mWialonService.readMessages(body.toString(), mSid).flatMap(mapper);
    }

    /**
     * Runs a short self-contained session: a silent token login without the push update, a fetch
     * of the newest message, then a logout. If the login fails, the stream is empty and no logout
     * is sent.
     */
    public Observable<Message> getLatestNewMessageFromServer() {
        return loginToken(null, false)
                .flatMap(new Func1<WialonService.LoginResult, Observable<Message>>() {
                    @Override
                    public Observable<Message> call(WialonService.LoginResult result) {
                        if (result.error == 0) {
                            return getLastMessageFromServer();
                        } else {
                            return Observable.empty();
                        }
                    }
                })
                .flatMap(new Func1<Message, Observable<Message>>() {
                    @Override
                    public Observable<Message> call(final Message message) {
                        // The logout call replaces the current session on the server, but mSid
                        // still holds its id afterwards; the message is re-emitted once the logout
                        // reply arrives.
                        return mWialonService.logout("{}", mSid)
                                .map(new Func1<JsonElement, Message>() {
                                    @Override
                                    public Message call(JsonElement jsonElement) {
                                        return message;
                                    }
                                });
                    }
                });
    }

    private Observable<Message> getLastMessageFromServer() {
        // zip waits for one list from the server (at most one message) and one from the database,
        // and combines them into a single result.
        return Observable.zip(
                getSeveralMessageFromServer(0, 1,
                        new Func1<JsonElement, Observable<List<Message>>>() {
                            @Override
                            public Observable<List<Message>> call(JsonElement jsonElement) {
                                if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject().has("error")
                                        && jsonElement.getAsJsonObject().get("error").getAsInt() == 1) {
                                    throw new InvalidSessionException();
                                } else {
                                    Type type = new TypeToken<List<Message>>() {
                                    }.getType();
                                    List<Message> messages = WialonService.gson.fromJson(jsonElement, type);
                                    return Observable.just(messages);
                                }
                            }
                        }),
                mDatabaseHelper.getMessages(0, 1),
                new Func2<List<Message>, List<Message>, Message>() {
                    @Override
                    public Message call(List<Message> fromServer, List<Message> fromDB) {
                        // The server message wins only when both lists are non-empty and it is
                        // strictly newer; for example, server t=1700 against local t=1600 returns
                        // the server message, while equal times fall through to the local check.
                        if (fromServer.size() > 0 && fromDB.size() > 0
                                && fromServer.get(0).t > fromDB.get(0).t) {
                            return fromServer.get(0);
                        } else {
                            // The local newest message is returned only if bit 8 of _flags is set,
                            // which subscribeToNewMessages sets on messages that are not local;
                            // otherwise the result is null.
                            if (fromDB.size() > 0 && (fromDB.get(0)._flags & 8L) == 8L) {
                                return fromDB.get(0);
                            } else {
                                return null;
                            }
                        }
                    }
                });
    }

    public void syncMessage(Message message, int filterHash) {
        mDatabaseHelper.syncMessage(message, filterHash);
    }

    /**
     * Polls the events endpoint forever. repeatWhen subscribes again 10 seconds after each
     * completed call, and retryWhen subscribes again 10 seconds after each error. Because
     * retryWhen sits before map, network errors never reach the subscriber, but the
     * InvalidSessionException thrown in map does.
     */
    public Observable<List<Message>> subscribeToNewMessages() {
        return mWialonService.getEvents(mSid)
                .repeatWhen(new Func1<Observable<? extends Void>, Observable<?>>() {
                    @Override
                    public Observable<?> call(Observable<? extends Void> completed) {
                        return completed.delay(10, TimeUnit.SECONDS);
                    }
                })
                .retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
                    @Override
                    public Observable<?> call(Observable<? extends Throwable> errors) {
                        return errors.delay(10, TimeUnit.SECONDS);
                    }
                })
                .map(new Func1<WialonService.Events, List<Message>>() {
                    @Override
                    public List<Message> call(WialonService.Events events) {
                        if (events.error == 1) {
                            throw new InvalidSessionException();
                        } else {
                            List<Message> messages = new ArrayList<>();
                            // A tm of 0 means no time was sent, so the last known time is kept for
                            // the next read-mark request.
                            if (events.tm != 0) {
                                mTm = events.tm;
                            }
                            // The driver check takes 14 bits starting at bit 16 of f; for example,
                            // f = (7 << 16) | 65033 passes both tests for driver 7.
                            for (WialonService.Events.Data data : events.events) {
                                // keep only messages with the expected flag bits that belong to this driver
                                if (data != null && data.d != null &&
                                        data.d.t > 0 &&
                                        (data.d.f & 0xfe09L) == 65033L &&
                                        ((data.d.f >> 16) & 0x3fffL) == getDriverId()) {

                                    if (!data.d.isLocal()) {
                                        // Sets bit 8 on messages that are not local, the mark that
                                        // getLastMessageFromServer later requires.
                                        data.d._flags |= 8L;
                                    }

                                    syncMessage(data.d, mSid.hashCode());
                                    messages.add(data.d);
                                }
                            }

                            if (messages.size() > 0) {
                                // Sends a read-mark only when this poll produced messages, which
                                // avoids one extra request per empty poll.
                                markMessagesOnServerAsRead();
                            }
                            return messages;
                        }
                    }
                })
                .map(new FillFilesList());
    }

    public String getModemNumber() {
        return mPreferencesHelper.getModemNumber();
    }

    /**
     * Fire-and-forget read request with loadCount 0 up to mTm; errors are only printed, and the
     * try block catches anything thrown while subscribing.
     */
    private void markMessagesOnServerAsRead() {
        JsonObject body = new JsonObject();
        body.addProperty("callMode", "read");
        body.addProperty("timeTo", mTm);
        body.addProperty("loadCount", 0);
        body.addProperty("resourceId", getResourceId());
        body.addProperty("driverId", getDriverId());
        try {
            mWialonService.readMessages(body.toString(), mSid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(Actions.empty(), new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addMessage(Message message) {
        mDatabaseHelper.addMessage(message);
    }

    public void updateMessageById(Message message) {
        // Uses filter hash 0 instead of the session hash used by the other sync calls.
        mDatabaseHelper.syncMessageById(message, 0);
    }

    /**
     * The request body is built inside flatMap, so it reads the message's current fields and the
     * current mSid when subscribed, not when this method is called.
     */
    public Observable<Message> sendMessage(final Message message) {
        return Observable.just(message)
                .flatMap(new Func1<Message, Observable<Message>>() {
                    @Override
                    public Observable<Message> call(final Message message) {
                        JsonObject body = new JsonObject();
                        body.addProperty("callMode", "say");
                        body.addProperty("message", message.p.text);
                        body.addProperty("fl", message.p.flags);
                        body.addProperty("resourceId", getResourceId());
                        body.addProperty("driverId", getDriverId());

                        // If ej cannot be serialized, the message is still sent without it.
                        if (message.p.ej != null) {
                            try {
                                body.add("ej", WialonService.gson.toJsonTree(message.p.ej));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        Observable<Message> renderedMessage;

                        if (message._files != null && !message._files.isEmpty()) {
                            Map<String, RequestBody> param = new HashMap<>();
                            for (Uri uri : message._files) {
                                // Only the path of each URI is used, so attachments must be local
                                // files.
                                File file = new File(uri.getPath());
                                RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                                // the part name also carries the file name of the multipart header
                                param.put("file\"; filename=\"" + file.getName() + "\"", fileBody);
                            }
                            renderedMessage = mWialonService.writeMessage(body.toString(), mSid, param)
                                    .onErrorReturn(new Func1<Throwable, JsonElement>() {
                                        @Override
                                        public JsonElement call(Throwable throwable) {
                                            return new JsonObject();
                                        }
                                    })
                                    .map(new WriteMessageCallback(message));
                        } else {
                            renderedMessage = mWialonService.writeMessage(body.toString(), mSid)
                                    .onErrorReturn(new Func1<Throwable, JsonElement>() {
                                        @Override
                                        public JsonElement call(Throwable throwable) {
                                            return new JsonObject();
                                        }
                                    })
                                    .map(new WriteMessageCallback(message));
                        }

                        return renderedMessage;
                    }
                });
    }

    /**
     * Resends every stored unsent message at once; merge emits the results in completion order,
     * not in storage order.
     */
    public Observable<Message> sendUnsentMessagesIfNeeded() {
        return mDatabaseHelper.getUnsentMessages()
                .map(new FillFilesList())
                .flatMap(new Func1<List<Message>, Observable<Message>>() {
                    @Override
                    public Observable<Message> call(List<Message> messages) {
                        if (messages.size() > 0) {
                            List<Observable<Message>> observables = new ArrayList<>();
                            for (Message message : messages) {
                                observables.add(sendMessage(message));
                            }
                            return Observable.merge(observables);
                        } else {
                            return Observable.empty();
                        }
                    }
                });
    }

    /**
     * Loads the resource's driver record and adds or removes this device's push entry through
     * updateDriversJson. It emits the server reply to the update, or the search result itself when
     * no update is needed.
     */
    private Observable<JsonElement> updateDriversPushes(final boolean enabled) {
        final long resourceId = mPreferencesHelper.getResourceId();
        JsonObject body = new JsonObject();
        body.addProperty("id", resourceId);
        body.addProperty("flags", 257);

        final String driverIdKey = String.valueOf(mPreferencesHelper.getDriverId());
        return mWialonService.searchItem(body.toString(), mSid)
                .flatMap(new Func1<JsonElement, Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call(JsonElement jsonElement) {
                        JsonElement drivers = null;

                        if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject().has("item") &&
                                jsonElement.getAsJsonObject().get("item").isJsonObject() &&
                                jsonElement.getAsJsonObject().get("item").getAsJsonObject().has("drvrs") &&
                                jsonElement.getAsJsonObject().get("item").getAsJsonObject().get("drvrs").isJsonObject() &&
                                jsonElement.getAsJsonObject().get("item").getAsJsonObject().get("drvrs").getAsJsonObject().has(driverIdKey)) {
                            drivers = jsonElement.getAsJsonObject().get("item").getAsJsonObject().get("drvrs").getAsJsonObject().get(driverIdKey);
                        }

                        if (drivers != null && drivers.isJsonObject()) {
                            JsonElement driverUpdateJson = updateDriversJson((JsonObject) drivers, enabled);

                            if (driverUpdateJson != null) {
                                driverUpdateJson.getAsJsonObject().addProperty("itemId", resourceId);
                                // Unlike updateDataFlags, the driver id goes here as its string
                                // key.
                                driverUpdateJson.getAsJsonObject().addProperty("id", driverIdKey);
                                driverUpdateJson.getAsJsonObject().addProperty("callMode", "update");
                                return mWialonService.updateDriver(driverUpdateJson.toString(),
                                        mSid);
                            }
                        }
                        // nothing to remove or change, so the search result is passed on
                        return Observable.just(jsonElement);
                    }
                });
    }

    /**
     * The push entry is removed before the session ends, so the server stops pushing to this
     * device; the logout runs whatever the push update returned.
     */
    public Observable<JsonElement> logout() {
        return updateDriversPushes(false)
                .flatMap(new Func1<JsonElement, Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call(JsonElement jsonElement) {
                        return mWialonService.logout("{}", mSid);
                    }
                });
    }

    public void addLocalFile(Pair<File, String> pair) {
        mDatabaseHelper.addLocalFile(pair);
    }

    /**
     * Fills message._files with URIs for attachments. A local copy recorded under p.ej.fl is
     * preferred; otherwise a server download link is built from the file id in p.files. Messages
     * that already have _files are skipped, so repeated passes over the same objects do not add
     * duplicates.
     */
    private  class FillFilesList implements Func1<List<Message>, List<Message>> {

        @Override
        public List<Message> call(List<Message> messages) {
            for (Message message : messages) {
                // Only messages with a non-empty server file map or a local file map are
                // processed.
                if (!message.p.files.isEmpty() || message.p.ej.fl != null) {
                    if (message._files == null) {
                        message._files = new ArrayList<>();

                        JsonElement filesJson;

                        if (!message.p.files.isEmpty()) {
                            try {
                                filesJson = new JsonParser().parse(message.p.files);
                            } catch (Exception e) {
                                e.printStackTrace();
                                filesJson = null;
                            }

                            // Text that fails to parse, or parses to something other than an
                            // object, is treated as "no server files".
                            if (filesJson == null || !filesJson.isJsonObject()) {
                                filesJson = null;
                            }
                        } else {
                            filesJson = null;
                        }

                        JsonElement localFilesJson;

                        if (message.p.ej.fl != null) {
                            try {
                                localFilesJson = new JsonParser().parse(message.p.ej.fl);
                            } catch (Exception e) {
                                e.printStackTrace();
                                localFilesJson = null;
                            }

                            if (localFilesJson == null || !localFilesJson.isJsonObject()) {
                                localFilesJson = null;
                            }
                        } else {
                            localFilesJson = null;
                        }

                        // When a local map exists it decides which keys are shown; server entries
                        // are used only as a fallback for keys whose local file is gone.
                        if (localFilesJson != null) {
                            for (Map.Entry<String, JsonElement> entry : localFilesJson.getAsJsonObject().entrySet()) {
                                if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsString() != null) {
                                    Pair<File, String> pair = mDatabaseHelper.getLocalFile(entry.getValue().getAsString());

                                    if (pair != null && pair.first != null && pair.first.exists()) {
                                        message._files.add(Uri.fromFile(pair.first));
                                    } else {
                                        // The fallback matches by key: the same key in the server
                                        // map supplies the file id for the download link.
                                        if (filesJson != null && filesJson.getAsJsonObject().has(entry.getKey())) {
                                            Uri uri = getServerFileUri(entry.getKey(),
                                                    filesJson.getAsJsonObject().get(entry.getKey()).getAsString());

                                            if (uri != null) {
                                                message._files.add(uri);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (filesJson != null) {
                            for (Map.Entry<String, JsonElement> entry : filesJson.getAsJsonObject().entrySet()) {
                                if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsString() != null) {
                                    Uri uri = getServerFileUri(entry.getKey(),
                                            entry.getValue().getAsString());

                                    if (uri != null) {
                                        message._files.add(uri);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return messages;
        }
    }

    /**
     * Builds a download link that embeds the current session id, so the link works only while that
     * session is valid.
     */
    private Uri getServerFileUri(String fileName, String fileId) {
        JsonObject params = new JsonObject();
        params.addProperty("itemId", getPrefs().getResourceId());
        params.addProperty("fileId", fileId);

        Uri uri = null;
        try {
            uri = Uri.parse(String.format(WialonService.ENDPOINT + "wialon/ajax.html?svc=messages/get_message_file&params=%s&sid=%s&name=%s&file_id=%s", URLEncoder.encode(params.toString(), "UTF-8"), mSid, URLEncoder.encode(fileName, "UTF-8"), URLEncoder.encode(fileId, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return uri;
    }

    /**
     * Edits the driver JSON in place, creating ej and ej.apps when missing, and returns the same
     * object when the server needs an update, or null when it does not. Disabling with no entry,
     * or enabling when the entry already holds the current token, returns null.
     */
    private JsonObject updateDriversJson(JsonObject json, boolean enabled) {
        if (!json.has("ej")) {
            json.add("ej", new JsonObject());
        }
        if (!json.get("ej").getAsJsonObject().has("apps")) {
            json.get("ej").getAsJsonObject().add("apps", new JsonArray());
        }
        JsonArray apps = json.get("ej").getAsJsonObject().get("apps").getAsJsonArray();

        JsonObject pushApp = null;

        // Only the first app entry with the matching appId and type "gcm" is handled; any later
        // duplicates are left unchanged.
        Iterator<JsonElement> iterator = apps.iterator();
        while (iterator.hasNext()) {
            JsonElement app = iterator.next();

            if (app.isJsonObject() && app.getAsJsonObject().has("appId") && app.getAsJsonObject().get("appId").getAsString().equals("com.jalberix.wiachat") &&
                    app.getAsJsonObject().has("type") && app.getAsJsonObject().get("type").getAsString().equals("gcm")) {
                pushApp = app.getAsJsonObject();
                break;
            }
        }

        if (pushApp == null && !enabled) {
            return null;
        }

        if (pushApp != null && !enabled) {
            apps.remove(pushApp);
        } else {
            // On enable, the entry's uid is set to the current Firebase token, creating the entry
            // first if needed.
            String firebaseToken = FirebaseInstanceId.getInstance().getToken();
            if (pushApp == null) {
                pushApp = new JsonObject();
                pushApp.addProperty("appId", "com.jalberix.wiachat");
                pushApp.addProperty("type", "gcm");
                apps.add(pushApp);
            }
            if (pushApp.has("uid") && pushApp.get("uid").isJsonPrimitive() && pushApp.get("uid").getAsString().equals(firebaseToken)) {
                return null;
            } else {
                pushApp.addProperty("uid", firebaseToken);
            }
        }
        return json;
    }

    /**
     * Unchecked so it can be thrown from Rx functions and reach subscribers as onError; callers
     * recognise a lost session by this type.
     */
    public static class InvalidSessionException extends RuntimeException {

        public InvalidSessionException() {
            super("Wialon session isn't valid");
        }
    }

    /**
     * Applies a write reply to the message being sent and emits that same message object.
     */
    private class WriteMessageCallback implements Func1<JsonElement, Message> {

        private Message mMessage;

        private WriteMessageCallback(Message message) {
            mMessage = message;
        }

        @Override
        public Message call(JsonElement jsonElement) {
            // A reply with tm means the server accepted the message: flags are cleared, the
            // message takes the server time, and it is saved under the session filter hash.
            if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject().has("tm")) {
                mMessage._flags = 0;
                mMessage.t = jsonElement.getAsJsonObject().get("tm").getAsLong();
                mDatabaseHelper.syncMessageById(mMessage, mSid.hashCode());
            } else {
                // Any other reply sets bit 2 on the message; when the reply is a session error
                // (error 1), the exception ends the stream instead of emitting the message.
                mMessage._flags |= 2L;
                if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject().has("error")
                        && jsonElement.getAsJsonObject().get("error").getAsInt() == 1) {
                    throw new InvalidSessionException();
                }
            }
            return mMessage;
        }
    }
}
