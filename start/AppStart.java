/*
 * Runs as a JUnit test. It finds the launcher by asking the package manager for MAIN/LAUNCHER
 * activities of the app's own package, and takes the first one. It builds that activity through
 * create, start and resume, then pumps the main looper so that replies posted from background
 * threads reach the screen. It then gathers the visible TextViews depth-first, orders them by
 * their y position on screen, and prints each non-empty text.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

/**
 * The app's start here: the stub server, then the manifest's launcher activity in Robolectric, the
 * app's host, printing the texts that its screen shows from top to bottom.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started before the activity, so the screen's first requests have a server to reach.
        StubServer.start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // get(0) throws IndexOutOfBoundsException if the manifest has no launcher activity.
        String name = launchers.get(0).activityInfo.name;
        System.out.println("starting " + name);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
        // Let the screen's own requests come back.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        // List.sort is stable, so views at the same y keep their depth-first order, with parents
        // before their children.
        views.sort((a, b) -> Integer.compare(top(a), top(b)));
        System.out.println("---- " + activity.getClass().getSimpleName() + " shows ----");
        for (View view : views) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            // An empty EditText prints its hint in brackets; other empty texts print nothing.
            if (shown.isEmpty() && text instanceof EditText && text.getHint() != null) {
                shown = "[" + text.getHint() + "]";
            }
            if (!shown.isEmpty()) {
                System.out.println(shown);
            }
        }
        System.out.println("----");
    }

    private static void collect(View view, List<View> out) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so every collected
        // view has only visible ancestors.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static int top(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }
}
