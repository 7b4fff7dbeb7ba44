/*
 * Lets the user pick a PC to control, either by probing ten addresses that share the first three
 * parts of the phone's Wi-Fi address or by reading an address from a QR code. It then opens
 * ControllerActivity with the chosen address and host name as the extras "selectedIP" and
 * "selectedPC". A PC counts as available when it accepts a TCP connection on port 1755, which is
 * closed again at once. Both probes run on background threads. Found PCs go into two parallel
 * lists on the UI thread, while delayed handler callbacks switch the buttons, the list and the
 * camera view.
 */
package com.cyteVel.WifiMouse;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ConnectionActivity extends AppCompatActivity implements View.OnClickListener, QRCodeReaderView.OnQRCodeReadListener {

	Button connectBtn, scanBtn, upperCrossBtn, lowerCrossBtn;
	/**
	 * Holds the most recently started probe thread. Each search or QR read overwrites it, and
	 * earlier threads keep running.
	 */
	Thread t;
	Socket socket = null;
	RelativeLayout qrParentView;
	QRCodeReaderView decoderView;

	ListView pcList;
	/**
	 * Holds the ten probe addresses from neighborIPs for the running search.
	 */
	String[] ipAddresses = new String[10];
	/**
	 * These are parallel lists. availablePcs backs the adapter and starts with an empty entry at
	 * index 0, so the PC at list position p has its address at availableIps index p - 1. Anything
	 * that clears both lists must add that empty entry back, as the upperCrossBtn branch does.
	 */
	List<String> availableIps = new ArrayList<String>();
	List<String> availablePcs = new ArrayList<String>();
	ArrayAdapter<String> adapter;

	String selectedIP = "", selectedPC = "";

	/**
	 * btnCount is shared by connectBtn and scanBtn. A tap acts only when it is 0, and every tap
	 * increments it. Only the delayed callbacks or the permission result set it back to 0, so taps
	 * in between are ignored. scanCount lets only one QR read at a time start a connection
	 * attempt.
	 */
	private int btnCount = 0, scanCount = 0;

	SharedPreferences prefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connection);
		
		qrParentView = (RelativeLayout) findViewById(R.id.lowerParent);
		
		availablePcs.add("");
		pcList = (ListView) findViewById(R.id.pcList);
		pcList.setVisibility(View.GONE);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				availablePcs);
		pcList.setAdapter(adapter);

		connectBtn = (Button) findViewById(R.id.autoConnectBtn);
		connectBtn.setOnClickListener(this);

		Typeface font = Typeface.createFromAsset(getAssets(),
				"fontawesome-webfont.ttf");

		connectBtn.setTypeface(font);
		connectBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		connectBtn.setText(R.string.icon_autoconnect);
		connectBtn.setText(connectBtn.getText() + System.getProperty("line.separator") + "Auto Connect");

		String s = connectBtn.getText().toString();

		// The text is the icon string, a line break and a label. The span covers only the first
		// character, drawing it at four times the 24sp size while the label keeps 24sp.
		SpannableString ss = new SpannableString(s);
		ss.setSpan(new RelativeSizeSpan(4f), 0, 1, 0); // set size
		connectBtn.setText(ss);
		
		scanBtn = (Button) findViewById(R.id.scanBtn);
		scanBtn.setOnClickListener(this);
		scanBtn.setTypeface(font);
		scanBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		scanBtn.setText(R.string.icon_qr);
		scanBtn.setText(scanBtn.getText() + System.getProperty("line.separator") + "Scan QR");
		String s1 = scanBtn.getText().toString();
		SpannableString ss1 = new SpannableString(s1);
		ss1.setSpan(new RelativeSizeSpan(4f), 0, 1, 0); // set size
		scanBtn.setText(ss1);

		upperCrossBtn = (Button) findViewById(R.id.upperCross);
		upperCrossBtn.setOnClickListener(this);

		lowerCrossBtn = (Button) findViewById(R.id.lowerCross);
		lowerCrossBtn.setOnClickListener(this);

		upperCrossBtn.setVisibility(View.GONE);
		lowerCrossBtn.setVisibility(View.GONE);
		
		// The reader view is built here but added to qrParentView only once camera permission is
		// known to be granted, in onClick or onRequestPermissionsResult.
		decoderView = new QRCodeReaderView(this);
		decoderView.setOnQRCodeReadListener(this);
		
		decoderView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));		
        
        decoderView.setVisibility(View.GONE);
        
        prefs = this.getSharedPreferences(
        	      "com.cyteVel.WifiMouse", Context.MODE_PRIVATE);
        // The flag defaults to true, so the server dialog appears on the first launch only. commit
        // writes false synchronously before onCreate goes on.
        if(prefs.getBoolean("neverShown", true)) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("Server Required")
    	           .setMessage("Make sure you have xBuddy (our server) installed & running on your PC." + System.getProperty("line.separator") + "Get xBuddy from our website:" + System.getProperty("line.separator") + "http://www.maker.example/")
    	           .setCancelable(false)
    	           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	               public void onClick(DialogInterface dialog, int id) {
    	                    //Do Nothing!
    	               }
    	           });
        	
        	AlertDialog alert = builder.create();
        	alert.show();
        	prefs.edit().putBoolean("neverShown", false).commit();
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_connection, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    boolean result = true;
	    int id = item.getItemId();
		// Each handled item leaves result true, and unknown ids go to the superclass.
		if(id == R.id.action_help) {
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
		} else if(id == R.id.action_share) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out this app: https://play.google.com/store/apps/details?id=com.cyteVel.WifiMouse");
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
		} else if(id == R.id.action_rate) {
			String link = "https://play.google.com/store/apps/details?id=com.cyteVel.WifiMouse";
			// Throws ActivityNotFoundException when no app handles ACTION_VIEW for the link, and
			// that case becomes a toast.
			try {
			    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			    startActivity(i);
			} catch (ActivityNotFoundException e) {
			    Toast.makeText(this, "There are no browsing clients installed.", Toast.LENGTH_LONG).show();
			    e.printStackTrace();
			}
		} else if(id == R.id.action_reportbug) {
			String link = "http://www.maker.example/#contact";
			try {
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			    startActivity(intent);
			} catch (ActivityNotFoundException e) {
			    Toast.makeText(this, "There are no browsing clients installed.", Toast.LENGTH_LONG).show();
			    e.printStackTrace();
			}
		} else if(id == R.id.action_privacypolicy) {
			String link = "http://www.studio.example/privacy-policy.html";
			Uri uri = Uri.parse(link);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else {
		    result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onResume() {
		// The camera preview runs only while the activity is in the foreground; onPause stops it
		// again.
		super.onResume();
	        // Start camera preview
	        decoderView.getCameraManager().startPreview();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Stop camera preview
	    decoderView.getCameraManager().stopPreview();
	}
	
	@Override
	public void onClick(View v) {
		if (v == connectBtn) {
			
			// Only the first tap since the last reset starts a search, while btnCount is
			// incremented below for every tap.
			if (btnCount == 0) {
				
				// Closes any open QR view and brings the scan button back, so the two flows are
				// not on screen together.
				decoderView.setVisibility(View.GONE);
				lowerCrossBtn.setVisibility(View.GONE);
				if(scanBtn.getVisibility() == View.GONE){
					scanBtn.setVisibility(View.VISIBLE);
					Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slidedown);
					scanBtn.startAnimation(slideDown);
				}
				
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				// Start the animation
				connectBtn.startAnimation(shake);

				Typeface font = Typeface.createFromAsset(getAssets(),
						"fontawesome-webfont.ttf");

				connectBtn.setTypeface(font);
				connectBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				connectBtn.setText(R.string.icon_search);
				connectBtn.setText(connectBtn.getText() + System.getProperty("line.separator") + "Searching for PCs");

				String s = connectBtn.getText().toString();

				SpannableString ss = new SpannableString(s);
				ss.setSpan(new RelativeSizeSpan(4f), 0, 1, 0); // set size
				connectBtn.setText(ss);

				// After 2.5 seconds the outcome is judged from whatever the probe thread has
				// posted by then. PCs found later are still added to the lists.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						// When no PC has been found yet, the button turns into a retry prompt and
						// stays visible.
						if (availableIps.size() == 0) {

							Typeface font = Typeface.createFromAsset(getAssets(),
									"fontawesome-webfont.ttf");

							connectBtn.setTypeface(font);
							connectBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
							connectBtn.setText(R.string.icon_retry);
							connectBtn.setText(connectBtn.getText() + System.getProperty("line.separator") + "Auto Connect Failed" + System.getProperty("line.separator") + "Retry?");

							String s = connectBtn.getText().toString();

							SpannableString ss = new SpannableString(s);
							ss.setSpan(new RelativeSizeSpan(4f), 0, 1, 0); // set
																			// size
							connectBtn.setText(ss);

						} else {
							// Otherwise the button gives way to the PC list and its close button.
							connectBtn.setVisibility(View.GONE);
							connectBtn.clearAnimation();
							adapter.notifyDataSetChanged();
							pcList.setVisibility(View.VISIBLE);
							upperCrossBtn.setVisibility(View.VISIBLE);

							pcList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// Position 0 is the empty placeholder row. The PC name is
									// recovered by cutting off the "Connect to " prefix added in
									// the probe thread.
									if (position > 0) {
										Intent i = new Intent(
												ConnectionActivity.this,
												ControllerActivity.class);
										selectedIP = availableIps.get(position - 1);
										selectedPC = availablePcs.get(position).substring("Connect to ".length());
										i.putExtra("selectedIP", selectedIP);
										i.putExtra("selectedPC", selectedPC);

										startActivity(i);
										finish();
									}
								}
							});
						}
						// Reset on both paths, so the next tap on connectBtn or scanBtn is
						// accepted.
						btnCount = 0;
					}
				}, 2500);

				// Runs off the UI thread because reachability checks, socket connects and
				// host-name lookups all block.
				t = new Thread(new Runnable() {
					public void run() {
						WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
						String ip = Formatter.formatIpAddress(wm
								.getConnectionInfo().getIpAddress());

						ipAddresses = neighborIPs(ip);

						for (int i = 0; i < ipAddresses.length; i++) {
							Log.v("ip", ipAddresses[i]);
							try {
								// Each address gets up to 200 ms to answer. Only addresses that
								// answer are tried on port 1755. A refused connect or a failed
								// lookup lands in the catch below, and that address is skipped.
								if (Inet4Address.getByName(ipAddresses[i])
										.isReachable(200)) {
									Log.v("ip exists", ipAddresses[i]);
									socket = new Socket(ipAddresses[i], 1755);
									Log.v("Server", "Available.");
									socket.close();

									final String foundIp = ipAddresses[i];
									final String foundPc = "Connect to "
													+ Inet4Address.getByName(
															ipAddresses[i])
															.getHostName();

									// The lists back the adapter, so both grow together on the UI
									// thread, and a PC that a search still running from an earlier
									// tap has added is not added twice.
									runOnUiThread(new Runnable() {
										public void run() {
											if (!availableIps.contains(foundIp)) {
												availableIps.add(foundIp);
												availablePcs.add(foundPc);
												adapter.notifyDataSetChanged();
											}
										}
									});
								} else {
									Log.v("ip does not exist", ipAddresses[i]);
								}
							} catch (IOException e) {
								Log.v("Server", "Not available.");
							}
						}// for loop
					}
				});

				t.start();	
			}
			btnCount++;
			
		} else if(v == scanBtn) {
			// This gate uses the same counter as connectBtn, so a scan cannot start while a
			// search's 2.5-second callback is pending.
			if (btnCount == 0) {
				Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.sildeup);
				scanBtn.startAnimation(slideUp);
		        // Request for camera permission.
		        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
		            // Permission has not been granted yet. Request it directly.
		            ActivityCompat.requestPermissions(this, CAMERA_PERM,
		                    CAMERA_REQUEST);
		        } else {
		        	// Add decoderView to parent
		        	if(decoderView.getParent() != qrParentView)
		        		qrParentView.addView(decoderView);
		        	
		        	// After 1.1 seconds, counted from the slide-up started above, hides the scan
		        	// button, shows the camera view and its close button, and accepts taps again.
		        	Handler handler = new Handler();
		        	handler.postDelayed(new Runnable() {
		        		public void run() {
		        			
		        			scanBtn.setVisibility(View.GONE);
		        			scanBtn.clearAnimation();
		        			decoderView.setVisibility(View.VISIBLE);
		        			lowerCrossBtn.setVisibility(View.VISIBLE);
		        			btnCount = 0;
		        		}
		        	}, 1100);
		        }
		    }
		    btnCount++;
		} else if (v == upperCrossBtn) {
			// Closing the PC list restores the Auto Connect button and empties both lists. It
			// keeps the empty first row so list positions still line up with availableIps.
			pcList.setVisibility(View.GONE);
			connectBtn.setVisibility(View.VISIBLE);

			Typeface font = Typeface.createFromAsset(getAssets(),
					"fontawesome-webfont.ttf");

			connectBtn.setTypeface(font);
			connectBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			connectBtn.setText(R.string.icon_autoconnect);
			connectBtn.setText(connectBtn.getText() + System.getProperty("line.separator") + "Auto Connect");
			String s = connectBtn.getText().toString();
			SpannableString ss = new SpannableString(s);
			ss.setSpan(new RelativeSizeSpan(4f), 0, 1, 0); // set size
			connectBtn.setText(ss);
			
			Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slidedown);
			connectBtn.startAnimation(slideDown);

			availableIps.clear();
			availablePcs.clear();
			availablePcs.add("");
			adapter.notifyDataSetChanged();
			upperCrossBtn.setVisibility(View.GONE);
		} else if(v == lowerCrossBtn) {
			// Hides the camera view. The scan button slides back only if it was hidden.
			decoderView.setVisibility(View.GONE);
			lowerCrossBtn.setVisibility(View.GONE);
			if(scanBtn.getVisibility() == View.GONE){
				scanBtn.setVisibility(View.VISIBLE);
				Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slidedown);
				scanBtn.startAnimation(slideDown);
			}
		}
	}

	@Override
	public void onQRCodeRead(String text, PointF[] points) {
		// A read is acted on only when no attempt is pending. A successful connect leaves the
		// activity, and a failed one sets scanCount back to 0 so the next read is tried.
		if (scanCount == 0) {

			// The whole decoded text is used as the host to connect to.
			final String ip = text;
			scanCount++;

			t = new Thread(new Runnable() {
				public void run() {
					Log.v("ip", ip);
					try {
						socket = new Socket(ip, 1755);
						Log.v("Server", "Available.");
						socket.close();

						selectedIP = ip;
						// getHostName does a reverse lookup and falls back to the address text, so
						// selectedPC may equal selectedIP.
						selectedPC = Inet4Address.getByName(selectedIP).getHostName();

						Intent i = new Intent(ConnectionActivity.this,
								ControllerActivity.class);
						i.putExtra("selectedIP", selectedIP);
						i.putExtra("selectedPC", selectedPC);

						startActivity(i);
						finish();
					} catch (IOException e) {
						Log.v("Server", "Not available.");
						scanCount = 0;
					}

				}
			});

			t.start();

		}
	}


	@Override
	public void cameraNotFound() { }


	@Override
	public void QRCodeNotFoundOnCamImage() { }


	/**
	 * Returns ten addresses that share the first three parts of ip, nearest first on each side.
	 * For a last part of 100 the result is 99, 98, 97, 96, 95, then 101 to 105. Near the low end
	 * it takes every lower value down to 1 and fills the rest upward: for 3 that gives 2, 1, then
	 * 4 to 11. Near the high end it takes the higher values first: for 253 that gives 254, 255,
	 * then 252 down to 245. ip must be dotted text whose last part parses as an int.
	 */
	private String[] neighborIPs(String ip) {

		String ipFirstPart = ip.substring(0, ip.lastIndexOf('.') + 1);
		int ipSecondPart = Integer.parseInt(ip.substring(ip.lastIndexOf('.') + 1));

		String[] tempIps = new String[10];

		// From 6 to 250 there is room for five addresses on each side, reaching at most 1 and 255.
		if (ipSecondPart > 5 && ipSecondPart < 251) {

			for (int i = 0; i < tempIps.length / 2; i++) {
				tempIps[i] = ipFirstPart + (ipSecondPart - i - 1);
			}

			for (int i = 0; i < tempIps.length / 2; i++) {
				tempIps[tempIps.length / 2 + i] = ipFirstPart
						+ (ipSecondPart + i + 1);
			}
		} else {
			int ipsDone = 0;

			if (ipSecondPart <= 5) {
				for (int i = ipSecondPart; i > 1; i--) {
					tempIps[ipsDone] = ipFirstPart + (i - 1);
					ipsDone++;
				}

				for (int i = 0; i < tempIps.length - ipsDone; i++) {
					tempIps[ipsDone + i] = ipFirstPart
							+ (ipSecondPart + i + 1);
				}

			} else {
				for (int i = ipSecondPart; i < 255; i++) {
					tempIps[ipsDone] = ipFirstPart + (i + 1);
					ipsDone++;
				}

				for (int i = 0; i < tempIps.length - ipsDone; i++) {
					tempIps[ipsDone + i] = ipFirstPart
							+ (ipSecondPart - i - 1);
				}
			}
		}

		return tempIps;
	}
	
	
	/**
	 * Completes a scan whose permission was requested from onClick. btnCount stays at 1 until one
	 * of the branches here resets it.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
    	switch (requestCode) {
        case CAMERA_REQUEST: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            	// Add decoderView to parent
	        	if(decoderView.getParent() != qrParentView)
	        		qrParentView.addView(decoderView);

	        	// When permission is granted, the same delayed switch to the camera view runs as
	        	// in onClick.
	        	Handler handler = new Handler();
	        	handler.postDelayed(new Runnable() {
	        		public void run() {
	        			scanBtn.setVisibility(View.GONE);
	        			scanBtn.clearAnimation();
	        			decoderView.setVisibility(View.VISIBLE);
	        			lowerCrossBtn.setVisibility(View.VISIBLE);
	        			btnCount = 0;
	        		}
	        	}, 1100);
            } else {
            	// Permission Denied
                Log.v("Permission", "Denied");
                
				// When permission is denied, the scan button returns and btnCount is reset, so
				// scanning can be tried again.
				decoderView.setVisibility(View.GONE);
				scanBtn.setVisibility(View.VISIBLE);
				Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slidedown);
				scanBtn.startAnimation(slideDown);
				btnCount = 0;
				
            }
            return;
        }
    	}
    }
	/**
     * Camera permission request code.
     */
    private static final int CAMERA_REQUEST = 101;
    /**
     * Permissions required for QR scanning.
     */
    private static final String[] CAMERA_PERM = new String[]{
            Manifest.permission.CAMERA
    };
}
