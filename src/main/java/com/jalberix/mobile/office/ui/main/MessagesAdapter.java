/*
 * Shows a chat's messages in a RecyclerView, with local and remote rows, Glide-loaded attachment
 * thumbnails and a tappable position link. messages keeps every message sorted by t, with ts
 * breaking ties; filteredMessages is either that same list object or a separate list built by
 * setFilter, and it alone drives positions, view types and counts. setMessages, prependMessages
 * and updateMessages change the data and send notify calls for both cases. The targets map ties
 * each attachment ImageView to its pending Glide target or loaded MessageFile, which bindFiles
 * clears on rebind and fileClickListener reads on tap.
 */
package com.jalberix.mobile.office.ui.main;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.jalberix.mobile.office.OfficeApp;
import com.jalberix.mobile.office.data.model.Message;
import com.jalberix.mobile.office.data.model.MessageFile;
import com.jalberix.mobile.office.ui.ZoomImageActivity;
import com.jalberix.mobile.office.ui.support.PositionCallback;
import com.jalberix.mobile.office.ui.support.SupportUtils;
import com.jalberix.mobile.office.util.AttachmentUtils;
import com.jalberix.wiachat.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read by the highlight poll in RemoteMessageViewHolder.bind; while it is null a pending poll
     * stops without posting again.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Keyed by an attachment ImageView; the value is the Glide Target while the file loads and the
     * MessageFile once it is ready.
     */
    private Map<View, Object> targets = new HashMap<>();

    /**
     * Both lists are taken as given: passing the same list twice keeps unfiltered mode, because
     * updates compare the two by identity.
     */
    void setMessages(List<Message> messages, List<Message> filteredMessages) {
        this.messages = messages;
        this.filteredMessages = filteredMessages;
        notifyDataSetChanged();
    }

    void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    List<Message> getMessages() {
        return messages;
    }

    List<Message> getFilteredMessages() {
        return filteredMessages;
    }

    /**
     * Sorts the argument in place, ascending by t and by ts when both t match and both ts exist,
     * then puts the whole block ahead of the current entries. p.ej must be non-null for each
     * incoming message, since the comparator reads it without a check. A separate filtered list
     * receives the same block at its front.
     */
    void prependMessages(List<Message> messages) {
        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                boolean compareTs = lhs.t == rhs.t && lhs.p.ej.ts != null && rhs.p.ej.ts != null;
                if (compareTs) {
                    return lhs.p.ej.ts.compareTo(rhs.p.ej.ts);
                } else {
                    return ((Long)lhs.t).compareTo(rhs.t);
                }
            }
        });
        this.messages.addAll(0, messages);
        if (this.messages != filteredMessages) {
            this.filteredMessages.addAll(0, messages);
        }
        // The count comes from the incoming list, e.g. prepending 5 messages announces rows 0 to 4
        // as inserted.
        notifyItemRangeInserted(0, messages.size());
    }

    /**
     * Merges messages that may already be present; each one is matched with indexOf, so matching
     * follows Message.equals. Returns how many were not found, e.g. 3 incoming messages of which
     * one is known return 2.
     */
    int updateMessages(List<Message> others) {
        int newMessagesCount = 0;
        for (Message message : others) {
            int existingIndex = messages.indexOf(message);
            if (existingIndex != -1) {
                Message prev = messages.get(existingIndex);
                // A changed t means the entry moves: it is taken out and inserted again at its
                // sorted place. A null prev or an unchanged t is replaced in place instead.
                if (prev != null && prev.t != message.t) {
                    messages.remove(prev);
                    int index = insertSorted(messages, message);
                    if (messages == filteredMessages) {
                        notifyItemMoved(existingIndex, index);
                        // the moved row shows the new message, so it is bound again
                        notifyItemChanged(index);
                    } else {
                        // A message absent from the filtered list is only moved in the full list.
                        int filteredIndex = filteredMessages.indexOf(prev);
                        if (filteredIndex != -1) {
                            filteredMessages.remove(prev);
                            index = insertSorted(filteredMessages, message);
                            notifyItemMoved(filteredIndex, index);
                            notifyItemChanged(index);
                        }
                    }
                } else {
                    // The old object is swapped for the new one at the same index, so only a
                    // rebind is needed.
                    messages.set(existingIndex, message);
                    if (filteredMessages == messages) {
                        notifyItemChanged(existingIndex);
                    } else {
                        // Found by equals, the same match that located prev in the full list.
                        int index = filteredMessages.indexOf(message);
                        if (index != -1) {
                            filteredMessages.set(index, message);
                            notifyItemChanged(index);
                        }
                    }
                }
            } else {
                // In filtered mode a new message is shown only if the rule of the last filter
                // keeps it.
                newMessagesCount++;
                int index = insertSorted(messages, message);
                if (messages == filteredMessages) {
                    notifyItemInserted(index);
                } else if (filterRule.call(message)) {
                    index = insertSorted(filteredMessages, message);
                    notifyItemInserted(index);
                }
            }
        }
        return newMessagesCount;
    }

    // Inserts the message ordered by time, messages with equal time are ordered by ts
    private static int insertSorted(List<Message> messages, Message message) {
        // Scans from the end and returns the index the message landed at. Example with t values
        // 10, 20 and 30 and a new t of 25: 30 is larger so the scan goes on, 20 is not, so the
        // message goes in at index 2.
        for (int i = messages.size() - 1; i >= 0; i--) {
            // ts decides only when both t values match and both ts exist; with either ts missing,
            // an equal t places the new message right after that entry.
            boolean compareTs = messages.get(i).t == message.t && messages.get(i).p.ej.ts != null && message.p.ej.ts != null;
            if (!compareTs) {
                if (messages.get(i).t > message.t) {
                    continue;
                } else {
                    messages.add(i + 1, message);
                    return i + 1;
                }
            } else  {
                // With equal t, a larger ts goes after the compared entry. An equal or smaller one
                // is compared with the entry before it.
                if (message.p.ej.ts > messages.get(i).p.ej.ts) {
                    // Example with one entry of t 20 and ts 5: a new ts 7 lands at index 1, while
                    // ts 3 or 5 keeps scanning and, with nothing before, lands at 0.
                    messages.add(i + 1, message);
                    return i + 1;
                } else {
                    continue;
                }
            }
        }
        // Reached for an empty list or when every entry goes after the message, which then goes
        // first.
        messages.add(0, message);
        return 0;
    }

    /**
     * Skips null messages and null ids and returns 0 when none has an id, e.g. ids 4, null and 9
     * give 9.
     */
    long getMaxId() {
        long max = 0;
        for (Message msg : messages) {
            max = (msg != null && msg._id != null) ? Math.max(max, msg._id) : max;
        }
        return max;
    }

    /**
     * Reads the first entry of the full list, ignoring any filter; 0 for an empty list.
     */
    long getNewestTime() {
        return messages.size() > 0 ? messages.get(0).t : 0;
    }

    /**
     * The time of the last item of the full list, the newest one. Returns 0 when the list is empty.
     */
    long getLastMessageTime() {
        return messages.size() > 0 ? messages.get(messages.size() - 1).t : 0;
    }

    /**
     * Rebinds every row, so each one picks up the colours of the current theme.
     */
    void onThemeChanged() {
        notifyDataSetChanged();
    }

    /**
     * 0 marks a local row and 1 a remote one; onCreateViewHolder reads the value back.
     */
    @Override
    public int getItemViewType(int position) {
        return filteredMessages.get(position).isLocal() ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Any type other than 1 becomes a local row.
        return  viewType == 1 ?
                new RemoteMessageViewHolder(SupportUtils.inflateWithParent(context, R.layout.item_remote_message, parent))
                :
                new LocalMessageViewHolder(SupportUtils.inflateWithParent(context, R.layout.item_local_message, parent));
    }

    /**
     * Both holder types implement PositionCallback, so the cast holds for every holder this
     * adapter creates.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((PositionCallback<Message>) holder).bind(filteredMessages.get(position), position);
    }

    @Override
    public int getItemCount() {
        return filteredMessages.size();
    }

    /**
     * Returns the last filtered row with flag 8 set, or the last row when none has it, which is -1
     * for an empty list. E.g. flags 0, 8, 0 give 1, and flags 0, 0 also give 1.
     */
    public int findHighlightedIndex() {
        for (int i = filteredMessages.size() - 1; i >= 0; i--) {
            if ((filteredMessages.get(i)._flags & 8) == 8) {
                return i;
            }
        }
        return getItemCount() - 1;
    }

    /**
     * Row for messages whose isLocal() is false; its views are found once by ButterKnife.bind and
     * refilled on every bind.
     */
    class RemoteMessageViewHolder extends RecyclerView.ViewHolder implements PositionCallback<Message> {

        @BindView(R.id.messageContainer)
        View messageContainer;
        @BindView(R.id.messageTextView)
        TextView messageTextView;
        @BindView(R.id.dateTextView)
        TextView dateTextView;
        @BindView(R.id.filesContainer)
        LinearLayout mFilesContainer;
        @BindView(R.id.messagePosition)
        TextView mMessagePosition;

        RemoteMessageViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // The pin and clock icons are set once per holder, since they do not change between
            // messages.
            Drawable icon = AppCompatDrawableManager.get().getDrawable(itemView.getContext(), R.drawable.ic_pin_remote);
            mMessagePosition.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

            icon = AppCompatDrawableManager.get().getDrawable(itemView.getContext(), R.drawable.ic_clock);
            dateTextView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }

        /**
         * Copies the shown text, after any prefix stripping, to the clipboard under the app name
         * as label. Returning true consumes the long press.
         */
        @OnLongClick
        boolean onLongClick() {
            ClipboardManager clipboard = (ClipboardManager) messageContainer.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(messageContainer.getContext().getString(R.string.app_name), messageTextView.getText());
            clipboard.setPrimaryClip(clip);
            if (messageContainer.getContext() instanceof MainActivity) {
                MainActivity activity = (MainActivity) messageContainer.getContext();
                activity.showSnackBar(messageContainer.getContext().getString(R.string.message_copied), false);
            }
            return true;
        }

        @Override
        public void bind(final Message model, final int position) {
            // The context is cast without a check, so binding requires the row's context to be a
            // MainActivity.
            boolean isNightTheme = ((MainActivity)messageContainer.getContext()).isNightTheme();

            // Flag 8 is cleared once the message has been scrolled into view
            if ((model._flags & 8) == 8 && messageContainer.getContext() instanceof MainActivity) {
                // Polls every 1000 ms using the position captured at bind time. It stops when
                // layoutManager is null, or when the position is at most findLastVisibleItemPosition(); in
                // that case the flag is cleared and the id is passed to removeMessage.
                messageContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A null layoutManager ends the poll without posting again.
                        if (layoutManager != null) {
                            if (position <= layoutManager.findLastVisibleItemPosition()) {
                                // Clearing bit 8 leaves the other flags intact, e.g. flags 12
                                // become 4.
                                model._flags = model._flags & ~8;
                                ((MainActivity) messageContainer.getContext()).removeMessage(model._id);
                            } else {
                                messageContainer.postDelayed(this, 1000);
                            }
                        }
                    }
                }, 1000);
            }

            // Background and text colour follow the night theme on every bind, so a full rebind is
            // all a theme change needs.
            messageContainer.setBackgroundResource(isNightTheme ? R.drawable.ic_remote_message_bg_night : R.drawable.ic_remote_message_bg);
            messageTextView.setTextColor(isNightTheme ? Color.WHITE : Color.BLACK);

            // t is in seconds; multiplying by 1000L gives the milliseconds Date expects, e.g. t =
            // 90 becomes 90000.
            final Date date = new Date(model.t * 1000L);
            dateTextView.setText(
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
            );

            // For SMS, the first match of the on-board prefix pattern is removed before display.
            if (model.isSms()) {
                messageTextView.setText(model.p.text.replaceFirst(AttachmentUtils.getOnBoardPrefixPattern(), ""));
            } else {
                messageTextView.setText(model.p.text);
            }
            // Visibility is decided by the raw p.text, before any prefix is removed.
            messageTextView.setVisibility(model.p.text.isEmpty() ? View.GONE : View.VISIBLE);

            bindPosition(model, mMessagePosition);
            bindFiles(mFilesContainer, model);
        }
    }

    /**
     * Row for messages whose isLocal() is true, with a warning area and a resend link that rows
     * from the other side lack.
     */
    class LocalMessageViewHolder extends RecyclerView.ViewHolder implements PositionCallback<Message> {

        @BindView(R.id.messageContainer)
        View messageContainer;
        @BindView(R.id.messageTextView)
        TextView messageTextView;
        @BindView(R.id.dateTextView)
        TextView dateTextView;
        @BindView(R.id.sendSmsTextView)
        TextView mSendSmsTextView;
        @BindView(R.id.notDeliveredContainer)
        ViewGroup notDeliveredContainer;
        @BindView(R.id.filesContainer)
        LinearLayout mFilesContainer;
        @BindView(R.id.messagePosition)
        TextView mMessagePosition;
        /**
         * The last bound model; it stays null until the first bind, and the resend click does
         * nothing while it is null.
         */
        Message message;

        LocalMessageViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            Drawable icon = AppCompatDrawableManager.get().getDrawable(itemView.getContext(), R.drawable.ic_clock);
            dateTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);

            icon = AppCompatDrawableManager.get().getDrawable(itemView.getContext(), R.drawable.ic_pin);
            mMessagePosition.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

            // The existing paint flags are kept and only the underline is added, so the text reads
            // as a link.
            mSendSmsTextView.setPaintFlags(mSendSmsTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        /**
         * The same copy as in the remote row; the snack bar appears only when the row lives in a
         * MainActivity.
         */
        @OnLongClick
        boolean onLongClick() {
            ClipboardManager clipboard = (ClipboardManager) messageContainer.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(messageContainer.getContext().getString(R.string.app_name), messageTextView.getText());
            clipboard.setPrimaryClip(clip);
            if (messageContainer.getContext() instanceof MainActivity) {
                MainActivity activity = (MainActivity) messageContainer.getContext();
                activity.showSnackBar(messageContainer.getContext().getString(R.string.message_copied), false);
            }
            return true;
        }

        @OnClick(R.id.sendSmsTextView)
        void onSendSmsErrorClick() {
            // Resends only from a MainActivity host and only after a bind has set message.
            if (message != null && messageContainer.getContext() instanceof MainActivity) {
                MainActivity activity = (MainActivity) messageContainer.getContext();
                activity.resendMessage(message);
            }
        }

        @Override
        public void bind(Message model, int position) {
            message = model;
            // Four backgrounds are possible: SMS or not, each in a sent and a not-sent form,
            // chosen from isSms() and isSent().
            messageContainer.setBackgroundResource(model.isSms() ?
                    (
                    model.isSent() ? R.drawable.ic_local_message_bg_sms : R.drawable.ic_local_message_not_sent_bg_sms
                    )
                    :
                    (
                    model.isSent() ? R.drawable.ic_local_message_bg : R.drawable.ic_local_message_not_sent_bg
                    )
            );

            final Date date = new Date(model.t * 1000L);
            dateTextView.setText(
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
            );

            if (model.isSms()) {
                // Local SMS strip the on-road prefix instead, whose pattern is taken from the
                // context.
                messageTextView.setText(model.p.text.replaceFirst(AttachmentUtils.getOnRoadPrefixPattern(messageContainer.getContext()), ""));
            } else {
                messageTextView.setText(model.p.text);
            }
            messageTextView.setVisibility(model.p.text.isEmpty() ? View.GONE : View.VISIBLE);
            // The warning shows only for a non-SMS message that is not delivered, has no position
            // and has text, e.g. an undelivered message carrying a position shows none. p.ej must
            // be non-null here.
            boolean notDeliveredContainerVisible = !model.isSms() && !model.isDelivered() && model.p.ej.pos == null && !model.p.text.isEmpty();
            SupportUtils.setViewsVisible(notDeliveredContainerVisible, notDeliveredContainer);

            bindPosition(model, mMessagePosition);
            bindFiles(mFilesContainer, model);
        }
    }

    /**
     * Full list in ascending t order, which insertSorted keeps on each update.
     */
    private List<Message> messages = new LinkedList<>();

    /**
     * Starts as the very same object as messages; the adapter compares the two by identity to tell
     * unfiltered from filtered mode.
     */
    private List<Message> filteredMessages = messages;

    /**
     * Rebinds the attachment area of a reused row: it first frees what the previous message left,
     * then adds one view per Uri in _files and starts its load.
     */
    private void bindFiles(final LinearLayout view, final Message model) {

        if (view.getChildCount() > 0) {
            for (int i = 0; i < view.getChildCount(); i++) {
                // Entries are keyed by the image view inside each attachment view.
                View child = view.getChildAt(i).findViewById(R.id.image);
                if ( child instanceof ImageView) {
                    ((ImageView)child).setImageBitmap(null);
                }
                // A pending target goes to Glide.clear, and a loaded MessageFile has its bitmap
                // recycled.
                Object obj = targets.remove(child);
                if ( obj instanceof Target ) {
                    Glide.clear((Target) obj);
                } else if ( obj instanceof MessageFile ) {
                    if ( ((MessageFile)obj).bitmap != null) {
                        ((MessageFile)obj).bitmap.recycle();
                    }
                }
            }
        }

        // Children are removed only after the loop, since the loop reads them by index.
        view.removeAllViews();

        if ( model._files != null && model._files.size() > 0 ) {
            for (final Uri f : model._files) {
                // With a root given, View.inflate attaches the layout to that new LinearLayout and
                // returns it, so the child added below is that wrapper and the cleanup above finds
                // R.id.image inside it.
                View child = View.inflate(view.getContext(), R.layout.view_message_attach, new LinearLayout(view.getContext()));
                final ImageView imageView = (ImageView) child.findViewById(R.id.image);
                final TextView textView = (TextView) child.findViewById(R.id.name);
                view.addView(child);

                ViewTarget<ImageView, MessageFile> target = new ViewTarget<ImageView, MessageFile>(imageView) {

                    @Override
                    public void onResourceReady(MessageFile messageFile, GlideAnimation<? super MessageFile> glideAnimation) {
                        // Inside this class, view is the ImageView inherited from ViewTarget,
                        // which hides the enclosing LinearLayout parameter; the setImageBitmap
                        // call on it below relies on this.
                        Log.e("TAG", "Resource ready for " + view.hashCode() + " " + f.getQueryParameter("name"));
                        // Id, name and uri come from the attachment Uri, read from its query
                        // parameters file_id and name.
                        messageFile.id = f.getQueryParameter("file_id");
                        messageFile.name = f.getQueryParameter("name");
                        messageFile.uri = f;
                        // Replacing the pending target with the MessageFile is what lets
                        // fileClickListener open the file.
                        Object old = targets.remove(view);
                        if ( old instanceof Target )
                            Glide.clear((Target) old);
                        targets.put(view, messageFile);
                        view.setImageBitmap(messageFile.bitmap);
                        if (!messageFile.isImage && messageFile.name != null) {
                            if (messageFile.name.contains(".")) {
                                // Non-image files show their upper-cased extension, e.g.
                                // report.final.pdf splits into three parts and shows PDF; a name
                                // without a dot is shown whole.
                                String[] split = messageFile.name.split("\\.");
                                String extension = split[split.length - 1].toUpperCase();
                                textView.setText(extension);
                            } else {
                                textView.setText(messageFile.name);
                            }
                        }
                    }
                };

                Log.e("TAG", "Start loading image for " + imageView.hashCode() +   " " + f.getQueryParameter("name"));
                // Any entry already stored under this ImageView is cleared before the new target
                // takes its place.
                Object old = targets.remove(imageView);
                if ( old instanceof Target )
                    Glide.clear((Target) old);
                targets.put(imageView, target);

                imageView.setOnClickListener(fileClickListener);

                // Loaded on first need and then shared by every attachment of every row.
                if ( placeholderDrawable == null) {
                    placeholderDrawable = AppCompatDrawableManager.get().getDrawable(child.getContext(), R.drawable.ic_chat);
                }

                // Loads through the app's file request builder into the target, which receives a
                // MessageFile rather than a plain image.
                OfficeApp.get(view.getContext()).getFileRequestBuilder().load(f).placeholder(placeholderDrawable).into(target);
            }
        }
    }

    /**
     * Shows a link when both coordinates exist, a pending note when flag 4 is set, and hides the
     * view otherwise.
     */
    private void bindPosition(final Message model, TextView mMessagePosition) {
        if (model.p.ej != null && model.p.ej.pos != null &&
                model.p.ej.pos.y != null && model.p.ej.pos.x != null) {
            mMessagePosition.setVisibility(View.VISIBLE);

            // y is read as latitude and x as longitude.
            final double latitude = model.p.ej.pos.y;
            final double longitude = model.p.ej.pos.x;
            final String label = model.p.ej.pos.n == null ? latitude + " " + longitude : model.p.ej.pos.n;
            // The label is underlined through HTML so that it reads as a link.
            mMessagePosition.setText(Html.fromHtml("<u>" + label + "</u>"));
            mMessagePosition.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example without a name: latitude 52.5 and longitude 13.4 give the label 52.5
                    // 13.4 and the URI geo:52.5,13.4?q=52.5,13.4(52.5 13.4).
                    v.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("geo:" + latitude +"," + longitude + "?q=" + latitude+","+longitude + "(" + label + ")")));
                }
            });
        } else if ( (model._flags & 4) == 4) {
            // Flag 4: the position is still being determined
            mMessagePosition.setVisibility(View.VISIBLE);
            mMessagePosition.setText(R.string.location_determination);
        } else {
            mMessagePosition.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only once a file has loaded, since targets holds a MessageFile only from then; a tap
     * during loading does nothing.
     */
    private View.OnClickListener fileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object target = targets.get(v);
            if (target instanceof MessageFile) {
                MessageFile file = (MessageFile) target;
                // Images open in ZoomImageActivity by their Uri.
                if (file.isImage) {
                    ZoomImageActivity.start(v.getContext(), file.uri);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && v.getContext() instanceof MainActivity) {
                    // From API 23 inside a MainActivity, a missing read permission is requested
                    // with request code 11 and this tap opens nothing; a later tap opens the file
                    // once the permission is granted.
                    if (v.getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        ((MainActivity)v.getContext()).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
                    else
                        v.getContext().startActivity(AttachmentUtils.createOpenFileIntent(v.getContext(), file));
                } else {
                    // Below API 23, or outside a MainActivity, the file opens without a permission
                    // check.
                    v.getContext().startActivity(AttachmentUtils.createOpenFileIntent(v.getContext(), file));
                }
            }
        }
    };

    /**
     * NONE shares the full list again, so the change shows at once; the other filters take effect
     * only when the list from the background arrives.
     */
    public void setFilter(final AttachmentFilter filter) {
        if (filter.equals(AttachmentFilter.NONE)) {
            filteredMessages = messages;
            notifyDataSetChanged();
        } else {
            // The list is built from a copy by the Schedulers.io() scheduler and assigned on the
            // main thread, where notifyDataSetChanged must run. Until then the previous list stays
            // shown.
            Observable.from(new ArrayList<>(messages))
                    .filter(filterRule = new Func1<Message, Boolean>() {
                        @Override
                        public Boolean call(Message message) {
                            // Only whether _files is null counts: TEXT keeps messages without it,
                            // and FILES keeps those with it, even when it is empty.
                            return filter.equals(AttachmentFilter.TEXT) ? message._files == null: message._files != null;
                        }
                    })
                    .toList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<List<Message>>() {
                        @Override
                        public void call(List<Message> messages) {
                            // The list from toList becomes filteredMessages itself, so later
                            // updates change it in place.
                            filteredMessages = messages;
                            notifyDataSetChanged();
                        }
                    });
        }
    }

    /**
     * NONE shows all messages, FILES only those with _files, and TEXT only those without.
     */
    public enum AttachmentFilter {
        NONE, FILES, TEXT
    }

    /**
     * Created in bindFiles the first time an attachment is bound.
     */
    private Drawable placeholderDrawable;

    /**
     * The rule of the last filter set; later messages join the filtered list only if it keeps them.
     */
    private Func1<Message, Boolean> filterRule;
}
