/*
 * Lists on-device files and media for the local picker and hands each listing to the caller's
 * listener before getMedia returns. A request is keyed by type plus folder path or album id; a
 * kept listing is reused, otherwise one is built from the file system (type 5) or from MediaStore
 * queries (other types) and then kept. Every listing is a list of folder and file models; folder
 * and album listings start with a ".." back entry. The kept listings live in one shared map
 * guarded by its own monitor, and flushImages empties it.
 */
package com.mt.app.spaces.controllers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;

import com.mt.app.spaces.Files.BaseFilePickModel;
import com.mt.app.spaces.Files.FileDirPickModel;
import com.mt.app.spaces.Files.FilePickModel;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.classes.AsyncResult;
import com.mt.app.spaces.exceptions.LoadException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * On-device media for the local picker. Type 5 lists the file system by folder path; types 7
 * (images), 25 (video) and 6 (audio) list MediaStore albums (dir id -1) or one album's items.
 * Results go to the listener before getMedia returns, and listings are kept until flushImages.
 */
public class LocalImagesController {
    /**
     * Only these three types are named; any other type, video's 25 included, takes the video
     * branches in deliver, getAlbums, getAlbumItems and getContentUri.
     */
    private static final byte TYPE_FILES = 5;
    private static final byte TYPE_AUDIO = 6;
    private static final byte TYPE_IMAGES = 7;

    private static LocalImagesController sInstance;

    /**
     * Keys look like "5:/some/path", "5:null" for the storage roots, or "7:-1" for the image
     * albums. Guarded by its own monitor.
     */
    private final HashMap<String, ArrayList<BaseFilePickModel>> mCache = new HashMap<>();

    private LocalImagesController() {
    }

    /**
     * Synchronized so that concurrent first callers share one instance and one cache.
     */
    public static synchronized LocalImagesController getInstance() {
        if (sInstance == null) {
            sInstance = new LocalImagesController();
        }
        return sInstance;
    }

    /**
     * Folders and files of the folder at rootUrl, or the storage roots when it is null.
     */
    public void getMedia(byte type, String rootUrl, Controller.OnDataLoadedListener<ArrayList<? extends BaseModel>> listener) {
        deliver(type, rootUrl, -1, listener);
    }

    /**
     * Albums when dirId is -1, else the items of the album with that id.
     */
    public void getMedia(byte type, int dirId, Controller.OnDataLoadedListener<ArrayList<? extends BaseModel>> listener) {
        deliver(type, null, dirId, listener);
    }

    /**
     * Drops the kept listings, so the next request reads the storage again.
     */
    public void flushImages() {
        synchronized (mCache) {
            mCache.clear();
        }
    }

    /**
     * Runs on the caller's thread: storage and MediaStore are read there, and the listener is
     * called before return.
     */
    private void deliver(byte type, String rootUrl, int dirId, Controller.OnDataLoadedListener<ArrayList<? extends BaseModel>> listener) {
        final String key = type + ":" + (type == TYPE_FILES ? rootUrl : Integer.toString(dirId));
        final AsyncResult<ArrayList<? extends BaseModel>> result = new AsyncResult<>();
        try {
            ArrayList<BaseFilePickModel> items;
            // The lock covers only the map access and not the load, so two calls with the same key
            // can both load, and the later put wins.
            synchronized (mCache) {
                items = mCache.get(key);
            }
            // A failed load throws before the put, so errors are never kept and the next request
            // tries again.
            if (items == null) {
                if (type == TYPE_FILES) {
                    items = rootUrl == null ? getStorageRoots() : getFolder(new File(rootUrl));
                } else {
                    items = dirId == -1 ? getAlbums(type) : getAlbumItems(type, dirId);
                }
                synchronized (mCache) {
                    // The same list object is handed out on every later hit, so a listener that
                    // changes it changes the kept listing too.
                    mCache.put(key, items);
                }
            }
            result.setData(items);
            // The count includes the back entry: a folder with three visible children gives 4.
            result.setObject(items.size());
        } catch (RuntimeException e) {
            // e.g. no permission to read the storage
            result.setData(new ArrayList<BaseFilePickModel>());
            // The listener always gets an empty list plus the wrapped error, never null data.
            result.setException(new LoadException(e));
        }
        listener.onDataLoaded(result);
    }

    private ArrayList<BaseFilePickModel> getStorageRoots() {
        LinkedHashSet<File> roots = new LinkedHashSet<>();
        // The primary storage is listed first; the set keeps insertion order and drops a path that
        // is reached twice.
        roots.add(Environment.getExternalStorageDirectory());
        // Other volumes, from their app folders <root>/Android/data/<package>/files
        for (File dir : ContextCompat.getExternalFilesDirs(getContext(), null)) {
            // Entries of this array can be null for a volume that is not mounted.
            if (dir != null) {
                int i = dir.getAbsolutePath().indexOf("/Android/data/");
                // Cuts at the marker to get the volume root:
                // "/storage/sdcard1/Android/data/app/files" gives "/storage/sdcard1". A marker at
                // index 0 leaves no root and is skipped.
                if (i > 0) {
                    roots.add(new File(dir.getAbsolutePath().substring(0, i)));
                }
            }
        }
        ArrayList<BaseFilePickModel> items = new ArrayList<>();
        for (File root : roots) {
            // Roots that are gone or unreadable are left out rather than shown as empty.
            if (root.isDirectory() && root.canRead()) {
                FileDirPickModel dir = newDir(pathId(root), BaseFilePickModel.TYPE_FILE_DIR, root.getName(), root.getAbsolutePath(), countChildren(root));
                dir.setSubTitle(root.getAbsolutePath());
                items.add(dir);
            }
        }
        return items;
    }

    /**
     * The back entry, then the folders, then the files, each by name. Hidden ones are left out.
     */
    private ArrayList<BaseFilePickModel> getFolder(File folder) {
        ArrayList<BaseFilePickModel> items = new ArrayList<>();
        items.add(newBackEntry(BaseFilePickModel.TYPE_FILE_DIR));
        File[] children = folder.listFiles();
        // listFiles returns null when the path is not a readable folder, so only the back entry is
        // shown.
        if (children == null) {
            return items;
        }
        // Sorting once before the split keeps both the folder part and the file part in name
        // order, ignoring case.
        Arrays.sort(children, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });
        ArrayList<BaseFilePickModel> files = new ArrayList<>();
        for (File child : children) {
            if (child.isHidden()) {
                continue;
            }
            if (child.isDirectory()) {
                items.add(newDir(pathId(child), BaseFilePickModel.TYPE_FILE_DIR, child.getName(), child.getAbsolutePath(), countChildren(child)));
            } else {
                files.add(newFile(pathId(child), BaseFilePickModel.TYPE_FILE, child.getName(), Uri.fromFile(child), child.length()));
            }
        }
        // Files were held back so that they come after all the folders.
        items.addAll(files);
        return items;
    }

    /**
     * Images and video are grouped by bucket (their folder), newest first, with the newest item as
     * the cover; audio is grouped by album.
     */
    private ArrayList<BaseFilePickModel> getAlbums(byte type) {
        ArrayList<BaseFilePickModel> items = new ArrayList<>();
        ContentResolver resolver = getContext().getContentResolver();
        if (type == TYPE_AUDIO) {
            Cursor cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{BaseColumns._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.NUMBER_OF_SONGS},
                    null, null, MediaStore.Audio.Albums.ALBUM);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // Id is the album's _ID, later passed back as dirId; the count comes from
                        // the album's song count.
                        items.add(newDir(cursor.getInt(0), BaseFilePickModel.TYPE_MUSIC_DIR, cursor.getString(1), "", cursor.getInt(2)));
                    }
                } finally {
                    cursor.close();
                }
            }
            return items;
        }

        Uri uri = getContentUri(type);
        LinkedHashMap<Integer, FileDirPickModel> buckets = new LinkedHashMap<>();
        Cursor cursor = resolver.query(uri,
                new String[]{BaseColumns._ID, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME},
                null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    FileDirPickModel dir = buckets.get(cursor.getInt(1));
                    if (dir == null) {
                        dir = newDir(cursor.getInt(1), type == TYPE_IMAGES ? BaseFilePickModel.TYPE_PICTURE_DIR : BaseFilePickModel.TYPE_VIDEO_DIR, cursor.getString(2), "", 0);
                        FilePickModel cover = new FilePickModel();
                        cover.setPreviewUrl(ContentUris.withAppendedId(uri, cursor.getLong(0)).toString());
                        dir.setCover(cover);
                        buckets.put(cursor.getInt(1), dir);
                    }
                    // Each row adds one, so a bucket with three rows ends at 3; the count starts
                    // from the 0 given to newDir.
                    dir.setCount(dir.getCount() + 1);
                }
            } finally {
                cursor.close();
            }
        }
        items.addAll(buckets.values());
        return items;
    }

    /**
     * The back entry, then the album's items, newest first (audio by title), with content Uris.
     */
    private ArrayList<BaseFilePickModel> getAlbumItems(byte type, int dirId) {
        ArrayList<BaseFilePickModel> items = new ArrayList<>();
        Uri uri = getContentUri(type);
        int dirType;
        int itemType;
        String selection;
        String order;
        if (type == TYPE_AUDIO) {
            dirType = BaseFilePickModel.TYPE_MUSIC_DIR;
            itemType = BaseFilePickModel.TYPE_MUSIC;
            selection = MediaStore.Audio.AudioColumns.ALBUM_ID + "=?";
            order = MediaStore.Audio.AudioColumns.TITLE;
        } else {
            dirType = type == TYPE_IMAGES ? BaseFilePickModel.TYPE_PICTURE_DIR : BaseFilePickModel.TYPE_VIDEO_DIR;
            itemType = type == TYPE_IMAGES ? BaseFilePickModel.TYPE_PICTURE : BaseFilePickModel.TYPE_VIDEO;
            selection = MediaStore.Images.ImageColumns.BUCKET_ID + "=?";
            order = MediaStore.MediaColumns.DATE_ADDED + " DESC";
        }
        items.add(newBackEntry(dirType));
        Cursor cursor = getContext().getContentResolver().query(uri,
                new String[]{BaseColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE},
                selection, new String[]{Integer.toString(dirId)}, order);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // A null display name becomes "" so that newFile can split it.
                    String name = cursor.getString(1);
                    items.add(newFile(cursor.getInt(0), itemType, name == null ? "" : name,
                            ContentUris.withAppendedId(uri, cursor.getLong(0)), cursor.getLong(2)));
                }
            } finally {
                cursor.close();
            }
        }
        return items;
    }

    private static Uri getContentUri(byte type) {
        switch (type) {
            case TYPE_IMAGES:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case TYPE_AUDIO:
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            default:
                // Video, and any type not named above.
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
    }

    /**
     * Id -1 with an empty url: the picker leaves the screen when it is tapped.
     */
    private static FileDirPickModel newBackEntry(int type) {
        return newDir(-1, type, "..", "", 0);
    }

    private static FileDirPickModel newDir(int id, int type, String name, String url, int count) {
        FileDirPickModel dir = new FileDirPickModel();
        dir.setOuterId(id);
        dir.setType(type);
        dir.setName(name);
        dir.setUrl(url);
        dir.setCount(count);
        return dir;
    }

    /**
     * Name and extension are split at the last dot. The url and the local Uri are the file's
     * Uri, also the preview for pictures and video.
     */
    private static FilePickModel newFile(int id, int type, String fileName, Uri uri, long size) {
        FilePickModel file = new FilePickModel();
        file.setOuterId(id);
        file.setType(type);
        int dot = fileName.lastIndexOf('.');
        // A dot at index 0 does not count, so ".nomedia" keeps its whole name with an empty
        // extension; "a.tar.gz" gives name "a.tar" and extension "gz".
        file.setName(dot > 0 ? fileName.substring(0, dot) : fileName);
        file.setExt(dot > 0 ? fileName.substring(dot + 1) : "");
        // Weight is a short readable size text, formatted with the app context's locale.
        file.setWeight(Formatter.formatShortFileSize(getContext(), size));
        file.setUrl(uri.toString());
        file.setLocalUri(uri);
        if (type == BaseFilePickModel.TYPE_PICTURE || type == BaseFilePickModel.TYPE_VIDEO) {
            file.setPreviewUrl(uri.toString());
        }
        return file;
    }

    /**
     * A stable id from the path that is never -1, the back entry's id.
     */
    private static int pathId(File file) {
        // Masking the sign bit maps the hash to 0..Integer.MAX_VALUE: a hash of -5 becomes
        // 2147483643. Two different paths can still share an id.
        return file.getAbsolutePath().hashCode() & 0x7fffffff;
    }

    /**
     * Hidden (dot) entries are not counted, as they are not listed.
     */
    private static int countChildren(File dir) {
        int count = 0;
        // list returns null for an unreadable folder, which counts as 0.
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                if (!name.startsWith(".")) count++;
            }
        }
        return count;
    }

    private static Context getContext() {
        // The application context, so the static helpers need no caller context.
        return SpacesApp.getInstance();
    }
}
