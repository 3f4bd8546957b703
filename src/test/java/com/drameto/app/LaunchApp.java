/*
 * Runs the app's launcher screen under Robolectric and prints what it shows. launch resolves the
 * package's MAIN/LAUNCHER activities and opens the first whose class name ends with the screen
 * property. show gives the screen one second of looper time, then prints its title, the rows of
 * its first track list and a player line with the title, times and whether it is playing.
 */
package com.drameto.app;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a launcher does, under Robolectric: the MAIN/LAUNCHER screen of the manifest
 * (-Dscreen=Audio611616 chooses among several), lets it load and play for a second, and prints
 * what it shows. Not run with the tests (surefire runs *Test classes):
 * mvn test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=...]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws ClassNotFoundException {
        // Matching is by suffix, so a short name such as Audio611616 picks the activity whose
        // class name ends with it, and the first match in resolver order wins.
        String wanted = System.getProperty("screen", "");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> names = new ArrayList<>();
        // The query is limited to this package, so only the app's own launcher entries are
        // candidates.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(new Intent(launch).setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0)) {
            names.add(info.activityInfo.name);
            if (info.activityInfo.name.endsWith(wanted)) {
                show(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch);
                return;
            }
        }
        // Reached only when no name matched; the message lists every candidate found.
        fail("no launcher screen '" + wanted + "' among " + names);
    }

    private static <A extends Activity> void show(Class<A> screen, Intent launch) {
        ScreenDriver<A> driver = new ScreenDriver<>(screen, launch);
        // The screen is opened with the launch intent and then given 1000 ms of looper time to
        // load and start playing before anything is read.
        Activity activity = driver.open();
        driver.elapse(1000);
        System.out.println();
        System.out.println("Screen  " + screen.getSimpleName() + ": " + activity.getTitle());
        List<String> rows = new ArrayList<>();
        collectRows(activity.getWindow().getDecorView(), rows);
        for (int i = 0; i < rows.size(); i++) {
            System.out.println("Row " + i + "   " + rows.get(i));
        }
        // Playing is judged by whether the pause button is visible.
        String state = shown(activity, R.id.pause) ? "playing" : "not playing";
        System.out.println("Player  " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total) + "  (" + state + ")");
        System.out.println();
    }

    /** The texts of each row of the first track list in the view tree. */
    private static boolean collectRows(View view, List<String> rows) {
        // The first RecyclerView found depth first ends the search, and true stops the outer
        // loops; its rows are the children it has laid out.
        if (view instanceof android.support.v7.widget.RecyclerView) {
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collectTexts(list.getChildAt(i), texts);
                rows.add(String.join(" | ", texts));
            }
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (collectRows(((ViewGroup) view).getChildAt(i), rows)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Only visible, non-empty TextViews count, and a TextView's text is taken without
        // searching inside it.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // '-' is printed when the id is missing or the view is not a TextView.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "-";
    }

    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
