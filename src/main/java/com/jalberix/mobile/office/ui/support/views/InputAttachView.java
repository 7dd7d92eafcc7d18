/*
 * Shows the attachments chosen for a message as a row of removable thumbnails or file tiles, and
 * keeps their paths in a list. Each add method appends the path to the list and puts a tile at the
 * front of the container, so the newest attachment shows first. A remove button is tagged with its
 * path; a click drops that path from the list, removes the tile, updates visibility and tells the
 * listener. The path list is saved in a custom SavedState and rebuilt into tiles on restore, which
 * Android does only for views that have an id.
 */
package com.jalberix.mobile.office.ui.support.views;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalberix.mobile.office.util.AttachmentUtils;
import com.jalberix.mobile.office.util.ImageLoaderHelper;
import com.jalberix.mobile.office.ui.support.SupportUtils;
import com.jalberix.wiachat.R;

import java.util.ArrayList;
import java.util.List;

public class InputAttachView extends FrameLayout {

    private LinearLayout filesContainer;

    /**
     * Paths in the order they were added; the tiles appear in reverse order because each one is
     * inserted at index 0.
     */
    private ArrayList<String> attaches;

    private OnItemRemoveListener removeListener;

    /**
     * When true, the view becomes GONE once the last attachment is removed or cleared; it stays
     * false until setHideIfEmpty is called.
     */
    private boolean hideIfEmpty;

    public InputAttachView(Context context) {
        super(context);
        init(context);
    }

    public InputAttachView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InputAttachView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Attaching to this makes the inflated layout a child of this FrameLayout, so
        // filesContainer can be found right away.
        LayoutInflater.from(context).inflate(R.layout.view_attach_view, this, true);
        filesContainer = (LinearLayout) findViewById(R.id.filesContainer);
        attaches = new ArrayList<>();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        AttachSavedState ss = new AttachSavedState(superState);
        // The live list is stored, so anything added before the parcel is written is also saved.
        ss.attaches = attaches;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State written by some other class is passed straight to the parent, and the list is left
        // as it is.
        if (!(state instanceof AttachSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        AttachSavedState ss = (AttachSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        attaches = ss.attaches;
        refreshViews();
    }

    private void refreshViews() {
        filesContainer.removeAllViews();
        // Each path gets an image tile or a file tile depending on AttachmentUtils.isImageFile,
        // and the index is the path's position in the restored list.
        for (int i = 0; i < attaches.size(); i++) {
            if (AttachmentUtils.isImageFile(attaches.get(i))) {
                addImageItem(attaches.get(i), i);
            } else {
                addFileView(attaches.get(i), i);
            }
        }

        // After a restore, visibility depends only on whether the list is empty; hideIfEmpty is
        // not checked here.
        SupportUtils.setViewsVisible(!attaches.isEmpty(), this);
    }

    // region Interface --------------------------------------------------------------------
    public void setOnItemRemoveListener(OnItemRemoveListener listener) {
        removeListener = listener;
    }

    public void addAttach(String file) {
        attaches.add(file);
        // The new path is the last list item, so its index is size minus 1, for example 2 after
        // the third add.
        addImageItem(file, attaches.size() - 1);
    }

    private void addImageItem(String file, int index) {
        ViewGroup attachContainer =
                (ViewGroup) View.inflate(getContext(), R.layout.view_attach_container, null);

        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        attachContainer.addView(image, 0, createFrameParams(R.dimen.attached_item_content_size,
                R.dimen.attached_item_content_size));

        View removeButton = attachContainer.findViewById(R.id.removeButton);
        removeButton.setOnClickListener(new RemoveClickListener());
        // The tag holds the path, so the click handler can remove it from the list without knowing
        // the tile's position.
        removeButton.setTag(attaches.get(index));

        filesContainer.addView(attachContainer, 0, createLinearParams(
                R.dimen.attached_item_height, R.dimen.attached_item_height));

        ImageLoaderHelper.displayImage(Uri.decode("file://" + file),
                image);
    }

    public void addFileItem(String file) {
        attaches.add(file);
        addFileView(file, attaches.size() - 1);
    }

    private void addFileView(String file, int index) {
        ViewGroup cont = (ViewGroup) View.inflate(getContext(), R.layout.view_attach_container, null);

        View fileView = SupportUtils.inflateDetached(getContext(), R.layout.view_file_stub);
        cont.addView(fileView, 0, createFrameParams(R.dimen.attached_item_content_size,
                R.dimen.attached_item_content_size));

        View removeButton = cont.findViewById(R.id.removeButton);
        removeButton.setOnClickListener(new RemoveClickListener());
        removeButton.setTag(attaches.get(index));

        // Only the part after the last slash is shown, for example /a/b/report.pdf gives
        // report.pdf.
        String[] fileNameParts = file.split("/");
        String fileName = fileNameParts[fileNameParts.length - 1];
        ((TextView) fileView.findViewById(R.id.fileNameTextView)).setText(fileName);
        String ext = AttachmentUtils.getFileExtension(fileName);
        // The extension label keeps its layout default unless an extension is found, and is then
        // shown with a leading dot.
        if (!TextUtils.isEmpty(ext)) {
            ((TextView) fileView.findViewById(R.id.extensionTextView)).setText("." + ext);
        }

        filesContainer.addView(cont, 0, createLinearParams(
                R.dimen.attached_item_height, R.dimen.attached_item_height));
    }

    /**
     * Returns the live list, so callers that change it also change what is saved, but the tiles on
     * screen are not updated.
     */
    public List<String> getAttaches() {
        if (attaches == null) {
            attaches = new ArrayList<>();
        }

        return attaches;
    }

    public boolean hasAttaches() {
        return !attaches.isEmpty();
    }

    public void clearAttaches() {
        attaches.clear();
        // The list was just emptied, so this reduces to !hideIfEmpty: the view stays visible only
        // when hiding is off.
        SupportUtils.setViewsVisible(!hideIfEmpty || !attaches.isEmpty(), this);
        filesContainer.removeAllViews();
    }

    public void setHideIfEmpty(boolean hide) {
        hideIfEmpty = hide;
    }
    // endregion

    // region Other --------------------------------------------------------------------

    private LinearLayout.LayoutParams createLinearParams(int widthRes, int heightRes) {
        int width = getResources().getDimensionPixelSize(widthRes);
        int height = getResources().getDimensionPixelSize(heightRes);
        return new LinearLayout.LayoutParams(width, height);
    }

    private FrameLayout.LayoutParams createFrameParams(int widthRes, int heightRes) {
        int width = getResources().getDimensionPixelSize(widthRes);
        int height = getResources().getDimensionPixelSize(heightRes);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        // Bottom gravity places the content at the bottom of the tile container, below the space
        // left for the remove button.
        params.gravity = Gravity.BOTTOM;
        return params;
    }
    // endregion

    // region Classes and Interfaces --------------------------------------------------------------------

    private class RemoveClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            String attach = (String) view.getTag();
            // remove(Object) deletes only the first equal path, so with duplicate paths one entry
            // goes per click.
            attaches.remove(attach);

            // The button's parent is the tile container added to filesContainer, so the whole tile
            // is removed.
            filesContainer.removeView((View) view.getParent());
            SupportUtils.setViewsVisible(!hideIfEmpty || !attaches.isEmpty(), InputAttachView.this);

            if (removeListener != null) {
                removeListener.onItemRemoved();
            }
        }
    }

    public interface OnItemRemoveListener {

        void onItemRemoved();
    }

    /**
     * Carries the attachment paths through the parent view's saved state.
     */
    static class AttachSavedState extends BaseSavedState {
        ArrayList<String> attaches = new ArrayList<>();

        AttachSavedState(Parcelable superState) {
            super(superState);
        }

        private AttachSavedState(Parcel in) {
            super(in);
            // Must read in the same order writeToParcel writes: the parent state first, then the
            // list.
            attaches = in.readArrayList(String.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeList(attaches);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<AttachSavedState> CREATOR =
                new Parcelable.Creator<AttachSavedState>() {
                    public AttachSavedState createFromParcel(Parcel in) {
                        return new AttachSavedState(in);
                    }

                    public AttachSavedState[] newArray(int size) {
                        return new AttachSavedState[size];
                    }
                };
    }
    // endregion
}
