/*
 * Builds the app's alert dialogs and shows an anchored drop-down menu that changes how a messages
 * list is filtered. Each dialog factory only returns a created Dialog, so the caller decides when
 * to call show(). The confirm and SMS-permission dialogs choose a dark or light AppCompat alert
 * theme from a flag, while the message and error dialogs use the context's own theme. The popup
 * menu reads its labels from a string array, draws them through an inline adapter, and maps the
 * tapped position to an attachment filter on the given MessagesAdapter.
 */
package com.jalberix.mobile.office.ui.support;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalberix.mobile.office.ui.main.MessagesAdapter;
import com.jalberix.wiachat.R;

public final class DialogUtils {

    public static Dialog createSmsPermissionDialog(Context context, boolean showDarkTheme,
            DialogInterface.OnClickListener smsPermissionClickListener) {
        // The flag only picks the theme, for example true gives Theme_AppCompat_Dialog_Alert, so
        // text and background match the dark screen behind the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                showDarkTheme ? R.style.Theme_AppCompat_Dialog_Alert :
                        R.style.Theme_AppCompat_Light_Dialog_Alert);
        // The cancel button has a null listener, so tapping it only closes the dialog; only the
        // positive button reaches the caller's listener.
        return builder.setTitle(R.string.sms_permission_title)
                .setMessage(R.string.sms_permission_text)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.sms_permission_ok, smsPermissionClickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public static Dialog createConfirmDialog(boolean showDarkTheme, Context context,
            String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                showDarkTheme ? R.style.Theme_AppCompat_Dialog_Alert :
                        R.style.Theme_AppCompat_Light_Dialog_Alert);
        // There is a single positive button and no negative one, so the user can decline only by
        // dismissing the dialog.
        return builder.setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .create();
    }

    /**
     * No theme is passed here, so the dialog follows the context's theme whatever dark mode the
     * caller uses.
     */
    public static Dialog createMessageDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(R.string.dialog_action_ok, null)
                .create();
    }

    public static Dialog createErrorDialog(Context context, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.dialog_error_title))
                .setMessage(message)
                .setNeutralButton(R.string.dialog_action_ok, null)
                .create();
    }

    // region Show PopupMenu
    public static void showPopupMenu(final View anchor, final boolean showDarkTheme,
            final MessagesAdapter messagesAdapter) {
        // The window and the labels both come from the anchor's context, so the anchor must
        // already have a context with these resources.
        final ListPopupWindow popup = new ListPopupWindow(anchor.getContext());
        final String[] items = anchor.getContext().getResources().getStringArray(R.array.menu_items);

        // The adapter's positions match the array order, and the click handler relies on that
        // order: position 0 means no filter, 1 means files, 2 means text.
        popup.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public Object getItem(int i) {
                return items[i];
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                // A recycled row already carries its ViewHolder tag, so only a new row is inflated
                // and tagged, which avoids a findViewById on every bind.
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.item_popup_menu, parent, false);
                    final ViewHolder holder = new ViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(holder);
                }
                final ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.title.setText(items[i]);
                // The colour is set on every bind, not only at inflation, because a recycled row
                // must still get the colour for the current theme.
                holder.title.setTextColor(holder.title.getResources().getColor(
                        showDarkTheme ? R.color.white : R.color.menu_text_color));
                return convertView;
            }

            // Holds the row's title view so that recycled rows skip the lookup.
            class ViewHolder {

                private TextView title;
            }
        });
        popup.setAnchorView(anchor);
        // END gravity lines the menu up with the end edge of the anchor.
        popup.setDropDownGravity(Gravity.END);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The menu closes before the filter changes, so a tap always hides it, even when
                // the adapter is null or the position is not mapped.
                popup.dismiss();
                if (messagesAdapter != null) {
                    // A position other than 0 to 2 matches no case and changes nothing.
                    switch (i) {
                        case 0:
                            messagesAdapter.setFilter(MessagesAdapter.AttachmentFilter.NONE);
                            break;
                        case 1:
                            messagesAdapter.setFilter(MessagesAdapter.AttachmentFilter.FILES);
                            break;
                        case 2:
                            messagesAdapter.setFilter(MessagesAdapter.AttachmentFilter.TEXT);
                            break;
                    }
                }
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        // A modal popup takes touches outside it and closes, instead of passing them to the views
        // beneath.
        popup.setModal(true);
        // The content width is fixed from a dimension resource rather than measured from the
        // longest label.
        popup.setContentWidth(anchor.getContext().getResources().getDimensionPixelSize(
                R.dimen.main_menu_width));
        // The background colour follows the same theme flag as the row text, so the text stays
        // readable.
        popup.setBackgroundDrawable(new ColorDrawable(anchor.getContext().getResources().getColor(
                showDarkTheme ? R.color.chat_input_background_night : R.color.white)));
        popup.show();
    }

    // endregion
}
