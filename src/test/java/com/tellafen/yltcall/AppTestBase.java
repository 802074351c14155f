/*
 * Base for the Robolectric tests. Before each test it starts a CallServer on a free loopback port
 * and stores its URL as the app's "server" preference; after each test it stops that server and
 * any single-answer one. Helpers seed accounts by calling the server directly, launch and follow
 * activities, type and click, and pump the main looper until a condition holds. Preferences only
 * take effect if written before the app's first get_config.
 */
package com.tellafen.yltcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import callserver.CallServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Runs the app as Robolectric hosts it, against the call server stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected CallServer server;
    protected AstgogooApp app;

    @Before
    public void startServer() throws Exception {
        server = new CallServer(0);
        app = (AstgogooApp) RuntimeEnvironment.getApplication();
        // Written before any test code calls get_config, because the app does not read the prefs
        // again after its first load.
        prefs().edit().putString("server", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
        if (fixed != null) fixed.stop(0);
    }

    private HttpServer fixed;

    private String fixedLine;

    /** Points the app, before its first get_config, at a server that answers every request with one line. */
    protected void answerWith(String line) throws IOException {
        // The field is read on each request, so a later call changes the answer without a new
        // server.
        fixedLine = line;
        if (fixed != null) return;
        // Built once per test; port 0 picks a free port.
        fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixed.createContext("/", ex -> {
            byte[] b = fixedLine.getBytes(StandardCharsets.UTF_8);
            // Every path and method gets status 200 and the same body.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        fixed.start();
        // Overrides the CallServer URL; it only counts if the app has not loaded its config yet.
        prefs().edit().putString("server", "http://127.0.0.1:" + fixed.getAddress().getPort()).commit();
    }

    protected android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** An account on the server, and the app's saved state after logging into it. */
    protected void loggedIn(String user, String pwd) throws Exception {
        // Only the server account and the prefs are set, so the app sees the login only through a
        // get_config that comes afterwards.
        register(user, pwd);
        prefs().edit().putString("username", user).putString("userpwd", pwd)
                .putString("loginState", "online").putString("recommendbalance", "5").commit();
    }

    protected String register(String user, String pwd) throws Exception {
        // Registers with air_acctname "agent"; the returned body is the server's raw answer.
        return call(user, "register&password=" + pwd + "&air_acctname=agent&air_bindmd5=x");
    }

    protected String call(String user, String cmdAndArgs) throws Exception {
        // The key is the MD5 of the fixed prefix joined to the username, matching what the app
        // sends for the same user.
        String url = server.url() + "/call.php?action=jiefei&key=" + app.MD5("astgojifei" + user)
                + "&username=" + user + "&cmd=" + cmdAndArgs;
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Idles the main looper until the condition holds: answers come back on it. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idling plus 10 ms sleep, about five seconds, before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    protected void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected String str(int id) {
        return app.getString(id);
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        return Robolectric.buildActivity(cls, new Intent(app, cls)).setup().get();
    }

    /** The activity that the last one started, launched as the host would. */
    protected <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Takes the next start recorded for that activity and checks its class before building it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    protected Intent nextStarted() {
        // Reads starts recorded on the application, which also catches those made by receivers and
        // services.
        return shadowOf(app).getNextStartedActivity();
    }

    protected void clickGrid(MainActivity main, int position) {
        GridView grid = main.findViewById(R.id.gridview);
        // Clicks with no view, using the position as the item id.
        grid.performItemClick(null, position, position);
    }

    protected void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    protected void type(Activity a, int id, String text) {
        ((android.widget.TextView) a.findViewById(id)).setText(text);
    }
}
