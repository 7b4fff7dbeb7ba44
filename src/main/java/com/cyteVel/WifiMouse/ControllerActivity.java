package com.cyteVel.WifiMouse;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Controller screen for the PC that ConnectionActivity handed over as "selectedIP" and "selectedPC".
 */
public class ControllerActivity extends AppCompatActivity {

	TextView pcName, pcIP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_controller);

		pcName = (TextView) findViewById(R.id.pcName);
		pcName.setText(getIntent().getStringExtra("selectedPC"));

		pcIP = (TextView) findViewById(R.id.pcIP);
		pcIP.setText(getIntent().getStringExtra("selectedIP"));
	}
}
