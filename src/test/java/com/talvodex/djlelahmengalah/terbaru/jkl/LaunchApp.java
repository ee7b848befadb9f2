/*
 * Opens one of the app's screens under Robolectric with native graphics, optionally drives it with
 * scripted taps, then prints its view tree and saves a PNG of it. launch resolves the activity
 * class from the screen property, starts it through Host and waits until the list has rows. It
 * then hands the clicks property to drive and lays the decor view out again at its current size.
 * Finally it calls dump on that view and on any showing dialog, then draws the bitmap. Each drive
 * step ends with Host.run, so work the step queued is handled before the next one reads the
 * screen.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: opens the launcher activity named by -Dscreen (Audio503109 or Audio503111) the way Android does, with
 * Host doing the host's part, lets -Dclicks drive it, prints its view tree and writes a screenshot to target/launch/. Surefire's default
 * includes don't match its name, so only `mvn test -Dtest=LaunchApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Defaults to Audio503109 when -Dscreen is unset; any other value must name a class in
        // this same package, or Class.forName throws and nothing starts.
        String name = System.getProperty("screen", "Audio503109");
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        // The try-with-resources block closes the controller when the run ends, whether the dump
        // succeeds or throws.
        try (ActivityController<? extends Activity> controller = Host.launch(cls)) {
            Activity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Audio503111's list appears once its feed has been expanded.
            Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            // An empty clicks property splits into a single empty step, which drive skips, so only
            // the two idle seconds and a Host.run happen.
            drive(activity, list, System.getProperty("clicks", ""));
            View root = activity.getWindow().getDecorView();
            // Measures with EXACTLY specs at the window's current size so views changed by the
            // clicks get fresh bounds before dump and draw; createBitmap below throws if that size
            // has a zero width or height.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            System.out.println("Started " + name + " (" + activity.getTitle() + ") "
                    + root.getWidth() + "x" + root.getHeight());
            dump(root, "  ");
            // A dialog has its own window outside the activity's decor view, so the latest one is
            // dumped on its own; one already dismissed fails isShowing and is skipped.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                dump(dialog.getWindow().getDecorView(), "  ");
            }

            File png = new File("target/launch/" + name + ".png");
            // The directory is resolved against the working directory; mkdirs returns false when
            // it already exists, and that result is not checked.
            png.getAbsoluteFile().getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
    }

    /**
     * Drives the screen as a user would: each comma-separated step of -Dclicks taps a row ("row1"), picks an entry of
     * a row's context menu ("hold1:0", the first entry) or taps a view or an options menu item by its id name
     * ("play", "shuffle_mode_on"); then two seconds of playing time pass.
     */
    private static void drive(Activity activity, RecyclerView list, String clicks) {
        // Each step is matched by prefix in order: row, then hold, then an id name. Row numbers
        // index the RecyclerView's child views, that is the rows currently on screen, not adapter
        // positions.
        for (String step : clicks.split(",")) {
            if (step.startsWith("row")) {
                // For example, row2 parses 2 from after the three-letter prefix and clicks
                // getChildAt(2).
                list.getChildAt(Integer.parseInt(step.substring(3))).performClick();
            } else if (step.startsWith("hold")) {
                // A long press opens the row's context menu; the number after ':' picks its entry.
                String[] row = step.substring(4).split(":");
                // hold1:0 splits into row[0]=1 and row[1]=0; a step with no colon has no row[1],
                // and the parse below throws ArrayIndexOutOfBoundsException.
                list.getChildAt(Integer.parseInt(row[0])).performLongClick();
                ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
                int entry = Integer.parseInt(row[1]);
                // The entry index is passed as the clicked view, the position and the id alike.
                entries.performItemClick(entries.getChildAt(entry), entry, entry);
            } else if (!step.isEmpty()) {
                // getIdentifier returns 0 for an unknown name, so findViewById finds nothing and
                // the step takes the options-menu path.
                int id = activity.getResources().getIdentifier(step, "id", activity.getPackageName());
                View view = activity.findViewById(id);
                if (view != null) {
                    view.performClick();
                } else {
                    // Ids that are not in the layout, such as options menu items, are clicked
                    // through the activity's shadow.
                    shadowOf(activity).clickMenuItem(id);
                }
            }
            Host.run();
        }
        // Moves the main looper's clock two seconds forward so playback progress and timers show
        // on screen before the dump.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.run();
    }

    /**
     * Prints one line per view, depth first in child order, adding two spaces of indent per level:
     * the class's simple name, the id's entry name, quoted text for a TextView, and "(hidden)" for
     * INVISIBLE or GONE.
     */
    private static void dump(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for
                // an id with no resource entry; the catch then prints the raw id in hex.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(Integer.toHexString(view.getId()));
            }
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(" (hidden)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
