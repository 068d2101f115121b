/*
 * Shows the contacts of one mail section (the byte from setList) in a searchable list, with a
 * ContactsController filling the shared ContactsAdapter. The adapter's constructor builds the UI
 * around the list: a search field as the header, a clear-garbage footer for list 4, a footer
 * button for each other section, and a mail settings button. Typing in the search field,
 * collapsing the search item and refreshing all rebuild or reload the controller with the current
 * list and search text. A tap opens MailDialogActivity for the contact, and a long tap offers the
 * contact's named actions. Each resume also fetches section counters and shows them on the section
 * buttons.
 */
package com.mt.app.spaces.activities.Contacts.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.Mail.MailConst;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Text.TextObject;
import com.mt.app.spaces.activities.ContactsActivity;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.activities.Main.MainActivity;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.classes.ItemAction;
import com.mt.app.spaces.classes.OnlineStatusDetector;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.controllers.ContactsController;
import com.mt.app.spaces.fragments.RecyclerFragment;
import com.mt.app.spaces.widgets.ContactView;
import com.mt.app.spaces.widgets.ListLineView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsFragment extends RecyclerFragment implements MenuItemCompat.OnActionExpandListener, SearchView.OnQueryTextListener{
	private static final int ICON_DIMENSION = Toolkit.dpToPx(24);
	private static final int ARROW_DIMENSION = Toolkit.dpToPx(16);
    private ContactsAdapter mAdapter;
    /**
     * Current search filter; null or empty means no filter. It is passed to every new controller
     * through InitParam.
     */
    private String mSearchText = null;
    private boolean mIsSearching = false;
	/**
	 * Section id read by the adapter constructor and the controller in onCreate, so setList must
	 * be called before the fragment is created; otherwise the default 0 is used.
	 */
	private byte mList;
	private int position;

	private ContactsController mContactsController;

	/**
	 * True only between onResume and onPause of any instance, because the field is static and
	 * shared by all instances.
	 */
	public static boolean active;
	/**
	 * Set on each resume to the fragment that resumed most recently; onPause does not clear it.
	 */
	public static ContactsFragment lastInstance;

    private OnlineStatusDetector.OnLoadedListener mOnlineListener = new OnlineStatusDetector.OnLoadedListener(){
        @Override
        public void onLoaded(SparseArray<OnlineStatusDetector.OnlineLT> lts) {
        }
    };

    private SearchView mSearchView;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The adapter must exist before the controller, which writes into it. Its constructor also
        // creates mSearchView and needs getActivity(), so the fragment must already be attached.
        mAdapter = new ContactsAdapter(getActivity());
		mContactsController = new ContactsController(mAdapter, new ContactsController.InitParam(getList(),mSearchText));
		mContactsController.loadData();
		// Arguments must be non-null here. A "name" argument opens the new-contact dialog with
		// that text. Removing the key keeps the dialog from opening again when the fragment is
		// created again with the same arguments.
		if(getArguments().containsKey("name")){
			getContactDialog(getArguments().getString("name")).show(getActivity().getSupportFragmentManager(), null);
			getArguments().remove("name");
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the controller that currently feeds mAdapter; it may be one rebuilt by a search
		// rather than the one made in onCreate.
		mContactsController.destroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected String getEmptyText() {
		return getString(R.string.no_contacts);
	}

	@Override
	public void onResume() {
		super.onResume();
		OnlineStatusDetector.addListener(mOnlineListener);
		active = true;
		lastInstance = this;
		// Items are refreshed first and the server counters are then fetched again, so the section
		// buttons match the current state after each return to the screen.
		mContactsController.refreshItems();

		mAdapter.updateCounters();

	}

	@Override
	public void onPause() {
		super.onPause();

		OnlineStatusDetector.removeListener(mOnlineListener);
		active = false;
	}

	@Override
	public void loadData() {
		mContactsController.loadData();

	}


	@Override
	protected void refreshData() {
		// The load params are built from the controller before onRefresh runs, flagged as
		// prepared, and then passed to the reload.
		ContactsController.LoadParam params = mContactsController.createDefaultLoadParams();
		params.prepared = true;
		mContactsController.onRefresh();
		mContactsController.loadData(params);

	}

    /**
     * Always puts the contact and the current list into the intent. Arguments must be non-null
     * because "send" is read from them.
     */
    protected void openDialog(final ContactModel contact){
        Bundle args = getArguments();
        Intent intent = new Intent(getActivity(), MailDialogActivity.class);
        intent.putExtra("data", contact);
        intent.putExtra("list", getList());

        String send = args.getString("send");
        // When a share payload is pending, the matching extra is forwarded. For example,
        // send="image" copies the "image" parcelable, while an unknown send value forwards only
        // "send". The host activity finishes so the share ends in the dialog.
        if(!TextUtils.isEmpty(send)) {
            intent.putExtra("send", send);
            if("text".equals(send))
                intent.putExtra("text", args.getString("text"));
            else if("image".equals(send))
                intent.putExtra("image", (Parcelable) args.getParcelable("image"));
            else if("images".equals(send))
                intent.putExtra("images", args.getParcelableArrayList("images"));
            getActivity().finish();
        }

        // CLEAR_TOP makes an existing MailDialogActivity in the task come to the top, closing the
        // activities above it, instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void newContactButtonClicked(){
		getContactDialog(null).show(getActivity().getSupportFragmentManager(), null);
	}

	/**
	 * Builds the new-contact dialog; with null text the bundle has no "name" key. A chosen contact
	 * opens MailDialogActivity with only the contact, so no list or send extras are passed.
	 */
	private NewContactFragment getContactDialog(String textToAdd){
		NewContactFragment fragment = new NewContactFragment();
		fragment.setOnContactSelected(new NewContactFragment.OnContactSelected() {
			@Override
			public void onContactSelected(final ContactModel contact) {

                Intent intent = new Intent(getActivity(), MailDialogActivity.class);
                intent.putExtra("data", contact);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

			}
		});

		Bundle bundle = new Bundle();
		if(textToAdd!=null) {
			bundle.putString("name", textToAdd);
		}
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Asks the user to confirm first; only the positive button calls the static
	 * ContactsController.clearGarbage, and "no" just closes the dialog.
	 */
	private void clearGarbage(){
		new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.contacts)
				.setMessage(R.string.realy_clear_garbage)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContactsController.clearGarbage();
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Clearing the focus takes focus away from the search field. The text is stored and the
		// list cleared, but the controller is not rebuilt here, unlike in onQueryTextChange.
		mSearchView.clearFocus();
        mSearchText = query;
		clear();
        return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
        // Skips the case where both the old and the new text are empty, such as an empty first
        // callback. Going from "ab" back to "" still passes, so the unfiltered list is loaded
        // again.
        if(!TextUtils.isEmpty(mSearchText) || !TextUtils.isEmpty(newText)) {
            mSearchText = newText;

            // The old controller is destroyed before a new one is attached to the same adapter
            // with the new text.
            if(mContactsController != null)
                mContactsController.destroy();

            mContactsController = new ContactsController(mAdapter, new ContactsController.InitParam(getList(),mSearchText));
            mContactsController.loadData();
            clear();
            return true;
        }
		return false;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
        if(item.getItemId() == R.id.menu_search) {
            mIsSearching = true;
        }
		return true;
	}

	@Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        if(item.getItemId() == R.id.menu_search) {
            // Whether a filter was active is captured before mSearchText is reset. Only then is
            // the controller rebuilt, with null text, to bring back the full list.
            boolean onQuery = !TextUtils.isEmpty(mSearchText);
            mSearchText = null;
            mIsSearching = false;

            if (onQuery) {
                if (mContactsController != null)
                    mContactsController.destroy();

                mContactsController = new ContactsController(mAdapter, new ContactsController.InitParam(getList(), mSearchText));
                mContactsController.loadData();
            }
        }
        return true;
	}

	public boolean isSearching(){
		return mIsSearching;
	}

	@Override
	public void onClear() {
		mContactsController.reload();
	}

	@Override
	protected void onLoadingStarted(){
		mContactsController.loadData();
	}
	public byte getList() {
		return mList;
	}

	public void setList(byte list) {
		this.mList = list;
	}

	@Override
	protected ContactsAdapter createAdapter() {
		return mAdapter;
	}

	public void updateCounters() {
		mAdapter.updateCounters();
	}

	/**
	 * Holds one contact row; contact is assigned on each bind and read by the click handlers.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnClickListener
	{
        ContactView view;
        ContactModel contact;
        public ViewHolder(View itemView) {
            super(itemView);
            view = (ContactView) itemView;

            view.setClickable(true);
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            view.setBackgroundResource(R.drawable.list_item_bg);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Posting to the app handler runs openDialog after the click handling has returned.
            SpacesApp.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    openDialog(contact);
                }
            });
        }

        @Override
        public boolean onLongClick(View view)
        {
            List<String> items = new ArrayList<String>();
            // Only actions with a non-empty name become dialog items. Returning false when there
            // are no actions leaves the long press unconsumed.
            List<ItemAction> actions = contact.getItemActions(getList());
            if(actions == null || actions.isEmpty())
                return false;

            for(ItemAction action: actions)
                if(!TextUtils.isEmpty(action.getName()))
                    items.add(action.getName());
            CharSequence[] itemsArr = new CharSequence[items.size()];
            items.toArray(itemsArr);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setItems(itemsArr, this);
            if(!TextUtils.isEmpty(contact.getName()))
                builder.setTitle(new TextObject(contact.getName()).prepare());
            builder.show();

            return true;
        }
        /**
         * Rebuilds the same name-filtered list so that which matches the position shown in the
         * dialog. For example, actions [A, unnamed, B] are shown as [A, B], so which=1 runs B.
         */
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            List<ItemAction> actions = contact.getItemActions(getList());
            List<ItemAction> named = new ArrayList<ItemAction>();
            if(actions != null)
                for(ItemAction a: actions)
                    if(a != null && !TextUtils.isEmpty(a.getName()))
                        named.add(a);
            actions = named;
            if(actions != null && which >= 0 && which < actions.size())
            {
                ItemAction action = actions.get(which);
                if(action != null && action.getRun() != null)
                    action.getRun().run();
            }
        }

    }
	private class ContactsAdapter extends BaseRecyclerAdapter<ViewHolder, ContactModel> {
       private Context mContext;
       private ListLineView mCleanGarbageButton;
		private boolean firstLoaded = false;
		/**
		 * Section buttons keyed by list id; updateCounters looks up each counter view here.
		 */
		Map<Integer, ListLineView> sectionsButtons = new HashMap();

		public ContactsAdapter(Context context) {
           super(ContactModel.class, false);
           mContext = context;

			// Assigns the fragment's mSearchView field, so the search view exists once the adapter
			// has been created in onCreate.
			mSearchView = new SearchView((AppCompatActivity) getActivity());
			mSearchView.setQueryHint(getResources().getString(R.string.search));
			mSearchView.setIconifiedByDefault(false);
			mSearchView.setOnQueryTextListener(ContactsFragment.this);
			mSearchView.setBackgroundResource(R.drawable.btn_mail_links_default);
			// The inner search_plate view is made transparent so that only the background set
			// above shows.
			mSearchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);

            ListLineView searchLine = new ListLineView(SpacesApp.getInstance());
            searchLine.addView(mSearchView);
            addHeader(searchLine, 0);

           // Only list 4 gets the clear-garbage footer, and mCleanGarbageButton stays null for
           // every other list.
           if(getList() == 4) {
               mCleanGarbageButton = new ListLineView(SpacesApp.getInstance());
              Button button = new Button(SpacesApp.getInstance());
               button.setText(SpacesApp.getInstance().getString(R.string.clear_garbage));
               button.setTextColor(getResources().getColor(R.color.btn_clear_garbage_text_color));
               button.setBackgroundResource(R.drawable.btn_mail_links_default);
              button.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      clearGarbage();
                  }
              });

               mCleanGarbageButton.addView(button);
               addFooter(mCleanGarbageButton);
           }
			// One footer button per mail section, except the one being shown
			for(byte listId: Arrays.asList((byte) 0, (byte) 1, (byte) 3, (byte) 2, (byte) 4)){
			   if(listId == getList()) continue;

			   String text = MailConst.LIST_TO_NAME.get((int)listId);
				ListLineView button = addBottomButton(new SpannableString(text), ContactsFragment.this.getContext().getResources().getDrawable(MailConst.LIST_TO_ICON.get((int)listId)), new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      // Switching sections is handled only when the host is a ContactsActivity;
                      // elsewhere the tap does nothing.
                      if(getActivity() instanceof ContactsActivity)
                          ((ContactsActivity)getActivity()).updateList(listId);
                  }
              });

				sectionsButtons.put((int)listId, button);

			}
			// Opens the mail settings page in MainActivity with the domain URL and RESTORE_INTENT
			// type, but only when hosted in ContactsActivity.
			addBottomButton(new SpannableString(SpacesApp.getInstance().getString(R.string.mail_settings)), ContactsFragment.this.getContext().getResources().getDrawable(R.drawable.ic_settings), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getActivity() instanceof ContactsActivity){
                        Bundle bundle = new Bundle();
                        bundle.putString("url", Const.getDomain() + "/settings/mail/");
                        bundle.putInt("type", MainActivity.RESTORE_INTENT);
                        MainActivity.startMainActivity(SpacesApp.getInstance(), bundle);
                    }
                }
            });

		}

		/**
		 * Inflates the shared button layout, fills its button_text and icon views, and adds the
		 * line as a footer. The line is returned so callers can reach its counter view later.
		 */
		private ListLineView addBottomButton(Spannable text, Drawable icon, View.OnClickListener onClickListener){
            ListLineView buttonLine = new ListLineView(SpacesApp.getInstance());
            LinearLayout button = (LinearLayout)((LayoutInflater)SpacesApp.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.btn_mail_links_composition, null);
                ((TextView)button.findViewById(R.id.button_text)).setText(text, TextView.BufferType.SPANNABLE);
                ((ImageView)button.findViewById(R.id.icon)).setImageDrawable(icon);
                button.setOnClickListener(onClickListener);

            buttonLine.addView(button);
            addFooter(buttonLine);
            return buttonLine;
		}

		/**
		 * Posts getSectionsCounters and writes each value onto its section button, skipping the
		 * current list. Every other key of LIST_TO_COUNTER must have an entry in sectionsButtons;
		 * otherwise get returns null there.
		 */
		public void updateCounters() {
			RequestParams params = new RequestParams();
			params.put("method", "getSectionsCounters");
			ApiQuery.post(ApiQuery.getAction("neoapi/mail"), params).onSuccess(new ApiQuery.ApiResponseHandler() {
				@Override
				public void handle(int statusCode, final JSONObject response) {
					for(final Map.Entry<Integer, String> counterData : MailConst.LIST_TO_COUNTER.entrySet()) {
						if(getList() == counterData.getKey())
							continue;

						final TextView counterView = (TextView) sectionsButtons.get(counterData.getKey()).findViewById(R.id.counter);
						// View changes are posted to the app handler instead of being made
						// directly in the response callback.
						SpacesApp.getInstance().getHandler().post(new Runnable() {
							@Override
							public void run() {
								try {
									// A value of 3 is shown as " 3 ". If the response lacks the
									// key, the JSONException is ignored and the counter keeps its
									// previous text and visibility.
									counterView.setText(" "+response.getInt(counterData.getValue())+" ");
									counterView.setVisibility(View.VISIBLE);
								} catch (JSONException e) {}
							}
						});

					}
				}
			}).execute();
		}
        @Override
        public ViewHolder onImpCreateViewHolder(ViewGroup parent, int viewType) {
            ContactView bullet = new ContactView(mContext);

            ViewHolder holder = new ViewHolder(bullet);
            return holder;
        }

        @Override
        public void onImpBindViewHolder(ViewHolder holder, int position) {
            ContactModel item = get(position);
            holder.contact = item;
            // A recycled view whose avatar tag is not this item gets the placeholder first, so the
            // previous contact's avatar does not show while the new one loads.
            if(holder.view.getAvatarView().getTag() != item)
                holder.view.getAvatarView().setImageResource(R.drawable.ic_empava);

            holder.view.setAuthor(item);
            displayImage(item.getAvatar(), holder.view.getAvatarView(), SpacesApp.getInstance().getImageAvatarLoader());
        }

        @Override
		public void loadMoreClicked() {
			super.loadMoreClicked();
			loadData();
		}

		@Override
		public boolean isFirstLoaded() {
			return firstLoaded;
		}

		/**
		 * Stops the pull-to-refresh spinner, updates the garbage button for list 4, and marks the
		 * first load as done for isFirstLoaded.
		 */
		@Override
		public void newDataLoaded() {
			super.newDataLoaded();
			if (mSwipeRefreshLayout.isRefreshing()) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
			if(getList() == 4){
                switchClearGarbageButton();
            }
			firstLoaded = true;
		}

		@Override
		public void onItemRemove() {
			if(getList() == 4){
				switchClearGarbageButton();
			}
		}

		/**
		 * Shows the clear-garbage footer only while there are content rows. It may only be called
		 * for list 4, because the button is created only there.
		 */
		public void switchClearGarbageButton(){
			if(getContentItemsCount()>0){
				mCleanGarbageButton.setVisibility(View.VISIBLE);
			}else{
				mCleanGarbageButton.setVisibility(View.GONE);
			}
		}
    }
}
