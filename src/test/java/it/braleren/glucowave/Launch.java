/*
 * Runs the app's start-up once under Robolectric and reports what appears. A SyncServer is
 * started, and its base URL goes into the glucowave.base_url system property before any activity
 * is built. The launcher activity is found through the package manager's launcher query, then
 * created and resumed with the main intent. The test prints any activity started on top, plus the
 * visible text of the window and of every shown dialog. It then renders the window at 480x800 into
 * target/launch.png and stops the server.
 */
package it.braleren.glucowave;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import syncserver.SyncServer;

/**
 * The app's start under Robolectric
 * (mvn -q test -Dtest=Launch -Dmaven.test.redirectTestOutputToFile=false): starts the sync server stand-in
 * and points the app at it, launches the manifest's launcher activity, prints what the screen
 * shows and saves a picture of it as target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        SyncServer server = new SyncServer(0);
        server.start();
        // Set before the activity is built, so any read of the property during start-up already
        // sees the server's address.
        System.setProperty("glucowave.base_url", server.baseUrl());
        System.out.println("Sync server stand-in: " + server.baseUrl());

        // setPackage limits the query to this app, so get(0) is its own launcher entry; with none
        // declared, get(0) throws.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        // asSubclass throws ClassCastException if the manifest names a class that is not an
        // Activity.
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        // Runs work posted during creation, so an activity started from it is queued before the
        // check below.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + cls.getSimpleName());
        // peekNextStartedActivity leaves the intent queued instead of consuming it.
        Intent opened = shadowOf(activity).peekNextStartedActivity();
        if (opened != null)
            System.out.println("It opens " + opened.getComponent().getShortClassName() + " on top (first-run setup)");
        View root = activity.getWindow().getDecorView();
        print(root);
        // Dialogs have windows of their own, outside the activity's decor view, so each one is
        // printed separately.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }

        // The decor view has no real size under Robolectric; a fixed 480x800 measure and layout
        // gives draw a surface to paint, and the class's NATIVE graphics mode makes the pixels
        // real.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which the Maven command in the
        // class comment sets to the project root.
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * Depth-first walk that skips an invisible view together with its whole subtree; buttons are
     * TextViews, so their labels print as well, while empty texts are left out.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
