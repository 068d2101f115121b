/*
 * Binds file and folder models to either list rows or grid cells for a file picker, and tracks a
 * multi-selection of files. getItemViewType packs the model kind and the display mode into a view
 * type from 0 to 3. getView unpacks that type to choose between an inflated row layout and a
 * FilePickCell, then fills in text, counts and preview images loaded through the app's image
 * loader. Each view's ViewHolder also listens to its checkbox: it updates the shared selected set,
 * enforces mLimit and reports to the MultiCheckListener. canBeClicked lets a caller route row taps
 * into that checkbox while a selection exists.
 */
package com.mt.app.spaces.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.app.spaces.Files.BaseFilePickModel;
import com.mt.app.spaces.Files.FileDirPickModel;
import com.mt.app.spaces.Files.FilePickModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.widgets.FilePickCell;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class FilePickAdapter extends BaseModelsAdapter {
    /**
     * Placeholder shown while a preview loads or when none exists. It is loaded once when the
     * class initialises, so SpacesApp's instance must already exist at that point.
     */
    private static Drawable sEmpty = SpacesApp.getInstance().getResources().getDrawable(R.drawable.no_image);

    private static final byte TYPE_FILEPICK = 0;
    private static final byte TYPE_DIRFILEPICK = 1;

    private static final byte MODE_LINE = 0;
    private static final byte MODE_GRID = 1;


    /**
     * Built in the constructor; previews are cached on disk unless disableFileCache is true, and
     * they fade in when shown.
     */
    private DisplayImageOptions mDisplayImageOptions;
    private Drawable mBgDrawable;
    /**
     * Read only when a view is first created, so setDark must be called before rows are built to
     * affect them. When false, text switches to the main text colour, or FilePickCell.setLight is
     * called for grid cells.
     */
    private boolean mDark = true;

    /**
     * Selected files in the order they were picked. Every ViewHolder shares this set, and
     * getChecked returns it as-is.
     */
    private Set<FilePickModel> mSelectedSet = new LinkedHashSet<>();
    private MultiCheckListener mMultiCheckListener;
    /**
     * Maximum number of selectable files. The value -1 means no limit, and 1 hides the checkboxes
     * entirely.
     */
    private int mLimit = -1;

    public FilePickAdapter(Context context, ArrayList<? extends BaseModel> al, boolean disableFileCache) {
        super(context, al);
        mDisplayImageOptions = SpacesApp.getInstance().getDisplayImageOptionsBuilder()
                .cacheOnDisc(!disableFileCache)
                .displayer(SpacesApp.getInstance().getFadeInBitmapDisplayer())
                .build();
        mBgDrawable = new ColorDrawable(0x88000000);
    }

    @Override
    public int getViewTypeCount() {
        // Two item kinds times two display modes give the view types 0 to 3 returned by
        // getItemViewType.
        return 4;
    }

    // Bit 0 holds the item kind, bit 1 the display mode
    @Override
    public int getItemViewType(int position) {
        BaseFilePickModel model = (BaseFilePickModel) getItem(position);

        int type = 0;
        if (model instanceof FilePickModel)
            type = TYPE_FILEPICK;
        else if (model instanceof FileDirPickModel)
            type = TYPE_DIRFILEPICK;

        // Model type codes 1, 2, 5 and 6 leave bit 1 at zero (line mode), and codes 3, 7, 24 and
        // 25 set it (grid mode). Any other code falls back to line mode. For example, a
        // FileDirPickModel with type 3 yields 1 | 2 = 3.
        switch (model.getType()) {
            case 1:
            case 2:
            case 5:
            case 6:
                type |= MODE_LINE << 1;
                break;
            case 3:
            case 7:
            case 24:
            case 25:
                type |= MODE_GRID << 1;
                break;
            default:
                break;
        }

        return type;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        // Unpacks the bits: t is the item kind and r the display mode. The list only recycles
        // views of the same type, so a non-null convertView already has the layout that matches r.
        final byte t = (byte) (type & 0x1);
        final byte r = (byte) ((type & 0x2) >> 1);
        ViewHolder vh;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            vh = new ViewHolder(this);

            // Grid cells have no subtext, so vh.subtext stays null for them and is used only in
            // line mode below.
            if (r != MODE_LINE) {
                convertView = new FilePickCell(getContext());
                vh.view = convertView;
            }
            else {
                convertView = inflater.inflate(R.layout.filepick_row, parent, false);
                vh.view = convertView;
                vh.subtext = (TextView) convertView.findViewById(R.id.subtext);
            }

            vh.image = (ImageView) convertView.findViewById(R.id.image);
            vh.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            vh.text  = (TextView)  convertView.findViewById(R.id.text);
            vh.count = (TextView)  convertView.findViewById(R.id.count);
            vh.checkbox = (CheckBox) convertView.findViewById(R.id.check);
            vh.checkbox.setBackgroundColor(0x88FFFFFF);
            // The holder itself handles checkbox clicks, acting on whichever item was last bound
            // to it.
            vh.checkbox.setOnClickListener(vh);
            if (!mDark) {
                if (r == MODE_GRID)
                    ((FilePickCell) convertView).setLight();
                else {
                    vh.text.setTextColor(getContext().getResources().getColor(R.color.mainTextColor));
                    vh.count.setTextColor(getContext().getResources().getColor(R.color.mainTextColor));
                    if (vh.subtext != null) {
                        vh.subtext.setTextColor(getContext().getResources().getColor(R.color.mainTextColor));
                    }
                }
            }

            convertView.setTag(vh);
        }
        else {
            vh = (ViewHolder) convertView.getTag();
        }

        BaseFilePickModel item = (BaseFilePickModel) getItem(position);
        switch (t) {
            case TYPE_FILEPICK:
                FilePickModel filePickModel = (FilePickModel) item;

                if (r == MODE_LINE) {
                    vh.text.setText(
                            filePickModel.getName() +
                            (TextUtils.isEmpty(filePickModel.getExt()) ? "" : "." + filePickModel.getExt()));
                    vh.image.setVisibility(View.GONE);
                    vh.count.setText(filePickModel.getWeight());
                    vh.subtext.setVisibility(View.GONE);
                }
                else {
                    ((FilePickCell) convertView).setInfoVisibility(false);

                    String previewUri = filePickModel.getPreviewUrl();
                    if (!TextUtils.isEmpty(previewUri)) {
                        // The image tag records the URL already requested for this view, so a
                        // recycled view showing the same preview is not reloaded. For a new URL
                        // the placeholder is shown first, so the previous row's picture does not
                        // linger while loading.
                        if (!previewUri.equals(vh.image.getTag())) {
                            vh.image.setImageDrawable(sEmpty);
                            vh.image.setTag(previewUri);
                            SpacesApp.getInstance()
                                    .getAttachmentsImageLoader()
                                    .displayImage(previewUri, vh.image, mDisplayImageOptions);
                        }
                    }
                    else {
                        vh.image.setImageDrawable(sEmpty);
                        // Clearing the tag makes sure a later bind with any URL starts a fresh
                        // load.
                        vh.image.setTag(null);
                    }

                    convertView.setBackgroundDrawable(mBgDrawable);
                }
                break;
            case TYPE_DIRFILEPICK:
                FileDirPickModel fileDirPickModel = (FileDirPickModel) item;
                vh.text.setText(fileDirPickModel.getName());
                // The count is hidden for a folder whose outer id is -1.
                vh.count.setVisibility(fileDirPickModel.getOuterId() == -1 ? View.GONE : View.VISIBLE);
                vh.count.setText(Integer.toString(fileDirPickModel.getCount()));

                FilePickModel coverFileModel = fileDirPickModel.getCover();
                String previewUrl;

                // A cover file's preview takes precedence over the folder's own icon URL.
                if (coverFileModel == null)
                    previewUrl = fileDirPickModel.getIconUrl();
                else
                    previewUrl = coverFileModel.getPreviewUrl();

                // Line rows always show the small folder icon. Grid cells fall back to the large
                // one when there is no preview URL.
                if (r == MODE_LINE || TextUtils.isEmpty(previewUrl)) {
                    vh.image.setImageResource(r == MODE_LINE ? R.drawable.ic_folder_small : R.drawable.ic_folder_large);
                    vh.image.setTag(null);
                }
                else {
                    if (!previewUrl.equals(vh.image.getTag())) {
                        vh.image.setImageDrawable(sEmpty);
                        vh.image.setTag(previewUrl);
                        SpacesApp.getInstance()
                                .getAttachmentsImageLoader()
                                .displayImage(previewUrl, vh.image, mDisplayImageOptions);
                    }
                }

                if (r == MODE_LINE) {
                    if (!TextUtils.isEmpty(fileDirPickModel.getSubTitle())) {
                        vh.subtext.setVisibility(View.VISIBLE);
                        vh.subtext.setText(fileDirPickModel.getSubTitle());
                    }
                    else {
                        vh.subtext.setVisibility(View.GONE);
                    }
                }
                else {
                    ((FilePickCell) convertView).setInfoVisibility(true);
                    convertView.setBackgroundDrawable(null);
                }
                break;
        }

        // Stores the bound item so the holder's checkbox click acts on this row.
        vh.item = item;
        // Checkboxes appear only for files, only when a listener is set, and never when the limit
        // is 1. Their checked state is restored from the selected set because views are reused.
        if (mMultiCheckListener != null && t == TYPE_FILEPICK && mLimit != 1) {
            vh.checkbox.setVisibility(View.VISIBLE);
            vh.checkbox.setChecked(mSelectedSet.contains(item));
        }
        else {
            vh.checkbox.setVisibility(View.GONE);
        }
        return convertView;
    }

    public boolean isDark() {
        return mDark;
    }

    public void setDark(boolean dark) {
        this.mDark = dark;
    }

    public void setMultiCheckListener(MultiCheckListener listener) {
        mMultiCheckListener = listener;
    }

    public boolean canBeClicked(View convertView) {
        // With nothing selected, a tap goes through as a normal click. Once a selection exists,
        // the tap becomes a checkbox click, which runs ViewHolder.onClick, and returning false
        // tells the caller to skip its own handling.
        if (mSelectedSet.isEmpty()) return true;

        ViewHolder vh = (ViewHolder) convertView.getTag();
        if (vh == null) return true;

        vh.checkbox.performClick();
        return false;
    }

    public void clearChecked() {
        // Only refreshes the rows so the checkboxes uncheck; no MultiCheckListener callback runs
        // here.
        if (!mSelectedSet.isEmpty()) {
            mSelectedSet.clear();
            notifyDataSetChanged();
        }
    }

    public Set<FilePickModel> getChecked() {
        // Returns the adapter's live set, so changes made by the caller alter the selection
        // directly.
        return mSelectedSet;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    /**
     * onEnabled fires when the first file is selected, onDisabled when the last one is removed,
     * and onSelectionChanged after each accepted toggle.
     */
    public interface MultiCheckListener {
        void onDisabled(FilePickAdapter adapter);
        void onEnabled(FilePickAdapter adapter);
        void onSelectionChanged(FilePickAdapter adapter, Set<FilePickModel> set);
    }

    static class ViewHolder implements View.OnClickListener {
        public View view;
        private FilePickAdapter adapter;
        private ImageView image;
        private TextView text;
        private TextView subtext;
        private TextView count;
        private CheckBox checkbox;
        private BaseFilePickModel item;

        public ViewHolder(FilePickAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            // Folder rows, and adapters without a listener, ignore checkbox clicks.
            if (!(item instanceof FilePickModel) || adapter.mMultiCheckListener == null) return;

            if (!adapter.mSelectedSet.contains(item))  {
                // Adding past the limit unticks the checkbox the click had just ticked and shows a
                // toast. For example, with mLimit 3 and three files selected, a fourth tap leaves
                // the set unchanged and sends no selection callback.
                if (adapter.mLimit != -1 && adapter.mSelectedSet.size() >= adapter.mLimit) {
                    checkbox.setChecked(false);
                    Toast.makeText(adapter.getContext(), R.string.limit_attacments_exceeded, Toast.LENGTH_SHORT).show();
                    return;
                }

                // onEnabled runs before the add, while the set is still empty.
                if (adapter.mSelectedSet.isEmpty()) {
                    adapter.mMultiCheckListener.onEnabled(adapter);
                }
                adapter.mSelectedSet.add((FilePickModel) item);
            }
            else {
                adapter.mSelectedSet.remove(item);
                if (adapter.mSelectedSet.isEmpty()) {
                    adapter.mMultiCheckListener.onDisabled(adapter);
                }
            }

            adapter.mMultiCheckListener.onSelectionChanged(adapter, adapter.mSelectedSet);
        }


        @Override
        public String toString() {
            return "#" + hashCode();
        }
    }
}
