/*
 * Vertical layout that shows attachments. Models of type 7 or 25 go together into one BlocksLayout
 * at the top, other models follow one per row, and external attachments are inflated last with the
 * ExternalAttach theme. setList takes both lists, links picture and music models back to this
 * wrapper and detaches their main views from any old parent. compose then rebuilds every child
 * from scratch. equals and hashCode compare wrappers by attachment contents, whatever their order.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mt.app.spaces.R;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.models.files.attach.AttachModel;
import com.mt.app.spaces.models.files.attach.ExternalAttachModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AttachmentsWrapper extends LinearLayout {

    /**
     * Never null after setList, which swaps a null argument for an empty list.
     */
    private List<AttachModel> mList = new ArrayList<>();
    private List<ExternalAttachModel> mExternalList = new ArrayList<>();

    /**
     * Block-type models from the latest compose; cleared and replaced each time compose runs.
     */
    private List<AttachModel> mBlockAttachments;

    private BlocksLayout mBlockLayout;

    /**
     * Constructor context, used to build the themed inflater for external attachments.
     */
    private Context mContext;

    public AttachmentsWrapper(Context context) {
        super(context);
        mContext = context;
        init();
    }
    public AttachmentsWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }
    private void init(){
        this.setOrientation(VERTICAL);
    }
    public void setList(List<AttachModel> files, List<ExternalAttachModel> externalAttachModels){
        // Passing null for both lists throws, while a single null list counts as empty.
        if( files == null && externalAttachModels == null)
            throw new IllegalArgumentException();

        this.mList = files != null ? files : new ArrayList<AttachModel>();

        for(AttachModel m : mList){
            if(m instanceof AttachModel.PictureAttachModel)
                ((AttachModel.PictureAttachModel) m).setAttachmentsWrapper(this);
            else if(m instanceof AttachModel.MusicAttachModel)
                ((AttachModel.MusicAttachModel) m).setAttachmentsWrapper(this);

            // A view can have only one parent, so any old parent gives up the main view here
            // before compose adds it.
            ViewGroup parent = (ViewGroup) m.getMainView(getContext()).getParent();
            if(parent != null)
                parent.removeView(m.getMainView(getContext()));
        }

        this.mExternalList = externalAttachModels != null ? externalAttachModels : new ArrayList<ExternalAttachModel>();
        compose();
    }

    private void compose(){
        // A wrapper that gets a new list drops the views of the old one.
        removeAllViews();
        // Clearing the old list empties it for anyone still holding it, before a new list replaces
        // it.
        if(mBlockAttachments!=null)
            mBlockAttachments.clear();

        mBlockAttachments = new ArrayList<>();
        List<AttachModel> linearAttachments = new ArrayList<>();

        // types 7 and 25 are laid out in blocks, the rest one under another
        for(AttachModel m : mList){
            switch (m.getType()){
                case 7:
                case 25:
                    mBlockAttachments.add(m);
                    break;
                default:
                    linearAttachments.add(m);
            }
        }

        // With no block models, mBlockLayout keeps whatever it held before.
        if (!mBlockAttachments.isEmpty()) {
            BlocksLayout.LayoutParams params = new BlocksLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mBlockLayout = new BlocksLayout(getContext());
            mBlockLayout.setAttachmentsList(mBlockAttachments);
            this.addView(mBlockLayout, params);
        }
        if(!linearAttachments.isEmpty()) {
            for (AttachModel linearAttachModel : linearAttachments) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Each row gets a 4dp top margin and is centred.
                params.setMargins(0, Toolkit.dp(4.0f), 0, 0);
                params.gravity = Gravity.CENTER;
                View v = linearAttachModel.getMainView(getContext());

                // addView throws for a view that already has a parent, so it is detached first.
                ViewGroup p = (ViewGroup) v.getParent();
                if(p!=null)
                    p.removeView(v);
                this.addView(v, params);
            }
        }
        if(!mExternalList.isEmpty()){
            LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(mContext, R.style.ExternalAttach));
            for(ExternalAttachModel e: mExternalList){
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(0, Toolkit.dp(4.0f), 0, 0);
                params.gravity = Gravity.CENTER;

                // Inflated with this wrapper as parent, and detached before addView if it came
                // back attached.
                View v = e.inflateView(inflater, this);

                ViewGroup p = (ViewGroup) v.getParent();
                if(p!=null)
                    p.removeView(v);

                this.addView(v, params);
            }
        }
    }

    public List<AttachModel> getList() {
        return mList;
    }
    public BlocksLayout getBlockLayout(){
        return mBlockLayout;
    }
    public void setBlockLayout(BlocksLayout blockLayout){
        this.mBlockLayout = blockLayout;
    }
    /**
     * Wrappers match when their lists agree on being null and each wrapper's lists contain every
     * element of the other's.
     */
    @Override
    public boolean equals(Object o) {
        if(o == null)
            return false;
        if(o == this)
            return true;
        if (o instanceof AttachmentsWrapper){
            AttachmentsWrapper target = (AttachmentsWrapper) o;
            List<AttachModel> thisList = this.getList(),
                    targetList = target.getList();
            if(thisList == null && targetList == null && this.mExternalList == null && target.mExternalList == null)
                return true;
            if((thisList == null && targetList != null) || (thisList != null && targetList == null))
                return false;
            if((this.mExternalList == null && target.mExternalList != null) || (this.mExternalList != null && target.mExternalList == null))
                return false;
            boolean result = true;
            // Lists are compared with containsAll in both directions, so order and repeat counts
            // don't matter: [a, a, b] equals [b, a].
            if(this.mList != null && (!this.mList.containsAll(targetList) || !targetList.containsAll(this.mList)))
                result = false;
            // Once the model lists differ, result stays false whatever the external lists hold.
            if(this.mExternalList != null && (!result || !this.mExternalList.containsAll(target.mExternalList)
                    || !target.mExternalList.containsAll(this.mExternalList)))
                result = false;

            return result;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 244 and multiplies by each distinct attachment's hash, e.g. hashes 2 and 3 give
        // 244*2*3 = 1464. Order and repeats make no difference, a zero hash gives 0, and external
        // attachments are not included.
        int result = 61 * 4;
        List<AttachModel> thisList = this.getList();
        if(thisList != null)
            for(AttachModel m : new HashSet<>(thisList)){
                result *= m.hashCode();
            }
        return result;
    }
}
