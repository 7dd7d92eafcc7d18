/*
 * Binds a remote message row to a RemoteMessageViewHolder: bind finds each required view in the
 * source, stores it on the target and gives the container a long-click listener that forwards to
 * onLongClick. Unlike the local row there is no send SMS view and no not-delivered container. The
 * returned RemoteMessageBinding keeps the container so unbind can detach that listener before
 * clearing every field.
 */
package com.jalberix.mobile.office.ui.main;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalberix.wiachat.R;

public class MessagesAdapter$RemoteMessageViewHolder$$ViewBinder<T extends MessagesAdapter.RemoteMessageViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    RemoteMessageBinding<T> unbinder = createBinding(target);
    View view;
    view = finder.findRequiredView(source, R.id.messageContainer, "field 'messageContainer' and method 'onLongClick'");
    // The container field is a plain View, so it is assigned without castView.
    target.messageContainer = view;
    unbinder.messageContainerView = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        // The holder's boolean is returned unchanged, so true consumes the long press.
        return target.onLongClick();
      }
    });
    view = finder.findRequiredView(source, R.id.dateTextView, "field 'dateTextView'");
    target.dateTextView = finder.castView(view, R.id.dateTextView, "field 'dateTextView'");
    view = finder.findRequiredView(source, R.id.messageTextView, "field 'messageTextView'");
    target.messageTextView = finder.castView(view, R.id.messageTextView, "field 'messageTextView'");
    view = finder.findRequiredView(source, R.id.filesContainer, "field 'mFilesContainer'");
    target.mFilesContainer = finder.castView(view, R.id.filesContainer, "field 'mFilesContainer'");
    view = finder.findRequiredView(source, R.id.messagePosition, "field 'mMessagePosition'");
    target.mMessagePosition = finder.castView(view, R.id.messagePosition, "field 'mMessagePosition'");
    return unbinder;
  }

  protected RemoteMessageBinding<T> createBinding(T target) {
    return new RemoteMessageBinding<>(target);
  }

  protected static class RemoteMessageBinding<T extends MessagesAdapter.RemoteMessageViewHolder> implements Unbinder {
    private T target;

    View messageContainerView;

    protected RemoteMessageBinding(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      // A cleared target means unbind already ran, so a repeat call throws IllegalStateException.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.messageContainer = null;
      // The listener is removed through the kept reference because the target's field was just
      // nulled.
      messageContainerView.setOnLongClickListener(null);
      messageContainerView = null;
      target.dateTextView = null;
      target.messageTextView = null;
      target.mFilesContainer = null;
      target.mMessagePosition = null;
      target = null;
    }
  }
}
