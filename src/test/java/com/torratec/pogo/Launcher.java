package com.torratec.pogo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The app's start under its host: resolves the manifest's MAIN/LAUNCHER activity, starts it with the
 * real MyApplication, follows each activity the app itself starts, and for each screen prints its
 * visible texts and writes target/screens/NN-Name.png. No taps: the host's part and no more.
 * Run: see README.md ("Start the app").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Host.installDeviceProviders();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        ResolveInfo launcher = found.get(0);
        Intent next = main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        File screens = new File("target/screens");
        for (int n = 1; next != null && n <= 10; n++) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(main.getPackage())) {
                System.out.println("== the app asks the system for: " + next);
                break;
            }
            Activity activity = Host.start(next);
            next = Host.awaitStarted(8000);
            View screen = Host.screen(activity);
            String name = String.format("%02d-%s", n, activity.getClass().getSimpleName());
            System.out.println("== screen " + name);
            for (String text : Host.texts(screen)) System.out.println("   " + text);
            Host.png(screen, new File(screens, name + ".png"));
        }
    }
}
