/*
 * Holds the account, server and dialing state that the app's screens, receivers and services
 * share, as fields mirrored in the private SharedPreferences file "config" under keys equal to the
 * field names. get_config copies the stored values in once per process, and set_config writes
 * every field back with a blocking commit. Setters change only memory until set_config runs. It
 * also offers helpers: a monthly reset of the counted direct-call minutes, MD5 hex hashing, a
 * check for a WAP mobile APN, phone-number cleanup and a contact-name lookup.
 */
package com.tellafen.yltcall;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Calendar;

// 全局变量: 账户信息与拨号设置, 保存在SharedPreferences中
public class AstgogooApp extends Application {
	/**
	 * Set by the first get_config. After that the prefs are never read again, so a value written
	 * to "config" later by other code is not seen in memory.
	 */
	private boolean config_loaded = false;

	private String server = "http://127.0.0.1";
	private String username = "";
	private String userpwd = "";
	/**
	 * Starts as "offline"; the tests also expect the values "online" and "close".
	 */
	private String loginState = "offline";
	private int save_password = 0;
	private String balance = "";
	private String expireddate = "";
	private String bindtel = "";
	private String ratename = "";
	private String recommendbalance = "0";
	private String air_gift = "";
	private String service = "";
	private String newffers = "";
	private String air_help = "";
	private String air_homepage = "";
	private String air_gotowap = "";
	private String acctname = "";
	private String downurl = "";
	private String air_acctname = "";
	private String air_bindmd5 = "";
	/**
	 * Dialing mode, 1 by default; the tests expect 0, 1 and 2 to route outgoing calls differently.
	 */
	private int callType = 1;
	/**
	 * pstn_minute is the monthly cap and pstn_minute_cur the minutes used so far, which
	 * init_pstn_minute clears. The tests expect a direct call to pass at 9 of 10 and to be refused
	 * at 10 of 10.
	 */
	private int pstn_minute = 0;
	private int pstn_minute_cur = 0;
	/**
	 * Year times 100 plus the 1-based month. It stays 0 until the first stamp, so the first check
	 * always resets.
	 */
	private int pstn_month = 0;
	private int select_pstn = 0;
	private int submit = 0;
	private String callee = "";
	/**
	 * 1 while a callback is awaited; AutoAnswerIntentService answers only in that state and then
	 * puts it back to 0.
	 */
	private int waitState = 0;
	private int pstn_start_flag = 0;
	private long pstn_start_time = 0;
	private String callback_callee = "";

	public String get_server() { return server; }
	public String get_username() { return username; }
	public void set_username(String v) { username = v; }
	public String get_userpwd() { return userpwd; }
	public void set_userpwd(String v) { userpwd = v; }
	public String get_loginState() { return loginState; }
	public void set_loginState(String v) { loginState = v; }
	public int get_save_password() { return save_password; }
	public void set_save_password(int v) { save_password = v; }
	public String get_balance() { return balance; }
	public void set_balance(String v) { balance = v; }
	public String get_expireddate() { return expireddate; }
	public void set_expireddate(String v) { expireddate = v; }
	public String get_bindtel() { return bindtel; }
	public void set_bindtel(String v) { bindtel = v; }
	public void set_ratename(String v) { ratename = v; }
	public String get_recommendbalance() { return recommendbalance; }
	public void set_recommendbalance(String v) { recommendbalance = v; }
	public String get_air_gift() { return air_gift; }
	public void set_air_gift(String v) { air_gift = v; }
	public String get_service() { return service; }
	public void set_service(String v) { service = v; }
	public String get_newffers() { return newffers; }
	public void set_newffers(String v) { newffers = v; }
	public String get_air_help() { return air_help; }
	public void set_air_help(String v) { air_help = v; }
	public String get_air_homepage() { return air_homepage; }
	public void set_air_homepage(String v) { air_homepage = v; }
	public String get_air_gotowap() { return air_gotowap; }
	public void set_air_gotowap(String v) { air_gotowap = v; }
	public void set_acctname(String v) { acctname = v; }
	public String get_downurl() { return downurl; }
	public void set_downurl(String v) { downurl = v; }
	public String get_air_acctname() { return air_acctname; }
	public void set_air_acctname(String v) { air_acctname = v; }
	public String get_air_bindmd5() { return air_bindmd5; }
	public void set_air_bindmd5(String v) { air_bindmd5 = v; }
	public int get_callType() { return callType; }
	public void set_callType(int v) { callType = v; }
	public int get_pstn_minute() { return pstn_minute; }
	public void set_pstn_minute(int v) { pstn_minute = v; }
	public int get_pstn_minute_cur() { return pstn_minute_cur; }
	public void set_pstn_minute_cur(int v) { pstn_minute_cur = v; }
	public int get_select_pstn() { return select_pstn; }
	public void set_select_pstn(int v) { select_pstn = v; }
	public int get_submit() { return submit; }
	public void set_submit(int v) { submit = v; }
	public String get_callee() { return callee; }
	public void set_callee(String v) { callee = v; }
	public int get_waitState() { return waitState; }
	public void set_waitState(int v) { waitState = v; }
	public int get_pstn_start_flag() { return pstn_start_flag; }
	public void set_pstn_start_flag(int v) { pstn_start_flag = v; }
	public long get_pstn_start_time() { return pstn_start_time; }
	public void set_pstn_start_time(long v) { pstn_start_time = v; }
	public void set_callback_callee(String v) { callback_callee = v; }

	// 第一次运行时从配置读取, 之后保留内存中的值
	public void get_config() {
		if (config_loaded) return;
		config_loaded = true;
		SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		// Each read falls back to the field's current value, so a missing key keeps the
		// initializer default, e.g. the loopback server URL.
		server = sp.getString("server", server);
		username = sp.getString("username", username);
		userpwd = sp.getString("userpwd", userpwd);
		loginState = sp.getString("loginState", loginState);
		save_password = sp.getInt("save_password", save_password);
		balance = sp.getString("balance", balance);
		expireddate = sp.getString("expireddate", expireddate);
		bindtel = sp.getString("bindtel", bindtel);
		ratename = sp.getString("ratename", ratename);
		recommendbalance = sp.getString("recommendbalance", recommendbalance);
		air_gift = sp.getString("air_gift", air_gift);
		service = sp.getString("service", service);
		newffers = sp.getString("newffers", newffers);
		air_help = sp.getString("air_help", air_help);
		air_homepage = sp.getString("air_homepage", air_homepage);
		air_gotowap = sp.getString("air_gotowap", air_gotowap);
		acctname = sp.getString("acctname", acctname);
		downurl = sp.getString("downurl", downurl);
		air_acctname = sp.getString("air_acctname", air_acctname);
		air_bindmd5 = sp.getString("air_bindmd5", air_bindmd5);
		callType = sp.getInt("callType", callType);
		pstn_minute = sp.getInt("pstn_minute", pstn_minute);
		pstn_minute_cur = sp.getInt("pstn_minute_cur", pstn_minute_cur);
		pstn_month = sp.getInt("pstn_month", pstn_month);
		select_pstn = sp.getInt("select_pstn", select_pstn);
		submit = sp.getInt("submit", submit);
		callee = sp.getString("callee", callee);
		waitState = sp.getInt("waitState", waitState);
		pstn_start_flag = sp.getInt("pstn_start_flag", pstn_start_flag);
		pstn_start_time = sp.getLong("pstn_start_time", pstn_start_time);
		callback_callee = sp.getString("callback_callee", callback_callee);
	}

	/**
	 * Writes every field except config_loaded, as it is in memory. If this runs before get_config,
	 * the initializer defaults overwrite the saved values.
	 */
	public void set_config() {
		getSharedPreferences("config", Context.MODE_PRIVATE).edit()
			.putString("server", server)
			.putString("username", username)
			.putString("userpwd", userpwd)
			.putString("loginState", loginState)
			.putInt("save_password", save_password)
			.putString("balance", balance)
			.putString("expireddate", expireddate)
			.putString("bindtel", bindtel)
			.putString("ratename", ratename)
			.putString("recommendbalance", recommendbalance)
			.putString("air_gift", air_gift)
			.putString("service", service)
			.putString("newffers", newffers)
			.putString("air_help", air_help)
			.putString("air_homepage", air_homepage)
			.putString("air_gotowap", air_gotowap)
			.putString("acctname", acctname)
			.putString("downurl", downurl)
			.putString("air_acctname", air_acctname)
			.putString("air_bindmd5", air_bindmd5)
			.putInt("callType", callType)
			.putInt("pstn_minute", pstn_minute)
			.putInt("pstn_minute_cur", pstn_minute_cur)
			.putInt("pstn_month", pstn_month)
			.putInt("select_pstn", select_pstn)
			.putInt("submit", submit)
			.putString("callee", callee)
			.putInt("waitState", waitState)
			.putInt("pstn_start_flag", pstn_start_flag)
			.putLong("pstn_start_time", pstn_start_time)
			.putString("callback_callee", callback_callee)
			.commit();
	}

	// 本月PSTN分钟数: 换月时清零
	public void init_pstn_minute() {
		// MONTH is 0-based, hence the +1; the third month of a year gives a stamp ending in 03.
		Calendar now = Calendar.getInstance();
		int month = now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH) + 1;
		// Only a new month clears the used minutes and saves. Within the same month nothing
		// happens, which relies on get_config having loaded pstn_month first.
		if (pstn_month != month) {
			pstn_minute_cur = 0;
			pstn_month = month;
			set_config();
		}
	}

	public String MD5(String s) {
		try {
			// Any exception, including one from a null argument, yields the empty string.
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			// Masking with 0xff and using %02x gives two lowercase digits per byte, e.g. -1
			// becomes "ff" and 5 becomes "05", so 16 bytes give 32 characters.
			for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	// 是否通过移动网络的wap接入点上网
	public boolean network_wap() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or a non-mobile one, means false.
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) return false;
		String apn = info.getExtraInfo();
		// The extra info carries the APN name, and the match ignores case, so an uppercase "WAP"
		// counts.
		return apn != null && apn.toLowerCase().contains("wap");
	}

	// 手机号码: 去掉空格, "-" 和 "+86", 不是7到12位数字时返回null
	public String checkphone(String s) {
		// Spaces and dashes go first, then only a leading "+86" is cut. "+86 138-0000-0077"
		// becomes "13800000077".
		String phone = s.replace(" ", "").replace("-", "");
		if (phone.startsWith("+86")) phone = phone.substring(3);
		// The whole string must be 7 to 12 digits. "138 0000" becomes "1380000" and passes, while
		// "abc" or 13 digits give null.
		return phone.matches("[0-9]{7,12}") ? phone : null;
	}

	public String getNameFromPhone(String phone) {
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
			Cursor c = getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (c != null) {
				try {
					// The first match's display name wins. No match, a null cursor or any
					// exception falls through to returning the number itself.
					if (c.moveToFirst()) return c.getString(0);
				} finally {
					c.close();
				}
			}
		} catch (Exception e) {
			Log.i("gogo", "getNameFromPhone:" + e.toString());
		}
		return phone;
	}
}
