/*
 * Binds the views of a local message row to a LocalMessageViewHolder and wires two handlers: a
 * long click on the container calls onLongClick, and a debounced click on the send SMS text calls
 * onSendSmsErrorClick. bind looks up each required view in the source through the Finder, stores
 * it on the target, and returns a LocalMessageBinding that remembers the two views carrying
 * listeners. Calling unbind on that binding nulls every field and detaches both listeners, and a
 * second call throws.
 */
package com.jalberix.mobile.office.ui.main;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalberix.wiachat.R;

public class MessagesAdapter$LocalMessageViewHolder$$ViewBinder<T extends MessagesAdapter.LocalMessageViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    // The binding is created first so that each view carrying a listener can be recorded on it as
    // soon as it is found.
    LocalMessageBinding<T> unbinder = createBinding(target);
    View view;
    view = finder.findRequiredView(source, R.id.messageContainer, "field 'messageContainer' and method 'onLongClick'");
    target.messageContainer = view;
    unbinder.messageContainerView = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        // The holder's return value is passed on, so its true marks the long press as consumed.
        return target.onLongClick();
      }
    });
    view = finder.findRequiredView(source, R.id.dateTextView, "field 'dateTextView'");
    target.dateTextView = finder.castView(view, R.id.dateTextView, "field 'dateTextView'");
    view = finder.findRequiredView(source, R.id.messageTextView, "field 'messageTextView'");
    target.messageTextView = finder.castView(view, R.id.messageTextView, "field 'messageTextView'");
    view = finder.findRequiredView(source, R.id.notDeliveredContainer, "field 'notDeliveredContainer'");
    target.notDeliveredContainer = finder.castView(view, R.id.notDeliveredContainer, "field 'notDeliveredContainer'");
    view = finder.findRequiredView(source, R.id.filesContainer, "field 'mFilesContainer'");
    target.mFilesContainer = finder.castView(view, R.id.filesContainer, "field 'mFilesContainer'");
    view = finder.findRequiredView(source, R.id.messagePosition, "field 'mMessagePosition'");
    target.mMessagePosition = finder.castView(view, R.id.messagePosition, "field 'mMessagePosition'");
    // This view is both cast into the field and kept on the binding, because unbind must remove
    // its click listener.
    view = finder.findRequiredView(source, R.id.sendSmsTextView, "field 'mSendSmsTextView' and method 'onSendSmsErrorClick'");
    target.mSendSmsTextView = finder.castView(view, R.id.sendSmsTextView, "field 'mSendSmsTextView'");
    unbinder.sendSmsView = view;
    // A debouncing listener drops rapid repeat taps, so one burst of taps triggers a single
    // resend.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendSmsErrorClick();
      }
    });
    return unbinder;
  }

  protected LocalMessageBinding<T> createBinding(T target) {
    return new LocalMessageBinding<>(target);
  }

  protected static class LocalMessageBinding<T extends MessagesAdapter.LocalMessageViewHolder> implements Unbinder {
    private T target;

    View messageContainerView;

    View sendSmsView;

    protected LocalMessageBinding(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      // target doubles as the bound flag: it is nulled last, so a repeat call throws instead of
      // touching views that were already cleared.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.messageContainer = null;
      messageContainerView.setOnLongClickListener(null);
      messageContainerView = null;
      target.dateTextView = null;
      target.messageTextView = null;
      target.notDeliveredContainer = null;
      target.mFilesContainer = null;
      target.mMessagePosition = null;
      target.mSendSmsTextView = null;
      sendSmsView.setOnClickListener(null);
      sendSmsView = null;
      target = null;
    }
  }
}
