/*
 * Lets the user pick or type a phone number and prefills an editable invitation text from resource
 * templates. On submit it asks the server to register the referral, then sends that text by SMS.
 * onCreate wires two buttons: one opens the contact picker, whose result onActivityResult passes
 * to getContactPhone to fill the number field; the other validates the input and calls
 * action_recommend. action_recommend builds a GET request from the stored account, parses the
 * comma-separated reply and, only on a success status, updates the app's balance and expiry and
 * sends the SMS. appdata.get_config() is called before any of its getters are read.
 */
package com.tellafen.yltcall;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class RecommenddoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommendfee_do);

		// 获取全局变量
		final AstgogooApp appdata = (AstgogooApp) getApplicationContext();
		appdata.get_config();

		// 获取按扭
		Button btngetcontact = (Button) findViewById(R.id.btngetcontact);
		Button btnrecommend = (Button) findViewById(R.id.btnrecommend);
		// 获取介绍
		EditText recommend_url = (EditText) findViewById(R.id.recommend_url);

		// Placeholders s1, s2 and s3 in the template are replaced with the app name, the gift
		// value and the download URL. If any lookup or replace throws, a fixed sentence with only
		// the app name and download URL is used instead.
		String info_Text = "";
		try {
			info_Text = this.getResources().getString(
					R.string.caption_recommend_sms);
			info_Text = info_Text.replace("s1", this.getResources().getString(
					R.string.app_name));
			info_Text = info_Text.replace("s2", appdata.get_air_gift());
			info_Text = info_Text.replace("s3", appdata.get_downurl());
		} catch (Exception e) {
			info_Text = "我正在使用" + this.getResources().getString(R.string.app_name) +"现在地址:" + appdata.get_downurl();
		}

		recommend_url.setText(info_Text);

		btngetcontact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				// Request code 1 is the case onActivityResult handles; any other code would leave
				// the number field unfilled.
				startActivityForResult(intent, 1);

			}
		});

		btnrecommend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 调用服务端接口,提交,
				EditText recommend_tel = (EditText) findViewById(R.id.recommend_tel);
				EditText recommend_url = (EditText) findViewById(R.id.recommend_url);
				// Both fields are read at click time, so any edits the user made to the prefilled
				// text are what gets sent.
				String tel = recommend_tel.getText().toString();
				String msg = recommend_url.getText().toString();

				// Rejects an empty number or message, and any number that PhoneNumberUtils does
				// not accept as a global phone number, before any request is made.
				if (tel.equals("") || msg.equals("")
						|| PhoneNumberUtils.isGlobalPhoneNumber(tel) == false
						|| tel.length() <= 0) {

					String app_caption_inputerr = getApplicationContext()
							.getResources().getString(
									R.string.app_caption_inputerr);

					showToast(app_caption_inputerr);

					return;
				}

				action_recommend(appdata, RecommenddoActivity.this, tel, msg);

			}
		});

	}

	static final int PICK_CONTACT_RESULT = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1:
			// Only a confirmed pick is handled; a cancelled picker leaves the number field as it
			// was.
			if (resultCode == RESULT_OK) {
				Uri contactData = data.getData();
				// The contact URI points at the single picked contact, so the first row is that
				// contact.
				Cursor c = managedQuery(contactData, null, null, null, null);
				c.moveToFirst();

				String phoneNum = this.getContactPhone(c);

				EditText recommend_tel = (EditText) findViewById(R.id.recommend_tel);

				recommend_tel.setText(phoneNum);
			}
			break;

		}
	}

	// 获取联系人信息
	private String getContactPhone(Cursor cursor) {
		// A contact whose HAS_PHONE_NUMBER is 0 returns an empty string without querying the phone
		// table.
		int phoneColumn = cursor
				.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER); // 获取他串在游标中的下标
		int phoneNum = cursor.getInt(phoneColumn); // 是否有电话号码
		String phoneResult = "";
		if (phoneNum > 0) {
			// 获得联系人的ID号
			int idColumn = cursor
					.getColumnIndex(ContactsContract.Contacts._ID);
			String contactId = cursor.getString(idColumn);
			// 获得联系人电话的cursor
			Cursor phone = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
					new String[] { contactId }, null);
			// Walks every phone row for this contact and keeps the last one of mobile type. Other
			// types are ignored, so a contact with only home or work numbers yields "".
			if (phone.moveToFirst()) {
				for (; !phone.isAfterLast(); phone.moveToNext()) {
					int index = phone
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					int typeindex = phone
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
					int phone_type = phone.getInt(typeindex);
					String phoneNumber = phone.getString(index);
					switch (phone_type) {
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:

						phoneResult = phoneNumber;
						break;
					}
				}
			}
			if (!phone.isClosed()) {
				phone.close();
			}
		}
		// Dashes are stripped, e.g. "555-123-4567" becomes "5551234567".
		if (phoneResult.length() > 0) {
			phoneResult = phoneResult.replaceAll("-", "");
		}
		return phoneResult;
	}

	public void closeOptionsMenu() {
		super.closeOptionsMenu();

	}

	public void action_recommend(AstgogooApp appdata, Activity mActivity,
			String tel, String smstext) {

		String username = appdata.get_username();
		String userpwd = appdata.get_userpwd();
		String md5userpwd = appdata.MD5(userpwd);
		// The key is the MD5 of a fixed prefix joined with the username, and the password is sent
		// as its MD5. Username and tel are URI-encoded in the query.
		String key = appdata.MD5("astgojifei" + username);

		String post_url = appdata.get_server() + "/call.php?"
				+ "action=jiefei&" + "key=" + key
				+ "&cmd=recommendgetfee&username=" + Uri.encode(username) + "&userpwd="
				+ md5userpwd + "&tel=" + Uri.encode(tel);

		int wapnet = 0;

		// The app's WAP-network state is passed to the HTTP client as 1 or 0.
		if (appdata.network_wap()) {
			wapnet = 1;
		}

		AsyncHttpClient client = new AsyncHttpClient();
		client.set_network_wap(wapnet);

		client.get(post_url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// output the response

				System.out.println(response);

				Log.i("gogo", "action_recommend:response>" + response);

				// 读取第一个ack
				String[] stringArr = response.trim().split(",");

				// The reply is split on commas and the first field is the status, e.g.
				// "200,12.5,X" gives res "200", balance "12.5" and expiry "X".
				int length = stringArr.length;

				String res = "";

				if (length > 0) {
					res = stringArr[0].trim();

				}
				if (res.length() > 0) {

					// If the status's first character is not a digit, it is dropped and the rest
					// is trimmed, so "A200" becomes "200".
					String fres = res.substring(0, 1);
					int nres = 0;

					try {

						nres = Integer.valueOf(fres);

						Log.i("gogo", "fres>" + fres + ":"
								+ String.valueOf(nres));

					} catch (Exception e) {

						res = res.substring(1).trim();

						Log.i("gogo", "Exception res>" + res);

					}

				}

				String msg = "";

				// Success when res is exactly "200" or contains "200" after its first character.
				// "1" and "2" show the already-recommended and already-exists texts after the
				// number, and anything else shows the error text with the raw status appended.
				if (res.equals("200") || res.indexOf("200") > 0) {

					// ok

					if (length > 1) {
						// The balance and expiry fields are stored only when the reply contains
						// them.
						appdata.set_balance(stringArr[1]);
					}

					if (length > 2) {
						appdata.set_expireddate(stringArr[2]);
					}

					//发送短信
					
					try {

						Log.i("gogo", "SmsManager tel:" + tel);
						Log.i("gogo", "SmsManager msg:" + smstext);

						// The SMS goes out only after the server accepted the referral; if sending
						// throws, the submit error text is shown instead of success.
						SmsManager sms = SmsManager.getDefault(); // 创建实例
						sms.sendTextMessage(tel, null, smstext, null, null);

						msg = getApplicationContext()
								.getResources()
								.getString(R.string.recommend_submitok);

						showToast(msg);

					} catch (Exception e) {

						msg = getApplicationContext()
								.getResources()
								.getString(R.string.recommend_submiterr);

						showToast(msg);

					}

				} else if (res.equals("1")) {

					String recommend_Already_recommend = getApplicationContext()
							.getResources().getString(
									R.string.recommend_Already_recommend); 
					 msg = tel+recommend_Already_recommend ;
					 Toast.makeText(mActivity,msg, Toast.LENGTH_SHORT).show();

				} else if (res.equals("2")) {

					String recommend_Already_exists = getApplicationContext()
							.getResources().getString(
									R.string.recommend_Already_exists);

					 msg = tel+recommend_Already_exists;
					 Toast.makeText(mActivity,msg, Toast.LENGTH_SHORT).show();
				} else {

					msg = getApplicationContext()
							.getResources()
							.getString(R.string.recommend_submiterr);
					msg += ":" + res;
					showToast(msg);
				}

			}


			// A network or HTTP failure shows the input error caption, then defers to the base
			// handler.
			@Override
			public void onFailure(Throwable error, String content) {
				Log.i("gogo", "action_recommend:onFailure");

				showToast(getApplicationContext().getResources().getString(
						R.string.app_caption_inputerr));

				super.onFailure(error, content);
			}
		});

	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

}
