/*
 * Launches the app once under Robolectric and prints each screen it opens. MainActivity is built
 * from the package's launcher intent, then each activity the current screen starts is built in
 * turn. Printing walks the content view tree, showing visible text views with their hints and grid
 * items by their "ItemText" entry.
 */
package com.tellafen.yltcall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import callserver.CallServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (mvn -Pstart test), not a test: the call server stand-in on a free loopback port, its
 * address as the app's server setting, then the app launched as a phone's launcher does, printing
 * what each screen that it opens shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which url() then reports.
        CallServer server = new CallServer(0);
        Context app = RuntimeEnvironment.getApplication();
        // Written before any activity starts, so the app's first get_config picks up this server.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("server", server.url()).commit();
        System.out.println("call server stand-in: " + server.url());

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Each pass takes the activity the current screen started and builds it; the loop ends at
        // the first screen that starts nothing.
        for (Intent next; screen != null; ) {
            print(screen);
            next = shadowOf(screen).getNextStartedActivity();
            screen = next == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        server.stop();
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private static void print(View v, String indent) {
        // An invisible view is skipped along with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // GridView is itself a ViewGroup, so its branch must come before the ViewGroup one or the
        // grid would be walked as plain children. TextView also covers buttons and edit fields.
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println(indent + v.getClass().getSimpleName() + " \"" + t.getText() + "\""
                    + (t.getHint() != null ? " (" + t.getHint() + ")" : ""));
        } else if (v instanceof GridView) {
            GridView g = (GridView) v;
            // Each adapter item is cast to a Map, so an adapter holding another item type would
            // throw here.
            for (int i = 0; i < g.getAdapter().getCount(); i++) System.out.println(indent + "grid item " + i + ": " + ((java.util.Map<?, ?>) g.getAdapter().getItem(i)).get("ItemText"));
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }
}
