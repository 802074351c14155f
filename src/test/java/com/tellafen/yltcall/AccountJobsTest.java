/*
 * Drives the login and registration screens against the CallServer from AppTestBase. It checks
 * what the app keeps in AstgogooApp and in the prefs, and which screen each step opens. Server
 * answers arrive on the main looper, so the tests type and click, then wait for an activity to
 * finish or for a toast.
 */
package com.tellafen.yltcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 3: start, log in, register. */
public class AccountJobsTest extends AppTestBase {

    @Test
    public void startNotLoggedInOpensLoginAndBackingOutClosesTheApp() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Without a logged-in state, the launcher start is expected to open LoginActivity.
        LoginActivity login = follow(main.get(), LoginActivity.class);

        login.onBackPressed();
        // Restarting main after backing out of login is expected to mark the state "close" and
        // finish the app.
        main.stop().restart();
        assertEquals("close", app.get_loginState());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void startLoggedInShowsTheGridAndBalance() throws Exception {
        // Seeds the prefs before the first activity loads the config; setting "balance" the same
        // way is why the banner shows 12.50.
        loggedIn("13800000001", "pw");
        prefs().edit().putString("balance", "12.50").commit();
        MainActivity main = launch(MainActivity.class);

        // A logged-in start shows 11 grid entries and a banner of username, caption and balance,
        // and opens no other screen.
        assertEquals(11, ((GridView) main.findViewById(R.id.gridview)).getAdapter().getCount());
        assertEquals("13800000001 " + str(R.string.app_caption_banlace) + ":12.50",
                ((TextView) main.findViewById(R.id.userinfo_textview)).getText().toString());
        assertEquals(null, nextStarted());
    }

    @Test
    public void loginKeepsTheAccountAndMainShowsTheBalance() throws Exception {
        register("13800000002", "secret");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = follow(main.get(), LoginActivity.class);
        // Just opening login is expected to fill air_acctname with "agent" and air_bindmd5 with
        // its MD5.
        assertEquals("agent", app.get_air_acctname());
        assertEquals(app.MD5("agent"), app.get_air_bindmd5());

        type(login, R.id.username, "13800000002");
        type(login, R.id.password, "secret");
        click(login, R.id.btnLogin);
        // A finishing login activity is the sign that the server accepted the credentials.
        waitFor(login::isFinishing);

        assertEquals("online", app.get_loginState());
        assertEquals("0.00", app.get_balance());
        assertEquals("13800000002", app.get_bindtel());
        // The login answer is expected to point air_gotowap at the server's own URL.
        assertEquals(server.url(), app.get_air_gotowap());
        main.stop().restart();
        assertEquals("13800000002 " + str(R.string.app_caption_banlace) + ":0.00",
                ((TextView) main.get().findViewById(R.id.userinfo_textview)).getText().toString());
    }

    @Test
    public void loginErrorsNameTheCodeAndGiveTheButtonBack() throws Exception {
        register("13800000003", "secret");
        LoginActivity login = launch(LoginActivity.class);
        Button btn = login.findViewById(R.id.btnLogin);

        // Each pair is an input with the exact toast the app must show for the server's refusal.
        String[][] cases = {{"13800000009", "secret", "绑定电话或账户不存在"}, {"13800000003", "wrong", "密码错误"}};
        for (String[] c : cases) {
            type(login, R.id.username, c[0]);
            type(login, R.id.password, c[1]);
            click(login, R.id.btnLogin);
            // The button stays disabled while the request is out and comes back with its caption
            // after the answer.
            assertFalse(btn.isEnabled());
            waitForToast(c[2]);
            assertTrue(btn.isEnabled());
            assertEquals(str(R.string.caption_login), btn.getText().toString());
        }
        // With the server stopped, the same click must show the network error and leave the screen
        // open.
        server.stop();
        click(login, R.id.btnLogin);
        waitForToast("网络不通或服务器没有响应");
        assertTrue(btn.isEnabled());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyFieldSendsNothing() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        // Only the username is filled, so no request goes out and the button is never disabled.
        type(login, R.id.username, "13800000004");
        click(login, R.id.btnLogin);
        assertTrue(((Button) login.findViewById(R.id.btnLogin)).isEnabled());
    }

    @Test
    public void savedPasswordLogsInByItselfAtTheNextStart() throws Exception {
        register("13800000005", "secret");
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.username, "13800000005");
        type(login, R.id.password, "secret");
        ((android.widget.CheckBox) login.findViewById(R.id.checkBox_savepassword)).setChecked(true);
        click(login, R.id.btnLogin);
        waitFor(login::isFinishing);
        assertEquals(1, prefs().getInt("save_password", 0));

        // Only memory goes offline; the saved password must let a new login screen sign in without
        // input.
        app.set_loginState("offline");
        LoginActivity again = launch(LoginActivity.class);
        waitFor(again::isFinishing);
        assertEquals("online", app.get_loginState());
    }

    @Test
    public void registerMakesTheAccountAndOpensLogin() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.link_to_register);
        RegisterActivity reg = follow(login, RegisterActivity.class);

        type(reg, R.id.reg_username, "13800000006");
        type(reg, R.id.reg_password, "pw6");
        click(reg, R.id.btnRegister);
        waitForToast(str(R.string.app_caption_regok));
        follow(reg, LoginActivity.class);
        assertTrue(reg.isFinishing());
        // The new account must log in on the server with the MD5 of its password, answering code
        // "200" before the first comma.
        assertEquals("200", call("13800000006", "userlogin&userpwd=" + app.MD5("pw6")).split(",")[0]);
    }

    @Test
    public void registerRefusals() throws Exception {
        register("13800000007", "pw");
        RegisterActivity reg = launch(RegisterActivity.class);
        // Set on the app directly because registration sends air_acctname. An empty value must get
        // the server's refusal for a bad upper-level setting.
        app.set_air_acctname("agent");
        type(reg, R.id.reg_username, "13800000007");
        type(reg, R.id.reg_password, "pw");
        click(reg, R.id.btnRegister);
        waitForToast("绑定电话或账户已经存在!");

        app.set_air_acctname("");
        type(reg, R.id.reg_username, "13800000008");
        click(reg, R.id.btnRegister);
        waitForToast("上级管理设置错误!");

        type(reg, R.id.reg_username, "abc");
        click(reg, R.id.btnRegister);
        // No wait here: a malformed number or an empty password is refused by the app without a
        // request, so the toast is already shown.
        assertEquals(str(R.string.app_caption_phone_err), ShadowToast.getTextOfLatestToast());

        type(reg, R.id.reg_username, "13800000008");
        type(reg, R.id.reg_password, "");
        click(reg, R.id.btnRegister);
        assertEquals(str(R.string.app_caption_inputerr), ShadowToast.getTextOfLatestToast());

        click(reg, R.id.link_to_login);
        follow(reg, LoginActivity.class);
        assertTrue(reg.isFinishing());
    }
}
