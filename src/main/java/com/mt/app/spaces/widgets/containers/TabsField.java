/*
 * Builds a labelled row of equal-width selectable tabs and reports the value of the tab that is
 * selected. init creates an outer vertical container holding a title row. setTabs stores the Tab
 * array, and invalidateTabs fills this row with one view per Tab and places it under the title,
 * inside the container that Render returns. Each tab view carries its Tab as a tag, so onClick can
 * mark it selected. For custom tabs, onClick also opens a one-character input dialog that
 * overwrites the tab's value, and getValue reads the selected tab's value.
 */
package com.mt.app.spaces.widgets.containers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mt.app.spaces.R;

public class TabsField extends LinearLayout implements View.OnClickListener {
	
	/**
	 * Set by setTabs; selection and value lookups assume it is non-null once tab views exist.
	 */
	private Tab[] tabs;
	private LinearLayout container;
	private TextView titleView;
	/**
	 * Title for the custom-value dialog; it stays null until setDialogTitle is called.
	 */
	private CharSequence mDialogTitle;

	@SuppressLint("NewApi")
	public TabsField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TabsField(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TabsField(Context context) {
		super(context);
		init();
	}
	/**
	 * Every constructor calls this, so container and titleView exist before any setter runs; this
	 * row itself joins container only in invalidateTabs.
	 */
	protected void init() {
		setOrientation(HORIZONTAL);
		setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		container = new LinearLayout(getContext());
		container.setOrientation(VERTICAL);
		container.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		titleView = createTitleView();
		
		LinearLayout inner = new LinearLayout(getContext());
		inner.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		inner.addView(titleView);
		
		container.addView(inner);
	}
	private TextView createTitleView() {
		TextView view=new TextView(getContext());
		view.setTextSize(12);
		view.setTextColor(getContext().getResources().getColor(R.color.small_title));
		return view;
	}
	
	/**
	 * A null or empty title hides the label; otherwise a colon is appended, so "Size" shows
	 * "Size:".
	 */
	public TabsField setTitle(CharSequence title) {
		if (TextUtils.isEmpty(title)) {
			titleView.setVisibility(View.GONE);
		}
		else {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title+":");
		}
		return this;
	}
	
	public TabsField setTabsWidth(int width) {
		setMinimumWidth(width);
		return this;
	}
	
	public TabsField setTabs(Tab[] tabs) {
		return setTabs(tabs,false);
	}
	
	public TabsField setTabs(Tab[] tabs,boolean padding) {
		this.tabs=tabs;
		invalidateTabs();
		return this;
	}
	
	public void setDialogTitle(CharSequence dialogTitle) {
		this.mDialogTitle = dialogTitle;
	}
	
	/**
	 * A null or empty array leaves the current tab views untouched.
	 */
	public void invalidateTabs() {
		if (tabs==null || tabs.length==0) return;
		
		// All tabs share one params object, and zero width with weight 1 splits the row evenly, so
		// three tabs each take a third.
		final android.widget.LinearLayout.LayoutParams lp=new android.widget.LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		lp.weight=1;
		// Tabs set again replace the old ones.
		removeAllViews();
		for (int i=0;i<tabs.length;i++) {
			View view = tabs[i].createView(getContext());
			view.setOnClickListener(this);
			this.addView(view,lp);
		}
		// Removing first keeps the row from being added twice when tabs are set again, and puts it
		// after the title row.
		container.removeView(this);
		container.addView(this);
	}

	/**
	 * Needs tabs set and their views created; onClick, the only caller, fires only on tab views.
	 */
	private void clearSelection() {
		for (Tab tab:tabs) {
			tab.getView().setSelected(false);
		}
	}
	
	@Override
	public void onClick(View view) {
		// Keeps at most one tab selected, which getValue relies on.
		clearSelection();
		view.setSelected(true);
		
		Tab tab = (Tab)view.getTag();
		if (tab!=null && tab.isCustom()) {
			final EditText edit = new EditText(getContext());
			edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(1)});
			int inputType = edit.getInputType();
			// XOR toggles the no-suggestions flag in the current input type rather than only
			// setting it.
			inputType ^= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			edit.setInputType(inputType);
			
			edit.setText(tab.getValue());
			final Tab tT=tab;
			new AlertDialog.Builder(getContext())
				.setTitle(mDialogTitle)
				.setView(edit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Only the stored value changes; the tab's title text stays as it was.
						tT.setValue(edit.getText().toString());
					}
				})
				.setNeutralButton(R.string.not_choosen, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The neutral button stores an empty string, which getValue then returns
						// for this tab.
						tT.setValue("");
					}
				})
				.show();
		}
	}

	/**
	 * Returns the value of the first selected tab, or null if no tabs are set or none has been
	 * clicked.
	 */
	public String getValue() {
		if (tabs==null || tabs.length==0) return null;
		
		for (Tab tab:tabs) {
			if (tab.getView().isSelected()) {
				return tab.getValue();
			}
		}
		return null;
	}
	
	public static class Tab {
		private CharSequence title;
		private String value;
		private LinearLayout tabView;
		private TextView tabTitleView;		
		private boolean custom = false;

		public Tab(CharSequence title,String value) {
			this(-1,title,value);
		}
		public Tab(int id,CharSequence title,String value) {
			this.title=title;
			this.value=value;
		}

		/**
		 * Each call builds a new view that replaces tabView; the tag lets TabsField.onClick get
		 * this Tab back from the clicked view.
		 */
		public View createView(Context context) {
			tabView = new LinearLayout(context);
			tabView.setOrientation(HORIZONTAL);
			tabView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			tabView.setBackgroundResource(R.drawable.tab_switcher);
			tabView.setClickable(true);
			tabView.setPadding(16, 16, 16, 16);
			tabView.setTag(this);
			
			tabTitleView = new TextView(context);
			tabTitleView.setText(title);
			tabTitleView.setGravity(Gravity.CENTER);
			tabTitleView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1.0f));
			tabTitleView.setInputType(InputType.TYPE_CLASS_TEXT);
			tabView.addView(tabTitleView);
			
			return tabView;
		}
		
		public String getValue() {
			return value;
		}
		public View getView() {
			return tabView;
		}
		/**
		 * createView must run first, since this writes straight into tabTitleView.
		 */
		public void setTitle(String title) {
			this.title=title;
			tabTitleView.setText(this.title);
		}

		public void setValue(String value) {
			this.value=value;
		}
		
		public boolean isCustom() {
			return this.custom;
		}
		
		public void setCustom(boolean custom) {
			this.custom=custom;
		}
	}

	/**
	 * Returns the outer container with the title row and, once tabs are set, this row below it;
	 * callers add this container to their layout.
	 */
	public LinearLayout Render() {
		return container;
	}
}
