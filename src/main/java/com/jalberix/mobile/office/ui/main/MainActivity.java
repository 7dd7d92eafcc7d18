/*
 * Runs the main chat screen. It shows messages in a RecyclerView through an injected adapter and
 * hands loading, sending, retrying and removal to an injected presenter, which calls back through
 * the MainView methods. One eventHandler reacts to event-bus events for connectivity, night theme,
 * SMS mode, added messages and retries, and onResume calls the same handler directly to reapply
 * current settings. Outgoing messages are built with bit flags and optional attachments; in SMS
 * mode the presenter calls sendSms. Camera and file-picker results return through
 * onActivityResult, may be recompressed, and then land in the attachment view until the next send.
 * onCreate must inject before the recycler and presenter are set up.
 */
package com.jalberix.mobile.office.ui.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.google.gson.JsonObject;
import com.jalberix.mobile.office.OfficeApp;
import com.jalberix.mobile.office.data.model.Message;
import com.jalberix.mobile.office.data.remote.SmsService;
import com.jalberix.mobile.office.ui.mvp.MvpActivity;
import com.jalberix.mobile.office.ui.support.DialogUtils;
import com.jalberix.mobile.office.ui.support.SupportUtils;
import com.jalberix.mobile.office.ui.support.views.InputAttachView;
import com.jalberix.mobile.office.util.AppEvents;
import com.jalberix.mobile.office.util.AttachmentUtils;
import com.jalberix.mobile.office.util.CurrentLocationDetector;
import com.jalberix.mobile.office.util.FileUtils;
import com.jalberix.mobile.office.util.ImageCompressor;
import com.jalberix.mobile.office.util.NetworkUtils;
import com.jalberix.mobile.office.util.RxUtils;
import com.jalberix.wiachat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import rx.Subscription;
import rx.functions.Action1;

public class MainActivity extends MvpActivity implements MainView {
    /**
     * Shared by all instances. True between onResume and onPause; updateUnreadCounter reads it.
     */
    public static boolean resumed = false;
    /**
     * Shared by all instances. Starts true, becomes false in onCreate and true again in onDestroy.
     */
    public static boolean finished = true;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.drawer_layout)
    DrawerLayout mDrawer;
    @BindView(R.id.navigationView)
    NavigationView mNavigationView;
    @BindView(R.id.recyclerView)
    RecyclerView mRecycler;
    @BindView(R.id.swipeRefresh)
    SwipeRefreshLayout mSwipeRefresh;
    @BindView(R.id.inputEditText)
    EditText inputEditText;
    @BindView(R.id.attachView)
    InputAttachView attachView;
    @BindView(R.id.attachesCountTextView)
    TextView attachesCountTextView;
    @BindView(R.id.messagesCountTextView)
    TextView messagesCountTextView;
    @BindView(R.id.unreadMessagesContainer)
    View unreadMessagesContainer;
    @BindView(R.id.connectionNotAvailable)
    View mConnectionNotAvailable;
    @BindView(R.id.snackBar)
    TextView mSnackBar;
    @BindView(R.id.sendButton)
    FloatingActionButton mSendButton;
    @BindView(R.id.chatBackground)
    View mChatBackground;
    @BindView(R.id.chatInputBackground)
    View mChatInputBackground;
    @BindView(R.id.attachmentButtonsBar)
    View mAttachmentButtonsBar;
    @BindView(R.id.smsCounter)
    TextView mSmsCounter;

    /**
     * Filled by getComponent().inject(this) in onCreate; null before that call.
     */
    MessagesAdapter adapter;

    MainPresenter presenter;

    /**
     * Event-bus subscription made in onCreate and released in onDestroy so the handler stops
     * receiving events.
     */
    private Subscription subscription;
    /**
     * Set by captureImage when the camera starts, saved in instance state across recreation, and
     * cleared once extractResultPath consumes it for request code 0.
     */
    private String cameraFilePath;
    /**
     * Created only when the delayed SMS permission prompt is scheduled, so it can be null in
     * onDestroy.
     */
    private Handler handler;
    /**
     * Set in onResume and by NightModeEvent; passed to dialogs and the popup menu so they match
     * the screen.
     */
    private boolean nightTheme;
    /**
     * Chooses the SMS or chat look. It is set in onResume and again by SmsModeEvent, and
     * applyConnectionState reads it.
     */
    private boolean smsMode;
    private LinearLayoutManager layoutManager;
    /**
     * Last result of the connectivity check; the SmsModeEvent branch needs it to pick the send
     * button tint.
     */
    private boolean connected;

    /**
     * Checks the permission again when it runs, because the user may have granted it during the 3
     * s delay. The dialog's button requests SEND_SMS with code 13, the same code the send paths
     * use.
     */
    private Runnable permissionRunnable = new Runnable() {
        // It is posted only when SDK_INT is at least M, which is where checkSelfPermission and
        // requestPermissions exist on Activity.
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void run() {
            if (checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED) {
                DialogUtils.createSmsPermissionDialog(
                       MainActivity.this,
                        nightTheme,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 13);
                            }
                        }
                        ).show();
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves both adapter lists so a recreated activity can restore them in setupRecycler;
        // onCreate then skips loadMessages.
        super.onSaveInstanceState(outState);

        if (adapter != null) {
            // putParcelableArrayList needs an ArrayList, so the adapter's lists are copied into
            // one.
            outState.putParcelableArrayList("messages_list_key", new ArrayList<>(adapter.getMessages()));
            outState.putParcelableArrayList("filtered_messages_list_key", new ArrayList<>(adapter.getFilteredMessages()));
        }

        outState.putString("file_path_key", cameraFilePath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // onRestoreInstanceState runs after onCreate and only when a saved bundle exists, so a
        // pending camera capture survives recreation.
        cameraFilePath = savedInstanceState.getString("file_path_key");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        finished = false;
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        uiModeManager.setNightMode(UiModeManager.MODE_NIGHT_AUTO);

        super.onCreate(savedInstanceState);
        // Must run before setupRecycler and presenter.attachView, which use the injected adapter and
        // presenter.
        getComponent().inject(this);
        // ButterKnife.bind must follow setContentView, because it looks the views up in the
        // inflated layout.
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        attachView.setOnItemRemoveListener(new AttachRemoveListener());
        // The attachment strip stays hidden while it holds no items.
        attachView.setHideIfEmpty(true);

        // Needs the injected adapter and the saved bundle, which holds the message lists after
        // recreation.
        setupRecycler(savedInstanceState);
        setupDrawer();

        mSwipeRefresh.setOnRefreshListener(new RefreshListener());
        // The view is attached before loadMessages so that the presenter has somewhere to deliver
        // the first page.
        presenter.attachView(this);

        // Only a fresh start loads the first page, and 0 marks that first load. A recreated
        // activity shows the lists restored in setupRecycler instead.
        if (savedInstanceState == null) {
            showLoading();
            presenter.loadMessages(0, false);
        }

        // eventHandler is a field initializer, so it already exists when onCreate runs, even
        // though it is declared further down.
        subscription = OfficeApp.get(this).getComponent().eventBus().toObservable().subscribe(eventHandler);

        // On API 23 and above, without SEND_SMS, the permission dialog is scheduled 3 s after
        // start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED) {
            handler = new Handler();
            handler.postDelayed(permissionRunnable, 3000);
        }

        // Sets the counter for any text already in the field, since the text listener only fires
        // on later edits.
        onInputTextChanged(inputEditText.getText());
    }

    @OnTextChanged(R.id.inputEditText)
    void onInputTextChanged(CharSequence charSequence) {
        int counter = 0;

        if (charSequence.length() > 0) {
            String text = AttachmentUtils.getOnRoadPrefix(adapter.getLastMessageTime() + 1, this)
                    + charSequence.toString();

            counter = SmsManager.getDefault().divideMessage(text).size();
        }

        mSmsCounter.setText(getString(R.string.sms_counter, counter));
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
        presenter.resume();
        // Runs the same handler the event bus uses, so each resume reapplies connectivity, theme
        // and SMS mode. The connectivity branch tints the send button with the old smsMode, and
        // the SmsModeEvent branch that follows repaints it with the new one.
        eventHandler.call(new AppEvents.ConnectivityChangedEvent());
        // Derives the theme from the resources and the presenter's stored theme mode.
        nightTheme = AttachmentUtils.isNightMode(getResources(), presenter.getThemeMode());
        eventHandler.call(new AppEvents.NightModeEvent(nightTheme));
        smsMode = presenter.isSmsMode();
        eventHandler.call(new AppEvents.SmsModeEvent(smsMode));
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;
        presenter.pause();
    }

    boolean isNightTheme() {
        return nightTheme;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the presenter, ends the bus subscription and drops every pending handler
        // message, including the permission prompt, so nothing touches the destroyed activity.
        presenter.detachView();
        RxUtils.unsubscribe(subscription);

        if(handler !=null)
            handler.removeCallbacksAndMessages(null);

        finished = true;
    }

    /**
     * Shows the offline banner when disconnected and tints the send button. SMS mode always gives
     * primary_sms; otherwise connected gives primary and disconnected gives not_connected.
     */
    private void applyConnectionState(boolean connected) {
        mConnectionNotAvailable.setVisibility(connected ? View.GONE : View.VISIBLE);
        mSendButton.setBackgroundTintList(
                ColorStateList.valueOf(
                        getResources().getColor(
                                smsMode ?
                                        R.color.primary_sms :
                                        connected ?
                                                R.color.primary :
                                                R.color.not_connected
                        )
                )
        );
    }

    private void setupRecycler(Bundle state) {
        layoutManager = new LinearLayoutManager(this);
        // Stacking from the end fills the list from the bottom, so the last message sits next to
        // the input box.
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(false);

        mRecycler.setLayoutManager(layoutManager);

        if (state != null) {
            List<Message> messages = state.getParcelableArrayList("messages_list_key");
            List<Message> filteredMessages = state.getParcelableArrayList("filtered_messages_list_key");

            // The bundle holds both lists only if the adapter existed when the state was saved.
            adapter.setMessages(messages, filteredMessages);
        }

        adapter.setLayoutManager(layoutManager);
        mRecycler.setAdapter(adapter);
    }

    private void setupDrawer() {
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawer,
                mToolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );

        mDrawer.addDrawerListener(drawerToggle);
        // Brings the toolbar's drawer icon in line with the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is closed.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @OnClick(R.id.mainMenu)
    void onMainMenuClick(final View view) {
        // The popup is anchored at the main_menu_stub view and receives the adapter, so its
        // actions can work on the message list.
        DialogUtils.showPopupMenu(
                findViewById(R.id.main_menu_stub),
                nightTheme,
                adapter);
    }

    @Override
    public void showMessages(List<Message> messages) {
        mSwipeRefresh.setRefreshing(false);

        if (messages.size() > 0) {
            adapter.prependMessages(messages);
            updateUnreadCounter();
        } else {
            if (adapter.getItemCount() > 0) {
                showSnackBar(getString(R.string.no_more_messages), true);
            }
        }
    }

    /**
     * Moves the bar up by its own height and then animates it down by the same height over 300 ms,
     * which puts it back where it started; it is hidden 3 s later. With a height of 48 px at y
     * 100, it jumps to 52 and slides back to 100.
     */
    public void showSnackBar(String mess, boolean hideRefresh) {
        if (hideRefresh) {
            mSwipeRefresh.setRefreshing(false);
        }

        mSnackBar.setText(mess);
        mSnackBar.setVisibility(View.VISIBLE);
        mSnackBar.setY(mSnackBar.getY() - mSnackBar.getHeight());
        mSnackBar.animate().yBy(mSnackBar.getHeight()).setDuration(300).start();
        mSnackBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSnackBar.setVisibility(View.INVISIBLE);
            }
        }, 3000);
    }

    @Override
    public void appendMessages(List<Message> messages, boolean scrollTo) {
        adapter.updateMessages(messages);

        if (scrollTo) {
            mRecycler.smoothScrollToPosition(adapter.getItemCount() - 1);
        }

        updateUnreadCounter();
    }

    /**
     * Counts messages whose _flags include 8 and shows the count on the unread badge, or hides the
     * badge at zero. For example, _flags 9 counts and _flags 1 does not.
     */
    private void updateUnreadCounter() {
        int unreadCount = 0;

        for (Message m : adapter.getMessages()) {
            // bit 8 of _flags marks an unread message
            if ((m._flags & 8L) == 8L) {
                unreadCount += 1;
            }
        }

        if (unreadCount > 0) {
            messagesCountTextView.setText(String.valueOf(unreadCount));
            SupportUtils.setViewsVisible(true, unreadMessagesContainer);

            if (!MainActivity.resumed) {
            }
        } else {
            SupportUtils.setViewsVisible(false, unreadMessagesContainer);
        }
    }

    @OnClick(R.id.sendButton)
    void onSendButtonClick() {
        // Nothing is sent when there is neither text nor an attachment.
        if (TextUtils.isEmpty(inputEditText.getText()) && !attachView.hasAttaches()) {
            return;
        }

        List<Uri> attaches = null;

        if (attachView.hasAttaches()) {
            attaches = new ArrayList<>();

            // Attachments are held as file paths and turned into file Uris for sendMessage.
            for (String path : attachView.getAttaches()) {
                attaches.add(Uri.fromFile(new File(path)));
            }

            attachView.clearAttaches();
            attachesCountTextView.setVisibility(View.GONE);
        }

        // the text stays when only the SMS permission was asked for
        if (sendMessage(smsMode, inputEditText.getText().toString(), attaches)) {
            inputEditText.setText("");
        }
        // The keyboard is hidden whether or not anything was sent.
        SupportUtils.hideKeyboard(this);
    }

    public void resendMessage(final Message m) {
        // Without SEND_SMS on API 23 and above, the resend is dropped and the permission is
        // requested with code 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 13);
        } else {
            // Flag 2 is the SMS flag also set by sendMessage, and the resend goes out with smsMode
            // true. A message with files is resent, and gets the flag, only after the user
            // confirms, with every file reference stripped.
            if (m._files != null) {
                DialogUtils.createConfirmDialog(
                       nightTheme,
                        this,
                        getString(R.string.message_without_files),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                m._files = null;
                                m.p.files = "";
                                m.p.ej.fl = null;
                                m.p.flags |= 2;

                                presenter.sendMessage(m, true);
                            }
                        }
                ).show();
            } else {
                m.p.flags |= 2;
                presenter.sendMessage(m, true);
            }
        }
    }

    /**
     * The unread badge is recounted right after the presenter is asked to remove the message.
     */
    public void removeMessage(long messageId) {
        presenter.removeMessage(messageId);
        updateUnreadCounter();
    }

    /**
     * Requests SEND_SMS instead of sending when in SMS mode on API 23+ and the permission is
     * denied, and then returns false.
     */
    public boolean sendMessage(boolean smsMode , final String text, final List<Uri> fileUris) {
        if (smsMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 13);
            return false;
        } else {
            // The time is in whole seconds and copied into the extra block. p.flags always gets 1
            // and, in SMS mode, also 2, so an SMS message ends with p.flags 3 and a chat message
            // with 1. _flags gets 1.
            final Message m = new Message();
            m.t = System.currentTimeMillis() / 1000;

            m.p.ej = new Message.Params.Extra();
            m.p.ej.ts = m.t;
            m.p.text = text;
            m.p.flags |= 1;

            if (smsMode) {
                m.p.flags |= 2;
            }

            m._flags |= 1L;

            // Files go only with chat messages; the smsMode parameter here overrides the field.
            if (fileUris != null && !smsMode) {
                m._files = fileUris;

                JsonObject files = new JsonObject();

                for (Uri uri : fileUris) {
                    File file = new File(uri.getPath());
                    // Each file gets a random UUID tag. ej.fl maps file name to tag, and the
                    // presenter receives the same file and tag pair. Two files with the same name
                    // leave only the later tag in ej.fl, because addProperty replaces the entry,
                    // while the presenter still gets both pairs.
                    Pair<File, String> fileTag = new Pair<>(file, UUID.randomUUID().toString());

                    files.addProperty(file.getName(), fileTag.second);
                    presenter.addFile(fileTag);
                }

                m.p.ej.fl = files.toString();
            }

            presenter.sendMessage(m, smsMode);
            return true;
        }
    }

    @Override
    public String formatTime(long time) {
        return AttachmentUtils.getOnRoadPrefix(time, this);
    }

    @Override
    public void sendSms(String text, String phone, long id) {
        // Splits the text into SMS-sized parts and sends them as one multipart message to phone.
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(text);

        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<>();

        // Each part gets a sent intent and a delivery intent with the same action, id extra and
        // request code, so the results name the message, not the part. The (int) cast keeps only
        // the low 32 bits of the id as the request code.
        for (int i = 0; i < parts.size(); i++) {
            Intent sentIntent = new Intent(SmsService.SMS_SEND_ACTION);
            sentIntent.putExtra(SmsService.KEY_MESSAGE_ID, id);
            sentIntents.add(
                    PendingIntent.getBroadcast(this, (int) id, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            );

            Intent deliveryIntent = new Intent(SmsService.SMS_DELIVERY_ACTION);
            deliveryIntent.putExtra(SmsService.KEY_MESSAGE_ID, id);
            deliveryIntents.add(
                    PendingIntent.getBroadcast(this, (int) id, deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            );
        }

        smsManager.sendMultipartTextMessage(phone, null, parts, sentIntents, deliveryIntents);
    }

    @Override
    public void showLoading() {
        // Guarded because the swipe layout is null until ButterKnife.bind has run.
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(true);
        }
    }

    @OnClick(R.id.fileChooserButton)
    void onFileChooserButtonClick() {
        SupportUtils.hideKeyboard(this);

        // Storage permission is requested with code 11; nothing else happens on that tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
        } else {
            // At most 10 attachments are allowed; at 10 a dialog is shown instead of the chooser.
            if (attachView.getAttaches().size() >= 10) {
                DialogUtils.createMessageDialog(
                        attachView.getContext(),
                        getString(R.string.app_name),
                        getString(R.string.error_max_files_per_messages)
                ).show();
            } else {
                // The chooser's request code 1 is what onActivityResult and extractResultPath
                // treat as a picked file.
                SupportUtils.openFileChooser(this, 1);
            }
        }
    }

    @OnClick(R.id.cameraButton)
    void onCameraButtonClick() {
        SupportUtils.hideKeyboard(this);

        // The camera needs CAMERA, plus WRITE_EXTERNAL_STORAGE when saving to the gallery is on.
        // Whichever set is needed is requested with code 12 instead of opening the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ||
                        (presenter.isSaveToGalleryEnabled() && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED))
        ) {
            if (presenter.isSaveToGalleryEnabled()) {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 12);
            }
        } else {
            // Request code 0 marks a camera result in onActivityResult; the returned path is kept
            // until then.
            cameraFilePath = SupportUtils.captureImage(this, 0);
        }
    }

    @OnClick(R.id.locationButton)
    void onLocationButtonClick(final View view) {
        SupportUtils.hideKeyboard(this);

        // Coarse location permission is requested with code 14 instead of locating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 14);
        } else {
            // If location services are off, the system settings screen opens and no message is
            // created.
            if (!CurrentLocationDetector.isLocationEnabled(view.getContext())) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);

            } else {
                // The button stays disabled until a location result arrives, which prevents
                // overlapping lookups.
                view.setEnabled(false);

                final Message m = new Message();
                m.t = System.currentTimeMillis() / 1000;
                m.p.flags |= 1;
                // bit 4 stays set until the location is known
                m._flags |= 5L;

                // The placeholder is shown at once and scrolled into view, before any position is
                // known; the double-brace list is an anonymous ArrayList holding just m.
                appendMessages(new ArrayList<Message>() {
                    {
                        add(m);
                    }
                }, true);

                new CurrentLocationDetector().start(this, new CurrentLocationDetector.LocationCallback() {
                    @Override
                    public void onLocationFound(final Location location) {
                        // The message is finished 2 s after the location arrives. A null location
                        // gives latitude, longitude and fix time of 0. The fix time is stored in
                        // seconds, like m.t.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setEnabled(true);
                                m._flags &= ~4L;

                                m.p.ej = new Message.Params.Extra();
                                m.p.ej.ts = m.t;
                                m.p.ej.pos = new Message.Params.Extra.Position();
                                m.p.ej.pos.y = (location == null) ? 0 : location.getLatitude();
                                m.p.ej.pos.x = (location != null) ? location.getLongitude() : 0;
                                m.p.ej.pos.t = (location == null) ? 0 : location.getTime() / 1000;

                                // Location messages always go out as chat, not SMS.
                                presenter.sendMessage(m, false);
                            }
                        }, 2000);
                    }
                });
            }
        }
    }

    @OnClick(R.id.unreadMessagesContainer)
    void onUnreadMessagesContainerClick() {
        // Scrolls directly, without animation, to the index the adapter reports as highlighted.
        mRecycler.scrollToPosition(adapter.findHighlightedIndex());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 14:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }

                break;
            case 13:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }

                break;
            case 12:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }

                break;
            case 11:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The path is empty when the result was cancelled, came from an unknown request code or
        // could not be resolved, and then nothing is added.
        String path = extractResultPath(requestCode, resultCode, data);

        if (!TextUtils.isEmpty(path)) {
            if (AttachmentUtils.isImageFile(path)) {
                int compressFactor = presenter.getImageQuality();
                String outputPath = path;

                // Quality 0 keeps the image untouched. For a picked file (request 1) the
                // compressed copy goes to a new temp file, so the user's original stays intact. A
                // camera capture is rewritten in place.
                if (compressFactor != 0) {
                    outputPath = compressImage(path, compressFactor, requestCode == 1);
                }

                attachView.addAttach(outputPath);
            } else {
                // Non-image files are attached as they are, through a separate item type.
                attachView.addFileItem(path);
            }

            updateAttachesView();
        }
    }

    /**
     * Converts the EXIF orientation to a rotation angle, reads the whole file into memory and
     * recompresses it with settings picked by compressFactor. Every numeric argument is smallest
     * for 3 and largest for 1. Any other factor returns the input path unchanged, and so does any
     * IOException, since path is replaced only after a successful write.
     */
    private String compressImage(String path, int compressFactor, boolean tempFile) {
        ImageCompressor imageCompressor = null;
        File file = null;

        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, orientation);
            int rotationAngle = 0;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationAngle = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationAngle = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationAngle = 270;
            }

            file = new File(path);
            RandomAccessFile fileAccessor = new RandomAccessFile(file, "r");
            byte[] bytes = new byte[(int) fileAccessor.length()];

            try {
                fileAccessor.readFully(bytes);
            } finally {
                fileAccessor.close();
            }

            if (compressFactor == 3) {
                imageCompressor = new ImageCompressor(bytes, 1000 * 1000, 55, 100000, rotationAngle);
            } else if (compressFactor == 2) {
                imageCompressor = new ImageCompressor(bytes, 2 * 1000 * 1000, 67, 300000, rotationAngle);
            } else if (compressFactor == 1) {
                imageCompressor = new ImageCompressor(bytes, 3 * 1000 * 1000, 80, 600000, rotationAngle);
            }

            if (imageCompressor != null) {
                byte[] result = imageCompressor.compress();

                if (tempFile) {
                    // Rebuilds the base name without its dots and keeps the last segment as the
                    // extension. photo.v2.jpg gives name photov2 and extension .jpg. A name with
                    // no dot becomes the extension itself: image gives name "" and extension
                    // .image.
                    String[] splitName = file.getName().split("\\.");
                    String name = "";
                    String ext = "";

                    for (int i = 0; i < splitName.length; i++) {
                        if (i == splitName.length - 1) {
                            ext = "." + splitName[i];
                        } else {
                            name += splitName[i];
                        }
                    }

                    // a temp file's prefix needs three characters
                    file = File.createTempFile(name.length() < 3 ? name + "___" : name, ext);
                }

                // Removes the existing file, which for a temp file is the empty one createTempFile
                // just made; FileOutputStream then creates it again.
                if (file.exists()) {
                    file.delete();
                }

                FileOutputStream out = new FileOutputStream(file);

                try {
                    out.write(result);
                    out.flush();
                } finally {
                    out.close();
                }

                path = file.getAbsolutePath();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return path;
    }

    private String extractResultPath(int requestCode, int resultCode, Intent data) {
        String filePath = "";

        // Only successful results give a path; a cancelled capture keeps cameraFilePath for a
        // later result.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                if (!TextUtils.isEmpty(cameraFilePath)) {
                    filePath = cameraFilePath;
                    // Cleared so a later result cannot pick up the same capture again.
                    cameraFilePath = null;

                    // With gallery saving on, a copy goes to the app's image storage and is
                    // registered in MediaStore. The bucket id is the hash of the copy's lowercased
                    // path. The returned path still points at the original capture, not the copy.
                    if (presenter.isSaveToGalleryEnabled()) {
                        File image = new File(filePath);
                        File outFile = FileUtils.copyToAppStorage(this, image, FileUtils.StorageDirectory.IMAGES, image.getName());

                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
                        values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                        values.put(MediaStore.Images.Media.DATE_TAKEN, outFile.lastModified());
                        values.put(MediaStore.Images.Media.BUCKET_ID, outFile.toString().toLowerCase(Locale.US).hashCode());
                        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, outFile.getName().toLowerCase(Locale.US));
                        values.put("_data", outFile.getAbsolutePath());

                        ContentResolver cr = getContentResolver();
                        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
            } else if (requestCode == 1) {
                // A picked file arrives as a content Uri and is resolved to a filesystem path; if
                // none can be found, an error is logged and "" is returned.
                String path = FileUtils.getPathFromUri(this, data.getData());

                if (!TextUtils.isEmpty(path)) {
                    return path;
                } else {
                    timber.log.Timber.e("Cannot retrieve the file path");
                }
            }
        }

        return filePath;
    }

    private void updateAttachesView() {
        // The strip and its counter are shown or hidden together, and the count text changes only
        // while there are items.
        SupportUtils.setViewsVisible(attachView.hasAttaches(), attachView, attachesCountTextView);

        if (attachView.hasAttaches()) {
            attachesCountTextView.setText(String.valueOf(attachView.getAttaches().size()));
        }
    }

    private class AttachRemoveListener implements InputAttachView.OnItemRemoveListener {
        @Override
        public void onItemRemoved() {
            // Keeps the strip and counter in step after the user removes an item from the strip.
            updateAttachesView();
        }
    }

    private class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // Pulls with the first shown message's time; the page read back from the database
            // holds only older messages (time < 1000 for 1000). The first load uses 0.
            presenter.loadMessages(adapter.getNewestTime(), false);
        }
    }

    private Action1<Object> eventHandler = new Action1<Object>() {
        @Override
        public void call(final Object msg) {
            // Dispatches on the event's type; an event of any other type is ignored.
            if (msg instanceof AppEvents.ConnectivityChangedEvent) {
                // Connectivity is queried again here instead of being read from the event, so the
                // direct call from onResume works the same way.
                connected = NetworkUtils.isNetworkConnected(MainActivity.this);
                applyConnectionState(connected);

                if (connected) {
                    presenter.onConnected();
                } else {
                    presenter.onDisconnected();
                }
            } else if (msg instanceof AppEvents.NightModeEvent) {
                nightTheme = ((AppEvents.NightModeEvent) msg).enabled;

                mChatBackground.setBackgroundResource(nightTheme ? R.color.chat_background_night : R.color.chat_background);
                mChatInputBackground.setBackgroundResource(nightTheme ? R.color.chat_input_background_night : R.color.chat_input_background);
                inputEditText.setTextColor(nightTheme ? Color.WHITE : Color.BLACK);

                adapter.onThemeChanged();

                mAttachmentButtonsBar.setBackgroundResource(nightTheme ? R.color.chat_background_night : R.color.chat_background);
                attachView.setBackgroundResource(nightTheme ? R.color.chat_input_background_night : R.color.chat_input_background);
            } else if (msg instanceof AppEvents.SmsModeEvent) {
                smsMode = ((AppEvents.SmsModeEvent) msg).enabled;

                // Status bar and navigation bar colors can only be set on API 21 and above; below
                // that only the toolbar changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setNavigationBarColor(
                            ContextCompat.getColor(
                                    MainActivity.this,
                                    smsMode ?
                                            R.color.primary_dark_sms :
                                            R.color.primary_dark
                            )
                    );

                    getWindow().setStatusBarColor(
                            ContextCompat.getColor(
                                    MainActivity.this,
                                    smsMode ?
                                            R.color.primary_dark_sms :
                                            R.color.primary_dark
                            )
                    );
                }

                mToolbar.setBackgroundColor(
                        ContextCompat.getColor(
                                MainActivity.this,
                                smsMode ?
                                        R.color.primary_sms :
                                        R.color.primary
                        )
                );

                mToolbar.setTitle(
                        smsMode ?
                                R.string.title_sms :
                                R.string.title_chat
                );

                // SMS mode hides every attachment control. Leaving SMS mode brings the strip and
                // counter back only if they still hold items.
                mAttachmentButtonsBar.setVisibility(smsMode ? View.GONE : View.VISIBLE);

                if (smsMode) {
                    attachView.setVisibility(View.GONE);
                    attachesCountTextView.setVisibility(View.GONE);
                } else {
                    updateAttachesView();
                }

                // The same tint rule as applyConnectionState, using the last connected value.
                mSendButton.setBackgroundTintList(
                        ColorStateList.valueOf(
                                getResources().getColor(
                                        smsMode ?
                                                R.color.primary_sms :
                                                (connected) ? R.color.primary : R.color.not_connected
                                )
                        )
                );

                mSmsCounter.setVisibility(smsMode ? View.VISIBLE : View.GONE);
            } else if (msg instanceof AppEvents.MessageAddedEvent) {
                final Message m = ((AppEvents.MessageAddedEvent) msg).message;

                // A message added elsewhere is merged into the list without scrolling, and the
                // unread badge is recounted.
                appendMessages(new ArrayList<Message>() {
                    {
                        add(m);
                    }
                }, false);
            } else if (msg instanceof AppEvents.MessageRetryEvent) {
                AppEvents.MessageRetryEvent event = (AppEvents.MessageRetryEvent) msg;
                // Retries are handed to the presenter unchanged.
                presenter.retryMessage(event.message);
            }
        }
    };
}
