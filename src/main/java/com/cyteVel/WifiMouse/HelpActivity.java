/*
 * Shows the help screen. An up arrow in the action bar closes it, and a send button opens an email
 * chooser addressed to support with a fixed subject. When no app can handle that email intent, a
 * toast is shown instead.
 */
package com.cyteVel.WifiMouse;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class HelpActivity extends AppCompatActivity implements View.OnClickListener {

	Button sendBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		// Enables the up arrow. onOptionsItemSelected receives it as android.R.id.home.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		Typeface font = Typeface.createFromAsset(getAssets(),
				"fontawesome-webfont.ttf");
	
		sendBtn = (Button) findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(this);

		sendBtn.setTypeface(font);
		// The button's text is an icon string drawn at 28sp in the icon font loaded above.
		sendBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		sendBtn.setText(R.string.icon_send);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    boolean result = true;
	    int id = item.getItemId();
		// Finishing returns to whichever activity opened help rather than starting a new parent.
		if(id == android.R.id.home) {
	    	this.finish();
	    } else {
		    result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		// The intent carries the support address as a one-element EXTRA_EMAIL array, which is the
		// form that extra takes, along with the subject.
		if(v == sendBtn) {
			Intent i = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type limits the chooser to email-capable apps. The chooser itself
			// starts even with none installed, so that case is found first and a toast is shown.
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@maker.example"});
			i.putExtra(Intent.EXTRA_SUBJECT, "Wifi Mouse");
			try {
			    if (i.resolveActivity(getPackageManager()) == null)
			        throw new ActivityNotFoundException();
			    startActivity(Intent.createChooser(i, "Send us an email..."));
			} catch (ActivityNotFoundException ex) {
			    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
