/*
 * Static helpers for units and screen, the global progress dialog, site text, JSON, files, Uris
 * and time. Before SpacesApp exists, resources() hands back the system resources. The first call
 * made once the app exists registers a configuration callback and refreshes displaySize and
 * densityDpi, so every unit helper also keeps the screen fields current. Progress dialogs are
 * shown and hidden only inside runnables posted to the app's handler, and those runnables share
 * sProgressDialog. Site markup goes through Processor with either a fetching image handler or
 * NO_IMAGES. Attachments are found by a recursive walk of JSON, and new files get unique names
 * from a createNewFile loop.
 */
package com.mt.app.spaces.classes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Attach.AttachModel;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.html.Processor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers: units and screen, the global progress dialog, site text, JSON, files and time.
 * Unit helpers run in static initialisers too, before SpacesApp exists; they then use the system
 * resources.
 */
public final class Toolkit {
    /**
     * Used for the Russian date patterns and for the decimal symbols in formatFileSize, where the
     * separator is a comma, so 1.5 prints as "1,5".
     */
    private static final Locale RU = new Locale("ru");

    /**
     * Screen size in px, refreshed on every configuration change once the app exists.
     */
    public static Point displaySize = new Point();
    /**
     * Set by updateDisplay from the same metrics as displaySize, so it holds the system value
     * until the app's resources have been read.
     */
    public static float densityDpi;

    /**
     * Set to true before the callbacks are registered, so resources() registers them at most once
     * in the process.
     */
    private static boolean sCallbacksRegistered;
    /**
     * The dialog now on screen, or null. It is read and written only on the UI thread, through
     * posted runnables. It is set only after show() succeeds, so a dialog whose show threw is
     * never kept.
     */
    private static ProgressDialog sProgressDialog;

    /**
     * Hands out no drawables: images stay bare placeholder chars.
     */
    private static final Processor.ImageHandler NO_IMAGES = new Processor.ImageHandler() {
        // The listener is never called, so every image stays a plain placeholder character with no
        // drawable.
        @Override
        public void setOnGetDrawableListener(String url, Processor.ImageHandler.OnGetDrawableListener listener) {
        }
    };

    static {
        // Runs at class load, often before the app exists; displaySize then holds the system
        // metrics until resources() first finds SpacesApp.
        updateDisplay(resources());
    }

    /**
     * Only static members, so no instances.
     */
    private Toolkit() {
    }

    /**
     * An immutable key and value pair read from a SparseArray by iterateSparseArray; the
     * constructor is package-private, so code outside the package only receives these.
     */
    public static class SparseEntry<T> {
        private final int mKey;
        private final T mValue;

        SparseEntry(int key, T value) {
            mKey = key;
            mValue = value;
        }

        public int getKey() {
            return mKey;
        }

        public T getValue() {
            return mValue;
        }
    }

    /**
     * Callback for getSms, called once for each non-null message.
     */
    public interface OnSmsListener {
        void onSms(SmsMessage sms);
    }

    /**
     * With no app yet it registers nothing, so a later call tries again. The first call with the
     * app present registers the callbacks and refreshes the display at once, so displaySize is
     * current before any configuration change happens.
     */
    private static Resources resources() {
        SpacesApp app = SpacesApp.getInstance();
        if (app == null) {
            return Resources.getSystem();
        }
        if (!sCallbacksRegistered) {
            sCallbacksRegistered = true;
            app.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    // Reads the resources from SpacesApp again rather than capturing them, so the
                    // new configuration's metrics are used.
                    updateDisplay(SpacesApp.getInstance().getResources());
                }

                @Override
                public void onLowMemory() {
                }
            });
            updateDisplay(app.getResources());
        }
        return app.getResources();
    }

    /**
     * Changes the shared Point in place, so any code holding displaySize sees the new values.
     */
    private static void updateDisplay(Resources res) {
        DisplayMetrics metrics = res.getDisplayMetrics();
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
        densityDpi = metrics.densityDpi;
    }

    /* Units and layout */

    /**
     * dp to px, rounded up.
     */
    public static int dp(float value) {
        // Rounds up where dpToPx rounds to nearest: at density 2.625, 2dp is 5.25px, so dp gives 6
        // and dpToPx gives 5.
        return (int) Math.ceil(resources().getDisplayMetrics().density * value);
    }

    public static int dpToPx(float dp) {
        // For DIP, applyDimension multiplies by the display density.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources().getDisplayMetrics()));
    }

    public static int spToPx(float sp) {
        // For SP, applyDimension uses the scaled density, so the result follows the user's font
        // size setting.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources().getDisplayMetrics()));
    }

    /**
     * Scans every laid-out line and keeps the largest width. Starting from 0 means the result is
     * never negative.
     */
    public static float getMaxLineWidth(StaticLayout layout) {
        float max = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            max = Math.max(max, layout.getLineWidth(i));
        }
        return max;
    }

    public static boolean isTablet() {
        // The smallest screen width does not change with rotation, so the answer is the same in
        // both orientations.
        return resources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The shorter screen side, the same in both orientations.
     */
    public static int getMinTabletSide() {
        // Called only for its side effect: when the app exists, it makes sure displaySize has been
        // refreshed from the app's metrics.
        resources();
        return Math.min(displaySize.x, displaySize.y);
    }

    /* Progress dialog and keyboard */

    public static void showProgressDialog(int msgRes) {
        // When there is no current activity, the posted runnable only dismisses any dialog that is
        // showing.
        showProgressDialog(msgRes, SpacesApp.getInstance().getCurrentActivity());
    }

    /**
     * One modal dialog for the whole app; a new one replaces the one showing. Shown and hidden in
     * posting order on the UI thread, so a hide from a worker thread never overtakes its show.
     */
    public static void showProgressDialog(final int msgRes, final Context context) {
        // Always deferred to the handler, even from the UI thread, so shows and hides run in the
        // order they were posted.
        SpacesApp.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Dismissing first keeps at most one dialog open, and a call with a dead context
                // still removes the old one.
                dismissProgressDialog();
                // A finishing activity is skipped, so no dialog is attached to a window that is
                // going away.
                if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
                    return;
                }
                ProgressDialog dialog = new ProgressDialog(context);
                dialog.setMessage(context.getString(msgRes));
                dialog.setIndeterminate(true);
                // The back key cannot close it; only hideProgressDialog or the next show removes
                // it.
                dialog.setCancelable(false);
                // If show throws, the field stays null, as dismissProgressDialog left it.
                try {
                    dialog.show();
                    sProgressDialog = dialog;
                } catch (RuntimeException e) {
                    Log.e("ERROR", "Progress dialog: " + e.toString());
                }
            }
        });
    }

    public static void hideProgressDialog() {
        // Posted to the same handler as the show, so it cannot run before an earlier show.
        SpacesApp.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Runs only on the UI thread, from the posted runnables.
     */
    private static void dismissProgressDialog() {
        if (sProgressDialog != null) {
            try {
                if (sProgressDialog.isShowing()) {
                    sProgressDialog.dismiss();
                }
            } catch (RuntimeException e) {
                // The activity's window is already gone.
            }
            // Cleared after the try, so a dismiss that threw still drops the stale reference.
            sProgressDialog = null;
        }
    }

    public static void hideKeyboard(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /* Text */

    /**
     * Site markup to styled text. Touches no view, so it may run off the UI thread.
     */
    public static CharSequence processText(String html) {
        // Null gives an empty string, so callers can pass the result straight to a view.
        if (html == null) {
            return "";
        }
        return new Processor(html).getSpannable(new Processor.SimpleImageHandler(null));
    }

    /**
     * noSpec leaves images out: their places stay bare, nothing is fetched.
     */
    public static CharSequence processText(String html, boolean noSpec) {
        // With noSpec false, or with null markup, the one-argument version is used, so null still
        // gives "".
        if (!noSpec || html == null) {
            return processText(html);
        }
        return new Processor(html).getSpannable(NO_IMAGES);
    }

    /**
     * The text of site markup with images (emoji, pictures) dropped, e.g. for a notification.
     */
    public static CharSequence removeImageSpanObjects(String html) {
        if (html == null) {
            return "";
        }
        // Copied into a builder so that characters can be deleted.
        SpannableStringBuilder sb = new SpannableStringBuilder(new Processor(html).getSpannable(NO_IMAGES));
        for (int i = sb.length() - 1; i >= 0; i--) {
            if (sb.charAt(i) == '\uFFFC') {
                sb.delete(i, i + 1);
            }
        }
        return sb;
    }

    public static String ellipsis(String text, int max) {
        if (text == null) {
            return "";
        }
        // A longer text keeps max characters plus the ellipsis: "abcdef" with max 3 gives "abc…",
        // so the result is max+1 characters long. Text of exactly max characters is returned
        // unchanged, and max must not be negative when the text is longer.
        return text.length() > max ? text.substring(0, max) + "…" : text;
    }

    /**
     * Makes a site link absolute: "//host/x" gets the protocol, "/x" and "x" the current domain.
     * Links with a scheme are kept.
     */
    public static String linksReplace(String href) {
        if (href == null) {
            return "";
        }
        href = href.trim();
        // Falls back to Const.SPACES.DOMAIN while no current domain is set.
        String domain = Const.getDomain() == null ? Const.SPACES.DOMAIN : Const.getDomain();
        // Checked before the scheme test because "//host/x" parses with no scheme and would
        // otherwise be joined to the current domain.
        if (href.startsWith("//")) {
            return "http:" + href;
        }
        // Any scheme, such as https: or mailto:, keeps the link as given.
        if (Uri.parse(href).getScheme() != null) {
            return href;
        }
        // The leading slash is dropped before joining, so "/x" and "x" give the same result.
        return domain + (href.startsWith("/") ? href.substring(1) : href);
    }

    /**
     * One placeholder char carrying the emoji image from assets/emoji/, sized like the emoji in
     * message text. A missing image shows as a grey square.
     */
    public static Spanned stringFromImage(String emojiFileName) {
        // A single object replacement character, which carries the image span;
        // removeImageSpanObjects deletes exactly this character.
        SpannableString result = new SpannableString("\uFFFC");
        Resources res = resources();
        // Bounds are scaled by scaledDensity, so emoji follow the font size setting: a 32px asset
        // at 1.5 gets 48px bounds.
        float scaledDensity = res.getDisplayMetrics().scaledDensity;
        Drawable drawable = null;
        InputStream in = null;
        // A missing asset throws IOException and is logged; a file that cannot be decoded leaves
        // the bitmap null. In both cases the drawable stays null.
        try {
            in = SpacesApp.getInstance().getAssets().open("emoji/" + emojiFileName);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                drawable = new BitmapDrawable(res, bitmap);
                drawable.setBounds(0, 0, Math.round(bitmap.getWidth() * scaledDensity), Math.round(bitmap.getHeight() * scaledDensity));
            }
        } catch (IOException e) {
            Log.e("ERROR", "No emoji " + emojiFileName);
        } finally {
            // Closes the stream on every path; a null stream is ignored.
            closeQuietly(in);
        }
        // The grey fallback is dp(20) square, so a missing emoji still takes up space in the line.
        if (drawable == null) {
            drawable = new ColorDrawable(Color.LTGRAY);
            drawable.setBounds(0, 0, dp(20), dp(20));
        }
        // EXCLUSIVE_EXCLUSIVE keeps text typed next to the emoji from joining the span.
        result.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Russian plural: forms for 1, 2–4 and 5+ (21 takes the first, 12–14 the third).
     */
    public static String declination(int n, String[] forms) {
        // Taking the absolute value gives a negative count the same form as the positive one.
        n = Math.abs(n);
        // Worked cases: 1 and 21 take forms[0]; 11 fails the second test and falls to forms[2]; 22
        // takes forms[1]; 12 and 0 take forms[2]. The forms array needs at least three entries.
        if (n % 10 == 1 && n % 100 != 11) {
            return forms[0];
        }
        if (n % 10 >= 2 && n % 10 <= 4 && (n % 100 < 12 || n % 100 > 14)) {
            return forms[1];
        }
        return forms[2];
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour.
     */
    public static String secondsToString(long millis) {
        // Negative input is clamped to 0. For example, 3725000 ms is 3725 s, which gives h=1, m=2,
        // s=5 and "1:02:05", while 65000 ms gives "1:05". Minutes are padded only in the form with
        // hours. Locale.US keeps the digits ASCII.
        long seconds = Math.max(0, millis / 1000);
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    public static String formatFileSize(long bytes) {
        // Division stops at the last unit, so very large sizes stay in the fifth unit instead of
        // running past the array.
        String[] units = {"Б", "КБ", "МБ", "ГБ", "ТБ"};
        double value = bytes;
        int unit = 0;
        // 1023 gives "1023 Б", 1536 gives "1,5 КБ", and 2048 gives "2 КБ", because "0.#" keeps at
        // most one decimal and drops a trailing zero.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("0.#", new DecimalFormatSymbols(RU)).format(value) + " " + units[unit];
    }

    /**
     * Server time in seconds as "сегодня", "вчера" or a date, in local time, with " в HH:mm" when
     * withTime is set.
     */
    public static String normalizeDate(int unixSeconds, boolean withTime) {
        // The diff is local minus server time.
        long local = (unixSeconds + (long) SpacesApp.getInstance().getServerTimeDiff()) * 1000L;
        // local is in milliseconds. The sum is widened to long before multiplying by 1000, because
        // seconds times 1000 overflows int.
        Date date = new Date(local);
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        // day starts as now. If the date is not today, day is moved back one day for the yesterday
        // test; Calendar.add crosses a year boundary, so Dec 31 seen on Jan 1 is "вчера".
        Calendar day = Calendar.getInstance();
        String result;
        if (sameDay(then, day)) {
            result = "сегодня";
        } else {
            day.add(Calendar.DAY_OF_YEAR, -1);
            result = sameDay(then, day) ? "вчера" : new SimpleDateFormat("dd.MM.yyyy", RU).format(date);
        }
        if (withTime) {
            // 24-hour time, appended after whichever day label was chosen.
            result += " в " + new SimpleDateFormat("HH:mm", RU).format(date);
        }
        return result;
    }

    /**
     * Both calendars use the default time zone; comparing year and day-of-year covers the same
     * date in different years.
     */
    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /* JSON, collections, assets */

    /**
     * The objects of the array; other items are skipped.
     */
    public static ArrayList<JSONObject> iterateJSONArray(JSONArray array) {
        // Never null: a null array gives an empty list.
        ArrayList<JSONObject> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    result.add(object);
                }
            }
        }
        return result;
    }

    /**
     * Key/value pairs in key order. The iterator's remove() drops the current key from the array.
     */
    public static <T> Iterable<SparseEntry<T>> iterateSparseArray(final SparseArray<T> array) {
        // Each iterator() call gets a fresh cursor over the live array, not a copy.
        return new Iterable<SparseEntry<T>>() {
            @Override
            public Iterator<SparseEntry<T>> iterator() {
                return new Iterator<SparseEntry<T>>() {
                    private int mNext = 0;
                    private boolean mCanRemove = false;

                    @Override
                    public boolean hasNext() {
                        // Reads the size on every call, so removals made through remove() are
                        // seen.
                        return mNext < array.size();
                    }

                    @Override
                    public SparseEntry<T> next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        // The entry holds the key and value as they were at this call; later
                        // changes to the array do not alter it.
                        SparseEntry<T> entry = new SparseEntry<>(array.keyAt(mNext), array.valueAt(mNext));
                        mNext++;
                        mCanRemove = true;
                        return entry;
                    }

                    @Override
                    public void remove() {
                        // Allowed once per next(), as the Iterator contract requires; a second
                        // call throws.
                        if (!mCanRemove) {
                            throw new IllegalStateException();
                        }
                        mCanRemove = false;
                        // Steps back so that the element shifted into the removed slot is returned
                        // next. With keys [3,7,9], next() gives 3 and mNext becomes 1; remove()
                        // calls removeAt(0) and sets mNext to 0; the following next() gives 7.
                        array.removeAt(--mNext);
                    }
                };
            }
        };
    }

    /**
     * The asset parsed as UTF-8 JSON; an empty object when it is missing or malformed.
     */
    public static JSONObject loadJSONFromAsset(String name) {
        InputStream in = null;
        try {
            in = SpacesApp.getInstance().getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the whole asset into memory in 8 KB chunks.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoded as UTF-8 whatever the platform default is.
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Log.e("ERROR", "Asset " + name + ": " + e.toString());
            // An empty object instead of null, so callers can use opt methods without a null
            // check.
            return new JSONObject();
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * "a=1&b=2" (URL-encoded) to request params; a repeated key keeps its last value.
     */
    public static RequestParams paramsFromString(String query) {
        RequestParams params = new RequestParams();
        // Null or empty input gives empty params.
        if (TextUtils.isEmpty(query)) {
            return params;
        }
        for (String pair : query.split("&")) {
            // Skips the empty pieces left by "&&" or by a leading or trailing "&".
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // Splits at the first '=': "a=1=2" gives a="1=2", and "b" gives b with an empty value.
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                // URLDecoder also turns "+" into a space. put replaces an earlier value for the
                // same key.
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A malformed escape such as "%zz" throws IllegalArgumentException; the pair is
                // then kept raw, undecoded.
                params.put(key, value);
            }
        }
        return params;
    }

    /**
     * The attachment model for one attachment object, by its "type" (a file when absent).
     */
    public static AttachModel getAttachmentFromMail(JSONObject json) {
        if (json == null) {
            return null;
        }
        // A missing type means a file here, whereas collectAttachments treats a missing type as
        // not an attachment.
        int type = json.optInt(AttachModel.Contract.TYPE, AttachModel.TYPE_FILE);
        // TYPE_EXTERNAL_VIDEO is built directly as ExternalVideoAttachModel; every other type goes
        // through AttachModel.create.
        AttachModel model = type == AttachModel.TYPE_EXTERNAL_VIDEO
                ? new AttachModel.ExternalVideoAttachModel()
                : AttachModel.create(type);
        // The model reads the rest of its fields from the same object.
        model.setAttributes(json);
        return model;
    }

    /**
     * Appends the attachments of a message's attaches_widget, in document order. An attachment is
     * an object whose "type" is one of AttachModel's TYPE_ values; it may sit in any array or
     * object of the widget (e.g. {"attaches": [attachment, ...]}).
     */
    public static void getAttachmentsFromMail(JSONObject widget, List<AttachModel> out) {
        // Appends to out without clearing it, so repeated calls add up.
        collectAttachments(widget, out);
    }

    /**
     * Walks arrays in index order and objects through their keys; values that are neither arrays
     * nor objects are ignored.
     */
    private static void collectAttachments(Object node, List<AttachModel> out) {
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                collectAttachments(array.opt(i), out);
            }
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            // An object with an attachment type is taken whole and its children are not searched,
            // so nested data is not counted twice. The default of -1 makes an object without a
            // type a container.
            if (isAttachType(object.optInt(AttachModel.Contract.TYPE, -1))) {
                out.add(getAttachmentFromMail(object));
                return;
            }
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                collectAttachments(object.opt(keys.next()), out);
            }
        }
    }

    /**
     * Exactly the five attachment types; any other value, including -1, is not an attachment.
     */
    private static boolean isAttachType(int type) {
        return type == AttachModel.TYPE_FILE || type == AttachModel.TYPE_MUSIC || type == AttachModel.TYPE_PICTURE
                || type == AttachModel.TYPE_VIDEO || type == AttachModel.TYPE_EXTERNAL_VIDEO;
    }

    /* System and files */

    /**
     * Now on the server clock, in unix seconds.
     */
    public static int getServerTime() {
        // The stored difference is local minus server, so subtracting it converts the device clock
        // to the server clock, truncated to whole seconds.
        return (int) (System.currentTimeMillis() / 1000 - SpacesApp.getInstance().getServerTimeDiff());
    }

    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) SpacesApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // "text" is only the clip's label; the copied content is the text argument.
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    /**
     * Download path without DownloadManager: the link goes to the browser.
     */
    public static void downloadFile(Activity activity, String url) {
        try {
            // Any app that can view the Uri may handle it; if none exists, a toast is shown
            // instead of a crash.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            SpacesApp.getInstance().showToast("Ошибка скачивания", Toast.LENGTH_SHORT);
        }
    }

    /**
     * A new empty file in the app's external Pictures folder, which res/xml/provider_paths.xml
     * exports through the FileProvider; null without external storage.
     */
    public static File createImageFile() throws IOException {
        // Returns null from createMediaFile when the external files folder is unavailable or
        // cannot be created.
        return createMediaFile(Environment.DIRECTORY_PICTURES, "IMG_", ".jpg");
    }

    public static File createVideoFile() throws IOException {
        return createMediaFile(Environment.DIRECTORY_MOVIES, "VID_", ".mp4");
    }

    private static File createMediaFile(String dirType, String prefix, String ext) throws IOException {
        // getExternalFilesDir gives null when external storage is unavailable.
        File dir = SpacesApp.getInstance().getExternalFilesDir(dirType);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        // The stamp has one-second resolution, so two files made in the same second would clash
        // without the loop below.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, prefix + stamp + ext);
        // createNewFile returns false when the name exists, so the loop tries IMG_stamp_1.jpg,
        // IMG_stamp_2.jpg and so on; an IOException goes to the caller.
        for (int n = 1; !file.createNewFile(); n++) {
            file = new File(dir, prefix + stamp + "_" + n + ext);
        }
        return file;
    }

    /**
     * A new empty file in the public Downloads folder; "name (n).ext" when the name is taken.
     */
    public static File createDownloadFile(String name) throws IOException {
        // Unlike createMediaFile, a folder that cannot be created throws instead of returning
        // null.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        if (TextUtils.isEmpty(name)) {
            name = "download";
        }
        // Replacing '/' keeps the name from pointing into a subfolder.
        name = name.replace('/', '_');
        // Requiring dot > 0 means a leading dot is not an extension: "report.pdf" retries as
        // "report (1).pdf", but ".profile" retries as ".profile (1)".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File file = new File(dir, name);
        for (int n = 1; !file.createNewFile(); n++) {
            file = new File(dir, base + " (" + n + ")" + ext);
        }
        return file;
    }

    public static String getMimeType(Uri uri) {
        String type = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            type = SpacesApp.getInstance().getContentResolver().getType(uri);
        } else {
            String name = uri.getLastPathSegment();
            int dot = name == null ? -1 : name.lastIndexOf('.');
            if (dot >= 0) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
            }
        }
        return type == null ? "*/*" : type;
    }

    /**
     * The file path behind a Uri (file, MediaStore or document); null when unknown.
     */
    public static String getPathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // A file Uri already holds the path.
            return uri.getPath();
        }
        Context context = SpacesApp.getInstance();
        // Document Uris are recognised only from API 19.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Limit 2 keeps any later colons in the path part: "primary:DCIM/x.jpg" splits into
            // "primary" and "DCIM/x.jpg".
            String[] split = docId.split(":", 2);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Only the primary volume maps to a path, external storage plus "/DCIM/x.jpg";
                // other volumes give null.
                return "primary".equalsIgnoreCase(split[0]) && split.length > 1
                        ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
            }
            if ("com.android.providers.downloads.documents".equals(authority)) {
                // A "raw:" id carries the file path itself after the prefix.
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                try {
                    // Other download ids must be numeric and are looked up under public_downloads;
                    // a non-numeric id gives null.
                    return queryDataColumn(ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
                // "image:42" queries the Images table for _ID 42; the same goes for video and
                // audio, and any other kind gives null.
                Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
                return contentUri == null ? null
                        : queryDataColumn(contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
        }
        // Any other Uri, including a plain MediaStore content Uri, is queried for its DATA column
        // directly.
        return queryDataColumn(uri, null, null);
    }

    /**
     * Reads only the first row. Any RuntimeException from the provider is logged and gives null,
     * and the cursor is closed on every path.
     */
    private static String queryDataColumn(Uri uri, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = SpacesApp.getInstance().getContentResolver()
                    .query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex returns -1 when the provider has no DATA column, which also gives
                // null.
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            Log.e("ERROR", "Path of " + uri + ": " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * CRC32 as unsigned decimal text.
     */
    public static String getCrc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // getValue keeps the checksum in the low 32 bits of a non-negative long, so the text is
        // never negative; the largest value is 4294967295.
        return Long.toString(crc.getValue());
    }

    /**
     * Calls the listener once for each message of an SMS_RECEIVED intent.
     */
    public static void getSms(Intent intent, OnSmsListener listener) {
        SmsMessage[] messages = null;
        try {
            // From API 19 the Telephony helper parses the intent; older versions read the "pdus"
            // extra, with each entry a byte[] PDU.
            if (Build.VERSION.SDK_INT >= 19) {
                messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            } else {
                Bundle extras = intent.getExtras();
                Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
                if (pdus != null) {
                    messages = new SmsMessage[pdus.length];
                    for (int i = 0; i < pdus.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.e("ERROR", "Bad SMS intent: " + e.toString());
        }
        if (messages == null) {
            return;
        }
        for (SmsMessage message : messages) {
            // Null messages are skipped, so the listener never receives null.
            if (message != null) {
                listener.onSms(message);
            }
        }
    }

    /**
     * Null-safe; a failure while closing is ignored, since the data has already been read or the
     * earlier error already logged.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
