/*
 * Shows one agreement text chosen by the "dataType" extra, either "user" or "yhxy", and closes
 * when the top bar's left button is tapped.
 */
package com.elralio.nfdc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.elralio.nfdc.base.TopBar;

/**
 *	用户协议和隐私保护协议
 */
public class UseproActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usepro);
		Intent dataIntent = getIntent();
		String type = dataIntent.getStringExtra("dataType");
		TextView tvUserPros = findViewById(R.id.tvUseProCon);
		// Any other value leaves the text that the layout itself sets.
		if(type.equals("user"))
			tvUserPros.setText(getResources().getString(R.string.UserProCon1));
		else if(type.equals("yhxy"))
			tvUserPros.setText(getResources().getString(R.string.user_agreement));
		TopBar topBar = findViewById(R.id.topbar);
		// The right button is hidden, and its handler does nothing.
		topBar.setRightButtonVisibility(false);
		topBar.setOnLeftAndRightClickListener(new TopBar.OnLeftAndRightClickListener() {

			@Override
			public void OnLeftButtonClick() {
				finish();
			}

			@Override
			public void OnRightButtonClick() {
			}

		});

	}

}
