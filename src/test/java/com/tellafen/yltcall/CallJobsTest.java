/*
 * Covers outgoing calls, the callback screen, phone state and boot, all with the app's config
 * already loaded. Outgoing calls go through an ordered broadcast whose result data shows whether
 * the app let the number through (unchanged or rewritten) or cancelled it (null). Phone state
 * changes are set on the TelephonyManager shadow and broadcast, and the main looper is idled so
 * the receivers run before the assertions.
 */
package com.tellafen.yltcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 to 17: outgoing calls, the callback, phone state and boot. */
public class CallJobsTest extends AppTestBase {
    private static final String USER = "13700000001";
    private static final String CALLEE = "13800000077";

    private String dial(String number) {
        // Stays "not delivered" if the final receiver never runs.
        final String[] result = {"not delivered"};
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The final receiver runs after the app's receivers, so it sees whatever result
                // data they left.
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    private void phoneState(int state, String extra) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The call state is set before the broadcast, because receivers may read it from
        // TelephonyManager rather than from the extra.
        shadowOf(tm).setCallState(state);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extra)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "075512345"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void outgoingCallInCallbackModeIsCancelledForTheCallbackScreen() throws Exception {
        loggedIn(USER, "pw");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // In the default callback mode, the dialed number is cleaned to CALLEE and kept as the
        // callee, the call is cancelled, the ringer mode is unchanged and the callback screen
        // opens.
        assertNull(dial("+86 138-0000-0077"));
        assertEquals(CALLEE, app.get_callee());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(OutgoingCallActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void outgoingCallRules() throws Exception {
        loggedIn(USER, "pw");
        // Loads now so the setters below are not replaced by a later first load.
        app.get_config();
        app.set_loginState("offline");
        // Offline, the number passes through exactly as dialed.
        assertEquals("138 0000", dial("138 0000"));

        app.set_loginState("online");
        app.set_callType(2);
        // Mode 2 cancels and asks which line to use.
        assertNull(dial(CALLEE));
        assertEquals(DialselectActivity.class.getName(), nextStarted().getComponent().getClassName());

        app.set_callType(0);
        assertEquals(CALLEE, dial(CALLEE));
        app.set_callType(1);
        app.set_select_pstn(1);
        // Mode 1 with the direct line already selected passes the call through and opens no
        // screen.
        assertEquals(CALLEE, dial(CALLEE));
        assertNull(nextStarted());

        app.set_select_pstn(0);
        app.set_pstn_minute(10);
        app.set_pstn_minute_cur(9);
        // 9 of 10 minutes used: the call passes and is flagged for counting; at 10 of 10 it is
        // cancelled.
        assertEquals(CALLEE, dial(CALLEE));
        assertEquals(1, app.get_pstn_start_flag());
        app.set_pstn_minute_cur(10);
        assertNull(dial(CALLEE));
    }

    @Test
    public void chooseTheLine() throws Exception {
        loggedIn(USER, "pw");
        app.get_config();
        app.set_callee(CALLEE);
        DialselectActivity select = launch(DialselectActivity.class);
        ((ListView) select.findViewById(R.id.ListView01)).performItemClick(null, 0, 0);
        assertEquals(OutgoingCallActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, app.get_submit());
        assertTrue(select.isFinishing());

        select = launch(DialselectActivity.class);
        ((ListView) select.findViewById(R.id.ListView01)).performItemClick(null, 1, 1);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + CALLEE, call.getDataString());
        assertEquals(1, app.get_select_pstn());
    }

    @Test
    public void callbackRequestedAndClosed() throws Exception {
        // Contact lookup on this screen resolves the callee to FakeContacts.NAME.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        loggedIn(USER, "pw");
        app.get_config();
        app.set_callee(CALLEE);
        app.set_newffers("<b>offer</b>");
        ActivityController<OutgoingCallActivity> ctl = Robolectric.buildActivity(OutgoingCallActivity.class).setup();
        OutgoingCallActivity out = ctl.get();
        assertEquals(FakeContacts.NAME, text(out, R.id.callee));
        // The offers text is rendered from HTML, so only "offer" shows.
        assertEquals("offer", text(out, R.id.callee_newffers));
        waitFor(() -> app.get_waitState() == 1);
        assertEquals(str(R.string.app_caption_submit_ok), text(out, R.id.callee_name));

        // A placeholder balance that must be replaced by the fresh balance after the screen
        // closes.
        app.set_balance("stale");
        click(out, R.id.btncancel);
        assertTrue(out.isFinishing());
        // Destroying the screen clears waitState, opens the dialer and writes a call log entry for
        // the callee.
        ctl.pause().stop().destroy();
        assertEquals(0, app.get_waitState());
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        assertEquals(CALLEE, shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(CallLog.Calls.NUMBER));
        waitFor(() -> "0.00".equals(app.get_balance()));
    }

    @Test
    public void callbackRefusedOrNoServer() throws Exception {
        loggedIn(USER, "pw");
        app.get_config();
        app.set_userpwd("wrong");
        app.set_callee("abc");
        OutgoingCallActivity out = launch(OutgoingCallActivity.class);
        assertEquals("abc", text(out, R.id.callee));
        // A wrong password must show the failure caption followed by the server's code, 1. "abc"
        // shows as typed.
        waitFor(() -> text(out, R.id.callee_name).equals(str(R.string.app_caption_submit_err) + "1"));

        server.stop();
        OutgoingCallActivity again = launch(OutgoingCallActivity.class);
        // No server means the network error text, and waitState stays 0.
        waitFor(() -> text(again, R.id.callee_name).equals("网络不通或服务器没有响应"));
        assertEquals(0, app.get_waitState());
    }

    @Test
    public void callbackErrorCodeWithAZeroIsNoSuccess() throws Exception {
        loggedIn(USER, "pw");
        // Every request now gets the bare body "10", which the screen must report as failure code
        // 10.
        answerWith("10");
        app.get_config();
        app.set_callee(CALLEE);
        OutgoingCallActivity out = launch(OutgoingCallActivity.class);
        waitFor(() -> text(out, R.id.callee_name).equals(str(R.string.app_caption_submit_err) + "10"));
        assertEquals(0, app.get_waitState());
    }

    @Test
    public void ringingCallbackIsAnsweredAndItsEndClosesTheScreen() throws Exception {
        loggedIn(USER, "pw");
        app.get_config();
        app.set_callee(CALLEE);
        OutgoingCallActivity out = launch(OutgoingCallActivity.class);
        waitFor(() -> app.get_waitState() == 1);

        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        // A ring while waiting is expected to start AutoAnswerIntentService; onHandleIntent is
        // then called directly to answer.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AutoAnswerIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(AutoAnswerIntentService.class, started).create().get().onHandleIntent(started);
        assertEquals(0, app.get_waitState());
        assertFalse(out.isFinishing());

        // Going idle after the answered callback closes the screen.
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(out.isFinishing());
    }

    @Test
    public void countedDirectCallAddsItsMinutes() throws Exception {
        loggedIn(USER, "pw");
        app.get_config();
        app.set_pstn_start_flag(1);
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        // Off hook with the count flag set records the start time in milliseconds.
        assertTrue(System.currentTimeMillis() - app.get_pstn_start_time() < 5000);

        // Backdates the start by 30 s; ending the call must add one minute, save it and clear the
        // flag.
        app.set_pstn_start_time(System.currentTimeMillis() - 30000);
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(1, prefs().getInt("pstn_minute_cur", 0));
        assertEquals(0, app.get_pstn_start_flag());
    }

    @Test
    public void bootToastsWhenLoggedInElseOpensMain() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Booting without a login opens the main screen.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        loggedIn(USER, "pw");
        app.set_loginState("online");
        // After login, a boot only shows the app's toast and opens nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Astgo for " + str(R.string.app_name), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }
}
