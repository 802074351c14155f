/*
 * Drives each cell of the main screen's grid, and the screens those cells open, against the test
 * server. Each test checks both the screen's text and what reached the server or the app's saved
 * state. Most tests start from main(), with USER signed in using the password "pw", and click a
 * cell by its index: 0 account, 1 card pay, 2 dialer, 3 dial settings, 4 password, 5 log out, 6
 * offers, 7 service, 8 recommend, 9 help, 10 wap site. Server answers arrive later, so their
 * results are awaited rather than read at once.
 */
package com.tellafen.yltcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 12: the main screen's grid. */
public class MenuJobsTest extends AppTestBase {
    private static final String USER = "13900000001";

    /**
     * The password "pw" matters later: the password change types it as the current one, and the
     * wap link carries its MD5.
     */
    private MainActivity main() throws Exception {
        loggedIn(USER, "pw");
        return launch(MainActivity.class);
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theGridFillsTheScreenAboveTheFooter() throws Exception {
        MainActivity main = main();
        View footer = main.findViewById(R.id.footer);
        View grid = main.findViewById(R.id.gridview);
        float density = main.getResources().getDisplayMetrics().density;
        // The footer is 8 dp converted to pixels and rounded, so at density 1.5 it is 12 px.
        assertEquals(Math.round(8 * density), footer.getHeight());
        assertTrue("grid height " + grid.getHeight(), grid.getHeight() > footer.getHeight());
        // The grid and the footer meet with no gap or overlap.
        assertEquals(footer.getTop(), grid.getBottom());
    }

    @Test
    public void accountInfoRefreshesFromTheServer() throws Exception {
        MainActivity main = main();
        // Setting a stale value first means the wait below passes only once the server's answer
        // has replaced it.
        app.set_bindtel("stale");
        clickGrid(main, 0);
        waitFor(() -> USER.equals(app.get_bindtel()));
        UserinfoActivity info = follow(main, UserinfoActivity.class);
        String shown = text(info, R.id.textview_userinfo);
        assertTrue(shown, shown.contains(str(R.string.userinfo_username) + USER));
        // A new account's zero balance is shown with two decimals.
        assertTrue(shown, shown.contains(str(R.string.userinfo_balance) + "0.00"));
        assertTrue(shown, shown.contains(str(R.string.userinfo_bindtel) + USER));
        assertTrue(shown, shown.contains(str(R.string.userinfo_expireddate) + app.get_expireddate()));
    }

    @Test
    public void cardRechargeAddsARegisteredCardOnce() throws Exception {
        MainActivity main = main();
        clickGrid(main, 1);
        PaytoActivity pay = follow(main, PaytoActivity.class);
        // The card is registered after the pay screen opens, so it only has to exist when the form
        // is sent.
        server.registerCard("C100", "9876&1", "30");

        // With every field empty, the button shows no toast.
        click(pay, R.id.btnPayto);
        assertNull(ShadowToast.getTextOfLatestToast());

        type(pay, R.id.cardname, "C100");
        // The '&' in the card password must reach the server encoded; sent raw, it would end the
        // parameter and the card would not match.
        type(pay, R.id.cardpwd, "9876&1");
        type(pay, R.id.cardbanlace, "30");
        click(pay, R.id.btnPayto);
        // A good card closes the screen, and its 30 lands on the balance as "30.00".
        waitFor(pay::isFinishing);
        assertEquals("30.00", app.get_balance());

        // A second use of the same card is refused: the error text ends with the server code 404,
        // and the balance stays at 30.00.
        PaytoActivity again = launch(PaytoActivity.class);
        type(again, R.id.cardname, "C100");
        type(again, R.id.cardpwd, "9876&1");
        click(again, R.id.btnPayto);
        waitForToast(str(R.string.app_caption_payerr) + ":404");
        assertEquals("30.00", app.get_balance());
    }

    @Test
    public void payLinksOpenThePayPage() throws Exception {
        // No sign-in is needed here; the pay page opens as a browser intent from both the pay
        // screen and the login screen.
        PaytoActivity pay = launch(PaytoActivity.class);
        click(pay, R.id.link_to_wappay);
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(server.url() + "/pay.php", web.getDataString());

        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.link_to_cardpay);
        assertEquals(server.url() + "/pay.php", nextStarted().getDataString());
    }

    @Test
    public void dialerOpens() throws Exception {
        clickGrid(main(), 2);
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
    }

    @Test
    public void dialSettingsSaveTheCallTypeAndMinutesAndBindANewPhone() throws Exception {
        MainActivity main = main();
        // With 4 minutes used, the minutes label must end in that count.
        app.set_pstn_minute_cur(4);
        clickGrid(main, 3);
        DailConfigActivity conf = follow(main, DailConfigActivity.class);
        // The astgo call type is the one checked when the screen opens.
        assertTrue(((RadioButton) conf.findViewById(R.id.dial_config_astgo)).isChecked());
        assertEquals("分钟. 已使用:4", text(conf, R.id.TextView_pstn_call_minute_cur));

        ((RadioButton) conf.findViewById(R.id.dial_config_select)).setChecked(true);
        assertEquals(2, prefs().getInt("callType", -1));
        ((RadioButton) conf.findViewById(R.id.dial_config_pstn)).setChecked(true);
        assertEquals(0, prefs().getInt("callType", -1));

        type(conf, R.id.pstn_call_minute, "100");
        type(conf, R.id.bind_tel, "13900000099");
        click(conf, R.id.btn_edit_bindtel);
        // The minute limit is saved on the click itself, before the bind request is answered; the
        // screen finishes only after the server has bound the new phone.
        assertEquals(100, prefs().getInt("pstn_minute", 0));
        waitFor(conf::isFinishing);
        assertEquals("13900000099", app.get_bindtel());
    }

    @Test
    public void dialSettingsBindRefusalsAndTheSamePhone() throws Exception {
        main();
        DailConfigActivity conf = launch(DailConfigActivity.class);
        // With no new number typed, the click closes the screen at once, without waiting for the
        // server.
        click(conf, R.id.btn_edit_bindtel);
        assertTrue(conf.isFinishing());

        app.set_userpwd("wrong");
        conf = launch(DailConfigActivity.class);
        type(conf, R.id.bind_tel, "13900000098");
        click(conf, R.id.btn_edit_bindtel);
        // With a wrong saved password, the server refuses the bind and the permission message
        // appears.
        waitForToast("您没有权限修改绑定号码");

        app.set_username("13900000097");
        // With an account name the server does not know, a different failure message appears and
        // the screen stays open.
        click(conf, R.id.btn_edit_bindtel);
        waitForToast("修改绑定失败");
        assertFalse(conf.isFinishing());
    }

    @Test
    public void changePasswordKeepsTheNewOneForTheLoginScreen() throws Exception {
        MainActivity main = main();
        clickGrid(main, 4);
        ChangepwdActivity ch = follow(main, ChangepwdActivity.class);

        // The new and repeated passwords differ, so the screen refuses before sending any request.
        type(ch, R.id.cur_password, "pw");
        // The '&' and '+' in the new password test its encoding: sent raw, '&' would cut the
        // parameter and '+' would decode as a space.
        type(ch, R.id.new_password, "p&w+2");
        type(ch, R.id.renew_password, "pw3");
        click(ch, R.id.btnchangepwd);
        assertEquals(str(R.string.app_caption_inputpwderr), ShadowToast.getTextOfLatestToast());

        type(ch, R.id.cur_password, "");
        type(ch, R.id.renew_password, "p&w+2");
        click(ch, R.id.btnchangepwd);
        assertEquals(str(R.string.app_caption_inputerr), ShadowToast.getTextOfLatestToast());

        // A wrong current password is sent, and the server's refusal shows the change-password
        // error.
        type(ch, R.id.cur_password, "bad");
        click(ch, R.id.btnchangepwd);
        waitForToast(str(R.string.app_caption_changepwderr));

        type(ch, R.id.cur_password, "pw");
        click(ch, R.id.btnchangepwd);
        waitForToast(str(R.string.app_caption_changepwdok));
        // On success, the login screen opens holding the new password, the change screen finishes,
        // and the server accepts the MD5 of the new password for sign-in.
        LoginActivity login = follow(ch, LoginActivity.class);
        assertTrue(ch.isFinishing());
        assertEquals("p&w+2", text(login, R.id.password));
        assertTrue(call(USER, "userlogin&userpwd=" + app.MD5("p&w+2")).startsWith("200"));
    }

    @Test
    public void logOutClearsThePasswordAndOpensLogin() throws Exception {
        MainActivity main = main();
        clickGrid(main, 5);
        assertEquals("offline", prefs().getString("loginState", ""));
        // The saved password is empty rather than absent, since the default "x" is not returned.
        assertEquals("", prefs().getString("userpwd", "x"));
        follow(main, LoginActivity.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void offersAndServiceShowTheServersHtmlWithLinks() throws Exception {
        MainActivity main = main();
        // A fresh sign-in request fills the offer and service texts; waiting for service to be
        // non-empty keeps the loop from reading them before the answer arrives.
        MainActivity.action_userlogin(app);
        waitFor(() -> !app.get_service().isEmpty());
        Object[][] screens = {{6, NewffersActivity.class, R.id.textview_newffers}, {7, ServiceActivity.class, R.id.textview_service}};
        for (Object[] s : screens) {
            clickGrid(main, (Integer) s[0]);
            Activity shown = follow(main, (Class<? extends Activity>) s[1]);
            TextView tv = shown.findViewById((Integer) s[2]);
            // The server's HTML is rendered: no tag characters remain, its one anchor became one
            // URLSpan, and LinkMovementMethod makes that link clickable.
            assertFalse(tv.getText().toString().contains("<"));
            assertEquals(1, ((android.text.Spanned) tv.getText()).getSpans(0, tv.length(), URLSpan.class).length);
            assertTrue(tv.getMovementMethod() instanceof LinkMovementMethod);
        }
    }

    @Test
    public void recommendIsClosedWithNoRecommendBalance() throws Exception {
        MainActivity main = main();
        app.set_recommendbalance("0");
        clickGrid(main, 8);
        assertEquals("此功能暂未开放!", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void recommendAFriendPickedFromContacts() throws Exception {
        // Contact queries now go to FakeContacts, and its contact 7 is the one picked below.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        MainActivity main = main();
        // These two values reappear in the expected SMS text, the gift as s2 and the download link
        // as s3.
        app.set_air_gift("10");
        app.set_downurl("http://down");
        clickGrid(main, 8);
        RecommendsendActivity send = follow(main, RecommendsendActivity.class);
        String help = text(send, R.id.textview_recommend_help);
        assertEquals(str(R.string.caption_recommend_help).replace("s1", "5").replace("s2", "5").replace("s3", "50.0"), help);

        click(send, R.id.btngo_recommend);
        RecommenddoActivity doit = follow(send, RecommenddoActivity.class);
        assertEquals(str(R.string.caption_recommend_sms).replace("s1", str(R.string.app_name))
                .replace("s2", "10").replace("s3", "http://down"), text(doit, R.id.recommend_url));

        click(doit, R.id.btnrecommend);
        assertEquals(str(R.string.app_caption_inputerr), ShadowToast.getTextOfLatestToast());

        click(doit, R.id.btngetcontact);
        Intent pick = shadowOf(doit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(doit).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // The pick yields contact 7's mobile row, not the home one, with the dashes of
        // 138-0000-0077 removed.
        assertEquals("13800000077", text(doit, R.id.recommend_tel));

        click(doit, R.id.btnrecommend);
        waitForToast(str(R.string.recommend_submitok));
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13800000077", sms.getDestinationAddress());
        // Success sends the shown recommend text by SMS to the picked number.
        assertEquals(text(doit, R.id.recommend_url), sms.getText());

        click(doit, R.id.btnrecommend);
        // Sending the same number again is refused as already recommended, and USER, who has an
        // account, is refused as already existing.
        waitForToast("13800000077" + str(R.string.recommend_Already_recommend));
        type(doit, R.id.recommend_tel, USER);
        click(doit, R.id.btnrecommend);
        waitForToast(USER + str(R.string.recommend_Already_exists));
    }

    @Test
    public void helpAndWapSiteOpenInTheBrowser() throws Exception {
        MainActivity main = main();
        MainActivity.action_userlogin(app);
        // The help address comes from the sign-in answer, so it is awaited before clicking.
        waitFor(() -> !app.get_air_help().isEmpty());
        clickGrid(main, 9);
        assertEquals(server.url() + "/help.html", nextStarted().getDataString());
        clickGrid(main, 10);
        // The wap link carries the account name and the MD5 of the password, not the plain
        // password.
        assertEquals(server.url() + "/call.php?action=wap_main&acctname=" + USER + "&password=" + app.MD5("pw"),
                nextStarted().getDataString());
    }
}
