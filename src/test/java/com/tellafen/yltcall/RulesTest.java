/*
 * Checks the app object's rules that the screen tests depend on. These cover how saved settings
 * load and persist, phone number cleaning, MD5 hex output, the monthly reset of direct-call
 * minutes, and WAP detection. They also cover minute counting when a direct call ends, and how the
 * codes in the sign-in answer are read.
 */
package com.tellafen.yltcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTestBase {

    @Test
    public void valuesSurviveANewProcessAndMemoryWinsAfterTheFirstLoad() throws Exception {
        app.get_config();
        assertEquals("offline", app.get_loginState());
        assertEquals("0", app.get_recommendbalance());
        // A first load gives these defaults: offline, a recommend balance of "0" and call type 1.
        assertEquals(1, app.get_callType());

        app.set_username("13600000001");
        app.set_callType(2);
        app.set_pstn_start_time(123456789012L);
        app.set_config();
        app.set_userpwd("unsaved");
        // Loading again keeps the unsaved in-memory password rather than rereading storage.
        app.get_config();
        assertEquals("unsaved", app.get_userpwd());

        AstgogooApp fresh = new AstgogooApp();
        // attachBaseContext is protected, so reflection is used to give a second app object the
        // same context, and with it the same saved settings that a restarted process would see.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(fresh, app.getBaseContext());
        fresh.get_config();
        assertEquals("13600000001", fresh.get_username());
        assertEquals(2, fresh.get_callType());
        assertEquals(123456789012L, fresh.get_pstn_start_time());
        // The password was set after saving, so it never reached storage and the new object reads
        // it as empty.
        assertEquals("", fresh.get_userpwd());
        assertEquals(server.url(), fresh.get_server());
    }

    @Test
    public void checkphoneCleansAPhoneNumberOrRefusesIt() {
        // The country code, spaces and dashes are dropped, so "+86 138-0000-0001" becomes the 11
        // digits "13800000001".
        assertEquals("13800000001", app.checkphone("+86 138-0000-0001"));
        assertEquals("1234567", app.checkphone("1234567"));
        assertEquals("123456789012", app.checkphone("123456789012"));
        // Only 7 to 12 digits pass; 6 or 13 digits, a letter or an empty string give null.
        assertNull(app.checkphone("123456"));
        assertNull(app.checkphone("1234567890123"));
        assertNull(app.checkphone("1380000000a"));
        assertNull(app.checkphone(""));
    }

    @Test
    public void md5IsLowercaseHexOverUtf8() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", app.MD5("abc"));
        // A non-ASCII input checks that the text is hashed as UTF-8 bytes.
        assertEquals("aed1dfbc31703955e64806b799b67645", app.MD5("中"));
    }

    @Test
    public void monthsMinutesStartAgainInANewMonth() {
        Calendar now = Calendar.getInstance();
        // Calendar months count from 0, so adding 1 makes month 12 of year Y the number Y*100+12.
        int month = now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH) + 1;
        // The stored month is chosen to differ from the current one, so loading must treat the
        // current month as new.
        prefs().edit().putInt("pstn_minute_cur", 7).putInt("pstn_month", month == 202001 ? 202002 : 202001).commit();
        app.get_config();
        app.init_pstn_minute();
        assertEquals(0, app.get_pstn_minute_cur());
        assertEquals(month, prefs().getInt("pstn_month", 0));

        app.set_pstn_minute_cur(7);
        // A second call in the same month keeps the count.
        app.init_pstn_minute();
        assertEquals(7, app.get_pstn_minute_cur());
    }

    @Test
    public void wapIsAMobileNetworkWhoseApnSaysWap() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        mobile.setExtraInfo("CMWAP");
        shadowOf(cm).setActiveNetworkInfo(mobile);
        // Only a mobile network whose extra info, the APN name, says WAP counts; "cmnet", Wi-Fi
        // with "wap" and no network at all do not.
        assertTrue(app.network_wap());
        mobile.setExtraInfo("cmnet");
        assertFalse(app.network_wap());
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        wifi.setExtraInfo("wap");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        assertFalse(app.network_wap());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(app.network_wap());
    }

    @Test
    public void directCallMinutesAreCountedByItsLength() {
        app.get_config();
        // Calls under 15 s count nothing, 15 to 75 s count one minute, 76 to 135 s count two, and
        // 136 s counts three.
        long[][] cases = {{14, 0}, {15, 1}, {60, 1}, {75, 1}, {76, 2}, {135, 2}, {136, 3}};
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        for (long[] c : cases) {
            app.set_pstn_minute_cur(0);
            app.set_pstn_start_flag(1);
            // The extra 500 ms puts the start just past the whole second, so the count does not
            // depend on how fast the broadcast is handled.
            app.set_pstn_start_time(System.currentTimeMillis() - c[0] * 1000 - 500);
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
            // Delivers the broadcast before the count is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[0] + " s", c[1], app.get_pstn_minute_cur());
        }
    }

    @Test
    public void loginAnswerParsing() throws Exception {
        // A leading byte-order mark must be skipped before the code is read; 404 and 401 each map
        // to their own message.
        answerWith("\ufeff404");
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.username, "13600000003");
        type(login, R.id.password, "pw");
        click(login, R.id.btnLogin);
        waitForToast("绑定电话或账户不存在");
        answerWith("401");
        click(login, R.id.btnLogin);
        waitForToast("账户被限制登录");
        answerWith("500");
        click(login, R.id.btnLogin);
        waitForToast(str(R.string.app_caption_loginerr));
        // Any other failure code shows the general error and leaves the state as "close".
        assertEquals("close", app.get_loginState());

        answerWith("\ufeff200,8.00,2030-01-01");
        click(login, R.id.btnLogin);
        waitFor(login::isFinishing);
        // Success takes the balance from the second field and sets the state to online.
        assertEquals("8.00", app.get_balance());
        assertEquals("online", app.get_loginState());
    }
}
