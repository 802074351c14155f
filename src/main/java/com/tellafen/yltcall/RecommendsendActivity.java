/*
 * Shows a help text built from the configured referral reward and opens the referral form on a
 * button press. The template's s1 and s2 receive the reward string as stored, and s3 receives ten
 * times its parsed value, e.g. "0.5" gives "5.0". The button starts RecommenddoActivity in a new
 * task and finishes this screen.
 */
package com.tellafen.yltcall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class RecommendsendActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommendfee_hit);

		// 获取全局变量
		final AstgogooApp appdata = (AstgogooApp) getApplicationContext();
		appdata.get_config();

		TextView recommend_help_textview = (TextView) findViewById(R.id.textview_recommend_help);
		String info_Text = getResources().getString(
				R.string.caption_recommend_help);

		// get_recommendbalance must return a parseable number, or Double.parseDouble throws and
		// onCreate fails.
		double recommendbalance = Double.parseDouble(appdata
				.get_recommendbalance());

		String str_recommendbalance10 = String.valueOf(recommendbalance * 10);
		
		info_Text = info_Text.replace("s1", appdata.get_recommendbalance());
		info_Text = info_Text.replace("s2", appdata.get_recommendbalance())
				.replace("s3", str_recommendbalance10);

		recommend_help_textview.setText(info_Text);

		Button btngo_recommend = (Button) findViewById(R.id.btngo_recommend);

		btngo_recommend.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				Intent i = new Intent(getApplicationContext(),
						RecommenddoActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();

			}
		});

	}

	public void closeOptionsMenu() {
		super.closeOptionsMenu();

	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

}
