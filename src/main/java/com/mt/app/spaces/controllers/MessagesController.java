/*
 * Keeps one contact's mail messages in a recycler adapter, loading pages from the local "message"
 * table or from the "neoapi/mail" getMessages call, and sends, favorites, trashes, restores and
 * marks read messages. Every constructed controller registers a weak reference in the static
 * sInstances list. The static entry points first change the database on sDbHandler and then pass
 * the change to each live controller, dropping cleared references as they go. Database work runs
 * on the DB handlers, requests on the network handlers, and adapter changes and listener callbacks
 * on the UI handlers. The InitParam list byte picks the folder: 0 excludes garbage, 1 keeps
 * favourites and 4 keeps garbage.
 */
package com.mt.app.spaces.controllers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiConst;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Attach.AttachModel;
import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.Notification.NotificationObject;
import com.mt.app.spaces.Notification.NotificationUtils;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.Contacts.fragments.ContactsFragment;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.base.Model.SortedModel;
import com.mt.app.spaces.classes.Observation;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.db.SqlCreator;
import com.mt.app.spaces.exceptions.LoadException;
import com.mt.app.spaces.fragments.MailDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesController extends RecyclerController<MessagesController.InitParam, MessagesController.LoadParam>
{
	public static final String TAG = "MessagesController";
	/**
	 * Reset at the start of each loadFromNetwork call and set by its failure handler. It is read
	 * right after execute() returns, so it only reports a failure whose handler has already run by
	 * then.
	 */
	protected LoadException mNetworkException;
	/**
	 * Starts as an empty reference so get() returns null until a listener is set, and the
	 * controller never keeps the listener alive.
	 */
	private WeakReference<OnContactUpdatedListener> mOnContactUpdatedListener = new WeakReference<>(null);

	public MessagesController(BaseRecyclerAdapter<? extends RecyclerView.ViewHolder, ? extends BaseModel> adapter, InitParam initParam)
	{
		super(adapter);
		// sInstances is also walked from the static methods on the DB handler thread, so every
		// access holds its lock.
		synchronized (sInstances)
		{
			sInstances.add(new WeakReference<>(this));
		}
		init(initParam);
	}

	@Override
	protected List<MessageModel> loadFromDB(LoadParam loadParam)
	{
		// Selects this contact's rows in the current account's mail table, leaves out tmp rows,
		// orders them newest first by _id and takes one page. For example, limit 30 and offset 30
		// give the 31st to 60th newest rows.
		SqlCreator.From select = new SqlCreator.Select().from("message")
			                   .where("message.contact = ?", getInitParam().contact.getContactId())
			                   .where("table_number = ?", AppAccountManager.getInstance().getUserMailTable())
			                   .where("tmp<>?", true)
			                   .orderBy("message._id DESC")
			                   .limit(loadParam.limit).offset(loadParam.offset);
		// Adds the folder filter for the controller's list code. A code with no case, such as 3,
		// adds no filter.
		listCondition(getInitParam().list, select);
		List<MessageModel> result = select.execute(MessageModel.sqlExecutor);
		for(MessageModel message : result)
		{
			message.setContact(getInitParam().contact);
			// A received message is authored by the contact and any other by the signed-in user;
			// the network path and prepareNewMessageFromLp use the same rule.
			if(message.isReceived())
				message.setAuthor(getInitParam().contact);
			else
				message.setAuthor(SpacesApp.getInstance().getUserModel());

			// Text preparation and layout are done for each row before the list is returned, as in
			// the network path and in onNewMessage.
			message.getPreparedText(null);
			message.generateLayout();
		}

		// A new contact has nothing more to page in. sendMessage clears this flag and reloads once
		// the first send makes the contact known.
		if(getInitParam().contact.isNew())
			postSetNoMoreData(true);

		return result;
	}

	@Override
	protected ControllerList<MessageModel> loadFromNetwork(LoadParam loadParam) throws LoadException
	{
		// Collects the parsed messages. The response handlers fill it, and it is returned after
		// execute().
		ControllerList<MessageModel> problems = new ControllerList<>();
		mNetworkException = null;
		RequestParams params = new RequestParams();
		params.put("method", "getMessages");
		params.put("Contact", getInitParam().contact.getContactId());
		params.put("List", getInitParam().list);
		params.put("L", loadParam.limit);
		params.put("O", loadParam.offset);
		params.put("Inv", 1);
		ApiQuery.post(ApiQuery.getAction("neoapi/mail"), params).onSuccess(new ApiQuery.ApiResponseHandler()
		{
			@Override
			public void handle(int code, JSONObject response)
			{
				try
				{
						// Locking the contact serializes this update with any other code that
						// holds the same contact object's lock.
						synchronized (getInitParam().contact)
						{
							getInitParam().contact.setAttributes(response.getJSONObject("contact_info"));
						}

						// The weak reference is read once into a final local, so the posted
						// runnable calls the same listener that was checked for null.
						final OnContactUpdatedListener listener = mOnContactUpdatedListener.get();
						if(listener != null)
						{
							mUiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									listener.onContactUpdated(getInitParam().contact);
								}
							});
						}

						JSONArray responseMessages = response.getJSONArray("messages");

						// Each entry is parsed inside its own try, so one bad entry (any
						// Throwable) is printed and skipped while the rest of the page is kept.
						for(int i = 0; i < responseMessages.length(); i++)
						{
							try
							{
								JSONObject answer = responseMessages.getJSONObject(i);
								MessageModel contactedMessage = new MessageModel(answer);
								contactedMessage.setContact(getInitParam().contact);
								if(contactedMessage.isReceived())
									contactedMessage.setAuthor(getInitParam().contact);
								else
									contactedMessage.setAuthor(SpacesApp.getInstance().getUserModel());

								contactedMessage.getPreparedText(null);
								contactedMessage.generateLayout();
								// Messages loaded for list 1 are flagged favourite and those for
								// list 4 in garbage. For other lists the flags stay as parsed.
								switch (getInitParam().list)
								{
									case 1:
										contactedMessage.setFavorite(true);
										break;
									case 4:
										contactedMessage.setInGarbage(true);
										break;
								}
								problems.add(contactedMessage);
							}
							catch (Throwable e)
							{
								e.printStackTrace();
							}
						}
				}
				catch (JSONException e)
				{
					// A missing contact_info or messages key ends parsing at that point. With
					// contact_info missing, nothing is added and an empty page is returned below.
					Log.e("ERROR", "Bad load from network response: " + e.toString());
				}
			}
		}).onFailure(new ApiQuery.ApiResponseHandler()
		{
			@Override
			public void handle(int code, JSONObject response)
			{
				mNetworkException = new LoadException(ApiQuery.getCodeString(response));
			}
		}).execute();

		// A failure is thrown to the caller. Otherwise a short page marks the list as not full:
		// with limit 30 and 12 parsed messages setFull(false) is called, while a full page of 30
		// leaves the flag as it was.
		if(mNetworkException != null)
			throw mNetworkException;
		else if(problems.size() < loadParam.limit)
			problems.setFull(false);

		return problems;
	}

	@Override
	public void loadData(LoadParam loadParam)
	{
		super.loadData(loadParam);
	}

	@Override
	protected void saveItemsToDB(Collection<? extends SortedModel> items)
	{
		// Every item must be a MessageModel, because storing any other type in the MessageModel
		// array makes toArray throw ArrayStoreException.
		MessageModel[] messages = new MessageModel[items.size()];
		items.toArray(messages);
		MessageModel.saveMany(messages);
	}

	@Override
	protected void removeItemFromCache(final SortedModel item)
	{
		// The delete runs on the DB handler and is keyed by the item's outer id and the account's
		// mail table. A null item deletes nothing.
		mDbHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(item != null)
				{
					new SqlCreator.Delete().from("message").where("_id=? AND table_number=?", item.getOuterId(), AppAccountManager.getInstance().getUserMailTable()).execute();
				}
			}
		});
	}

	//region Fields, statics, extenders
	protected ArrayList<? extends BaseModel> initItems()
	{
		return new ArrayList<MessageModel>();
	}

	@Override
	protected void prepareParams(LoadParam loadParam)
	{
		// Unless the caller marked the params as prepared, paging continues after what the adapter
		// already holds. With 30 items shown, offset becomes 30.
		if(!loadParam.prepared)
			loadParam.offset = getAdapter().size();
	}

	@Override
	public LoadParam createDefaultLoadParams()
	{
		// The first page is 30 messages from offset 0.
		return new LoadParam(30, 0);
	}

	public static class LoadParam
	{
		/**
		 * When true, prepareParams keeps the caller's offset instead of using the adapter size.
		 */
		public boolean prepared = false;
		int limit, offset;
		public LoadParam(int limit, int offset)
		{
			this.limit = limit;
			this.offset = offset;
		}
		@Override
		public String toString()
		{
			return "limit=" + limit + "; offset=" + offset + ";";
		}
	}

	public static class InitParam
	{
		ContactModel contact;
		/**
		 * Folder code read by listCondition, by the flag switch in loadFromNetwork and by the
		 * controller matching in onNewMessage, onSwapDone and performCleanGarbage.
		 */
		byte list;
		public InitParam(ContactModel contact, byte list)
		{
			this.contact = contact;
			this.list = list;
		}

		@Override
		public String toString()
		{
			return "contact=" + contact + ";";
		}
	}

	/**
	 * Adds the folder filter to the query and returns the same query so calls can be chained.
	 * Codes 0 and 4 filter on in_garbage and code 1 on favourite. Any other code leaves the query
	 * unfiltered.
	 */
	public static SqlCreator.From listCondition(byte inList, SqlCreator.From select)
	{
		switch (inList)
		{
			case 0:
				select.where("message.in_garbage = ?", false);
				break;
			case 1:
				select.where("message.favourite = ?", true);
				break;
			case 4:
				select.where("message.in_garbage = ?", true);
				break;
		}
		return select;
	}

	/**
	 * Weak references to every constructed controller that has not been destroyed. Entries whose
	 * controller was collected are removed as the list is walked.
	 */
	private static LinkedList<WeakReference<MessagesController>> sInstances = new LinkedList<>();
	/**
	 * Weak references to messages already passed to onNewMessage, compared with equals so that the
	 * same message is not handled twice.
	 */
	private static LinkedList<WeakReference<MessageModel>> sSentMessages = new LinkedList<>();

	/**
	 * Prepares the message on the DB handler and adds it to the adapter, then posts the request to
	 * the network handler. The response decides between updating the message from the server,
	 * removing it from the adapter, or flagging it with an error.
	 */
	public void sendMessage(final MessageModel message)
	{
		mDbHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				final ContactModel contact = message.getContact();

				message.setSending(true);
				message.setError(false);
				message.registerUserHashCode();
				message.getPreparedText(null);

				// Messages to external or sync contacts start out read.
				if(contact.isExternal() || contact.isSync())
					message.setUnread(false);

				message.generateLayout();

				final String user = contact.getTextAddr().trim();

				// An address that is empty after trimming ends the send before the message is
				// added or requested, and the message stays flagged as sending.
				if(TextUtils.isEmpty(user))
					return;

				addItem(message);

				mNetworkHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						List<AttachModel> attachModel = message.getAttachments();
						// A LinkedHashSet keeps attachment order and drops repeated pairs. An
						// attachment with outer id 15 and type 3 becomes "15_3".
						Set<String> at = new LinkedHashSet<>();

						if(attachModel != null)
							for(AttachModel attach : attachModel)
								at.add(attach.getOuterId() + "_" + attach.getType());

						RequestParams params = new RequestParams();
						params.put("method", "sendMessage");
						// Talk contacts are addressed by the absolute contact id. All others are
						// addressed by the trimmed text address, external ones too (a new one keeps
						// the -1 user id that isTalk counts).
						if(contact.isTalk() && !contact.isExternal())
							params.put("Contact", Math.abs(contact.getContactId()));
						else
							params.put("user", user);
						params.put("texttT", message.getText());
						// This is the same hashCode that resend() compares, so a failed message
						// can later be matched and sent again.
						params.put("hash", message.hashCode());
						params.put("atT", at);
						params.put("android_app", 1);
						params.put("Con", 1);
						params.put("CK", SpacesApp.getInstance().getCk());

						ApiQuery.post(ApiQuery.getAction("neoapi/mail"), params).onSuccess(new ApiQuery.ApiResponseHandler()
						{
							@Override
							public void handle(int code, final JSONObject response)
							{
								try
								{
									// Code 0 means the send succeeded. The response carries the
									// stored message, and sometimes the contact.
									if(response.getInt("code") == 0)
									{
										message.setSending(false);
										message.setError(false);
										message.setAttributes(response.getJSONObject("message"));

										// isNew is read before the response contact is applied, so
										// it reflects whether the contact was new before this
										// send.
										final boolean isNew = getInitParam().contact.isNew();
										if(response.has("contact"))
											getInitParam().contact.setAttributes(response.getJSONObject("contact"));

										final OnContactUpdatedListener listener = mOnContactUpdatedListener.get();
										if(listener != null)
										{
											mUiHandler.post(new Runnable()
											{
												@Override
												public void run()
												{
													listener.onContactUpdated(getInitParam().contact);

													// A contact that was new had its paging stopped by
													// loadFromDB, so the flag is cleared and the list
													// reloaded. This happens only when a listener is
													// set.
													if(isNew)
													{
														setNoMoreData(false);
														MessagesController.this.loadData();
													}
												}
											});
										}

										message.setContact(getInitParam().contact);
										message.setAuthor(SpacesApp.getInstance().getUserModel());

										// Passing this controller makes it receive the message in
										// onNewMessage even if the contact's outer id no longer
										// matches, as long as the list codes match.
										onNewMessage(message, MessagesController.this);
									}
									else
									{
										// The toast is shown at once on the handler's thread,
										// before the runnable below runs on the UI handler.
										SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT);
										mUiHandler.post(new Runnable()
										{
											@Override
											public void run()
											{
												try
												{
													int errorCode = response.getInt("code");
													message.setSending(false);
													// When sending is denied, the contact's can-write
													// error is stored through ContactsController and the
													// message is taken out of the list instead of being
													// flagged.
													if(errorCode == ApiConst.API_CODE.MAIL.ERR_MESSAGE_SEND_DENIED)
													{
														String errorMessage = response.getJSONObject("can_write_error").getString("message");
														byte canWriteError = (byte) response.getJSONObject("can_write_error").getInt("code");
														if(!TextUtils.isEmpty(errorMessage))
														{
															CharSequence service = Toolkit.processText(errorMessage);
															ContactsController.onSetCwe(contact.getOuterId(), service.toString(), canWriteError);
														}
														getAdapter().remove(message);
													}
													else
													{
														// Re-adding the flagged message makes the adapter
														// show its error state.
														message.setError(true);
														addItem(message);

														String error;
														if (response != null)
															try
															{
																error = response.getString("message");
															}
															catch (JSONException e)
															{
																error = ApiQuery.getCodeString(response);
															}
														else
															error = ApiQuery.getCodeString(response);
														Toast.makeText(SpacesApp.getInstance(), error, Toast.LENGTH_SHORT).show();
													}
												}
												catch (JSONException e)
												{
												}
											}
										});
									}
								}
								catch (JSONException e)
								{
									Log.e("ERROR", "Bad send message response: " + e.toString());
								}
							}
						}).onFailure(new ApiQuery.ApiResponseHandler()
						{
							@Override
							public void handle(int code, final JSONObject response)
							{
								// Adapter work is posted to the UI handler, as in the success
								// handler.
								mUiHandler.post(new Runnable() {
									@Override
									public void run() {
										int errorCode = 0;
										try {
											errorCode = response.optInt("code");
											message.setSending(false);
											// Same handling as a non-zero code in the success
											// handler. A response with no "code" is handled as
											// a failed message.
											if (errorCode == ApiConst.API_CODE.MAIL.ERR_MESSAGE_SEND_DENIED) {
												String errorMessage = response.getJSONObject("can_write_error").getString("message");
												byte canWriteError = (byte) response.getJSONObject("can_write_error").getInt("code");
												if (!TextUtils.isEmpty(errorMessage)) {
													CharSequence service = Toolkit.processText(errorMessage);
													ContactsController.onSetCwe(contact.getOuterId(), service.toString(), canWriteError);
												}
												getAdapter().remove(message);
											} else {
												message.setError(true);
												addItem(message);

												String error = "";
												if (response != null)
													try {
														error = response.getString("message");
													} catch (JSONException e) {
														error = ApiQuery.getCodeString(response);
													}
												else error = ApiQuery.getCodeString(response);
												Toast toast = Toast.makeText(SpacesApp.getInstance(), error, Toast.LENGTH_SHORT);
												toast.show();
											}
										} catch (JSONException e) {
										}
									}
								});
							}
						}).execute();
					}
				});
			}
		});
	}

	@Override
	public void addItem(SortedModel model)
	{
		super.addItem(model);
	}

	/**
	 * Called from onNewMessage on the DB handler. The adapter add happens first, and the contact
	 * merge waits on the UI handler.
	 */
	private void addNewMessage(final MessageModel message)
	{
		addItem(message);
		mUiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				ContactModel contact = message.getContact();

				// Copies attributes from the message's contact into this controller's contact
				// object, so both keep the newest contact data.
				if(contact != null)
					getInitParam().contact.mergeAttributesFrom(contact);
			}
		});
	}

	private void readMessages(final byte readBy)
	{
		mUiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Iterates over an array snapshot, so updateItemAt cannot disturb the loop.
				SortedModel[] items = getAdapter().getItems().toArray();
				for(SortedModel model : items)
				{
					MessageModel message = (MessageModel) model;
					// needRead(readBy) decides which messages the read event covers, and only
					// unread ones are updated.
					if(message != null && message.isUnread() && message.needRead(readBy))
					{
						int pos = getAdapter().indexOf(message);
						message.setUnread(false);
						getAdapter().updateItemAt(pos, message);
					}
				}
			}
		});
	}

	private void favorite(final int messageId, final MessageModel oldMessage, final boolean status)
	{
		mUiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The lookup is by message id, so a controller that does not show the message does
				// nothing.
				MessageModel message = (MessageModel) getAdapter().getItemById(messageId);
				if(message != null)
				{
					int pos = getAdapter().indexOf(message);
					message.setFavorite(status);
					getAdapter().updateItemAt(pos, message);
				}
			}
		});
	}

	/**
	 * Runs on the caller's thread. The message is sent again only by a controller whose adapter
	 * holds a message with the same hashCode, and each such controller sends it once.
	 */
	private void resend(MessageModel resent)
	{
		SortedModel[] items = getAdapter().getItems().toArray();
		for(SortedModel model : items)
		{
			MessageModel message = (MessageModel) model;
			if(message != null && message.hashCode() == resent.hashCode())
			{
				sendMessage(resent);
				break;
			}
		}
	}

	protected void cleanGarbage()
	{
		mUiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Called only for list-4 controllers, after the garbage rows were deleted.
				getAdapter().clear();
			}
		});
	}
	//endregion

	//region static
	public static void onNewMessage(MessageModel message)
	{
		// With null, a controller receives the message only when its contact's outer id and list
		// code match.
		onNewMessage(message, null);
	}

	public static void onNewMessage(final MessageModel message, final MessagesController ignore)
	{
		// Skip messages that have already been handled
		synchronized (sSentMessages)
		{
			Iterator<WeakReference<MessageModel>> it = sSentMessages.iterator();
			while(it.hasNext())
			{
				MessageModel exists = it.next().get();
				if(exists != null)
				{
					// The loop also prunes references whose message was collected, so the list
					// shrinks as messages go away.
					if(exists.equals(message))
					{
						return;
					}
				}
				else it.remove();
			}
			sSentMessages.add(new WeakReference<>(message));
		}
		// Read now because the DB runnable below switches an archive contact to CT_NORMAL, after
		// which the archive state could no longer be seen.
		boolean copy = message.getContact().getContactType() == ContactModel.CT_ARCHIVE;
		sDbHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				ContactModel contact = message.getContact();

				if(contact != null)
				{
					message.setContact(contact);
					if(contact.getContactType() == ContactModel.CT_ARCHIVE)
						contact.setContactType(ContactModel.CT_NORMAL);
					contact.setMtime(Toolkit.getServerTime());
					contact.setLastMessage(message);
					// The contact row is saved only for a positive outer id, but the message is
					// always saved when there is a contact.
					if(contact.getOuterId() > 0)
						contact.save();
					message.save();
				}

				message.getPreparedText(null);
				message.generateLayout();

				ContactsController.onNewMessage(message);

				synchronized (sInstances)
				{
					Iterator<WeakReference<MessagesController>> it = sInstances.iterator();
					while(it.hasNext())
					{
						MessagesController mc = it.next().get();
						if(mc != null)
						{
							// A controller gets the message when it shows the same contact or is
							// the sending controller, and also its list code equals the message
							// contact's list.
							if(contact != null && (mc.getInitParam().contact.getOuterId() == contact.getOuterId() || ignore == mc) && mc.getInitParam().list == message.getContact().getList())
							{
								mc.addNewMessage(message);
							}
						}
						else it.remove();
					}
				}
			}
		});

		final boolean isArchive = copy;
		sUiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The broadcast needs a current activity to send it. It carries the contact and
				// requires the app's data permission.
				if(isArchive && SpacesApp.getInstance().getCurrentActivity() != null)
				{
					Intent intent = new Intent();
					intent.putExtra("contact", message.getContact());
					intent.setAction("com.mt.app.spaces.REMOVE_CONTACT");
					SpacesApp.getInstance().getCurrentActivity().sendBroadcast(intent, "com.mt.app.spaces.permission.ACCESS_DATA");
				}
			}
		});
	}

	/**
	 * Handles a message that arrives from outside the app's own send flow. On the DB handler it
	 * fills in author, direction and unread state, sets the contact type, posts an Observation
	 * event, may show a notification, and then hands the message to onNewMessage.
	 */
	public static void prepareNewMessageFromLp(final MessageModel message, final boolean isOutgoingMessage)
	{
		sDbHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				final ContactModel contact = message.getContact();
				contact.setLastMessage(message);

				// The message counts as seen when the contacts screen shows this contact's list
				// and is not searching, or when the dialog screen shows this contact.
				final boolean isOpened = (ContactsFragment.active && ContactsFragment.lastInstance.getList() == contact.getList() && !ContactsFragment.lastInstance.isSearching())
					                       || (MailDialogFragment.active && MailDialogFragment.lastInstance.getData().getOuterId() == contact.getOuterId());

				if(isOutgoingMessage)
					message.setAuthor(SpacesApp.getInstance().getUserModel());
				else message.setAuthor(contact);

				message.setContact(contact);
				message.setReceived(!isOutgoingMessage);
				message.setUnread(true);

				// List 2 turns the contact into CT_SPAM and every other list into CT_NORMAL.
				if(contact.getList() != 2)
					contact.setContactType(ContactModel.CT_NORMAL);
				else contact.setContactType(ContactModel.CT_SPAM);

				if(isOutgoingMessage)
					Observation.getInstance().post(Observation.ACTION_NEW_SELF_MESSAGE, message);
				else Observation.getInstance().post(Observation.ACTION_NEW_MESSAGE, message);

				// Notifications are shown only for incoming messages in list 0 that are not
				// already on screen.
				if(!isOutgoingMessage && !isOpened && contact.getList() == 0)
				{
					Intent newMessageIntent = new Intent(SpacesApp.getInstance(), MailDialogActivity.class);
					// The data URI carries the contact's outer id, so intents for different
					// contacts don't compare as equal.
					newMessageIntent.setData(Uri.withAppendedPath(Uri.parse("com.mt.app.spaces.NEW_MESSAGE"), Integer.toString(contact.getOuterId())));
					newMessageIntent.putExtra("data", contact);
					newMessageIntent.putExtra("list", (byte) 0);
					newMessageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					final Bitmap avatar;
					// At 120 dpi the avatar is scaled to 64 by 64 pixels; other densities use the
					// bitmap as it is.
					if(Toolkit.densityDpi == 120.0F)
						avatar = Bitmap.createScaledBitmap(contact.getAvatarBitmap(), 64, 64, false);
					else avatar = contact.getAvatarBitmap();

					sUiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// The preview is the message text without image spans, shortened to 64
							// characters.
							String preview = Toolkit.ellipsis(Toolkit.removeImageSpanObjects(message.getText()).toString(), 64);

							// The contact's outer id is passed here, and onReadContact passes the
							// contact id to NotificationUtils.cancel.
							new NotificationObject(SpacesApp.getInstance(), null, contact.getOuterId(), SpacesApp.getInstance().getString(R.string.mail) + ": " + contact.getName(),
								                      preview, contact.getName() + ": " + preview, null)
								.setIsBigText().setBigIcon(avatar)
								.setSound().setNotificationIntent(newMessageIntent).send();
						}
					});
				}

				onNewMessage(message);
			}
		});
	}

	public static void onReadContact(byte readBy, int contactId)
	{
		onReadContact(readBy, contactId, false);
	}

	/**
	 * Marks the contact's unread messages read in the database, then tells ContactsController and
	 * the controllers showing that contact. The notification cancel is posted separately to the UI
	 * handler, so it may run before the database update.
	 */
	public static void onReadContact(final byte readBy, final int contactId, final boolean updateOnServer)
	{
		sDbHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				SqlCreator.From update = new SqlCreator.Update("message").set("not_read=?", false)
											.where("contact=? AND table_number=? AND not_read=?", contactId, AppAccountManager.getInstance().getUserMailTable(), true);
				// readBy 0 clears only received messages and 1 only sent ones. Any other code
				// clears both.
				switch (readBy)
				{
					case 0:
						update.where("received=?", true);
						break;
					case 1:
						update.where("received=?", false);
						break;
				}

				update.execute();

				ContactsController.onReadContact(readBy, contactId, updateOnServer);
				synchronized (sInstances)
				{
					Iterator<WeakReference<MessagesController>> it = sInstances.iterator();
					while(it.hasNext())
					{
						MessagesController mc = it.next().get();
						if(mc != null)
						{
							if(mc.getInitParam().contact.getOuterId() == contactId)
								mc.readMessages(readBy);
						}
						else it.remove();
					}
				}
			}
		});

		sUiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				NotificationUtils.cancel(null, contactId);
			}
		});
	}

	/**
	 * With updateOnServer, the local change follows only a successful request, and a failed
	 * request changes nothing. A message without a contact returns before any change, even
	 * locally.
	 */
	public static void onFavorite(final int messageId, final MessageModel oldMessage, final boolean status, boolean updateOnServer)
	{
		if(updateOnServer)
		{
			final ContactModel contact = oldMessage.getContact();
			if(contact == null)
				return;

			RequestParams params = new RequestParams();
			params.put("method", "favMessages");
			params.put("CK", SpacesApp.getInstance().getCk());
			params.put("Fav", status ? 1 : 0);
			params.put("MeSsages", messageId);
			params.put("Contact", contact.getOuterId());

			ApiQuery.post(ApiQuery.getAction("neoapi/mail"), params).onSuccess(new ApiQuery.ApiResponseHandler()
			{
				@Override
				public void handle(int code, JSONObject response)
				{
					onFavoriteDone(messageId, oldMessage, status);
				}
			}).onFailure(new ApiQuery.ApiResponseHandler()
			{
				@Override
				public void handle(int code, JSONObject response)
				{
				}
			}).execute();
		}
		else onFavoriteDone(messageId, oldMessage, status);
	}

	/**
	 * Updates the favourite column and then tells every live controller; controllers that don't
	 * hold the message id ignore it.
	 */
	private static void onFavoriteDone(final int messageId, final MessageModel oldMessage, final boolean status)
	{
		sDbHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				new SqlCreator.Update("message").set("favourite=?", status)
					.where("_id=? AND table_number=?", messageId, AppAccountManager.getInstance().getUserMailTable()).execute();

				synchronized (sInstances)
				{
					Iterator<WeakReference<MessagesController>> it = sInstances.iterator();
					while(it.hasNext())
					{
						MessagesController mc = it.next().get();
						if(mc != null)
							mc.favorite(messageId, oldMessage, status);
						else it.remove();
					}
				}
			}
		});
	}

	/**
	 * status true moves the message into garbage and false restores it. As with onFavorite, a
	 * message without a contact returns with no change.
	 */
	public static void onSwap(final int messageId, final MessageModel oldMessage, final boolean status, boolean updateOnServer)
	{
		if(updateOnServer)
		{
			final ContactModel contact = oldMessage.getContact();
			if(contact == null)
				return;

			RequestParams params = new RequestParams();
			params.put("method", "swapMessages");
			params.put("CK", SpacesApp.getInstance().getCk());
			params.put("Garbage", status ? 1 : 0);
			params.put("MeSsages", messageId);
			params.put("Contact", contact.getOuterId());

			ApiQuery.post(ApiQuery.getAction("neoapi/mail"), params).onSuccess(new ApiQuery.ApiResponseHandler()
			{
				@Override
				public void handle(int code, JSONObject response)
				{
					onSwapDone(messageId, oldMessage, status);
				}
			}).onFailure(new ApiQuery.ApiResponseHandler()
			{
				@Override
				public void handle(int code, JSONObject response)
				{
					try
					{
						int errorCode = response.getInt("code");
						// A not-found error while trashing still applies the move locally. A
						// response without a code is ignored.
						if(errorCode == ApiConst.API_CODE.MAIL.ERR_MESSAGE_NOT_FOUND && status)
							onSwapDone(messageId, oldMessage, status);
					}
					catch (JSONException e)
					{
					}
				}
			}).execute();
		}
		else onSwapDone(messageId, oldMessage, status);
	}

	/**
	 * Updates in_garbage and the in-memory flag, removes the contact row when the moved message
	 * was its last message, and updates the open controllers for that contact on their UI
	 * handlers.
	 */
	private static void onSwapDone(final int messageId, final MessageModel oldMessage, final boolean status)
	{
		sDbHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				new SqlCreator.Update("message").set("in_garbage=?", status)
					.where("_id=? AND table_number=?",
						messageId,
						AppAccountManager.getInstance().getUserMailTable())
					.execute();

				ContactModel contact = oldMessage.getContact();
				// With no contact, the database update still stands but no controller is told.
				if(contact == null)
					return;
				MessageModel contactLastMessage = contact.getLastMessage();
				// Compares by content, so a last message held as a different object still matches.
				boolean isLastMessageMoved = contactLastMessage != null && contactLastMessage.areContentsTheSame(oldMessage);

				if (isLastMessageMoved) {
					new SqlCreator.Delete().from("contact").where("_id=? AND table_number=?",
							contact.getOuterId(),
							AppAccountManager.getInstance().getUserMailTable()).execute();
				}
				oldMessage.setInGarbage(status);

				synchronized (sInstances)
				{
					Iterator<WeakReference<MessagesController>> it = sInstances.iterator();
					while(it.hasNext())
					{
						final MessagesController mc = it.next().get();
						if(mc == null)
							it.remove();
						else if(mc.getInitParam().contact.getOuterId() == contact.getOuterId())
						{
							// Into garbage, controllers for lists 0 and 3 drop the message and a
							// controller for list 4 adds it; a restore does the reverse. Controllers
							// for other lists are left as they are.
							if(mc.getInitParam().list == 0 || mc.getInitParam().list == 3)
							{
								mc.mUiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										if(status) mc.removeItem(oldMessage);
										else mc.addItem(oldMessage);
									}
								});
							}
							else if(mc.getInitParam().list == 4)
							{
								mc.mUiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										if(status) mc.addItem(oldMessage);
										else mc.removeItem(oldMessage);
									}
								});
							}

						}
					}
				}
			}
		});
	}

	/**
	 * Runs on the caller's thread while holding the sInstances lock. resend() itself only posts
	 * work.
	 */
	public static void onResend(MessageModel resend)
	{
		synchronized (sInstances)
		{
			Iterator<WeakReference<MessagesController>> it = sInstances.iterator();
			while(it.hasNext())
			{
				MessagesController mc = it.next().get();
				if(mc != null)
					mc.resend(resend);
				else it.remove();
			}
		}
	}

	/**
	 * With updateOnServer, the local delete happens only after the request succeeds. A failure
	 * shows its code text and leaves the garbage in place.
	 */
	public static void onCleanGarbage(boolean updateOnServer)
	{
		if(updateOnServer)
		{
			sNetworkHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					RequestParams params = new RequestParams();
					params.put("method", "clearGarbage");
					params.put("CK", SpacesApp.getInstance().getCk());
					ApiQuery.post(ApiQuery.getAction("neoapi/mail"), params).onSuccess(new ApiQuery.ApiResponseHandler()
					{
						@Override
						public void handle(int code, JSONObject response)
						{
							SpacesApp.getInstance().showToast(SpacesApp.getInstance().getString(R.string.garbage_cleared), Toast.LENGTH_SHORT);
							performCleanGarbage();
						}
					}).onFailure(new ApiQuery.ApiResponseHandler()
					{
						@Override
						public void handle(int code, JSONObject response)
						{
							try
							{
								// getInt is used as a presence check: a response with no code
								// throws and no toast is shown.
								response.getInt("code");
								SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT);
							}
							catch (JSONException e)
							{
							}
						}
					}).execute();
				}
			});
		}
		else performCleanGarbage();
	}

	/**
	 * Deletes every garbage row of the account's mail table, whatever the contact, then clears
	 * every list-4 controller and tells ContactsController.
	 */
	private static void performCleanGarbage()
	{
		sDbHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				new SqlCreator.Delete().from("message").where(" table_number=? AND in_garbage=?", AppAccountManager.getInstance().getUserMailTable(), true).execute();
				synchronized (sInstances)
				{
					Iterator<WeakReference<MessagesController>> it = sInstances.iterator();
					while(it.hasNext())
					{
						MessagesController mc = it.next().get();
						if(mc == null)
							it.remove();
						else if(mc.getInitParam().list == 4)
							mc.cleanGarbage();
					}
				}

				ContactsController.onCleanGarbage();
			}
		});
	}
	//endregion

	@Override
	public void destroy()
	{
		super.destroy();
		// Removes this controller and any collected ones, so static events no longer reach it.
		synchronized (sInstances)
		{
			Iterator<WeakReference<MessagesController>> iterator = sInstances.iterator();
			while(iterator.hasNext())
			{
				MessagesController controller = iterator.next().get();
				if(controller == null || controller == this)
					iterator.remove();
			}
		}
	}

	public OnContactUpdatedListener getOnContactUpdatedListener()
	{
		return mOnContactUpdatedListener.get();
	}

	/**
	 * A new weak reference replaces the old one. Passing null clears the listener.
	 */
	public void setOnContactUpdatedListener(OnContactUpdatedListener onContactUpdatedListener)
	{
		mOnContactUpdatedListener = new WeakReference<>(onContactUpdatedListener);
	}

	/**
	 * Only clears the no-more-data flag, so later loads may page again.
	 */
	public void onRefresh()
	{
		setNoMoreData(false);
	}

	public interface OnContactUpdatedListener
	{
		void onContactUpdated(ContactModel contact);
	}
}
