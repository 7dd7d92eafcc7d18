/*
 * Looks up each view of the main chat layout by id, stores it in the matching field of a
 * MainActivity target and wires text and click listeners that forward to that activity's handler
 * methods. bind does all of this in one pass over the source. Each view that gets a listener is
 * also recorded on a ViewBindings object. bind builds that object through createBindings before
 * any lookup and returns it as the Unbinder. Because the listeners capture the final target, they
 * call whichever activity instance was passed to bind.
 */
package com.jalberix.mobile.office.ui.main;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalberix.wiachat.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        // The bindings object is created first so that each view given a listener below can be
        // recorded on it as soon as it is found.
        ViewBindings<T> unbinder = createBindings(target);

        // findRequiredView fails, putting the given description in its message, when the id is not
        // in the layout. castView converts the view to the field's declared type. The same
        // lookup-then-cast pair repeats for each field below.
        View view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
        target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
        view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawer'");
        target.mDrawer = finder.castView(view, R.id.drawer_layout, "field 'mDrawer'");
        view = finder.findRequiredView(source, R.id.navigationView, "field 'mNavigationView'");
        target.mNavigationView = finder.castView(view, R.id.navigationView, "field 'mNavigationView'");
        view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecycler'");
        target.mRecycler = finder.castView(view, R.id.recyclerView, "field 'mRecycler'");
        view = finder.findRequiredView(source, R.id.swipeRefresh, "field 'mSwipeRefresh'");
        target.mSwipeRefresh = finder.castView(view, R.id.swipeRefresh, "field 'mSwipeRefresh'");
        // The description names both the field and the handler because this one view serves both.
        view = finder.findRequiredView(source, R.id.inputEditText, "field 'inputEditText' and method 'onInputTextChanged'");
        target.inputEditText = finder.castView(view, R.id.inputEditText, "field 'inputEditText'");
        unbinder.inputEditTextView = view;
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only onTextChanged forwards, and it passes the whole current text, so the
                // activity recomputes its SMS part counter on every edit.
                target.onInputTextChanged(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        view = finder.findRequiredView(source, R.id.attachView, "field 'attachView'");
        target.attachView = finder.castView(view, R.id.attachView, "field 'attachView'");
        view = finder.findRequiredView(source, R.id.attachesCountTextView, "field 'attachesCountTextView'");
        target.attachesCountTextView = finder.castView(view, R.id.attachesCountTextView, "field 'attachesCountTextView'");
        view = finder.findRequiredView(source, R.id.messagesCountTextView, "field 'messagesCountTextView'");
        target.messagesCountTextView = finder.castView(view, R.id.messagesCountTextView, "field 'messagesCountTextView'");
        view = finder.findRequiredView(source, R.id.unreadMessagesContainer, "field 'unreadMessagesContainer' and method 'onUnreadMessagesContainerClick'");
        // There is no castView here, nor for mConnectionNotAvailable, mChatBackground,
        // mChatInputBackground or mAttachmentButtonsBar, because those fields are declared as
        // plain View.
        target.unreadMessagesContainer = view;
        unbinder.unreadContainerView = view;
        // ButterKnife's DebouncingOnClickListener ignores further clicks on any such listener
        // until the main thread has finished handling the current one. A fast double tap therefore
        // reaches the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onUnreadMessagesContainerClick();
            }
        });
        view = finder.findRequiredView(source, R.id.connectionNotAvailable, "field 'mConnectionNotAvailable'");
        target.mConnectionNotAvailable = view;
        view = finder.findRequiredView(source, R.id.snackBar, "field 'mSnackBar'");
        target.mSnackBar = finder.castView(view, R.id.snackBar, "field 'mSnackBar'");
        view = finder.findRequiredView(source, R.id.sendButton, "field 'mSendButton' and method 'onSendButtonClick'");
        target.mSendButton = finder.castView(view, R.id.sendButton, "field 'mSendButton'");
        unbinder.sendButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSendButtonClick();
            }
        });
        view = finder.findRequiredView(source, R.id.chatBackground, "field 'mChatBackground'");
        target.mChatBackground = view;
        view = finder.findRequiredView(source, R.id.chatInputBackground, "field 'mChatInputBackground'");
        target.mChatInputBackground = view;
        view = finder.findRequiredView(source, R.id.attachmentButtonsBar, "field 'mAttachmentButtonsBar'");
        target.mAttachmentButtonsBar = view;
        view = finder.findRequiredView(source, R.id.smsCounter, "field 'mSmsCounter'");
        target.mSmsCounter = finder.castView(view, R.id.smsCounter, "field 'mSmsCounter'");
        // mainMenu has no field; the view is looked up only to attach its click handler and to
        // record it.
        view = finder.findRequiredView(source, R.id.mainMenu, "method 'onMainMenuClick'");
        unbinder.mainMenuView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The clicked view is passed on, since onMainMenuClick takes a View parameter.
                target.onMainMenuClick(v);
            }
        });
        view = finder.findRequiredView(source, R.id.fileChooserButton, "method 'onFileChooserButtonClick'");
        unbinder.fileChooserView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onFileChooserButtonClick();
            }
        });
        view = finder.findRequiredView(source, R.id.cameraButton, "method 'onCameraButtonClick'");
        unbinder.cameraView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCameraButtonClick();
            }
        });
        view = finder.findRequiredView(source, R.id.locationButton, "method 'onLocationButtonClick'");
        unbinder.locationView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The clicked view is passed on; the activity disables this same button while a
                // location lookup is running.
                target.onLocationButtonClick(v);
            }
        });
        // The returned Unbinder is the ViewBindings that holds every listener-bearing view
        // recorded above.
        return unbinder;
    }

    /**
     * Factory for the object bind returns; bind calls it exactly once, before any view lookup.
     */
    protected MainActivity$$ViewBinder.ViewBindings<T> createBindings(T target) {
        return new ViewBindings<>(target);
    }

    /**
     * Keeps the target activity and the seven views that received listeners in bind.
     */
    protected static class ViewBindings<T extends MainActivity>
            implements Unbinder {
        private T target;

        View inputEditTextView;
        View unreadContainerView;
        View sendButtonView;
        View mainMenuView;
        View fileChooserView;
        View cameraView;
        View locationView;

        protected ViewBindings(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
        }
    }
}
