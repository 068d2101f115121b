/*
 * Models a message attachment (picture, video, external video, music or generic file) and builds
 * the Android views that show or upload it. Static factories pick a nested subclass: create takes
 * a JSON object, a type name or a type number, and factUnpack reads a serialized stream. Each
 * subclass appends its own media model after the shared fields in pack/unpack and supplies its own
 * type, upload endpoint, edit-tile preview and main view. For an outgoing file, setLoadFile builds
 * a square edit tile, and upload() sends the file, drives the tile's progress, error and removal
 * states, and notifies weakly held UploadListeners. For a received attachment, getMainView builds
 * the display view once and caches it until clear().
 */
package com.mt.app.spaces.Attach;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.Files.ExternalVideoModel;
import com.mt.app.spaces.Files.MusicModel;
import com.mt.app.spaces.Files.PictureModel;
import com.mt.app.spaces.Files.VideoModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.base.Model.ModelField;
import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.classes.CircularProgressDrawable;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.classes.Uploader;
import com.mt.app.spaces.exceptions.LoadException;
import com.mt.app.spaces.services.AudioService;
import com.mt.app.spaces.widgets.AttachmentsWrapper;
import com.mt.app.spaces.widgets.AudioPlayerView;
import com.mt.app.spaces.widgets.PictureView;
import com.mt.app.spaces.widgets.VideoAttachmentView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also used directly as the fallback that create(int) returns for any type number without a
 * subclass.
 */
public class AttachModel extends BaseModel implements Cloneable
{
	/**
	 * Used as the view id of the wrapper layout that createFileView builds.
	 */
	public static final int MAIN_VIEW = 0;
	
	/**
	 * These numbers are the JSON "type" value that create(JSONObject) switches on. TYPE_FILE,
	 * TYPE_MUSIC, TYPE_PICTURE, TYPE_VIDEO and TYPE_EXTERNAL_VIDEO are also the leading tags
	 * factUnpack reads, so changing one makes data packed earlier unreadable.
	 */
	public static final int TYPE_FILE = 5;
	public static final int TYPE_MUSIC = 6;
	public static final int TYPE_PICTURE = 7;
	public static final int TYPE_VIDEO = 25;

	public static final int TYPE_EXTERNAL_VIDEO = 0x52;

	/**
	 * Returned by getAttachType(String) for any unrecognised name; create(int) turns it into a
	 * plain AttachModel.
	 */
	public static final int TYPE_NO_ATTACH = 9;

	/**
	 * Returned by the subclasses' getUriPrefix overrides; the base class returns an empty string.
	 */
	public static final String URI_PICTURES = "pictures";
	public static final String URI_MUSIC = "music";
	public static final String URI_FILES = "files";
	public static final String URI_VIDEO = "video";

	/**
	 * Matched case-sensitively by getAttachType(String), so "picture" in lower case is not
	 * recognised.
	 */
	private static final String TYPE_S_PICTURE = "PICTURE";
	private static final String TYPE_S_VIDEO = "VIDEO";
	private static final String TYPE_S_MUSIC = "MUSIC";
	private static final String TYPE_S_FILE = "FILE";

	/**
	 * Request parameter that upload() sends with the value 1 on every upload.
	 */
	private static final String PCHAT = "pchat";

	/**
	 * Pixel side computed once at class load by Toolkit.dp(64); used for the square edit tile and
	 * for the picture preview inside it.
	 */
	public static final int EDIT_SIDE = Toolkit.dp(64);
	
	@ModelField(json = Contract.ID)		private int mId;
	@ModelField(json = Contract.DIR_ID)	private int mDirId;
	@ModelField(json = Contract.TYPE)	private int mType;
	@ModelField(json = Contract.RATIO)	protected double mRatio;
	@ModelField(json = Contract.LINK)	private String mLink;
	@ModelField							private MessageModel mMessage;
	/**
	 * mLoading is true from the start of upload() until the success or failure callback, or until
	 * the request fails to start. mLoaded is set only by setUploaded.
	 */
	@ModelField							private boolean mLoading = false;
	@ModelField							private boolean mLoaded = false;
	
	@HTML
	@ModelField(json = Contract.NAME)	protected String mName;
	
	/**
	 * These views are created by generateEditView and getMainView, kept until clear(), and are
	 * null before then.
	 */
	private View mEditView;
	private View mMainView;
	private Context mContext;
	private ProgressBar mProgressBar;
	private ImageView mOverlay;
	private TextView mErrorView;
	private RelativeLayout mPreview;
	/**
	 * Local file chosen for upload. upload() returns false while it is null, and the previews
	 * prefer it over mPreviewUri.
	 */
	private File mLoadFile;
	private Uri mPreviewUri;

	private OnRemoveEditView mOnRemoveEditViewListener;
	/**
	 * Listeners are held weakly, so registering does not keep one alive. A collected listener is
	 * dropped the next time the list is scanned by addUploadListener or a fire method.
	 */
	private LinkedList<WeakReference<UploadListener>> mUploadListeners = 
			new LinkedList<WeakReference<UploadListener>>();

	/**
	 * Handle of the latest upload request, used by removeEditView and cancelUpload to cancel it.
	 * It is null before the first upload and when the uploader returns no handle.
	 */
	private RequestHandle mLoadingHandler;
	
	public AttachModel() 
	{
		super();
	}
	
	public AttachModel(JSONObject jsonObject) 
	{
		super(jsonObject);
	}
	
	/**
	 * The type argument is ignored; the model is built entirely by Toolkit.getAttachmentFromMail
	 * from the JSON.
	 */
	public static BaseModel customNewInstance(Class<? extends BaseModel> type, JSONObject jsonObject) 
	{
		return Toolkit.getAttachmentFromMail(jsonObject);
	}
	
	/**
	 * Defaults used before any attributes arrive. A ratio of 1 is the value PictureAttachModel's
	 * loader listener treats as "not yet known", and a dirId of -1 is what upload passes if
	 * setDirId is never called.
	 */
	@Override
	protected void init() 
	{
		super.init();
		mType = TYPE_FILE; 
		mLink = "";
		mRatio = 1;
		mDirId = -1;
	}
	
	/**
	 * The constructor argument is ignored and getConstructor() is passed up instead, so each
	 * subclass tags the stream with its own number. The field order id, link, ratio, dirId, type,
	 * name must match unpack exactly, and subclasses append their own data after it.
	 */
	@Override
	public AttachModel pack(AbstractSerializedData stream, int constructor) 
	{
		super.pack(stream, getConstructor());
		stream.writeInt32(mId);
		stream.writeString(mLink);
		stream.writeDouble(mRatio);
		stream.writeInt32(mDirId);
		stream.writeInt32(mType);
		stream.writeString(mName);
		return this;
	}

	/**
	 * Reads the fields in the same order pack writes them; a subclass reads its own data only
	 * after this returns.
	 */
	@Override
	public AttachModel unpack(AbstractSerializedData stream, 
												boolean exception, boolean boxed) 
	{
		super.unpack(stream, exception, boxed);
		mId = stream.readInt32(true);
		mLink = stream.readString(true);
		mRatio = stream.readDouble(true);
		mDirId = stream.readInt32(true);
		mType = stream.readInt32(true);
		mName = stream.readString(true);
		return this;
	}
	
	/**
	 * An empty string stands for null because readFromParcel treats an empty value as absent; the
	 * file path is written before the preview URI.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		super.writeToParcel(dest, flags);
		dest.writeString(mLoadFile == null ? "" : mLoadFile.getPath());
		dest.writeString(mPreviewUri == null ? "" : mPreviewUri.toString());
	}
	
	/**
	 * An empty value leaves the field untouched, so on a fresh instance it stays null.
	 */
	@Override
	public void readFromParcel(Parcel in) 
	{
		super.readFromParcel(in);
		String loadFile = in.readString();
		String previewUri = in.readString();
		if(!TextUtils.isEmpty(loadFile))
			mLoadFile = new File(loadFile);
		if(!TextUtils.isEmpty(previewUri))
			mPreviewUri = Uri.parse(previewUri);
	}
	
	/**
	 * The field name is passed to getHtml as a string, so renaming mName requires changing this
	 * string too.
	 */
	public String getName() 
	{
		return getHtml("mName").toString();
	}

	public static BaseModel factUnpack(AbstractSerializedData stream, boolean exception) 
	{
		// The leading int picks the subclass and must be one of the five TYPE_ values that pack
		// writes through getConstructor(). Any other value returns null, and the rest of the
		// stream is left unread.
		int constructor = stream.readInt32(exception);
		AttachModel model;
		switch(constructor)
		{
			case(AttachModel.TYPE_FILE):
			{
				model = new FileAttachModel();
				break;
			}
			case(AttachModel.TYPE_MUSIC):
			{
				model = new MusicAttachModel();
				break;
			}
			case(AttachModel.TYPE_PICTURE):
			{
				model = new PictureAttachModel();
				break;
			}
			case(AttachModel.TYPE_VIDEO):
			{
				model = new VideoAttachModel();
				break;
			}
			case(AttachModel.TYPE_EXTERNAL_VIDEO):
			{
				model = new ExternalVideoAttachModel();
				break;
			}
			default:
				model = null;
		}
		if(model != null)
			model.unpack(stream, false, exception);
		return model;
	}

	/**
	 * A null argument throws NullPointerException from equals. Any unknown name, for example
	 * "picture" in lower case, yields TYPE_NO_ATTACH.
	 */
	public static int getAttachType(String stringType) 
	{
		if(stringType.equals(TYPE_S_PICTURE))
			return TYPE_PICTURE; 
		if(stringType.equals(TYPE_S_FILE))
			return TYPE_FILE;
		if(stringType.equals(TYPE_S_MUSIC))
			return TYPE_MUSIC;
		if(stringType.equals(TYPE_S_VIDEO))
			return TYPE_VIDEO;
		return TYPE_NO_ATTACH;
	}

	/**
	 * The inverse mapping covers only four types; TYPE_EXTERNAL_VIDEO, TYPE_NO_ATTACH and any
	 * other number give an empty string.
	 */
	public static String getAttachType(int type) 
	{
		switch (type) {
		case TYPE_PICTURE:
			return TYPE_S_PICTURE;
		case TYPE_FILE:
			return TYPE_S_FILE;
		case TYPE_MUSIC:
			return TYPE_S_MUSIC;
		case TYPE_VIDEO:
			return TYPE_S_VIDEO;
		default:
			return new String();
		}
	}
	
	public int getType() 
	{
		return mType;
	}

	/**
	 * Only stores mType. Every subclass overrides getType with a constant, so the stored value
	 * shows through getType only on a plain AttachModel.
	 */
	public AttachModel setType(int type) 
	{
		mType = type;
		return this;
	}

	/**
	 * An unknown name stores TYPE_NO_ATTACH.
	 */
	public AttachModel setType(String type) 
	{
		setType(getAttachType(type));
		return this;
	}

	public String getLink() 
	{
		return mLink;
	}
	
	public AttachModel setLink(String link) 
	{
		mLink = link;
		return this;
	}
	
	/**
	 * Builds the tile on first use with getContext(), then returns the cached instance.
	 */
	public View getEditView() 
	{
		if (mEditView == null) 
			generateEditView();
		return mEditView;
	}

	/**
	 * Needs the edit view to exist, because mProgressBar stays null until generateEditView runs.
	 */
	public void setProgress(int current, int total) 
	{
		setProgressToBar(mProgressBar, current, total);
	}
	
	/**
	 * Always makes the bar visible and determinate. Assumes total is above zero whenever current
	 * is nonzero.
	 */
	public static void setProgressToBar(ProgressBar bar, int current, int total)
	{
		// At zero the stored progress value is left as is; createProgressBar starts it at 0.
		if (current == 0) 
		{
			if(bar.getVisibility() != View.VISIBLE)
				bar.setVisibility(View.VISIBLE);
			bar.setIndeterminate(false);
		} 
		else 
		{
			if(bar.getVisibility() != View.VISIBLE)
				bar.setVisibility(View.VISIBLE);
			if (bar.isIndeterminate())
				bar.setIndeterminate(false);
			// Rounds up, so any nonzero progress shows at least 1 percent. For example, 37 of 200
			// gives 18.5, shown as 19, and current equal to total gives 100.
			int procent = (int) Math.ceil(current * 100f / total);
			bar.setProgress(procent);

		}
	}
	
	/**
	 * getEditView runs first so the overlay and bar exist even if the tile was never shown.
	 * INVISIBLE hides them but keeps their layout space.
	 */
	public void setUploaded() 
	{
		getEditView();
		mOverlay.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		mLoaded = true;
	}
	
	@SuppressLint("InflateParams")
	public void generateEditView() 
	{
		// Inflated without a parent, so the layout root gets no params from a container; they are
		// set explicitly on the next lines.
		mEditView = LayoutInflater.from(getContext()).inflate(R.layout.attach_temp, null, false);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(EDIT_SIDE, EDIT_SIDE);
		mEditView.setLayoutParams(params);

		// Circular bar drawn with a translucent white color; createProgressBar leaves it hidden
		// until an upload starts.
		mProgressBar = 
				createProgressBar(
						((ProgressBar)mEditView.findViewById(R.id.progress)), 0x40FFFFFF);
		mPreview = ((RelativeLayout)mEditView.findViewById(R.id.wrapper));
		mOverlay = ((ImageView)mEditView.findViewById(R.id.overlay));
		mErrorView = ((TextView)mEditView.findViewById(R.id.error));
		// The subclass hook runs before the click listeners are wired; each override adds its
		// preview view and calls setPreview.
		generateEditPreview(mPreview);
		
		View delete = mEditView.findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Delete cancels any running request and hands the tile to the owner for removal.
				removeEditView(); 
			}
		});
		mErrorView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Tapping the error view retries upload with the same file. That view is shown
				// only after a repeatable failure.
				upload();
			}
		});
	}

	/**
	 * Does not detach or null mEditView. Removing the tile from its layout is left to the
	 * registered listener, and without one only the cancel happens.
	 */
	public void removeEditView() 
	{
		if(mLoadingHandler != null)
			mLoadingHandler.cancel(true);
		if (mOnRemoveEditViewListener != null) 
			mOnRemoveEditViewListener.onRemoveEditView(mEditView);
	}

	/**
	 * Drops both cached views so the next getEditView or getMainView builds new ones. Listeners
	 * and the request handle are kept.
	 */
	public void clear() 
	{
		mEditView = null;
		mMainView = null;
	}
	
	/**
	 * A max of 100 matches the percentage that setProgressToBar computes. The progress and
	 * indeterminate drawables are separate instances of the same color.
	 */
	public static ProgressBar createProgressBar(ProgressBar progress, int color) 
	{
		progress.setMax(100);
		progress.setProgress(0);
		progress.setIndeterminate(false);
		progress.setProgressDrawable(new CircularProgressDrawable(color));
		progress.setIndeterminateDrawable(new CircularProgressDrawable(color));
		progress.setVisibility(View.INVISIBLE);
		return progress;
	}

	/**
	 * A null context keeps the previously stored one. The view is built once, so a later,
	 * different context does not rebuild it unless clear() is called first.
	 */
	public View getMainView(Context context) 
	{
		if (context != null)
			mContext = context;
		if (mMainView == null) 
			mMainView = generateMainView();
		return mMainView;
	}
	
	/**
	 * The base class shows an empty View; every subclass overrides this.
	 */
	protected View generateMainView() 
	{
		return new View(getContext());
	}

	public void setOnRemoveEditViewListener(OnRemoveEditView onRemoveEditViewListener) 
	{
		mOnRemoveEditViewListener = onRemoveEditViewListener;
	}
	/**
	 * getInt throws JSONException when "type" is missing or not a number. Attributes are applied
	 * after the subclass is chosen, so the subclass's setAttributes override runs.
	 */
	public static AttachModel create(JSONObject object) throws JSONException 
	{
		AttachModel model = create(object.getInt(Contract.TYPE));
		model.setAttributes(object);
		return model;
	}

	public static AttachModel create(String type) 
	{
		return create(getAttachType(type));
	}

	/**
	 * Only four types get a subclass. Any other number, TYPE_EXTERNAL_VIDEO and TYPE_NO_ATTACH
	 * included, yields a plain AttachModel.
	 */
	public static AttachModel create(int type) 
	{
		AttachModel model;
		switch (type) 
		{
			case AttachModel.TYPE_PICTURE: {
				model = new AttachModel.PictureAttachModel();
				break;
			}
			case AttachModel.TYPE_FILE: {
				model = new AttachModel.FileAttachModel();
				break;
			}
			case AttachModel.TYPE_MUSIC: {
				model = new AttachModel.MusicAttachModel();
				break;
			}
			case AttachModel.TYPE_VIDEO: {
				model = new AttachModel.VideoAttachModel();
				break;
			}
			default:
				model = new AttachModel();
		}
		// The number is stored even on subclasses, although their getType overrides report their
		// own constant.
		model.setType(type);
		return model;
	}

	/**
	 * Returns true once the request has started; the outcome arrives later through the callbacks.
	 * Returns false with no file, for a model reporting TYPE_EXTERNAL_VIDEO, or when the request
	 * cannot start.
	 */
	public boolean upload() 
	{
		File file = getLoadFile();
		if (file == null)
			return false;
		if (getType() == TYPE_EXTERNAL_VIDEO)
			return false;
		// These views exist only after generateEditView has run, which setLoadFile triggers for a
		// non-null file.
		mOverlay.setVisibility(View.VISIBLE);
		mErrorView.setVisibility(View.GONE);
		try 
		{
			mLoading = true;
			mProgressBar.setVisibility(View.VISIBLE);
			RequestParams params = new RequestParams();
			// The directory id travels as a separate uploader argument, not inside these params.
			params.put(PCHAT, 1);
			// The URL path segment comes from getUploadServerUri, for example pics_upload for
			// pictures, followed by a slash.
			mLoadingHandler = Uploader.uploadTempFile(file,
					"http://upload.example/" + getUploadServerUri() + "/", params, 
						mDirId, new Uploader.OnTempFileUploaded() {
				@Override
				public void onTempFileUploaded(JSONObject response) 
				{
					// setUploaded runs first to hide progress and mark the model loaded. Then the
					// response's top-level fields are applied, and then those of its "preview"
					// object, which overwrite any same-named keys. A missing preview is only
					// logged, and listeners are still told of success.
					AttachModel.this.setUploaded();
					AttachModel.this.setAttributes(response);
					try {
						AttachModel.this.setAttributes(response.getJSONObject("preview"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.d("UPLOAD", AttachModel.this.toString());
					mLoading = false;
					fireOnUploaded();
				}

				@Override
				public void onProgress(int current, int total) 
				{
					// Updates this model's own bar and passes the raw counts on to listeners.
					AttachModel.this.setProgress(current, total);
					AttachModel.this.fireOnProgress(current, total);
				}

				@Override
				public void onFailure(LoadException exception) 
				{
					mLoading = false;
					// A repeatable failure keeps the tile and shows the error view for a retry
					// tap; any other failure asks the owner to remove the tile. Listeners hear of
					// the failure in both cases.
					if(exception.isRepeatable())
					{
						mErrorView.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.GONE);
					}
					else
						removeEditView();
					AttachModel.this.fireOnFailed(exception);
				}
			});
			// With no handle no callback will come, so loading is reset and the tile removed here.
			// Listeners are not notified on this path.
			if (mLoadingHandler == null) 
			{
				mLoading = false;
				onError();
				return false;
			}
		} 
		catch (Exception e) 
		{
			mLoading = false;
			onError();
			fireOnFailed(e);
			return false;
		}
		return true;
	}

	/**
	 * Gives the owner the same removal request as removeEditView, but without cancelling a
	 * request.
	 */
	public void onError() 
	{
		if (mOnRemoveEditViewListener != null) 
			mOnRemoveEditViewListener.onRemoveEditView(mEditView);
	}

	/**
	 * Empty in the base class, which therefore has no preview inside its tile.
	 */
	protected void generateEditPreview(RelativeLayout mPreview) {}

	/**
	 * Object.clone is shallow, so the copy shares the cached views, the listener list and the
	 * request handle. Because the class implements Cloneable, the catch branch is not reached.
	 */
	@Override
	public AttachModel clone() 
	{
		try {
			return (AttachModel) super.clone();
		} catch (CloneNotSupportedException e) 
		{
			return null;
		}
	}
	
	/**
	 * The tag that pack writes. The base returns TYPE_FILE, so a plain AttachModel is packed as a
	 * file and read back by factUnpack as a FileAttachModel.
	 */
	protected int getConstructor() 
	{
		return TYPE_FILE;
	}
	
	/**
	 * Path segment used by upload(); the base class uses the same endpoint as FileAttachModel.
	 */
	protected String getUploadServerUri() 
	{
		return "files_upload";
	}

	public String getUriPrefix() 
	{
		return "";
	}

	/**
	 * Local file set by setLoadFile or restored by readFromParcel; null when none has been chosen.
	 */
	public File getLoadFile() 
	{
		return mLoadFile;
	}

	/**
	 * A non-null file builds the edit tile, and the subclass preview built inside it reads this
	 * file. Null only clears the field and leaves any existing tile as it is.
	 */
	public void setLoadFile(File picFile) 
	{
		mLoadFile = picFile;
		if(picFile == null)
			return;
		getEditView();
	}

	/**
	 * No-op in the base class. Overrides refresh their preview and return early until the preview
	 * view exists.
	 */
	public void setPreview() 
	{}

	public boolean isLoading() 
	{
		return mLoading;
	}
	
	public boolean isLoaded() 
	{
		return mLoaded;
	}
	
	/**
	 * JSON key names for the attachment fields; subclasses add their own keys.
	 */
	public static class Contract extends BaseModel.Contract 
	{
		public static final String DIR_ID = "dirId";
		public static final String NAME = "name";
		public static final String LINK = "link";
		public static final String TYPE = "type";
		public static final String RATIO = "ratio";
		public static final String ID = "id";
		public static final String MESSAGE = "message";
		public static final String STRING_TYPE = "attachType";
		
	}

	/**
	 * Resolution order is the explicitly set context, then the app's current activity, then the
	 * application instance itself. For example, with none set and no current activity, views are
	 * built with the application context.
	 */
	public Context getContext() 
	{
		return mContext == null 
							? SpacesApp.getInstance().getCurrentActivity() == null 
									? SpacesApp.getInstance() 
									: SpacesApp.getInstance().getCurrentActivity() 
							: mContext;
	}
	
	public void setContext(Context context) 
	{
		mContext = context;
	}

	public AttachModel setRatio(double ratio)
	{
		mRatio = ratio;
		return this;
	}
	
	public double getRatio()
	{
		return mRatio;
	}

	@Override
	public int getOuterId() 
	{
		return mId;
	}
	
	@Override
	public AttachModel setOuterId(int id)
	{
		mId = id;
		return this;
	}
	
	public Uri getPreviewUri() 
	{
		return mPreviewUri;
	}

	/**
	 * setPreview runs only when the new URI is non-null and differs by equals from the stored one.
	 * Null or an equal URI is stored without a refresh, so setting the same URI twice redraws
	 * nothing.
	 */
	public void setPreviewUri(Uri previewUri) 
	{
		if(mPreviewUri != previewUri && previewUri != null && !previewUri.equals(mPreviewUri))
		{
			mPreviewUri = previewUri;
			setPreview();
		}
		else
			mPreviewUri = previewUri;
		
	}
	
	public MessageModel getMessage() 
	{
		return mMessage;
	}
	
	public void setMessage(MessageModel message) 
	{
		mMessage = message;
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	/**
	 * Picture attachment backed by a PictureModel, shown in a PictureView that can page through
	 * the sibling pictures in the same AttachmentsWrapper.
	 */
	public static class PictureAttachModel extends AttachModel
	{
		@ModelField private PictureModel mPicture;
		
		private ImageView mPreviewImage;
		private AttachmentsWrapper mAttachmentsWrapper;

		/**
		 * Appends the picture after the base fields, so mPicture must be set before packing.
		 */
		@Override
		public PictureAttachModel pack(
				AbstractSerializedData stream, int constructor) 
		{
			super.pack(stream, constructor);
			mPicture.pack(stream);
			return this;
		}
		
		@Override
		public PictureAttachModel unpack(
				AbstractSerializedData stream, boolean exception, boolean boxed) 
		{
			super.unpack(stream, exception, boxed);
			// Reads a fresh PictureModel from the stream right after the base fields, matching the
			// order pack writes.
			mPicture = new PictureModel().unpack(stream, true, boxed); 
			return this;
		}
		
		@Override
		public int getType() 
		{
			return TYPE_PICTURE;
		}
		
		@Override
		protected int getConstructor() 
		{
			return TYPE_PICTURE;
		}
		
		/**
		 * Writes into the caller's JSON object, adding "fullLink" from preview.URL only when the
		 * key is absent. A missing or non-object "preview" ends in the silent catch, and mPicture
		 * is still rebuilt from the whole object.
		 */
		@Override
		public PictureAttachModel setAttributes(JSONObject jsonObject) 
		{
			super.setAttributes(jsonObject);
			try 
			{
				JSONObject obj = jsonObject.getJSONObject("preview");
				if(obj.has("URL") 
						&& !jsonObject.has("fullLink"))
				{
					jsonObject.put("fullLink", obj.get("URL"));
				}
			} catch (JSONException e) 
			{
			}
			mPicture = new PictureModel(jsonObject);
			return this;
		}
		
		@Override
		protected void generateEditPreview(RelativeLayout previewImage) 
		{
			super.generateEditPreview(previewImage);
			// A center-cropped square of EDIT_SIDE, so any aspect ratio fills the tile.
			mPreviewImage = new ImageView(getContext());
			mPreviewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ViewGroup.LayoutParams params = 
					new ViewGroup.LayoutParams(EDIT_SIDE, EDIT_SIDE);
			mPreviewImage.setLayoutParams(params);
			previewImage.addView(mPreviewImage);
			mPreviewImage.requestLayout();
			setPreview();
		}
		
		@Override
		public void setPreview() 
		{
			super.setPreview();
			// Returns until generateEditPreview has created the image view.
			if(mPreviewImage == null)
				return;
			ImageLoadingListener listener = new ImageLoadingListener() 
			{
				@Override
				public void onLoadingStarted(String imageUri, View view) 
				{
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) 
				{
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
				{
					// The ratio is derived only while it still holds the default 1, so a ratio
					// already taken from attributes is kept. For example, a 1200x800 bitmap gives
					// 1.5. The image is then shown by a second displayImage call with the same
					// URI.
					if(mRatio == 1 && loadedImage.getHeight() > 0)
						mRatio =  (double)loadedImage.getWidth() / loadedImage.getHeight();
					SpacesApp.getInstance().getImageLoader().
							displayImage(imageUri, mPreviewImage);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) 
				{
				}
			};
			// A local file wins over the preview URI and is loaded asynchronously through the
			// listener; the preview URI is displayed straight into the view.
			if(getLoadFile() != null)
				SpacesApp.getInstance().getImageLoader().
						loadImage(Uri.fromFile(getLoadFile()).toString(), listener);
			else if(getPreviewUri() != null)
				SpacesApp.getInstance().getImageLoader().displayImage(getPreviewUri().toString(), mPreviewImage);
		}
		
		@Override
		protected View generateMainView() 
		{
			// mPicture is null if setAttributes never ran (and nothing was unpacked), so it is
			// built from the stored attributes. The model's ratio is pushed into it before the
			// view is created.
			if(mPicture == null)
				mPicture = new PictureModel(getAttributes());
			mPicture.setRatio(mRatio);
			PictureView pictureView = new PictureView(getContext(), mPicture);
			ArrayList<PictureModel> list = new ArrayList<PictureModel>(); 
			// Without a wrapper the gallery holds only this picture. With one, only picture
			// attachments are collected in list order, and the index counts pictures only. For
			// example, [file, picture A, music, this] gives the list [A, this] and position 1; the
			// match is by identity.
			if(mAttachmentsWrapper == null)
				list.add(mPicture);
			else
			{
				int i = 0;
				for(AttachModel model : mAttachmentsWrapper.getList())
				{
					if(!(model instanceof PictureAttachModel))
						continue;
					PictureAttachModel attach = (PictureAttachModel) model;
					list.add(attach.mPicture);
					if(this == model)
						pictureView.setPositionInList(i);
					i++;
				}
				
			}
			pictureView.setList(list);
			if(getType() == AttachModel.TYPE_FILE)
			{
				pictureView.setSquared(true);
				LinearLayout wrapper = FileAttachModel.createFileView(
						getContext(), mPicture.getFullLink(), getName(), false);
				wrapper.addView(
						pictureView, 0, 
						new LinearLayout.LayoutParams(Toolkit.dp(64), Toolkit.dp(64)));
				return wrapper;
			}
			else
			{
				return pictureView;	
			}
		}
		
		@Override
		public String getUriPrefix() 
		{
			return URI_PICTURES;
		}
		
		@Override
		protected String getUploadServerUri() 
		{
			return "pics_upload";
		}
		
		/**
		 * Must be set before the first getMainView call, because the main view is cached.
		 */
		public void setAttachmentsWrapper(AttachmentsWrapper attachmentsWrapper) 
		{
			mAttachmentsWrapper = attachmentsWrapper;
		}
		
		public class Contract extends AttachModel.Contract 
		{
			public static final String PICTURE = "picture";
		}
		
	}
	
	/**
	 * Video attachment backed by a VideoModel; its edit preview is a thumbnail taken from the
	 * local file.
	 */
	public static class VideoAttachModel extends AttachModel
	{
		@ModelField
		private VideoModel mVideo;
		
		private ImageView mPreviewImage;
		
		@Override
		public VideoAttachModel pack(
				AbstractSerializedData stream, int constructor) 
		{
			super.pack(stream, constructor);
			// Appends the video after the base fields, so mVideo must be set before packing.
			mVideo.pack(stream);
			return this;
		}
		
		@Override
		public VideoAttachModel unpack(
				AbstractSerializedData stream, boolean exception, boolean boxed) 
		{
			super.unpack(stream, exception, boxed);
			mVideo = new VideoModel().unpack(stream, true, boxed); 
			return this;
		}
		
		@Override
		public int getType() 
		{
			return TYPE_VIDEO;
		}
		
		@Override
		protected int getConstructor() 
		{
			return TYPE_VIDEO;
		}
		
		@Override
		public String getUriPrefix() 
		{
			return URI_VIDEO;
		}
		
		@Override
		protected String getUploadServerUri() 
		{
			return "video_upload";
		}
		
		@Override
		public VideoAttachModel setAttributes(JSONObject jsonObject) 
		{
			super.setAttributes(jsonObject);
			// The VideoModel is rebuilt from the whole JSON object on every call.
			mVideo = new VideoModel(jsonObject);
			return this;
		}
		
		@Override
		protected void generateEditPreview(RelativeLayout previewImage) 
		{
			super.generateEditPreview(previewImage);
			// Fills the tile's wrapper instead of a fixed EDIT_SIDE square.
			mPreviewImage = new ImageView(getContext());
			RelativeLayout.LayoutParams params = 
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
			mPreviewImage.setLayoutParams(params);
			previewImage.addView(mPreviewImage);
			setPreview();
		}
		
		@Override
		public void setPreview() 
		{
			super.setPreview();
			if(mPreviewImage == null)
				return;
			if(getLoadFile() != null)
			{
				// The thumbnail is decoded synchronously on the calling thread. A null result
				// leaves the preview empty and mRatio unchanged; otherwise the ratio comes from
				// the bitmap's size.
				Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(getLoadFile().getAbsolutePath(), 
						MediaStore.Video.Thumbnails.MICRO_KIND);
				if(bitmap != null)
				{
					mPreviewImage.setImageBitmap(bitmap);
					if(bitmap.getHeight() > 0)
						mRatio =  (double)bitmap.getWidth() / bitmap.getHeight();
				}
			}
			else if(getPreviewUri() != null)
				SpacesApp.getInstance().getImageLoader().displayImage(getPreviewUri().toString(), mPreviewImage);
		}
		
		@Override
		protected View generateMainView() 
		{
			if(mVideo == null)
				mVideo = new VideoModel(getAttributes());
			// Sized by getRatio, which this class pins to VideoModel.DEFAULT_RATIO whatever mRatio
			// holds.
			VideoAttachmentView videoView = new VideoAttachmentView(SpacesApp.getInstance(), getRatio());
			videoView.setVideo(mVideo);
			if(getType() == AttachModel.TYPE_FILE)
			{
				videoView.setSquared(true);
				LinearLayout wrapper = FileAttachModel.createFileView(getContext(), mVideo.getTitle(), getName(), false);
				wrapper.addView(videoView, 0, 
				new LinearLayout.LayoutParams(Toolkit.dp(64), Toolkit.dp(64)));
				return wrapper;
			}
			else
			{
				return videoView;	
			}
		}
		
		/**
		 * Ignores mRatio, so a ratio taken from a thumbnail or from attributes does not size the
		 * main view.
		 */
		@Override
		public double getRatio() 
		{
			return VideoModel.DEFAULT_RATIO;
		}
		
		public class Contract extends AttachModel.Contract 
		{
			public static final String VIDEO = "video";
		}
	}

	/**
	 * Generic file attachment. It carries an optional PictureModel only when the server supplies a
	 * preview object, and an icon string kept in the JSON and the stream.
	 */
	public static class FileAttachModel extends AttachModel
	{
		@ModelField(json = Contract.ICON) private String mIcon;
		private PictureModel mPicture;
		private TextView mPreviewText;
		
		@Override
		public FileAttachModel pack(
				AbstractSerializedData stream, int constructor) 
		{
			// Writes the icon, then a boolean flag, then the picture only when the flag is true,
			// so unpack knows whether a picture follows.
			super.pack(stream, constructor);
			stream.writeString(mIcon);
			if(mPicture != null)
			{
				stream.writeBool(true);
				mPicture.pack(stream);
			}
			else
				stream.writeBool(false);
			return this;
		}
		
		@Override
		public FileAttachModel unpack(
				AbstractSerializedData stream, boolean exception, boolean boxed) 
		{
			super.unpack(stream, exception, boxed);
			mIcon = stream.readString(boxed);
			if(stream.readBool(boxed))
				mPicture = new PictureModel().unpack(stream, true, boxed); 
			return this;
		}
		
		@Override
		public int getType() 
		{
			return TYPE_FILE;
		}
		
		@Override
		protected int getConstructor() 
		{
			return TYPE_FILE;
		}

		/**
		 * Shows the file name as centered text filling the tile, with marquee ellipsizing for long
		 * names.
		 */
		@Override
		protected void generateEditPreview(RelativeLayout previewImage) 
		{
			super.generateEditPreview(previewImage);
			mPreviewText = new TextView(getContext());
			mPreviewText.setGravity(Gravity.CENTER);
			mPreviewText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			
			android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mPreviewText.setLayoutParams(params);
			
			previewImage.addView(mPreviewText);
			setPreview();
		}
		
		@Override
		public void setPreview() 
		{
			super.setPreview();
			if(mPreviewText == null)
				return;
			String text = "";
			if(getLoadFile() != null)
			{
				text = getLoadFile().getName();
				try 
				{
					// The file name is URL-decoded for display, so "my%20file.txt" shows as "my
					// file.txt". If the name cannot be decoded, the raw name is kept.
					text = URLDecoder.decode(text, "UTF-8");
				} catch (UnsupportedEncodingException e) 
				{
				} catch (IllegalArgumentException e) 
				{
				}
			}
			else if(getPreviewUri() != null)
			{
				// The whole URI string is treated as a path, so only the part after the last slash
				// shows; for example ".../docs/report.pdf" shows "report.pdf".
				File f = new File(getPreviewUri().toString());
				text = f.getName();
			}
			mPreviewText.setText(text);
		}
		
		@Override
		public FileAttachModel setAttributes(JSONObject jsonObject) 
		{
			super.setAttributes(jsonObject);
			try {
				// All three checks must pass, so a missing, null or non-object preview leaves
				// mPicture as it was. When they pass, "fullLink" may be added to the caller's JSON
				// before the picture is built from it.
				if(jsonObject.has("preview") &&
						!jsonObject.isNull("preview") &&
						jsonObject.get("preview") instanceof JSONObject)
				{
					JSONObject preview = jsonObject.getJSONObject("preview");
					if(preview.has("URL"))
						if(!jsonObject.has("fullLink"))
							jsonObject.put("fullLink", preview.get("URL"));
					mPicture = new PictureModel(jsonObject);
				}
			} catch (JSONException e) 
			{
			}
			return this;
		}
		
		@Override
		protected View generateMainView() 
		{
			// With a preview picture, a square thumbnail sits before the name and a click
			// downloads the picture's full link. Without one, a document icon and the name link to
			// getLink.
			if(mPicture != null)
			{
				PictureView pictureView = new PictureView(getContext(), mPicture);
				pictureView.setList(new ArrayList<PictureModel>(Collections.singletonList(mPicture)));
				pictureView.setSquared(true);
				pictureView.setIsThumb(true);
				LinearLayout wrapper = createFileView(getContext(), mPicture.getFullLink(), getName(), false);
				wrapper.addView(
						pictureView, 0, 
						new LinearLayout.LayoutParams(Toolkit.dp(64), Toolkit.dp(64)));
				return wrapper;
			}
			else
				return createFileView(getContext(), getLink(), getName(), true);
		}
		
		/**
		 * Builds a clickable row that asks for confirmation and then downloads the link. Callers
		 * that pass needIcon as false insert their own thumbnail at index 0.
		 */
		public static LinearLayout createFileView(Context context, final String link, final String name, boolean needIcon)
		{
			LinearLayout wrapper = new LinearLayout(context);
			wrapper.setId(MAIN_VIEW);
			wrapper.setGravity(Gravity.CENTER_VERTICAL);
			wrapper.setBackgroundResource(R.drawable.file_attachment_bg);

			// Zero width with weight 1 makes the name take all space left after the icon or
			// thumbnail.
			LinearLayout.LayoutParams params = 
					new LinearLayout.LayoutParams(0, 
							LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1;
			params.leftMargin = Toolkit.dp(4);
			TextView nameView = new TextView(context);
			nameView.setTextColor(Color.WHITE);
			nameView.setText(name);
			if(needIcon)
			{
				ImageView icon = new ImageView(context);
				icon.setId(R.id.image);
				icon.setImageResource(R.drawable.ic_action_document);
				wrapper.addView(icon, 
						new LinearLayout.LayoutParams(Toolkit.dp(32), Toolkit.dp(32)));
			}
			wrapper.addView(nameView, params);

			wrapper.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// The activity is looked up at click time; when there is none, the click does
					// nothing.
					final AppCompatActivity activity = SpacesApp.getInstance().getCurrentActivity();
					if(activity != null)
					{
						String text = SpacesApp.getInstance().getString(R.string.sure_download_file, name);
						new AlertDialog.Builder(activity).
								setTitle(R.string.file).
								setMessage(text).
								setPositiveButton(android.R.string.yes, 
										new DialogInterface.OnClickListener() 
								{
									@TargetApi(Build.VERSION_CODES.HONEYCOMB)
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										// DownloadManager is used from API 9; older devices fall
										// back to Toolkit.downloadFile.
										if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
										{
											DownloadManager manager = 
													(DownloadManager) activity.
													getSystemService(Context.DOWNLOAD_SERVICE);
											DownloadManager.Request request = 
													new DownloadManager.
													Request(Uri.parse(link));
											// Media scanning and the completion notification are
											// requested only from API 11, the level named in
											// @TargetApi.
											if(Build.VERSION.SDK_INT >= 
													Build.VERSION_CODES.HONEYCOMB)
											{
												request.allowScanningByMediaScanner();
												request.setNotificationVisibility(
														DownloadManager.Request.
														VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
											}
											manager.enqueue(request);
										}
										else
											Toolkit.downloadFile(activity, link);
									}
								}).
								setNegativeButton(android.R.string.no, null).
								create().
								show();
					}
				}
			});
			return wrapper;
		}
		
		@Override
		public String getUriPrefix() 
		{
			return URI_FILES;
		}
		
		@Override
		protected String getUploadServerUri() 
		{
			return "files_upload";
		}
		
		public String getIcon()
		{
			return mIcon;
		}
		
		public void setIcon(String icon)
		{
			mIcon = icon;
		}
		
		public class Contract extends AttachModel.Contract 
		{
			public static final String ICON= "icon";
		}

		/**
		 * super.equals has already checked that both objects are the same class, so the cast
		 * holds. The pictures then must be both null or equal.
		 */
		@Override
		public boolean equals(Object o)
		{
			if(!super.equals(o))
				return false;
			FileAttachModel model = (FileAttachModel)o;
			return (model.mPicture == null && mPicture == null) 
							|| (model.mPicture != null && model.mPicture.equals(mPicture));
		}
	}
	
	/**
	 * Music attachment backed by a MusicModel, which may be swapped for the instance the running
	 * AudioService already holds.
	 */
	public static class MusicAttachModel extends AttachModel
	{
		@ModelField private MusicModel mAudio;
		private TextView mPreviewText;
		
		@Override
		public MusicAttachModel pack(
				AbstractSerializedData stream, int constructor) 
		{
			super.pack(stream, constructor);
			// Appends the audio model after the base fields, so mAudio must be set before packing.
			mAudio.pack(stream);
			return this;
		}
		
		@Override
		public MusicAttachModel unpack(
				AbstractSerializedData stream, boolean exception, boolean boxed) 
		{
			super.unpack(stream, exception, boxed);
			mAudio = new MusicModel().unpack(stream, true, boxed); 
			return this;
		}
		
		@Override
		public int getType() 
		{
			return TYPE_MUSIC;
		}
		
		@Override
		protected int getConstructor() 
		{
			return TYPE_MUSIC;
		}
		
		@Override
		public String getUriPrefix() 
		{
			return URI_MUSIC;
		}
		
		@Override
		protected String getUploadServerUri() 
		{
			return "mp3_upload";
		}
		
		@Override
		public MusicAttachModel setAttributes(JSONObject jsonObject) 
		{
			// When AudioService is running, returnIfHas may substitute its own instance, so this
			// attachment can share a model object with the player.
			super.setAttributes(jsonObject);
			mAudio = new MusicModel(jsonObject);
			if(AudioService.getInstance() != null)
				mAudio = AudioService.getInstance().returnIfHas(mAudio);
			return this;
		}
		
		@Override
		protected void generateEditPreview(RelativeLayout previewImage) 
		{
			super.generateEditPreview(previewImage);
			mPreviewText = new TextView(getContext());
			mPreviewText.setGravity(Gravity.CENTER);
			mPreviewText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			
			android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mPreviewText.setLayoutParams(params);
			
			previewImage.addView(mPreviewText);
			setPreview();
		}
		
		@Override
		public void setPreview() 
		{
			super.setPreview();
			if(mPreviewText == null)
				return;
			String text = "";
			if(getLoadFile() != null)
			{
				text = getLoadFile().getName();
				try 
				{
					text = URLDecoder.decode(text, "UTF-8");
				} catch (UnsupportedEncodingException e) 
				{
				} catch (IllegalArgumentException e) 
				{
				}
			}
			else if(getPreviewUri() != null)
			{
				File f = new File(getPreviewUri().toString());
				text = f.getName();
			}
			mPreviewText.setText(text);
		}
		
		@Override
		protected View generateMainView() 
		{
			// The substitution is repeated here because the service may have started after
			// setAttributes. The model and view are then linked both ways.
			if(mAudio == null)
				mAudio = new MusicModel(getAttributes());
			AudioPlayerView audioView = new AudioPlayerView(getContext());
			if(AudioService.getInstance() != null)
				mAudio = AudioService.getInstance().returnIfHas(mAudio);
			mAudio.setView(audioView);
			audioView.setAudio(mAudio);
			return audioView;
		}
		
		public MusicModel getAudio() 
		{
			return mAudio;
		}
		
		/**
		 * Forwards only when mAudio exists, so a wrapper set before the attributes are applied is
		 * not kept.
		 */
		public void setAttachmentsWrapper(AttachmentsWrapper attachmentsWrapper) 
		{
			if(mAudio != null)
				mAudio.setAttachmentsWrapper(attachmentsWrapper);
		}
		
		public class Contract extends AttachModel.Contract 
		{
			public static final String AUDIO = "audio";
		}
	}

	/**
	 * Externally hosted video backed by an ExternalVideoModel. It is tagged TYPE_EXTERNAL_VIDEO in
	 * streams and built only by factUnpack among the factories.
	 */
	public static class ExternalVideoAttachModel extends AttachModel
	{
		@ModelField
		private ExternalVideoModel mExternalVideo;
		
		private ImageView mPreviewImage;
		
		@Override
		public ExternalVideoAttachModel pack(
				AbstractSerializedData stream, int constructor) 
		{
			super.pack(stream, constructor);
			// Appends the external video model after the base fields, so mExternalVideo must be
			// set before packing.
			mExternalVideo.pack(stream);
			return this;
		}
		
		@Override
		public ExternalVideoAttachModel unpack(
				AbstractSerializedData stream, boolean exception, boolean boxed) 
		{
			super.unpack(stream, exception, boxed);
			mExternalVideo = new ExternalVideoModel().unpack(stream, true, boxed); 
			return this;
		}
		
		/**
		 * Reports TYPE_VIDEO as its type, the value VideoAttachModel uses; packs under its own
		 * TYPE_EXTERNAL_VIDEO, so factUnpack reads it back with this class.
		 */
		@Override
		public int getType() 
		{
			return TYPE_VIDEO;
		}
		
		@Override
		protected int getConstructor() 
		{
			return TYPE_EXTERNAL_VIDEO;
		}
		
		@Override
		public String getUriPrefix() 
		{
			// Uses this class's own Contract.VIDEO, which has the same text as URI_VIDEO.
			return Contract.VIDEO;
		}
		
		@Override
		protected String getUploadServerUri() 
		{
			return "video_upload";
		}
		
		@Override
		public ExternalVideoAttachModel setAttributes(JSONObject jsonObject) 
		{
			super.setAttributes(jsonObject);
			mExternalVideo = new ExternalVideoModel(jsonObject);
			return this;
		}
		
		@Override
		protected void generateEditPreview(RelativeLayout previewImage) 
		{
			super.generateEditPreview(previewImage);
			mPreviewImage = new ImageView(getContext());
			RelativeLayout.LayoutParams params = 
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
			mPreviewImage.setLayoutParams(params);
			previewImage.addView(mPreviewImage);
			setPreview();
		}
		
		@Override
		public void setPreview() 
		{
			super.setPreview();
			if(mPreviewImage == null)
				return;
			if(getLoadFile() != null)
			{
				Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(getLoadFile().getAbsolutePath(), 
						MediaStore.Video.Thumbnails.MICRO_KIND);
				if(bitmap != null)
				{
					mPreviewImage.setImageBitmap(bitmap);
					if(bitmap.getHeight() > 0)
						mRatio =  (double)bitmap.getWidth() / bitmap.getHeight();
				}
			}
			else if(getPreviewUri() != null)
				SpacesApp.getInstance().getImageLoader().displayImage(getPreviewUri().toString(), mPreviewImage);
		}
		
		@Override
		protected View generateMainView() 
		{
			if(mExternalVideo == null)
				mExternalVideo = new ExternalVideoModel(getAttributes());
			// Sized by getRatio, which this class pins to ExternalVideoModel.DEFAULT_RATIO.
			VideoAttachmentView videoView = new VideoAttachmentView(SpacesApp.getInstance(), getRatio());
			videoView.setExternalVideo(mExternalVideo);
			if(getType() == AttachModel.TYPE_FILE)
			{
				videoView.setSquared(true);
				LinearLayout wrapper = FileAttachModel.createFileView(getContext(), mExternalVideo.getTitle(), getName(), false);
				wrapper.addView(videoView, 0, 
				new LinearLayout.LayoutParams(Toolkit.dp(64), Toolkit.dp(64)));
				return wrapper;
			}
			else
			{
				return videoView;	
			}
		}
		
		@Override
		public double getRatio() 
		{
			return ExternalVideoModel.DEFAULT_RATIO;
		}
		
		public class Contract extends AttachModel.Contract 
		{
			public static final String VIDEO = "video";
		}
	}

	/**
	 * Implemented by the tile's owner, which must take the given edit view out of its layout; the
	 * model never detaches it itself.
	 */
	public static interface OnRemoveEditView
	{
		public void onRemoveEditView(View editView);
	}
	
	/**
	 * Receives upload events with the model that raised them. Every callback is invoked from the
	 * uploader callbacks, or from upload() when it fails synchronously.
	 */
	public static interface UploadListener
	{
		public void onUploaded(AttachModel source);
		public void onProgress(AttachModel source, int current, int total);
		public void onFailed(AttachModel source, Exception exception);
	}
	
	/**
	 * Matches by identity, so a listener registered twice is stored once. The scan prunes cleared
	 * references only up to the first match, because it stops there.
	 */
	public void addUploadListener(UploadListener uploadListener)
	{
		boolean isRecorded = false;
		for(Iterator<WeakReference<UploadListener>> it = mUploadListeners.iterator(); it.hasNext();)
		{
			UploadListener listener = it.next().get();
			if(listener == null)
				it.remove();
			else if(uploadListener == listener)
			{
				isRecorded = true;
				break;
			}
		}
		if(!isRecorded)
			mUploadListeners.add(new WeakReference<AttachModel.UploadListener>(uploadListener));
	}
	
    /**
     * Notifies live listeners in registration order and drops cleared references on the way.
     */
    private void fireOnUploaded() 
    {
    	for(Iterator<WeakReference<UploadListener>> it = mUploadListeners.iterator(); it.hasNext();)
    	{
    		UploadListener listener = it.next().get();
			if(listener == null)
				it.remove();
			else
				listener.onUploaded(this);
    	}
    }

    /**
     * Same pruning scan as fireOnUploaded, forwarding the raw byte counts.
     */
    private void fireOnProgress(int current, int total) 
    {
    	for(Iterator<WeakReference<UploadListener>> it = mUploadListeners.iterator(); it.hasNext();)
    	{
    		UploadListener listener = it.next().get();
			if(listener == null)
				it.remove();
			else
				listener.onProgress(this, current, total);
    	}    
    }

    /**
     * Same pruning scan, used both for callback failures and for exceptions thrown while starting
     * an upload.
     */
    private void fireOnFailed(Exception exception) 
    {
    	for(Iterator<WeakReference<UploadListener>> it = mUploadListeners.iterator(); it.hasNext();)
    	{
    		UploadListener listener = it.next().get();
			if(listener == null)
				it.remove();
			else
				listener.onFailed(this, exception);
    	}
    }

	/**
	 * Directory id passed to the uploader; -1 unless set from attributes, the stream or setDirId.
	 */
	public int getDirId() {
		return mDirId;
	}

	public void setDirId(int dirId) {
		mDirId = dirId;
	}
	
	/**
	 * Cancels the request only; the tile and mLoading are left as they are.
	 */
	public void cancelUpload() 
	{
		if(mLoadingHandler != null)
			mLoadingHandler.cancel(true);
	}
	
	/**
	 * Saved attachments hash by type and id only. For example, a picture with id 3 gives 7 * 77 *
	 * 3 = 1617. Without an id, the file path and preview URI hashes multiply in, and with neither
	 * present a picture hashes to 539. Products wrap around on int overflow.
	 */
	@Override
	public int hashCode()
	{
		int res = getType() * 0x4D;
		if(getOuterId() > 0)
			res *= getOuterId();
		else
		{
			if(getLoadFile() != null)
				res *= getLoadFile().getPath().hashCode();
			if(getPreviewUri() != null)
				res *= getPreviewUri().toString().hashCode();
		}
		return res;
	}
	
	/**
	 * After the class check, objects are equal when both names are null or equal and their hash
	 * codes match. So two same-class saved attachments with the same id and name are equal,
	 * whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(o == null)
			return false;
		if(getClass() != o.getClass())
			return false;
		AttachModel model = (AttachModel)o;
		if((mName == null && model.mName != null) 
				|| (mName != null && model.mName == null))
			return false;
		return hashCode() == o.hashCode() && ((mName == null 
						&& model.mName == null) || (mName.equals(model.mName)));
	}
	
	/**
	 * Sums the colon-separated parts as powers of 60 from the right: "1:02:03" gives 3 + 2*60 +
	 * 1*3600 = 3723. Empty or null input gives 0. A non-numeric part stops the loop and keeps the
	 * partial sum, so "1:x:30" gives 30.
	 */
	public static int normalizeDuration(String timeStr) 
	{
		if (TextUtils.isEmpty(timeStr)) 
			return 0;
		String[] sections = timeStr.split(":");
		
		int result = 0; 
		try
		{
			int degree = 0;
			for(int i = sections.length - 1; i >= 0; i --)
				result += (Integer.valueOf(sections[i]) * Math.pow(60, degree++));
		} catch(Exception e)
		{
			;
		}
		return result;
	}

}
