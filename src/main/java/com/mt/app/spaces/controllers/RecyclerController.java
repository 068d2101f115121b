/*
 * Loads pages of sorted models into a recycler adapter in two stages: once loadData passes its
 * busy, end and error checks, a database-thread read feeds the adapter, then a network-thread page
 * is added, saved on the database thread and followed by a refresh of shown items not yet
 * refreshed. Subclasses fill in the protected hooks, whose defaults load and save nothing. Load
 * results reach the adapter through per-instance StopableHandler wrappers over shared loopers, so
 * stop drops only this controller's queued work. Call init before loading.
 */
package com.mt.app.spaces.controllers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;

import com.loopj.android.http.RequestHandle;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.base.Model.SortedModel;
import com.mt.app.spaces.classes.AsyncResult;
import com.mt.app.spaces.db.SpacDbHelper;
import com.mt.app.spaces.exceptions.LoadException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RecyclerController<IP, LP> implements BaseRecyclerAdapter.OnRetryListener {

	public interface Observer{
		public void onDataChanged(boolean more, boolean noMoreData);
	}

	public interface OnDataLoadedListener<D>{
		public void onDataLoaded(AsyncResult<D> result);
	}

	private static HandlerThread sDbThread = SpacDbHelper.thread;

	protected static Handler sDbHandler = new Handler(sDbThread.getLooper());

	private static HandlerThread sNetworkThread = new HandlerThread("ControllerNetworkHandler");

	protected static Handler sNetworkHandler;

	protected static Handler sUiHandler;

	protected static final int LIMIT = 30;

	static {
		sNetworkThread.setPriority(Thread.MIN_PRIORITY);
		sNetworkThread.start();
		sNetworkHandler = new Handler(sNetworkThread.getLooper());
		sUiHandler = new Handler(Looper.getMainLooper());
	}

	private IP mIp;

	/**
	 * Copy-on-write, so stop can walk the handles while other threads add to the collection.
	 */
	protected Collection<RequestHandle> mRequestHandlers = new CopyOnWriteArrayList<RequestHandle>();

	private BaseRecyclerAdapter<? extends RecyclerView.ViewHolder, ? extends SortedModel> mAdapter;
	
	/**
	 * Per-instance wrappers over the shared loopers: removing callbacks from one or stopping it
	 * affects only this controller's messages.
	 */
	protected StopableHandler mDbHandler          = new StopableHandler(sDbThread.getLooper());

	protected StopableHandler mNetworkHandler = new StopableHandler(sNetworkThread.getLooper());

	protected StopableHandler mUiHandler 		  = new StopableHandler(Looper.getMainLooper());

	private LinkedList<WeakReference<Observer>> mObservers = new LinkedList<>();

	/**
	 * Set by reload, as mLoading is set by loadData; either one makes loadData skip until items
	 * reach the adapter, a load ends empty or fails, or stop runs.
	 */
	private volatile boolean mRefreshing;

	/**
	 * Once true, loads are skipped until init or reload resets it; stop leaves it as is.
	 */
	private volatile boolean mNoMoreData;

	private Exception mError;

	/**
	 * Outer ids already sent to refreshItems with a non-empty result; nothing removes them, so
	 * they are left out of later refreshes.
	 */
	private Set<Integer> mRefreshed = new LinkedHashSet<>();

	private volatile boolean mItemAdd = false;
	
	private volatile LinkedList<SortedModel> itemAddList = new LinkedList<SortedModel>();
	
	private volatile boolean mLoading = false;

	public RecyclerController(BaseRecyclerAdapter<? extends RecyclerView.ViewHolder, ? extends SortedModel> adapter){
		mAdapter = adapter;
		mAdapter.setOnRetryListener(this);
		mAdapter.setNoMoreData(false);
		mAdapter.clear();
	}

	/**
	 * определяет параметры первоначальной загрузки
	 * @param oip - параметры для первоначальной инициализации
	 */
	public void init(IP oip){
		mIp = oip;
		setNoMoreData(false);
		mRefreshing = false;
	}

	public BaseRecyclerAdapter<? extends RecyclerView.ViewHolder, ? extends SortedModel> getAdapter() {
		return mAdapter;
	}

	/**
	 * загружает данные с параметрами по умолчанию
	 */
	public void loadData(){
		loadData(createDefaultLoadParams());
	}

	/**
	 * убирает ошибку в потоке UI
	 */
	public void clearError(){
		setError(null);
	}

	/**
	 * уставливает ошибку в потоке UI
	 */
	public void setError(final Exception e){
		mError = e;
		mUiHandler.post(new Runnable() {
			public void run() {
				mAdapter.setError(e);
			}
		});
	}
	
	/**
	 * загружает данные сначала из БД, затем из сети
	 * @param loadParamObject
	 */
	public void loadData(final LP loadParamObject){
		// A load starts only when none is running, the end was not reached and no error is
		// pending; a skipped call still ends with newDataLoaded.
		if(!mRefreshing && !mLoading && !mNoMoreData && mError == null){
			mLoading = true;
			// Reopen the handlers, which a prior stop left rejecting posts; without this every
			// step below would be dropped silently.
			mDbHandler.run();
			mNetworkHandler.run();
			mUiHandler.run();
			prepareParams(loadParamObject);
		} else {
			mUiHandler.post(new Runnable() {
				public void run() {
					mAdapter.newDataLoaded();
				}
			});
			return;
		}

		performDBLoad(loadParamObject);
	}

	private void performDBLoad(final LP loadParamObj){
		mDbHandler.post(new Runnable() {
			public void run() {
				if(mNoMoreData){
					mUiHandler.post(new Runnable() {
						public void run() {
							mAdapter.newDataLoaded();
							mRefreshing = false;
							mLoading = false;
						}
					});
					return;
				}
				final List<? extends SortedModel> list = loadFromDB(loadParamObj);
				if(!list.isEmpty()){
					//добавлять items в _адаптер_
					addItemsToAdapter(list);
				}
				if(isNetworkEnabled()){
					performNetworkLoad(loadParamObj);
				} else {
					// Offline, the flags are cleared here only for an empty result; a non-empty
					// one is cleared by the task addItemsToAdapter posted.
					mUiHandler.post(new Runnable() {
						public void run() {
							mAdapter.newDataLoaded();
							if(list.isEmpty()){
								mRefreshing = false;
								mLoading = false;
							}
						}
					});
				}
			}
		});
	}

	private void performNetworkLoad(final LP loadParamObj){
		mNetworkHandler.post(new Runnable() {
			public void run() {
				if(mNoMoreData){
					mUiHandler.post(new Runnable() {
						public void run() {
							mAdapter.newDataLoaded();
							mRefreshing = false;
							mLoading = false;
						}
					});
					return;
				}
				
				try {
					final ControllerList<? extends SortedModel> items = loadFromNetwork(loadParamObj);
					// Example: a page of 12 items marked not full, or an empty page, sets the end
					// flag, so later loadData calls are skipped.
					if(!items.isFull() || items.isEmpty()){
						postSetNoMoreData(true);
					}
					// Example: adapter ids 1, 2, 3 with 1 already refreshed and a network page
					// holding 3 and 4 leave outdated id 2.
					final Set<Integer> outdatedIds = new LinkedHashSet<Integer>();
					for(SortedModel m : mAdapter.getItems().toArray()){
						if(m != null && !mRefreshed.contains(m.getOuterId())) {
							outdatedIds.add(m.getOuterId());
						}
					}
					if(!items.isEmpty()){
						for(SortedModel m : items) {
							outdatedIds.remove(m.getOuterId());
						}
						addItemsToAdapter(items);
					}

					// Saving runs first on the database thread and the refresh is queued only
					// afterwards, so the page is stored before refreshed items.
					mDbHandler.post(new Runnable() {
						@Override
						public void run() {
							saveItemsToDB(items);
							if(!outdatedIds.isEmpty()){
								mNetworkHandler.post(new Runnable() {
									@Override
									public void run() {
										final List<? extends SortedModel> refreshedItems = refreshItems(loadParamObj, outdatedIds);
										if(!refreshedItems.isEmpty()){
											// Ids are recorded only when the refresh returns
											// items; an empty answer leaves them to be tried on
											// the next load.
											mRefreshed.addAll(outdatedIds);
											addItemsToAdapter(refreshedItems);
											mDbHandler.post(new Runnable() {
												@Override
												public void run() {
													saveItemsToDB(refreshedItems);
												}
											});
										}

									}
								});
							}

							mUiHandler.post(new Runnable() {
								public void run() {
									mAdapter.newDataLoaded();
									if(items.isEmpty()){
										mRefreshing = false;
										mLoading = false;
									}
								}
							});
						}
					});
				} catch (LoadException e){
					mUiHandler.post(new Runnable() {
						public void run() {
							mAdapter.newDataLoaded();
						}
					});
					// addItemsToAdapter is never reached on failure, so the loading flags are
					// cleared here. The error then blocks loadData until clearError or onRetry.
					mLoading = false;
					mRefreshing = false;
					setError(e);
					e.printStackTrace();
				}
			}
		});
	}

	protected void prepareParams(LP loadParamObject){

	}

	protected List<? extends SortedModel> loadFromDB(LP loadParamObject){
		return new ArrayList<SortedModel>();
	}

	/**
	 * The default empty list counts as the end, so a controller without this override loads one
	 * empty page and stops.
	 */
	protected ControllerList<? extends SortedModel> loadFromNetwork(LP loadParamObject) throws LoadException{
		return new ControllerList<SortedModel>();
	}

	protected void saveItemsToDB(Collection<? extends SortedModel> items){

	}

	/**
	 * Gets ids of shown items that are neither refreshed nor in the latest page; returned models
	 * are added and saved, and the default returns none, so nothing is marked refreshed.
	 */
	protected List<? extends SortedModel> refreshItems(LP loadParamObject, Set<Integer> ids){
		return new ArrayList<SortedModel>();
	}

	/**
	 * Coalesces bursts: the first call queues one UI task that drains itemAddList item by item
	 * through addAll and then calls onItemAdd once; calls made before it runs just append.
	 */
	public void addItem(SortedModel model) {
		if(!mItemAdd) {
			mItemAdd = true;
			itemAddList.addLast(model);
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					while(!itemAddList.isEmpty()) {
						LinkedList<SortedModel> lst = new LinkedList<SortedModel>();
						lst.add(itemAddList.removeFirst());
						mAdapter.addAll(lst);
					}
					mItemAdd = false;
					mAdapter.onItemAdd();
				}
			});
		} else {
			itemAddList.addLast(model);
		}
	}

	/**
	 * Runs later on the UI thread; clearing the flags here is what lets the next loadData through
	 * after a successful page.
	 */
	public void addItemsToAdapter(final Collection<? extends SortedModel> items){
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.addAll(items);
				mRefreshing = false;
				mLoading = false;
			}
		});

	}

	public void removeItem(SortedModel model){
		mAdapter.remove(model);
		removeItemFromCache(model);
	}

	protected void removeItemFromCache(SortedModel model){

	}

	protected void setNoMoreData(boolean noMoreData){
		mNoMoreData = noMoreData;
		mAdapter.setNoMoreData(noMoreData);
	}

	/**
	 * задание отсутствия дополнительных данных из потока, отличного от UI;
	 * адаптер обновляется через очередь UI
	 * @param noMoreData
	 */
	protected void postSetNoMoreData(final boolean noMoreData){
		// The field is set at once so the next loadData or worker check sees it; only the adapter
		// update waits for the UI thread.
		mNoMoreData = noMoreData;
		mUiHandler.post(new Runnable() {
			public void run() {
				mAdapter.setNoMoreData(noMoreData);
			}
		});
	}

	protected boolean getNoMoreData(){
		return mNoMoreData;
	}

	public void addObserver(Observer o){
		mObservers.add(new WeakReference<RecyclerController.Observer>(o));
	}

	public void stop(){
		mObservers.clear();
		RequestHandle h = null;
		// Cancels each handle one step behind the iterator; the last one is cancelled after the
		// loop.
		for(Iterator<RequestHandle> i = mRequestHandlers.iterator(); i.hasNext();){
			if(h != null){
				h.cancel(true);
			}
			h = i.next();
		}
		if(h != null){
			h.cancel(true);
		}
		// Queued work for this controller is discarded, and the stopped handlers then refuse new
		// posts, so tasks still running can no longer post adapter updates.
		mDbHandler.removeCallbacksAndMessages(null);
		mNetworkHandler.removeCallbacksAndMessages(null);
		mUiHandler.removeCallbacksAndMessages(null);
		mDbHandler.stop();
		mNetworkHandler.stop();
		mUiHandler.stop();
		// mNoMoreData and mError keep their values, so a later loadData may still be skipped.
		mRefreshing = false;
		mLoading = false;
		mAdapter.setNoMoreData(false);
		mAdapter.clear();
	}

	public void destroy(){
		stop();
	}

	/**
	 * параметры загрузки по умолчанию
	 * @return по умолчанию null
	 */
	protected LP createDefaultLoadParams(){
		return null;
	}

	public IP getInitParam(){
		return mIp;
	}

	@Override
	public void onRetry() {
		clearError();
		loadData();
	}

	/**
	 * очистка и повторная загрузка данных
	 */
	public void reload(){
		mAdapter.clear();
		setNoMoreData(false);
		loadData();
		// Set after loadData so it does not block this very load; until items arrive, further
		// loadData calls are skipped.
		mRefreshing = true;
	}

	public void needMoreData() {}

	protected boolean isNetworkEnabled(){
		return true;
	}


	/**
	 * post and sendMessage with or without delay pass through sendMessageAtTime, so refusing there
	 * drops those messages while stopped.
	 */
	protected static class StopableHandler extends Handler{

		private boolean isStopped = false;

		public StopableHandler(Looper looper) {
			super(looper);
			isStopped = false;
		}

		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			if(isStopped) {
				return false;
			}
			return super.sendMessageAtTime(msg, uptimeMillis);
		}

		public void run() {
			isStopped = false;
		}

		public void stop(){
			isStopped = true;
		}
	}

}
