/*
 * Holds one message attachment, filled from server JSON, from a binary stream or from a Parcel,
 * and builds two views for it: a small edit tile that shows upload progress and a main view for
 * display. Uploading takes two requests: upload() first asks the server for an upload URL, then
 * _doUpload sends the local file and copies the server's reply into the model. The subclasses, one
 * per media kind, add their own serialized payload, edit preview and main view, and the static
 * factories pick the subclass from an int or string type code. The edit-tile widgets made by
 * generateEditView are shared with the upload callbacks and setUploaded, so the tile must exist
 * before an upload starts. Progress, success and failure are passed to listeners held through weak
 * references.
 */
package com.mt.app.spaces.models.files.attach;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.AppActivity;
import com.mt.app.spaces.activities.main.commands.DownloadCommand;
import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.classes.PermissionUtils;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.classes.Uploader;
import com.mt.app.spaces.classes.api.ApiParams;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.exceptions.LoadException;
import com.mt.app.spaces.interfaces.PermissionProcessingActivity;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;
import com.mt.app.spaces.models.files.ExternalVideoModel;
import com.mt.app.spaces.models.files.MusicModel;
import com.mt.app.spaces.models.files.PictureModel;
import com.mt.app.spaces.models.files.VideoModel;
import com.mt.app.spaces.models.mail.MessageModel;
import com.mt.app.spaces.services.AudioService;
import com.mt.app.spaces.views.AttachmentsWrapper;
import com.mt.app.spaces.views.AudioPlayerView;
import com.mt.app.spaces.views.PictureView;
import com.mt.app.spaces.views.VideoAttachmentView;
import com.mt.app.spaces.views.drawables.CircularProgressDrawable;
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
 * Base attachment class, also created directly by create(int) for type codes that have no
 * subclass. Here getType returns the stored mType, while every subclass below overrides it with a
 * fixed code.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AttachModel extends BaseModel
{
	// Path prefixes returned by getUriPrefix in the subclasses; the base class returns an empty
	// string.
	public static final String URI_FILES = "files";
	public static final String URI_PICTURES = "pictures";
	public static final String URI_MUSIC = "music";
	public static final String URI_VIDEO = "video";
	// String forms of the type codes, converted both ways by the two getAttachType overloads.
	private static final String TYPE_S_PICTURE = "PICTURE";
	private static final String TYPE_S_FILE = "FILE";
	private static final String TYPE_S_MUSIC = "MUSIC";
	private static final String TYPE_S_VIDEO = "VIDEO";
	// Request parameter name, always sent with the value 1 on the temp-file upload.
	private static final String PCHAT = "pchat";

	// Numeric type codes used by factUnpack, create(int) and getAttachType, and used to seed
	// hashCode.
	public static final int TYPE_PICTURE = 7;
	public static final int TYPE_FILE = 5;
	public static final int TYPE_MUSIC = 6;
	public static final int TYPE_VIDEO = 25;
	public static final int TYPE_EXTERNAL_VIDEO = 82;
	public static final int TYPE_NO_ATTACH = 9;
	public static final int MAIN_VIEW = 0;
	// Side of the square edit tile in pixels, converted from 64dp once when the class loads.
	public static final int EDIT_SIDE = Toolkit.dp(64.0f);
	// Listeners are held weakly, so a listener that nothing else references can be collected and
	// then stops getting calls; dead entries are pruned on each scan.
	private LinkedList<WeakReference<UploadListener>> mUploadListeners = new LinkedList<>();
	@ModelField(json = "id")
	private int mId;
	@HTML
	@ModelField(json = "name")
	protected String mName;
	@ModelField(json = "link")
	private String mLink;
	// Width over height. init sets it to 1, and the picture preview treats 1 as "not yet
	// measured".
	@ModelField(json = "ratio")
	protected double mRatio;
	// Target directory passed to the uploader; init sets it to -1.
	@ModelField(json = "dirId")
	private int mDirId;
	@ModelField(json = "type")
	private int mType;
	// Cached views, built lazily by getMainView and getEditView and dropped by clear().
	private View mMainView;
	private View mEditView;
	private OnRemoveEditView mOnRemoveEditViewListener;
	private Context mContext;
	// True from the start of upload() until the uploader reports success or failure.
	@ModelField
	private boolean mLoading = false;
	// Set only by an uploader failure; nothing in this class resets it.
	private boolean mLoadError = false;
	@ModelField
	private boolean mLoaded = false;
	// Local file waiting to be uploaded. setLoadFile builds the edit tile when it is non-null, and
	// upload() refuses to run while it is null.
	private File mLoadFile;
	@ModelField
	private MessageModel mMessage;
	private RelativeLayout mPreview;
	private ProgressBar mProgressBar;
	private TextView mErrorView;
	// Tag returned by the uploader; removeEditView and cancelUpload use it to cancel the running
	// request.
	private String mLoadingTag;
	private ImageView mOverlay;
	// Remote or stored preview location, used by the subclass previews when there is no local
	// file.
	private Uri mPreviewUri;

	public AttachModel()
	{
	}

	public AttachModel(JSONObject json)
	{
		super(json);
	}

	// Reflection-style factory hook; the class argument is ignored and the subclass choice is left
	// to Toolkit.getAttachmentFromMail.
	public static BaseModel customNewInstance(Class<? extends BaseModel> cl, JSONObject object)
	{
		return Toolkit.getAttachmentFromMail(object);
	}

	@Override
	protected void init()
	{
		// Defaults run before any JSON is applied; a model without a "type" value is treated as a
		// plain file.
		super.init();
		mType = TYPE_FILE;
		mLink = "";
		mRatio = 1;
		mDirId = -1;
	}

	@Override
	public AttachModel pack(AbstractSerializedData data, int constructor)
	{
		super.pack(data, getConstructor());
		data.writeInt32(mId);
		data.writeString(mLink);
		data.writeDouble(mRatio);
		data.writeInt32(mDirId);
		data.writeInt32(mType);
		data.writeString(mName);

		return this;
	}

	@Override
	public AttachModel unpack(AbstractSerializedData data, boolean readName, boolean readData)
	{
		super.unpack(data, readName, readData);

		mId = data.readInt32(true);
		mLink = data.readString(true);
		mRatio = data.readDouble(true);
		mDirId = data.readInt32(true);
		mType = data.readInt32(true);
		mName = data.readString(true);

		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mLoadFile == null? "": mLoadFile.getPath());
		dest.writeString(mPreviewUri == null? "": mPreviewUri.toString());
	}

	@Override
	public void readFromParcel(Parcel parcel)
	{
		super.readFromParcel(parcel);
		String sFile = parcel.readString();
		String sUri = parcel.readString();
		if(!TextUtils.isEmpty(sFile))
			mLoadFile = new File(sFile);
		if(!TextUtils.isEmpty(sUri))
			mPreviewUri = Uri.parse(sUri);
	}

	// Reads the name through getHtml, the path used for the @HTML-marked field, not the raw mName
	// string.
	public String getName()
	{
		return getHtml("mName").toString();
	}

	// Reads a leading int and uses it to pick the subclass, then unpacks the rest into it. Codes
	// 5, 6, 7 and 25 are handled; any other code, TYPE_EXTERNAL_VIDEO included, returns null and
	// reads nothing more. The second unpack argument is false and readName is passed as the third.
	public static BaseModel factUnpack(AbstractSerializedData data, boolean readName)
	{
		int classId = data.readInt32(readName);

		AttachModel a = null;

		switch (classId)
		{
			case TYPE_FILE:
				a = new FileAttachModel();
				break;
			case TYPE_MUSIC:
				a = new MusicAttachModel();
				break;
			case TYPE_PICTURE:
				a = new PictureAttachModel();
				break;
			case TYPE_VIDEO:
				a = new VideoAttachModel();
				break;
		}
		
		if(a != null)
		{
			a.unpack(data, false, readName);
		}
		
		return a;
	}

	// Maps an upper-case type name to its code, for example "MUSIC" to TYPE_MUSIC (6). Any unknown
	// name gives TYPE_NO_ATTACH.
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

	// Reverse of the string mapping; an unknown code such as TYPE_EXTERNAL_VIDEO or TYPE_NO_ATTACH
	// gives an empty string.
	public static String getAttachType(int type)
	{
		switch (type)
		{
			case TYPE_VIDEO: return TYPE_S_VIDEO;
			case TYPE_FILE: return TYPE_S_FILE;
			case TYPE_MUSIC: return TYPE_S_MUSIC;
			case TYPE_PICTURE: return TYPE_S_PICTURE;
		}

		return new String();
	}

	public int getType()
	{
		return mType;
	}

	// Unknown names are stored as TYPE_NO_ATTACH.
	public AttachModel setType(String stringType)
	{
		setType(getAttachType(stringType));
		return this;
	}

	public AttachModel setType(int type)
	{
		mType = type;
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

	// Builds the edit tile on first use, which also creates the progress bar, overlay and error
	// view that the upload code uses.
	public View getEditView()
	{
		if(mEditView == null)
		{
			generateEditView();
		}

		return mEditView;
	}

	public void setProgress(int current, int max)
	{
		setProgressToBar(mProgressBar, current, max);
	}

	// Shows the bar and switches it to determinate mode. A current value of 0 leaves the progress
	// value alone; otherwise current/max is turned into a percent that fits the bar's max of 100
	// set in createProgressBar.
	public static void setProgressToBar(ProgressBar bar, int current, int max)
	{
		if(current == 0)
		{
			if(bar.getVisibility() != View.VISIBLE)
				bar.setVisibility(View.VISIBLE);
			bar.setIndeterminate(false);
		}
		else
		{
			if(bar.getVisibility() != View.VISIBLE)
				bar.setVisibility(View.VISIBLE);
			if(bar.isIndeterminate())
				bar.setIndeterminate(false);

			// Rounds up, so any started transfer shows at least 1: current 1 of max 3 gives 33.3,
			// which becomes 34.
			int currentValue = (int) Math.ceil((float)current * 100f / (float) max);

			bar.setProgress(currentValue);
		}
	}

	// Marks the upload as done and hides the overlay and progress bar. The view changes run later
	// through the app handler, but mLoaded is set on the calling thread right away.
	public void setUploaded()
	{
		SpacesApp.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				// Called for its side effect: it makes sure mOverlay and mProgressBar exist before
				// they are hidden.
				getEditView();
				mOverlay.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		});

		mLoaded = true;
	}

	@SuppressLint("InflateParams")
	public void generateEditView()
	{
		mEditView = LayoutInflater.from(getContext()).inflate(R.layout.attach_temp, null, false);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(EDIT_SIDE, EDIT_SIDE);

		mEditView.setLayoutParams(params);

		mProgressBar = createProgressBar((ProgressBar) mEditView.findViewById(R.id.progress), 0x40ffffff);

		mPreview = (RelativeLayout) mEditView.findViewById(R.id.wrapper);
		mOverlay = (ImageView) mEditView.findViewById(R.id.overlay);
		mErrorView = (TextView) mEditView.findViewById(R.id.error);

		// Runs after mPreview is found, because subclasses add their preview views to this
		// container.
		generateEditPreview(mPreview);

		View deleteBtn = mEditView.findViewById(R.id.delete);

		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				removeEditView();
			}
		});
		// Tapping the error view starts the whole upload again, including the upload-URL request.
		mErrorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				upload();
			}
		});
	}

	// Cancels any running upload request, then asks the owner to remove the tile; without a
	// listener only the cancel happens.
	public void removeEditView()
	{
		if(mLoadingTag != null)
			ApiQuery.cancelRequestsByTAG(mLoadingTag, true);
		if(mOnRemoveEditViewListener != null)
			mOnRemoveEditViewListener.onRemoveEditView(mEditView);
	}

	// Drops both cached views so the next getEditView or getMainView builds fresh ones; the widget
	// fields keep pointing at the old tile until then.
	public void clear()
	{
		mEditView = null;
		mMainView = null;
	}

	// Hook for subclasses to add a preview to the tile; the base class adds nothing.
	protected void generateEditPreview(RelativeLayout wrapper) {}

	// Prepares a bar for percent progress with circular drawables for both modes and hides it
	// until setProgressToBar shows it.
	public static ProgressBar createProgressBar(ProgressBar bar, int mainColor)
	{
		bar.setMax(100);
		bar.setProgress(0);
		bar.setIndeterminate(false);

		bar.setProgressDrawable(new CircularProgressDrawable(mainColor));
		bar.setIndeterminateDrawable(new CircularProgressDrawable(mainColor));

		bar.setVisibility(View.INVISIBLE);

		return bar;
	}

	// A non-null context replaces the stored one; a null context keeps the last one, or
	// getContext's fallbacks. The view is built once and reused.
	public View getMainView(Context context)
	{
		if(context != null)
			mContext = context;
		if(mMainView == null)
		{
			mMainView = generateMainView();
		}
		return mMainView;
	}

	protected View generateMainView()
	{
		return new View(getContext());
	}

	public void setOnRemoveEditViewListener(OnRemoveEditView listener)
	{
		mOnRemoveEditViewListener = listener;
	}

	// Reads the integer "type" key first to choose the subclass, then applies the whole JSON to
	// it; a missing or non-integer type throws JSONException.
	public static AttachModel create(JSONObject json) throws JSONException
	{
		AttachModel model;
		model = create(json.getInt(Contract.TYPE));
		model.setAttributes(json);
		return model;
	}

	public static AttachModel create(String typeString)
	{
		return create(getAttachType(typeString));
	}

	// Codes 7, 5, 6 and 25 get their subclasses; every other code, including 82 and 9, gets a base
	// AttachModel.
	public static AttachModel create(int type)
	{
		AttachModel model;
		switch (type)
		{
			case TYPE_PICTURE:
				model = new PictureAttachModel();
				break;
			case TYPE_FILE:
				model = new FileAttachModel();
				break;
			case TYPE_MUSIC:
				model = new MusicAttachModel();
				break;
			case TYPE_VIDEO:
				model = new VideoAttachModel();
				break;
			default:
				model = new AttachModel();
				break;
		}

		// Only the base class reads mType back through getType, so create(82) gives a model whose
		// getType is 82.
		model.setType(type);
		return model;
	}

	protected int getConstructor()
	{
		return TYPE_FILE;
	}

	// Sends the file to the given URL and stores the request tag for cancellation. The uploader's
	// callbacks update the tile, the flags and the listeners; an exception thrown while starting
	// the upload removes the tile and reports the failure.
	private void _doUpload(final File _file, String url)
	{
		try
		{
			ApiParams uploadParams = new ApiParams();
			uploadParams.put(PCHAT, 1);
			mLoadingTag = Uploader.uploadTempFile(_file, url, uploadParams, mDirId, new Uploader.OnTempFileUploaded() {
				@Override
				public void onTempFileUploaded(JSONObject result) {
					// setUploaded runs before the reply is copied in, and listeners are told only
					// after mLoading is cleared, so they see a finished model.
					setUploaded();
					setAttributes(result);
					mLoading = false;
					fireOnUploaded();
				}

				@Override
				public void onProgress(int current, int max) {
					setProgress(current, max);

					fireOnProgress(current, max);
				}

				@Override
				public void onFailure(final LoadException e) {
					mLoading = false;
					mLoadError = true;

					SpacesApp.getInstance().getHandler().post(new Runnable()
					{
						@Override
						public void run()
						{
							// A repeatable failure leaves the tile in place and shows the error
							// view, which can be tapped to retry; any other failure removes the
							// tile.
							if(e.isRepeatable())
							{
								mErrorView.setVisibility(View.VISIBLE);
								mProgressBar.setVisibility(View.GONE);
							}
							else
							{
								removeEditView();
							}
						}
					});

					fireOnFailed(e);
				}
			});
		}
		catch (Exception e)
		{
			onError();
			fireOnFailed(e);
		}
	}

	// Starts the two-step upload and returns true once the upload-URL request is sent, not when
	// the file has arrived. It returns false when there is no local file, when the type is
	// TYPE_EXTERNAL_VIDEO, or when building the request throws.
	public boolean upload()
	{
		final File file = getLoadFile();
		if(file == null)
			return false;

		// This matches only a base AttachModel created with code 82, because the subclasses return
		// fixed codes from getType.
		if(getType() == TYPE_EXTERNAL_VIDEO)
			return false;

		// The edit tile's widgets must already exist here. setLoadFile creates them;
		// readFromParcel sets mLoadFile without creating them.
		mOverlay.setVisibility(View.VISIBLE);
		mErrorView.setVisibility(View.GONE);

		try {
			mLoading = true;
			mProgressBar.setVisibility(View.VISIBLE);
			ApiParams params = new ApiParams();
			params.put("method", "getUploadInfo");
			// getUploadType tells the server what kind of media is coming, so it can answer with a
			// URL for that kind.
			params.put("Type", getUploadType());
			ApiQuery.post(ApiQuery.getAction("neoapi/files"), params).onSuccess(new ApiQuery.ApiResponseHandler() {
				@Override
				public void handle(int status, JSONObject response) {
					final String url;
					try {
						// A reply without a "url" string counts as a failure: the tile is removed
						// and listeners get the JSONException.
						url = response.getString("url");
						_doUpload(file, url);

					} catch (JSONException e) {
						onError();
						fireOnFailed(e);
					}
				}
			}).onFailure(new ApiQuery.ApiResponseHandler() {
				@Override
				public void handle(int status, JSONObject response) {
					mLoading = false;
					onError();
					fireOnFailed(new Exception("getUploadInfo status " + status));
				}
			}).execute();
		}
		catch (Exception e)
		{
			onError();
			fireOnFailed(e);
			return false;
		}

		return true;
	}

	// Asks the owner to remove the tile without cancelling any request.
	public void onError()
	{
		if(mOnRemoveEditViewListener != null)
		{
			mOnRemoveEditViewListener.onRemoveEditView(mEditView);
		}
	}

	protected int getUploadType()
	{
		return TYPE_FILE;
	}

	public String getUriPrefix()
	{
		return "";
	}

	public File getLoadFile()
	{
		return mLoadFile;
	}

	public void setLoadFile(File loadFile)
	{
		mLoadFile = loadFile;

		if(loadFile == null)
			return;

		getEditView();
	}

	public void setPreview() {}

	public boolean isLoading()
	{
		return mLoading;
	}

	public boolean isLoaded()
	{
		return mLoaded;
	}

	public Context getContext()
	{
		// Picks the first one available: the stored context, then the current activity, then the
		// application object.
		return mContext == null? SpacesApp.getInstance().getCurrentActivity() == null? SpacesApp.getInstance(): SpacesApp.getInstance().getCurrentActivity(): mContext;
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

	public boolean isLoadError()
	{
		return mLoadError;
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

	public Uri getPreviewUri() {
		return mPreviewUri;
	}

	public void setPreviewUri(Uri previewUri) {
		// Only a change to a different non-null URI refreshes the preview. Assigning null, the
		// same object or an equal URI just stores the value.
		if(mPreviewUri == previewUri || previewUri == null || previewUri.equals(mPreviewUri))
			mPreviewUri = previewUri;
		else
		{
			mPreviewUri = previewUri;
			setPreview();
		}
	}

	public interface OnRemoveEditView
	{
		void onRemoveEditView(View view);
	}

	public MessageModel getMessage()
	{
		return mMessage;
	}

	public void setMessage(MessageModel mMessage)
	{
		this.mMessage = mMessage;
	}

	// Ignores a listener already registered, compared by identity. While scanning it drops entries
	// whose listener was collected, stopping at the first match.
	public void addUploadListener(UploadListener listener)
	{
		boolean contains = false;
		for (Iterator<WeakReference<UploadListener>> iterator = mUploadListeners.iterator(); iterator.hasNext(); )
		{
			WeakReference<UploadListener> el = iterator.next();
			UploadListener candidate = el.get();
			if(candidate == null)
				iterator.remove();
			else if(listener == candidate)
			{
				contains = true;
				break;
			}
		}

		if(!contains)
		{
			mUploadListeners.add(new WeakReference<>(listener));
		}
	}

	// Calls each live listener in order of registration and removes dead entries along the way.
	private void fireOnUploaded()
	{
		for (Iterator<WeakReference<UploadListener>> iterator = mUploadListeners.iterator(); iterator.hasNext(); )
		{
			WeakReference<UploadListener> el = iterator.next();
			UploadListener candidate = el.get();
			if(candidate == null)
				iterator.remove();
			else
				candidate.onUploaded(this);
		}
	}

	private void fireOnProgress(int progress, int max)
	{
		for (Iterator<WeakReference<UploadListener>> iterator = mUploadListeners.iterator(); iterator.hasNext(); )
		{
			WeakReference<UploadListener> el = iterator.next();
			UploadListener candidate = el.get();
			if(candidate == null)
				iterator.remove();
			else
				candidate.onProgress(this, progress, max);
		}
	}

	private void fireOnFailed(Exception e)
	{
		for (Iterator<WeakReference<UploadListener>> iterator = mUploadListeners.iterator(); iterator.hasNext(); )
		{
			WeakReference<UploadListener> el = iterator.next();
			UploadListener candidate = el.get();
			if(candidate == null)
				iterator.remove();
			else
				candidate.onFailed(this, e);
		}
	}

	public int getDirId()
	{
		return mDirId;
	}

	public void setDirId(int dirId)
	{
		mDirId = dirId;
	}

	public void cancelUpload()
	{
		if(mLoadingTag != null)
			ApiQuery.cancelRequestsByTAG(mLoadingTag, true);
	}

	@Override
	public int hashCode()
	{
		int hash = getType() * 77;
		if(getOuterId() > 0)
			hash *= getOuterId();
		else
		{
			if(getLoadFile() != null)
				hash *= getLoadFile().getPath().hashCode();
			if(getPreviewUri() != null)
				hash *= getPreviewUri().toString().hashCode();
		}

		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;

		AttachModel other = (AttachModel) obj;

		if(mName == null && other.mName != null || mName != null && other.mName == null)
			return false;

		return hashCode() == obj.hashCode() && (mName == null && other.mName == null || mName.equals(other.mName));
	}

	// Converts "h:m:s" / "m:s" / "s" into seconds; on a malformed part returns what was summed so far
	public static int normalizeDuration(String t)
	{
		if(TextUtils.isEmpty(t))
			return 0;

		String [] parts = t.split(":");

		int result = 0;
		int degree = 0;
		try
		{
			// Works from the last part, multiplying by 60 per step: "1:02:03" gives 3 + 2 * 60 + 1
			// * 3600 = 3723, and "1:x:03" stops at the bad part and gives 3.
			for (int i = parts.length - 1; i >= 0; i--, degree++)
			{
				result = (int) (result + Integer.valueOf(parts[i]) * Math.pow(60, degree));
			}
		}
		catch (Exception ignored) {}

		return result;
	}

	@Override
	public AttachModel clone()
	{
		try
		{
			return (AttachModel) super.clone();
		} catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

	// JSON key names for the base attachment fields.
	public static class Contract extends BaseModel.Contract
	{
		public static final String ID = "id";
		public static final String TYPE = "type";
		public static final String NAME = "name";
		public static final String LINK = "link";
		public static final String RATIO = "ratio";
		public static final String DIR_ID = "dirId";
		public static final String MESSAGE = "message";
		public static final String STRING_TYPE = "attachType";
	}

	// Callbacks for upload progress and outcome, registered with addUploadListener.
	public interface UploadListener
	{
		void onUploaded(AttachModel model);
		void onFailed(AttachModel model, Exception e);
		void onProgress(AttachModel model, int current, int max);
	}

	// Generic file attachment, which may carry a picture thumbnail taken from the server's
	// "preview" object.
	public static class FileAttachModel extends AttachModel
	{
		@ModelField(json = "icon")
		private String mIcon;

		private TextView mPreviewText;
		private PictureModel mPicture;

		@Override
		public FileAttachModel pack(AbstractSerializedData data, int constructor)
		{
			super.pack(data, constructor);
			data.writeString(mIcon);
			if(mPicture != null)
			{
				data.writeBool(true);

				mPicture.pack(data);
			}
			else
			{
				data.writeBool(false);
			}

			return this;
		}

		@Override
		public FileAttachModel unpack(AbstractSerializedData data, boolean readName, boolean readData)
		{
			super.unpack(data, readName, readData);
			mIcon = data.readString(readData);
			if(data.readBool(readData))
				mPicture = new PictureModel().unpack(data, true, readData);

			return this;
		}

		@Override
		protected void generateEditPreview(RelativeLayout wrapper)
		{
			super.generateEditPreview(wrapper);
			mPreviewText = new TextView(getContext());
			mPreviewText.setGravity(Gravity.CENTER);
			mPreviewText.setEllipsize(TextUtils.TruncateAt.MARQUEE);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mPreviewText.setLayoutParams(params);

			wrapper.addView(mPreviewText);

			setPreview();
		}

		@Override
		public void setPreview()
		{
			super.setPreview();

			if(mPreviewText == null)
				return;

			String s = new String();

			if(getLoadFile() != null)
			{
				s = getLoadFile().getName();
				try {
					// Turns a URL-encoded file name into readable text, for example "my%20doc.pdf"
					// into "my doc.pdf"; a malformed escape keeps the raw name.
					s = URLDecoder.decode(s, "UTF-8");
				} catch (UnsupportedEncodingException ignored) {
				} catch (IllegalArgumentException ignored) {}
			} else if(getPreviewUri() != null) {
				// Takes the part of the URI string after its last slash as the displayed name.
				s = new File(getPreviewUri().toString()).getName();
			}

			mPreviewText.setText(s);
		}

		@Override
		public FileAttachModel setAttributes(JSONObject data)
		{
			super.setAttributes(data);

			try {
				if(data.has("preview") && !data.isNull("preview") && data.get("preview") instanceof JSONObject)
				{
					JSONObject pictureJson = data.getJSONObject("preview");
					if(pictureJson.has("URL")) {
						data.put("fullLink", pictureJson.get("URL"));
					}

					mPicture = new PictureModel(data);
				}
			} catch (JSONException e) {}

			return this;
		}

		@Override
		protected View generateMainView()
		{
			if(mPicture != null)
			{
				PictureView view = new PictureView(getContext(), mPicture);
				view.setList(new ArrayList<>(Collections.singletonList(mPicture)));
				view.setSquared(true);
				view.setIsThumb(true);
				LinearLayout wrapper = createFileView(getContext(), getLink(), getName(), false);

				wrapper.addView(view, 0, new LinearLayout.LayoutParams(Toolkit.dp(64.0f), Toolkit.dp(64.0f)));

				return wrapper;
			}
			else
			{
				return createFileView(getContext(), getLink(), getName(), true);
			}
		}

		/**
		 * Builds a row with an optional 32dp document icon and the name in white, filling the
		 * remaining width. A tap asks for confirmation in the current activity and does nothing
		 * when there is none.
		 */
		public static LinearLayout createFileView(Context context, final String link, final String name, boolean addIcon) {
			LinearLayout wrapper = new LinearLayout(context);
			wrapper.setId(MAIN_VIEW);
			wrapper.setGravity(Gravity.CENTER_VERTICAL);
			wrapper.setBackgroundResource(R.drawable.file_attachment_bg);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1;
			params.leftMargin = Toolkit.dp(4.0f);

			TextView text = new TextView(context);
			text.setTextColor(0xffffffff);
			text.setText(name);

			if (addIcon) {
				ImageView imageView = new ImageView(context);
				imageView.setId(R.id.image);
				imageView.setImageResource(R.drawable.ic_action_document);
				wrapper.addView(imageView, new LinearLayout.LayoutParams(Toolkit.dp(32.0f), Toolkit.dp(32.0f)));
			}

			wrapper.addView(text, params);
			wrapper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final AppCompatActivity activity = SpacesApp.getInstance().getCurrentActivity();
					if (activity == null) {
						return;
					}
					String yes = SpacesApp.getInstance().getString(R.string.sure_download_file, name);

					new AlertDialog.Builder(activity)
							.setTitle(R.string.file)
							.setMessage(yes)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@TargetApi(Build.VERSION_CODES.HONEYCOMB)
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// Only AppActivity instances start the download; it runs
									// through the storage-permission check with request code 2.
									if (activity instanceof AppActivity) {
										PermissionUtils.doWithPermissionCheck((PermissionProcessingActivity) activity, 2,
												Collections.singletonList("android.permission.WRITE_EXTERNAL_STORAGE"),
												new DownloadCommand(activity, Uri.parse(link)));
									}
								}
							})
							.setNegativeButton(android.R.string.no, null)
							.create()
							.show();
				}
			});

			return wrapper;
		}

		public String getIcon()
		{
			return mIcon;
		}

		public void setIcon(String mIcon)
		{
			this.mIcon = mIcon;
		}

		@Override
		protected int getConstructor()
		{
			return TYPE_FILE;
		}

		@Override
		protected int getUploadType() {
			return TYPE_FILE;
		}

		@Override
		public String getUriPrefix() {
			return URI_FILES;
		}

		@Override
		public boolean equals(Object obj) {
			if(!super.equals(obj))
				return false;

			FileAttachModel other = (FileAttachModel) obj;

			return other.mPicture == null ? mPicture == null : other.mPicture.equals(mPicture);
		}

		/**
		 * Always reports TYPE_FILE, whatever setType stored.
		 */
		@Override
		public int getType() {
			return TYPE_FILE;
		}

		public class Contract extends AttachModel.Contract
		{
			public static final String ICON = "icon";
		}
	}

	// Audio attachment whose main view is an audio player tied to a MusicModel.
	public static class MusicAttachModel extends AttachModel
	{
		@ModelField
		private MusicModel mAudio;

		private TextView mPreviewText;

		@Override
		public MusicAttachModel pack(AbstractSerializedData data, int constructor)
		{
			super.pack(data, constructor);

			mAudio.pack(data);

			return this;
		}

		@Override
		public MusicAttachModel unpack(AbstractSerializedData data, boolean readName, boolean readData)
		{
			super.unpack(data, readName, readData);

			mAudio = new MusicModel().unpack(data, true, readData);

			return this;
		}

		@Override
		public MusicAttachModel setAttributes(JSONObject data)
		{
			super.setAttributes(data);

			mAudio = new MusicModel(data);
			if(AudioService.getInstance() != null && AudioService.getInstance().returnIfHas(mAudio) == null)
				mAudio = null;

			return this;
		}

		@Override
		protected void generateEditPreview(RelativeLayout wrapper)
		{
			super.generateEditPreview(wrapper);
			mPreviewText = new TextView(getContext());
			mPreviewText.setGravity(Gravity.CENTER);
			mPreviewText.setEllipsize(TextUtils.TruncateAt.MARQUEE);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mPreviewText.setLayoutParams(params);

			wrapper.addView(mPreviewText);

			setPreview();
		}

		@Override
		public void setPreview()
		{
			super.setPreview();

			if(mPreviewText == null)
				return;

			String s = new String();

			if(getLoadFile() != null)
			{
				s = getLoadFile().getName();
				try {
					s = URLDecoder.decode(s, "UTF-8");
				} catch (UnsupportedEncodingException ignored) {
				} catch (IllegalArgumentException ignored) {}
			} else if(getPreviewUri() != null) {
				s = new File(getPreviewUri().toString()).getName();
			}

			mPreviewText.setText(s);
		}

		@Override
		protected View generateMainView()
		{
			if(mAudio == null)
			{
				mAudio = new MusicModel(getAttributes());
			}
			AudioPlayerView apv = new AudioPlayerView(getContext());

			if(AudioService.getInstance() != null && AudioService.getInstance().returnIfHas(mAudio) == null)
				mAudio = null;
			if(mAudio == null)
				mAudio = new MusicModel(getAttributes());

			mAudio.setView(apv);
			apv.setAudio(mAudio);
			return apv;
		}

		/**
		 * Does nothing while no audio model is present.
		 */
		public void setAttachmentsWrapper(AttachmentsWrapper wrapper) {
			if (mAudio != null) {
				mAudio.setAttachmentsWrapper(wrapper);
			}
		}

		public MusicModel getAudio()
		{
			return mAudio;
		}

		@Override
		protected int getConstructor()
		{
			return TYPE_MUSIC;
		}

		@Override
		protected int getUploadType() {
			return TYPE_MUSIC;
		}

		@Override
		public String getUriPrefix() {
			return URI_MUSIC;
		}

		@Override
		public int getType() {
			return TYPE_MUSIC;
		}

		public class Contract extends AttachModel.Contract
		{
			public static final String AUDIO = "audio";
		}
	}

	// Picture attachment whose main view can page through every picture in its attachments
	// wrapper.
	public static class PictureAttachModel extends AttachModel
	{
		@ModelField
		private PictureModel mPicture;
		private AttachmentsWrapper mAttachmentsWrapper;
		private ImageView mPreviewImage;

		@Override
		public PictureAttachModel pack(AbstractSerializedData data, int constructor)
		{
			super.pack(data, constructor);
			mPicture.pack(data);

			return this;
		}

		@Override
		public PictureAttachModel unpack(AbstractSerializedData data, boolean readName, boolean readData)
		{
			super.unpack(data, readName, readData);
			mPicture = new PictureModel().unpack(data, true, readData);

			return this;
		}

		@Override
		public PictureAttachModel setAttributes(JSONObject data)
		{
			super.setAttributes(data);
			try {
				JSONObject previewJson = data.getJSONObject("preview");
				if(previewJson.has("URL") && !data.has("fullLink"))
					data.put("fullLink", previewJson.get("URL"));
			} catch (JSONException ignored) {}

			mPicture = new PictureModel(data);

			return this;
		}

		@Override
		protected void generateEditPreview(RelativeLayout wrapper)
		{
			super.generateEditPreview(wrapper);
			mPreviewImage = new ImageView(getContext());
			mPreviewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(EDIT_SIDE, EDIT_SIDE);
			mPreviewImage.setLayoutParams(params);

			wrapper.addView(mPreviewImage);
			mPreviewImage.requestLayout();

			setPreview();
		}

		@Override
		public void setPreview()
		{
			super.setPreview();

			if(mPreviewImage == null)
				return;

			ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String s, View view) {

				}

				@Override
				public void onLoadingFailed(String s, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String s, View view, Bitmap bitmap) {
					// The ratio is set only while it is still the default 1, so a ratio from the
					// server is kept; a 1200x800 image gives 1.5.
					if(mRatio == 1 && bitmap.getHeight() > 0)
							mRatio = (double) bitmap.getWidth() / (double) bitmap.getHeight();

					SpacesApp.getInstance().getImageLoader().displayImage(s, mPreviewImage);
				}

				@Override
				public void onLoadingCancelled(String s, View view) {

				}
			};

			if(getLoadFile() != null)
			{
				SpacesApp.getInstance().getImageLoader().loadImage(Uri.fromFile(getLoadFile()).toString(), imageLoadingListener);
			} else if(getPreviewUri() != null) {
				SpacesApp.getInstance().getImageLoader().displayImage(getPreviewUri().toString(), mPreviewImage);
			}
		}

		@Override
		protected View generateMainView()
		{
			if(mPicture == null)
			{
				mPicture = new PictureModel(getAttributes());
			}
			mPicture.setRatio(mRatio);
			PictureView view = new PictureView(getContext(), mPicture);

			ArrayList<PictureModel> lst = new ArrayList<>();

			if(mAttachmentsWrapper == null)
			{
				lst.add(mPicture);
			}
			else
			{
				// The index counts only picture attachments: for a list [file, picture A, this
				// picture] the position is 1.
				int i = 0;
				for (AttachModel el : mAttachmentsWrapper.getList())
				{
					if(el instanceof PictureAttachModel)
					{
						lst.add(((PictureAttachModel) el).mPicture);
						if(this == el)
							view.setPositionInList(i);
						i ++;
					}
				}
			}

			view.setList(lst);

			if (getType() == TYPE_FILE)
			{
				view.setSquared(true);
				LinearLayout wrapper = FileAttachModel.createFileView(getContext(), mPicture.getFullLink(), getName(), false);

				wrapper.addView(view, 0, new LinearLayout.LayoutParams(Toolkit.dp(64.0f), Toolkit.dp(64.0f)));

				return wrapper;
			}

			return view;
		}

		@Override
		protected int getConstructor()
		{
			return TYPE_PICTURE;
		}

		public void setAttachmentsWrapper(AttachmentsWrapper wrapper)
		{
			mAttachmentsWrapper = wrapper;
		}

		@Override
		protected int getUploadType() {
			return TYPE_PICTURE;
		}

		@Override
		public String getUriPrefix() {
			return URI_PICTURES;
		}

		@Override
		public int getType() {
			return TYPE_PICTURE;
		}

		public class Contract extends AttachModel.Contract
		{
			public static final String PICTURE = "picture";
		}
	}

	// Video attachment that shows a VideoAttachmentView with a fixed 16:9 ratio.
	public static class VideoAttachModel extends AttachModel
	{
		@ModelField
		private VideoModel mVideo;

		private ImageView mPreviewImage;

		@Override
		public VideoAttachModel pack(AbstractSerializedData data, int constructor)
		{
			super.pack(data, constructor);
			mVideo.pack(data);

			return this;
		}

		@Override
		public VideoAttachModel unpack(AbstractSerializedData data, boolean readName, boolean readData)
		{
			super.unpack(data, readName, readData);
			mVideo = new VideoModel().unpack(data, true, readData);

			return this;
		}

		@Override
		public VideoAttachModel setAttributes(JSONObject data)
		{
			super.setAttributes(data);

			mVideo = new VideoModel(data);

			return this;
		}

		@Override
		protected void generateEditPreview(RelativeLayout wrapper)
		{
			super.generateEditPreview(wrapper);
			mPreviewImage = new ImageView(getContext());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mPreviewImage.setLayoutParams(params);

			wrapper.addView(mPreviewImage);

			setPreview();
		}

		@Override
		public void setPreview()
		{
			super.setPreview();

			if(mPreviewImage == null)
				return;

			// Builds a micro thumbnail from the local file on the calling thread. mRatio is
			// updated from it for pack, but getRatio here ignores it.
			if(getLoadFile() != null)
			{
				Bitmap bmp = ThumbnailUtils.createVideoThumbnail(getLoadFile().getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
				if(bmp != null)
				{
					mPreviewImage.setImageBitmap(bmp);
					if(bmp.getHeight() > 0)
						mRatio = (double) bmp.getWidth() / (double) bmp.getHeight();
				}
			} else if(getPreviewUri() != null) {
				SpacesApp.getInstance().getImageLoader().displayImage(getPreviewUri().toString(), mPreviewImage);
			}
		}

		@Override
		protected View generateMainView()
		{
			if(mVideo == null)
			{
				mVideo = new VideoModel(getAttributes());
			}

			// The view is built with the application context, not getContext().
			VideoAttachmentView view = new VideoAttachmentView(SpacesApp.getInstance(), getRatio());

			view.setVideo(mVideo);

			if(getType() == TYPE_FILE)
			{
				view.setSquared(true);
				LinearLayout wrapper = FileAttachModel.createFileView(getContext(), mVideo.getTitle(), getName(), false);

				wrapper.addView(view, 0, new LinearLayout.LayoutParams(Toolkit.dp(64.0f), Toolkit.dp(64.0f)));

				return wrapper;
			}

			return view;
		}

		@Override
		protected int getConstructor()
		{
			return TYPE_VIDEO;
		}

		/**
		 * Always 1920/1080, about 1.78, whatever mRatio holds.
		 */
		@Override
		public double getRatio()
		{
			return 1920d / 1080d;
		}

		@Override
		protected int getUploadType() {
			return TYPE_VIDEO;
		}

		@Override
		public String getUriPrefix() {
			return URI_VIDEO;
		}

		@Override
		public int getType()
		{
			return TYPE_VIDEO;
		}

		public class Contract extends AttachModel.Contract
		{
			public static final String VIDEO = "video";
		}
	}

	// Video hosted elsewhere. It reports the plain video codes for getConstructor, getUploadType
	// and getType, and shows its ExternalVideoModel in a VideoAttachmentView.
	public static class ExternalVideoAttachModel extends AttachModel
	{
		@ModelField
		private ExternalVideoModel mExternalVideo;

		private ImageView mPreviewImage;

		@Override
		public ExternalVideoAttachModel pack(AbstractSerializedData data, int constructor)
		{
			super.pack(data, constructor);

			mExternalVideo.pack(data);

			return this;
		}

		@Override
		public ExternalVideoAttachModel unpack(AbstractSerializedData data, boolean readName, boolean readData)
		{
			super.unpack(data, readName, readData);

			mExternalVideo = new ExternalVideoModel().unpack(data, true, readData);

			return this;
		}

		@Override
		public ExternalVideoAttachModel setAttributes(JSONObject data)
		{
			super.setAttributes(data);

			mExternalVideo = new ExternalVideoModel(data);

			return this;
		}

		@Override
		protected void generateEditPreview(RelativeLayout wrapper)
		{
			super.generateEditPreview(wrapper);

			mPreviewImage = new ImageView(getContext());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mPreviewImage.setLayoutParams(params);

			wrapper.addView(mPreviewImage);

			setPreview();
		}

		@Override
		public void setPreview()
		{
			super.setPreview();

			if(mPreviewImage == null)
				return;

			// Same local-thumbnail logic as VideoAttachModel; the ratio it stores is not used by
			// getRatio.
			if(getLoadFile() != null)
			{
				Bitmap bmp = ThumbnailUtils.createVideoThumbnail(getLoadFile().getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
				if(bmp != null)
				{
					mPreviewImage.setImageBitmap(bmp);
					if(bmp.getHeight() > 0)
						mRatio = (double) bmp.getWidth() / (double) bmp.getHeight();
				}
			} else if(getPreviewUri() != null) {
				SpacesApp.getInstance().getImageLoader().displayImage(getPreviewUri().toString(), mPreviewImage);
			}
		}

		@Override
		protected View generateMainView()
		{
			// Builds the external video model from the attributes on first use, so setAttributes
			// does not have to run first.
			if(mExternalVideo == null)
			{
				mExternalVideo = new ExternalVideoModel(getAttributes());
			}

			VideoAttachmentView view = new VideoAttachmentView(SpacesApp.getInstance(), getRatio());

			view.setExternalVideo(mExternalVideo);

			if(getType() == TYPE_FILE)
			{
				view.setSquared(true);
				LinearLayout wrapper = FileAttachModel.createFileView(getContext(), mExternalVideo.getTitle(), getName(), false);

				wrapper.addView(view, 0, new LinearLayout.LayoutParams(Toolkit.dp(64.0f), Toolkit.dp(64.0f)));

				return wrapper;
			}

			return view;
		}

		@Override
		protected int getConstructor()
		{
			return TYPE_VIDEO;
		}

		@Override
		public double getRatio()
		{
			return 1920d / 1080d;
		}

		@Override
		protected int getUploadType() {
			return TYPE_VIDEO;
		}

		@Override
		public String getUriPrefix() {
			return URI_VIDEO;
		}

		@Override
		public int getType()
		{
			return TYPE_VIDEO;
		}

		public class Contract extends AttachModel.Contract
		{
			public static final String VIDEO = "video";
		}
	}
}
