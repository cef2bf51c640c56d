package com.torratec.pogo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import device.standin.CalendarProvider;
import device.standin.ContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, shared by the launcher and the tests: start an activity as the system would,
 * pump the main looper while the backend answers, follow the activities the app starts, and read
 * a screen (its visible texts and a PNG).
 */
public class Host {

    /** The device's contacts and calendar providers, as a phone has them (stand-ins in stubs/java). */
    public static void installDeviceProviders() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean pump(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (true) {
                // The app's clock moves with the time waited, so its delayed steps come due.
                ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
                if (condition.call()) return true;
                if (System.currentTimeMillis() > end) return false;
                Thread.sleep(25);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void pump(long millis) {
        pump(() -> false, millis);
    }

    public static <T extends Activity> T start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            controller.windowFocusChanged(true);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A user can't tap through the modal "Please wait...": waits, as they would, until it goes. */
    public static <T extends Activity> T settled(T activity) {
        if (activity instanceof BaseActivity) pump(() -> ((BaseActivity) activity).dlgCnt == 0, 10000);
        return activity;
    }

    /** The next activity the app asked the system to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Pumps until the app starts an activity; returns its intent, or null when none came in time. */
    public static Intent awaitStarted(long millis) {
        final Intent[] next = new Intent[1];
        pump(() -> (next[0] = nextStarted()) != null, millis);
        return next[0];
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                out.add(text.getText().toString());
            } else if (view instanceof EditText && text.getHint() != null) {
                out.add("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The root the user sees: the latest showing dialog over the activity, else the activity. */
    public static View screen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    public static void png(View root, File file) throws Exception {
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
