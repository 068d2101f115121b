/*
 * Lets a screen attach pictures, videos, audio and other files, and turns each activity result
 * into AttachModel objects. A file can be picked on the device, captured with a camera app or
 * chosen among files already on the server through MediaPickerFragment. A menu click opens a
 * dialog of sources. Each choice launches an activity for result under a distinct request code,
 * and device and camera choices pass a runtime permission check first. Camera launches store their
 * target file in mAttachmentUri and every menu click stores the directory in mDirId, which
 * parseAttachment and uploadAttachment read when the result returns, so the host has to forward
 * its activity and permission results to this object. Device files are uploaded through
 * AttachModel, while uploadTempFile posts one file straight to a URL with a signed query.
 */
package com.mt.app.spaces.classes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Attach.AttachModel;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.Files.FilePickModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.WrapActivity;
import com.mt.app.spaces.base.Command;
import com.mt.app.spaces.exceptions.FileSizeLimitException;
import com.mt.app.spaces.exceptions.LoadException;
import com.mt.app.spaces.fragments.LocalMediaPickerFragment;
import com.mt.app.spaces.fragments.MediaPickerFragment;
import com.mt.app.spaces.interfaces.PermissionProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import static com.mt.app.spaces.classes.PermissionUtils.doWithPermissionCheck;

/**
 * Keeps one attach session per host screen: its mutable fields carry state from the moment a
 * picker or camera is launched until the host hands the result back.
 */
@SuppressWarnings("UnusedDeclaration")
@SuppressLint("StaticFieldLeak")
public class Uploader implements PermissionProcessor {
    /**
     * Request codes passed to startActivityForResult. parseAttachment and uploadAttachment switch
     * on them, so each value has to stay distinct from the others and from the host's own codes.
     */
    public static final int ACTION_GET_PICTURE = 1000;
    private static final int ACTION_GET_FILE = 1002;
    private static final int ACTION_TAKE_PICTURE = 1001;
    private static final int ACTION_TAKE_VIDEO = 1003;
    private static final int ACTION_GET_VIDEO = 1004;
    private static final int ACTION_GET_AUDIO = 1005;
    private static final int ACTION_GET_SPACES_PICTURE = 1006;
    private static final int ACTION_GET_SPACES_FILE = 1007;
    private static final int ACTION_GET_SPACES_VIDEO = 1008;
    private static final int ACTION_GET_SPACES_AUDIO = 1009;

    /**
     * Source bit flags for onMenuItemClick, combined with |. LOCAL | CAPTURE | SPACES is 7 and
     * offers all three sources.
     */
    public static final int LOCAL = 1;

    public static final int CAPTURE = 2;
    public static final int SPACES = 4;
    public static final int HASH = 999;

    /**
     * Computed in int as 209,715,200, which fits before widening to long. The same limit is also
     * sent to pickers as EXTRA_SIZE_LIMIT.
     */
    public static final long MAX_FILE_SIZE = 200 * 1024 * 1024; // 200 Mb

    /**
     * Negative directory ids: uploadTempFile sends Ss=1 or Att=1 for these instead of a dir
     * number, and getFromSpacesIntent leaves out the id extra for them.
     */
    public static final int DIR_SS = -1;
    public static final int DIR_ATT = -2;

    private static ExecutorService threadPool = Executors.newSingleThreadExecutor();

    /**
     * Directory from the last onMenuItemClick. uploadAttachment applies it to device files later,
     * so a second menu click before the first result arrives changes where both uploads go.
     */
    private int mDirId = DIR_SS;

    /**
     * Selection limit sent as the limit extra to both picker fragments. It is 10 unless set by the
     * three-argument constructor or by setLimit.
     */
    private int mLimit;

    private Uri mAttachmentUri;

    /**
     * The fragment is preferred for launching activities so that results return to it. The context
     * builds dialogs and strings, and it acts as the launcher only when the fragment is null and
     * it is an AppCompatActivity; with neither, launches do nothing.
     */
    private Context mContext;
    private Fragment mFragment;

    /**
     * Commands waiting for a permission answer, keyed by request code. Every check here uses code
     * 1, so a newer pending command replaces an older one.
     */
    private SparseArray<Command> commandsForGranted = new SparseArray<>();

    public Uploader(Context context, Fragment fragment) {
        this(context, fragment, 10);
    }

    public Uploader(Context context, Fragment fragment, int limit) {
        this.mContext = context;
        this.mFragment = fragment;
        this.mLimit = limit;
    }

    /**
     * Without an explicit directory, uploads target DIR_SS.
     */
    public boolean onMenuItemClick(MenuItem item) {
        return onMenuItemClick(item.getItemId(), DIR_SS);
    }

    public boolean onMenuItemClick(MenuItem item, int dirId) {
        return onMenuItemClick(item.getItemId(), dirId);
    }

    public boolean onMenuItemClick(int menuId, int dirId) {
        return onMenuItemClick(menuId, dirId, LOCAL | CAPTURE | SPACES);
    }

    /**
     * Returns true for the four attach menu ids once the dialog is shown; the actual launch waits
     * until the user taps a row. Any other id returns false so the caller can handle it, though
     * mDirId is still overwritten.
     */
    public boolean onMenuItemClick(int menuId, final int dirId, int flags) {
        mDirId = dirId;

        // Maps a dialog row index to its source flag, because picture rows are added
        // conditionally. With flags LOCAL | SPACES = 5 the rows are device and server, so which =
        // 1 maps to SPACES.
        final List<Integer> itemIdToMode = new ArrayList<>(3);

        switch (menuId) {
            case R.id.picture: {
                List<CharSequence> titles = new ArrayList<>(3);

                // Only the picture dialog filters rows by flags. The video, file and audio dialogs
                // always show their fixed rows.
                if ((flags & LOCAL) != 0) {
                    titles.add(getString(R.string.choose_from_device));
                    itemIdToMode.add(LOCAL);
                }

                if ((flags & CAPTURE) != 0) {
                    titles.add(getString(R.string.take_photo));
                    itemIdToMode.add(CAPTURE);
                }

                if ((flags & SPACES) != 0) {
                    titles.add(getString(R.string.photo_spaces));
                    itemIdToMode.add(SPACES);
                }

                // With flags of 0 the array is empty and the dialog offers no rows.
                CharSequence[] items = new CharSequence[titles.size()];
                titles.toArray(items);

                new AlertDialog.Builder(mContext)
                        .setIcon(R.drawable.ic_action_device_access_camera_light)
                        .setTitle(R.string.photo)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @SuppressWarnings("deprecation")
                            @SuppressLint("NewApi")
                            public void onClick(DialogInterface dialog, int which) {
                                // Switches on the mapped flag rather than the row index, so rows
                                // left out of the dialog shift nothing.
                                switch (itemIdToMode.get(which)) {
                                    case LOCAL:
                                        // Device picking needs READ_EXTERNAL_STORAGE. The launch
                                        // is wrapped in a Command, and this uploader is handed
                                        // over as the PermissionProcessor;
                                        // onRequestPermissionsResult runs any command stored under
                                        // code 1 once the permission is granted.
                                        doWithPermissionCheck(mFragment, 1, Collections.singletonList(Manifest.permission.READ_EXTERNAL_STORAGE), Uploader.this, new Command() {
                                            @Override
                                            public void execute() {
                                                // Opens the in-app device picker with picture type
                                                // 7. Its result comes back under ACTION_GET_PICTURE.
                                                getFromLocalSpacesIntent(ACTION_GET_PICTURE, 7);
                                            }
                                        });
                                        break;
                                    case CAPTURE:
                                        doWithPermissionCheck(mFragment, 1, Collections.singletonList(Manifest.permission.CAMERA), Uploader.this, new Command() {
                                            @Override
                                            public void execute() {
                                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                try {
                                                    // If createImageFile returns null or throws, no
                                                    // camera is launched and mAttachmentUri keeps its
                                                    // previous value.
                                                    File path = Toolkit.createImageFile();
                                                    if (path != null){
                                                        // The file URI is kept for parseAttachment. The
                                                        // camera instead receives a FileProvider content URI
                                                        // for the same file, under the package name plus
                                                        // .provider authority, with read access granted by
                                                        // the flag below.
                                                        mAttachmentUri = Uri.fromFile(path);
                                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", path));
                                                        takePictureIntent.addFlags((Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP));

                                                        if (mFragment != null) {
                                                            mFragment.startActivityForResult(takePictureIntent, ACTION_TAKE_PICTURE);
                                                        } else if (mContext instanceof AppCompatActivity) {
                                                            ((AppCompatActivity) mContext).startActivityForResult(takePictureIntent, ACTION_TAKE_PICTURE);
                                                        }
                                                    }

                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        break;
                                    case SPACES:
                                        // Server picking skips the permission check. It opens
                                        // MediaPickerFragment with type 7 and the directory from
                                        // this click.
                                        getFromSpacesIntent(ACTION_GET_SPACES_PICTURE, 7, dirId);
                                        break;
                                }
                            }
                        }).create().show();
                return true;
            }
            case R.id.video: {
                CharSequence[] items = new CharSequence[]{
                        getString(R.string.choose_from_device),
                        getString(R.string.take_video),
                        getString(R.string.video_spaces)
                };
                // The rows are fixed, so the mapping follows their order: row 0 is device, 1 is
                // camera, 2 is server.
                itemIdToMode.add(LOCAL);
                itemIdToMode.add(CAPTURE);
                itemIdToMode.add(SPACES);

                new AlertDialog.Builder(mContext)
                        .setIcon(R.drawable.ic_video_dark)
                        .setTitle(R.string.video)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @SuppressWarnings("deprecation")
                            @SuppressLint("NewApi")
                            public void onClick(DialogInterface dialog, int which) {
                                switch (itemIdToMode.get(which)) {
                                    case LOCAL:
                                        doWithPermissionCheck(mFragment, 1, Collections.singletonList(Manifest.permission.READ_EXTERNAL_STORAGE), Uploader.this, new Command() {
                                            @Override
                                            public void execute() {
                                                Intent intent = new Intent();
                                                intent.setType("video/*");
                                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_FILE_SIZE);

                                                Intent newIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                                                try {
                                                    // The camera entry's file is prepared up front and
                                                    // stored in mAttachmentUri. If the user picks
                                                    // existing content instead, the data Intent is read,
                                                    // and parseAttachment still clears the stored URI.
                                                    File path = Toolkit.createVideoFile();
                                                    if (path != null){
                                                        // The output file is set only above API 16. On older
                                                        // versions the camera entry gets no EXTRA_OUTPUT,
                                                        // while mAttachmentUri still points at the prepared
                                                        // file.
                                                        if (android.os.Build.VERSION.SDK_INT > 16) {
                                                            newIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(path));
                                                        }
                                                        newIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_FILE_SIZE);
                                                        mAttachmentUri = Uri.fromFile(path);
                                                    }
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }

                                                // If file creation failed, the chooser still lists
                                                // the camera entry, only without the output and size
                                                // extras.
                                                Intent chooserIntent = Intent.createChooser(intent, "");
                                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{newIntent});

                                                if (mFragment != null) {
                                                    mFragment.startActivityForResult(chooserIntent, ACTION_GET_VIDEO);
                                                } else if (mContext instanceof AppCompatActivity) {
                                                    ((AppCompatActivity) mContext).startActivityForResult(chooserIntent, ACTION_GET_VIDEO);
                                                }
                                            }
                                        });
                                        break;
                                    case CAPTURE:
                                        doWithPermissionCheck(mFragment, 1, Collections.singletonList(Manifest.permission.CAMERA), Uploader.this, new Command() {
                                            @Override
                                            public void execute() {
                                                // Follows the same flow as photo capture, adds the
                                                // size limit, and returns its result under
                                                // ACTION_TAKE_VIDEO.
                                                Intent takePictureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                                                try {
                                                    File path = Toolkit.createVideoFile();
                                                    if (path != null){
                                                        mAttachmentUri = Uri.fromFile(path);
                                                        takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_FILE_SIZE);
                                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", path));
                                                        takePictureIntent.addFlags((Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP));

                                                        if (mFragment != null) {
                                                            mFragment.startActivityForResult(takePictureIntent, ACTION_TAKE_VIDEO);
                                                        } else if (mContext instanceof AppCompatActivity) {
                                                            ((AppCompatActivity) mContext).startActivityForResult(takePictureIntent, ACTION_TAKE_VIDEO);
                                                        }
                                                    }
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        break;
                                    case SPACES:
                                        // Type 25 is the same code parseAttachment uses for video
                                        // attachments.
                                        getFromSpacesIntent(ACTION_GET_SPACES_VIDEO, 25, dirId);
                                        break;
                                }
                            }
                        }).create().show();
                return true;
            }
            case R.id.file: {
                CharSequence[] items = new CharSequence[]{
                        getString(R.string.choose_from_device),
                        getString(R.string.files_spaces)
                };
                itemIdToMode.add(LOCAL);
                itemIdToMode.add(SPACES);

                new AlertDialog.Builder(mContext)
                        .setIcon(R.drawable.ic_document_dark)
                        .setTitle(R.string.file)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @SuppressWarnings("deprecation")
                            @SuppressLint("NewApi")
                            public void onClick(DialogInterface dialog, int which) {
                                switch (itemIdToMode.get(which)) {
                                    case LOCAL:
                                        doWithPermissionCheck(mFragment, 1, Collections.singletonList(Manifest.permission.READ_EXTERNAL_STORAGE), Uploader.this, new Command() {
                                            @Override
                                            public void execute() {
                                                // Uses the in-app device picker with type 5, the
                                                // same code parseAttachment gives to files.
                                                getFromLocalSpacesIntent(ACTION_GET_FILE, 5);
                                            }
                                        });
                                        break;
                                    case SPACES:
                                        getFromSpacesIntent(ACTION_GET_SPACES_FILE, 5, dirId);
                                        break;
                                }
                            }
                        }).create().show();
                return true;
            }
            case R.id.audio: {
                CharSequence[] items = new CharSequence[]{
                        getString(R.string.choose_from_device),
                        getString(R.string.music_spaces)
                };
                itemIdToMode.add(LOCAL);
                itemIdToMode.add(SPACES);

                new AlertDialog.Builder(mContext)
                        .setIcon(R.drawable.ic_audio_dark)
                        .setTitle(R.string.music)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @SuppressWarnings("deprecation")
                            @SuppressLint("NewApi")
                            public void onClick(DialogInterface dialog, int which) {
                                switch (itemIdToMode.get(which)) {
                                    case LOCAL:
                                        doWithPermissionCheck(mFragment, 1, Collections.singletonList(Manifest.permission.READ_EXTERNAL_STORAGE), Uploader.this, new Command() {
                                            @Override
                                            public void execute() {
                                                // Only audio/mpeg content is offered, and through
                                                // the system chooser rather than the in-app picker.
                                                // The result comes back under ACTION_GET_AUDIO.
                                                Intent intent = new Intent();
                                                intent.setType("audio/mpeg");
                                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_FILE_SIZE);
                                                Intent chooserIntent = Intent.createChooser(intent, "");
                                                if (mFragment != null) {
                                                    mFragment.startActivityForResult(chooserIntent, ACTION_GET_AUDIO);
                                                } else if (mContext instanceof AppCompatActivity) {
                                                    ((AppCompatActivity) mContext).startActivityForResult(chooserIntent, ACTION_GET_AUDIO);
                                                }
                                            }
                                        });
                                        break;
                                    case SPACES:
                                        getFromSpacesIntent(ACTION_GET_SPACES_AUDIO, 6, dirId);
                                        break;
                                }
                            }
                        }).create().show();
                return true;
            }
        }

        return false;
    }

    private CharSequence getString(int resourceId) {
        return mContext.getString(resourceId);
    }

    /**
     * Launches WrapActivity, naming by class which fragment it should host; picker options travel
     * inside the extra_bundle Bundle. The returned Intent has already been launched, and callers
     * here ignore it.
     */
    private Intent getFromSpacesIntent(int request, int type, int dirId) {
        Intent intent = new Intent(mContext, WrapActivity.class);
        intent.putExtra("fragment", MediaPickerFragment.class.getName());
        Bundle extras = new Bundle();
        extras.putBoolean("ret", true);
        intent.putExtra("action_bar_hidden", true);
        extras.putInt("type", type);
        // Only positive ids are sent, so DIR_SS (-1), DIR_ATT (-2) and 0 leave out the id extra.
        if (dirId > 0) {
            extras.putInt("id", dirId);
        }
        extras.putInt("limit", mLimit);

        intent.putExtra("extra_bundle", extras);

        if (mFragment != null) {
            mFragment.startActivityForResult(intent, request);
        } else if (mContext instanceof AppCompatActivity) {
            ((AppCompatActivity) mContext).startActivityForResult(intent, request);
        }

        return intent;
    }

    /**
     * Launches like getFromSpacesIntent but hosts LocalMediaPickerFragment and sends no directory
     * id; the directory is applied at upload time from mDirId.
     */
    private Intent getFromLocalSpacesIntent(int request, int type) {
        Intent intent = new Intent(mContext, WrapActivity.class);
        intent.putExtra("fragment", LocalMediaPickerFragment.class.getName());
        Bundle extras = new Bundle();
        extras.putBoolean("ret", true);
        extras.putBoolean("action_bar_hidden", true);
        extras.putInt("type", type);
        extras.putInt("limit", mLimit);

        intent.putExtra("extra_bundle", extras);

        if (mFragment != null) {
            mFragment.startActivityForResult(intent, request);
        } else if (mContext instanceof AppCompatActivity) {
            ((AppCompatActivity) mContext).startActivityForResult(intent, request);
        }

        return intent;
    }

    /**
     * Turns an activity result into attachments. The list holds the device items whose upload was
     * posted plus every server item. It is empty when the result only launched a further chooser,
     * when nothing resolved, or when the request code is not one of the ten ACTION_ codes.
     */
    @SuppressWarnings("unchecked")
    public List<AttachModel> parseAttachment(int requestCode, Intent data) {
        List<AttachModel> result = new ArrayList<>();

        try {
            // With no data and no prepared capture file there is nothing to read, so the user gets
            // a toast and an empty list comes back.
            if (data == null && mAttachmentUri == null) {
                SpacesApp.getInstance().showToast(R.string.illegal_attachment, 0);
                return result;
            }

            if (data != null && data.getBooleanExtra("action", false)) { // Opens some app where user can select files
                if (data.getIntExtra("type", 5) == 7) { // images are picked with a gallery app
                    // Type 7 opens an image gallery through ACTION_PICK under ACTION_GET_PICTURE.
                    // Any other type, including a missing one that defaults to 5, opens a generic
                    // content chooser under ACTION_GET_FILE. That later result re-enters this
                    // method.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");

                    Intent chooserIntent = Intent.createChooser(intent, null);

                    if (mFragment != null) {
                        mFragment.startActivityForResult(chooserIntent, ACTION_GET_PICTURE);
                    } else if (mContext instanceof AppCompatActivity) {
                        ((AppCompatActivity) mContext).startActivityForResult(chooserIntent, ACTION_GET_PICTURE);
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");

                    Intent chooserIntent = Intent.createChooser(intent, null);

                    if (mFragment != null) {
                        mFragment.startActivityForResult(chooserIntent, ACTION_GET_FILE);
                    } else if (mContext instanceof AppCompatActivity) {
                        ((AppCompatActivity) mContext).startActivityForResult(chooserIntent, ACTION_GET_FILE);
                    }
                }
                // Nothing is attached yet, and the finally block still clears mAttachmentUri.
                return result;
            }

            // A template chosen by type code is cloned for each picked item, so every attachment
            // gets its own ids, preview and ratio.
            AttachModel attach = null;

            switch (requestCode) {
                case ACTION_GET_PICTURE:    // local image request
                case ACTION_GET_SPACES_PICTURE: // spaces photo request
                case ACTION_TAKE_PICTURE:   // local image taken from main camera app
                    attach = AttachModel.create(7);
                    break;
                case ACTION_GET_FILE:       // local file request
                case ACTION_GET_SPACES_FILE:    // spaces file request
                    attach = AttachModel.create(5);
                    break;
                case ACTION_GET_VIDEO:      // local video request
                case ACTION_GET_SPACES_VIDEO:   // spaces video request
                case ACTION_TAKE_VIDEO:     // local video taken from camera app
                    attach = AttachModel.create(25);
                    break;
                case ACTION_GET_AUDIO:      // local audio request
                case ACTION_GET_SPACES_AUDIO:   // spaces audio request
                    attach = AttachModel.create(6);
                    break;
            }

            if (attach != null) {
                attach.setContext(mContext);

                switch (requestCode) {
                    case ACTION_GET_PICTURE:
                    case ACTION_GET_FILE:
                    case ACTION_GET_VIDEO:
                    case ACTION_GET_AUDIO:
                        if (data != null) {
                            // The in-app device picker returns FilePickModel entries in the list
                            // extra. Each URL is parsed and uploaded, and an item whose file
                            // cannot be resolved or found is dropped without notice.
                            List<FilePickModel> list = data.getParcelableArrayListExtra("list");
                            if (list != null) {
                                for (FilePickModel model : list) {
                                    AttachModel at = attach.clone();
                                    at.setOuterId(model.getOuterId());
                                    at.setPreviewUri(model.getPreviewUri());
                                    at.setRatio(model.getRatio());

                                    if (uploadAttachment(at, Uri.parse(model.getUrl()), requestCode)) {
                                        result.add(at);
                                    }
                                }
                            } else { // no picked list, use the single returned uri
                                Uri uri = data.getData();
                                // A system chooser returns one URI in getData, used both as the
                                // preview and as the upload source. A null URI makes
                                // uploadAttachment return false.
                                AttachModel at = attach.clone();
                                at.setPreviewUri(uri);
                                if (uploadAttachment(at, uri, requestCode)) {
                                    result.add(at);
                                }
                            }
                        } else if (requestCode == ACTION_GET_VIDEO) {
                            // The camera entry wrote to the file saved before launch.
                            if (uploadAttachment(attach, mAttachmentUri, requestCode)) {
                                result.add(attach);
                            }
                        }
                        break;
                    case ACTION_GET_SPACES_PICTURE:
                    case ACTION_GET_SPACES_FILE:
                    case ACTION_GET_SPACES_VIDEO:
                    case ACTION_GET_SPACES_AUDIO:
                        // Server items need a data Intent; without one nothing is added.
                        if (data != null) {
                            List<FilePickModel> list = data.getParcelableArrayListExtra("list");
                            for (FilePickModel model : list) {
                                AttachModel at = attach.clone();
                                at.setOuterId(model.getOuterId());
                                // These files already exist on the server, so they are marked
                                // uploaded and added without any file transfer.
                                at.setUploaded();
                                at.setPreviewUri(model.getPreviewUri());
                                at.setRatio(model.getRatio());
                                result.add(at);
                            }
                        }
                        break;
                    case ACTION_TAKE_VIDEO:
                    case ACTION_TAKE_PICTURE:
                        // A capture brings no data Intent, so the file prepared before launch is
                        // uploaded; uploadAttachment adds it only if that file exists.
                        if (uploadAttachment(attach, mAttachmentUri, requestCode)) {
                            result.add(attach);
                        }
                        break;
                }
            }
        } finally {
            // Runs on every exit, including the early returns, so a stored capture URI serves at
            // most one result.
            mAttachmentUri = null;
        }

        return result;
    }

    /**
     * Resolves a URI to a local File and, for device-side request codes, queues its upload. true
     * means the upload was posted, not that it finished. Server request codes, missing files and
     * unresolvable content URIs give false.
     */
    private boolean uploadAttachment(final AttachModel attach, Uri data, int requestCode) {
        if (data == null) {
            return false;
        }
        File file;

        if (ContentResolver.SCHEME_CONTENT.equals(data.getScheme())) {
            String path = Toolkit.getPathFromUri(data);
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            file = new File(path);
        } else {
            file = new File(data.getPath());
        }

        if (file.exists()) {
            switch (requestCode) {
                case ACTION_TAKE_VIDEO:
                case ACTION_TAKE_PICTURE:
                case ACTION_GET_FILE:
                case ACTION_GET_VIDEO:
                case ACTION_GET_PICTURE:
                case ACTION_GET_AUDIO: {
                    // The directory from the last menu click and the file are set before posting,
                    // so the queued upload sees both.
                    attach.setDirId(mDirId);
                    attach.setLoadFile(file);
                    // upload runs later on the app's handler, after this method and
                    // parseAttachment have returned.
                    SpacesApp.getInstance().getHandler().post(new Runnable() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void run() {
                            attach.upload();
                        }
                    });

                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Paired with setAttachmentUri so the pending capture target can be read and put back from
     * outside. parseAttachment needs it when a capture result arrives without data.
     */
    public Uri getAttachmentUri() {
        return mAttachmentUri;
    }

    public void setAttachmentUri(Uri uri) {
        mAttachmentUri = uri;
    }

    /**
     * Affects only pickers launched after this call, because the limit is copied into the launch
     * extras at that time.
     */
    public void setLimit(int limit) {
        mLimit = limit;
    }

    /*
        Uploads the file to the server right away;
        the callback gets the "data" object of the response
     */

    public static RequestHandle uploadTempFile(File file, String url, RequestParams params, final int type, final OnTempFileUploaded callback) throws FileNotFoundException, FileSizeLimitException {
        // The size check runs before any request is built, so an oversized file throws
        // FileSizeLimitException and nothing is sent.
        if (file.length() > MAX_FILE_SIZE) {
            throw new FileSizeLimitException(MAX_FILE_SIZE);
        }

        RequestParams getParams = new RequestParams();

        // Converts milliseconds to whole seconds; for example, 5,999 ms becomes ts "5".
        long timestamp = new Date().getTime() / 1000;
        String ts = Long.toString(timestamp);

        getParams.put("tm", ts);
        // The signature is Toolkit's CRC32 of ts, user id and host joined by dashes. It changes
        // every second and ties the request to the current user and host; with ts 5, user 42 and
        // host h the input is "5-42-h".
        String concat = ts + "-" + SpacesApp.getInstance().getUserModel().getOuterId() + "-" + Const.getHost();
        String hash = Toolkit.getCrc32(concat.getBytes());
        getParams.put("sig", hash);

        // Session and signature fields go into the query string through setGetParams, kept apart
        // from the multipart body.
        getParams.put("user_id", Integer.toString(SpacesApp.getInstance().getUserModel().getOuterId()));
        getParams.put("sid", SpacesApp.getInstance().getSid());
        getParams.put("json", 1);

        // A caller's RequestParams is filled in place with the file and flags, so the caller's
        // object carries these keys afterwards.
        if (params == null) {
            params = new RequestParams();
        }
        params.put("myFile", file);
        params.put("add", 1);
        params.put("file", 1);
        params.put("json", 1);

        // Sets the target folder. Any type of 0 or more is sent as dir, so type 12 gives dir=12.
        // DIR_SS sends Ss=1, DIR_ATT sends Att=1, and any other negative value sends no folder
        // field.
        if (type > -1) {
            params.put("dir", type);
        } else if (type == DIR_SS) {
            params.put("Ss", 1);
        } else if (type == DIR_ATT) {
            params.put("Att", 1);
        }

        com.mt.app.spaces.Api.ApiQuery query = ApiQuery.post(url, params);

        query.setGetParams(getParams)
                .onSuccess(new ApiQuery.ApiResponseHandler() {
                    @Override
                    public void handle(int statusCode, JSONObject response) {
                        try {
                            if (callback != null) {
                                // A response without a data object throws JSONException, which is
                                // only printed, so the callback gets neither success nor failure.
                                callback.onTempFileUploaded(response.getJSONObject("data"));
                            }
                        } catch (JSONException jsex) {
                            jsex.printStackTrace();
                        }
                    }
                })
                .onFailure(new ApiQuery.ApiResponseHandler() {
                    @Override
                    public void handle(int statusCode, JSONObject response) {
                        if (callback != null) {
                            // The failure callback receives a LoadException built from ApiQuery's
                            // code string for the response.
                            LoadException e = new LoadException(ApiQuery.getCodeString(response));
                            callback.onFailure(e);
                        }
                    }
                })
                .onProgress(new ApiQuery.ApiProgressHandler() {
                    @Override
                    public void handle(long bytesWritten, long totalSize) {
                        if (callback != null) {
                            // Byte counts are cast to int, which holds for bodies near
                            // MAX_FILE_SIZE, well below Integer.MAX_VALUE.
                            callback.onProgress((int) bytesWritten, (int) totalSize);
                        }
                    }
                })
                .execute();

        // The loopj handle lets the caller cancel the running upload.
        return query.getHandle();
    }

    /**
     * Shows the exception message in a dialog, using only the given context and none of the
     * uploader's state.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void alertError(Context context, Exception e) {
        TextView tv = new TextView(context);
        tv.setText(e.getMessage());
        // Selectable text, which lets the message be copied, needs API 11; older versions show
        // plain text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tv.setTextIsSelectable(true);
        }
        // Applies 8 dp of padding on every side, converted to pixels by Toolkit.dp.
        int dp8 = Toolkit.dp(8);
        tv.setPadding(dp8, dp8, dp8, dp8);

        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setView(tv).show();
    }

    /**
     * Stores the command to run after a permission grant until onRequestPermissionsResult arrives
     * with the same code.
     */
    @Override
    public void addCommandAfterGranted(Integer requestCode, Command command) {
        commandsForGranted.put(requestCode, command);
    }

    /**
     * Removes the command as it reads it, so each stored command runs at most once.
     */
    private Command getCommandAfterGranted(Integer requestCode) {
        Command command = commandsForGranted.get(requestCode);
        commandsForGranted.remove(requestCode);
        return command;
    }

    /**
     * The host has to forward its permission results here. The stored command is dropped whether
     * or not the permission is granted, and only the first grant result is checked, which fits the
     * single permission each request here asks for. An empty grantResults array also drops the
     * command without running it.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Command commandAfterGranted = getCommandAfterGranted(requestCode);
        if (commandAfterGranted != null && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                commandAfterGranted.execute();
            }
        }
    }

    /**
     * Callbacks for uploadTempFile: the data object of a successful response, a LoadException on
     * failure, and int byte counts while sending.
     */
    public interface OnTempFileUploaded {
        void onTempFileUploaded(JSONObject response);

        void onFailure(LoadException exception);

        void onProgress(int totalWritten, int totalSize);
    }
}
