package com.mt.app.spaces;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mt.app.spaces.activities.AuthenticatorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start (README): does the host's part and no more. Starts the stand-in server, builds the
 * launcher activity from the MAIN/LAUNCHER intent, follows the activities it starts, and for each
 * screen prints its visible texts and writes a PNG under target/screens/.
 * -Dlogin=NAME -Dpassword=PW types them into the sign-in screen and presses its button.
 * -Dtap=A,B,... taps, one per screen after it is shown, the view with that id name (R.id), or with
 * "row" the first row of the screen's list; the screen that the tap starts is followed next.
 * -Dscreens=N follows at most N screens (default 6).
 * Not a test: surefire's default includes skip it; run it with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Rule public SiteRule site = new SiteRule();

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        intent.setClassName(RuntimeEnvironment.getApplication(), launchers.get(0).activityInfo.name);
        int max = Integer.getInteger("screens", 6);
        List<String> taps = new java.util.ArrayList<>(java.util.Arrays.asList(System.getProperty("tap", "").split(",")));
        taps.remove("");
        for (int n = 1; intent != null && n <= max; n++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            settle();
            if (activity instanceof AuthenticatorActivity && System.getProperty("login") != null) {
                show(n + "a", activity);
                ((TextView) activity.findViewById(R.id.editLogin)).setText(System.getProperty("login"));
                ((TextView) activity.findViewById(R.id.editPassword)).setText(System.getProperty("password", ""));
                activity.findViewById(R.id.btnLogin).performClick();
                settle();
            }
            show(Integer.toString(n), activity);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null && !taps.isEmpty()) {
                tap(activity, taps.remove(0));
                settle();
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
    }

    private static void tap(Activity activity, String name) {
        View decor = activity.getWindow().getDecorView();
        View target = "row".equals(name) ? firstRow(decor)
                : decor.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
        System.out.println("== tap " + name);
        if (target != null) target.performClick();
    }

    private static View firstRow(View v) {
        if (v instanceof android.support.v7.widget.RecyclerView) {
            ViewGroup list = (ViewGroup) v;
            for (int i = 0; i < list.getChildCount(); i++)
                if (list.getChildAt(i).hasOnClickListeners()) return list.getChildAt(i);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View row = firstRow(((ViewGroup) v).getChildAt(i));
                if (row != null) return row;
            }
        return null;
    }

    /** Lets the app's background work and the main looper run for a while. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void show(String n, Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(decor, texts);
        System.out.println("== screen " + n + ": " + activity.getClass().getSimpleName() + texts);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof WebView) out.append("\n  [WebView: ").append(shadowOf((WebView) v).getLastLoadedUrl()).append(']');
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() > 0) out.append("\n  ").append(t);
            CharSequence h = ((TextView) v).getHint();
            if (t.length() == 0 && h != null) out.append("\n  [").append(h).append(']');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
