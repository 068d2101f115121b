/*
 * Lays out a list of attachment models vertically. Models of types 7 and 25 are grouped into one
 * BlocksLayout at the top. Every other model's main view is stacked below it, full width, centred,
 * with a 4dp top margin. setList links picture and music models back to this wrapper and detaches
 * their main views from any earlier parent before compose rebuilds the children. Equality and hash
 * depend only on which models the list holds, not on their order.
 */
package com.mt.app.spaces.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mt.app.spaces.Attach.AttachModel;
import com.mt.app.spaces.classes.Toolkit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AttachmentsWrapper extends LinearLayout{

	private List<AttachModel> mList;
	/**
	 * Block-type models from the most recent compose, rebuilt on each call.
	 */
	private List<AttachModel> mBlockAttachments;
	private BlocksLayout mBlockLayout;

	public AttachmentsWrapper(Context context){
		super(context);
		init();
	}

	public AttachmentsWrapper(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	private void init(){
		mList = new ArrayList<>();
		setOrientation(VERTICAL);
	}

	public void setList(List<AttachModel> mList){
		// A null list is rejected; the given list is kept by reference, not copied.
		if (mList == null) throw new IllegalArgumentException();
		this.mList = mList;
		for (AttachModel attachModel : mList){
			if (attachModel instanceof AttachModel.PictureAttachModel){
				((AttachModel.PictureAttachModel) attachModel).setAttachmentsWrapper(this);
			} else if (attachModel instanceof AttachModel.MusicAttachModel){
				((AttachModel.MusicAttachModel) attachModel).setAttachmentsWrapper(this);
			}
			ViewGroup root = (ViewGroup) attachModel.getMainView(getContext()).getParent();
			// We could use this AttachmentWrapper multiple times
			if (root != null) root.removeView(attachModel.getMainView(getContext()));
		}
		compose();
	}

	private void compose(){
		// A wrapper that gets a new list drops the views of the old one.
		removeAllViews();
		// The earlier block list is emptied before a fresh one replaces it.
		if (mBlockAttachments != null) mBlockAttachments.clear();
		mBlockAttachments = new ArrayList<>();
		List<AttachModel> otherAttachments = new ArrayList<>();

		for (AttachModel a : mList){
			int type = a.getType();

			// types 7 and 25 go into the block layout
			if (type == 7 || type == 25) {
				mBlockAttachments.add(a);
			} else {
				otherAttachments.add(a);
			}
		}

		// Added before the other views, so block attachments always appear first.
		if (!mBlockAttachments.isEmpty()){
			BlocksLayout.LayoutParams blocksLayoutParams = new BlocksLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mBlockLayout = new BlocksLayout(getContext());
			mBlockLayout.setAttachmentsList(mBlockAttachments);
			addView(mBlockLayout, blocksLayoutParams);
		}

		if (!otherAttachments.isEmpty()){
			for (AttachModel a : otherAttachments){
				LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, Toolkit.dp(4.0F), 0, 0);
				layoutParams.gravity = Gravity.CENTER;
				View view = a.getMainView(getContext());

				// A view that still has a parent cannot be added to another, so it is detached
				// first.
				ViewGroup parent = (ViewGroup) view.getParent();
				if (parent != null) parent.removeView(view);

				addView(view, layoutParams);
			}

		}

	}

	public List<AttachModel> getList(){
		return mList;
	}

	public BlocksLayout getBlockLayout(){
		return mBlockLayout;
	}

	public void setBlockLayout(BlocksLayout blockLayout){
		mBlockLayout = blockLayout;
	}

	@Override
	public boolean equals(Object obj){
		if (obj == null) return false;
		if (obj == this) return true;
		if (obj instanceof AttachmentsWrapper){
			// Repeats are ignored as well as order: a list holding a, a, b equals one holding a,
			// b.
			AttachmentsWrapper w = (AttachmentsWrapper) obj;
			List<AttachModel> l1 = getList();
			List<AttachModel> l2 = w.getList();

			if (l1 == null){
				return l2 == null;
			} else {
				// Order is ignored: equality holds when each list contains every element of the
				// other.
				return l1.containsAll(l2) && l2.containsAll(l1);
			}
		} else return false;
	}

	@Override
	public int hashCode(){
		List<AttachModel> list = getList();
		// Starts at 244 and multiplies by each distinct element's hash, so order and repeats do
		// not change the result. For example, elements hashing 2 and 3 give 1464.
		int hash = 61 * 4;
		if (list != null){
			for (AttachModel a : new HashSet<>(list)){
				hash *= a.hashCode();
			}
		}
		return hash;
	}
}
