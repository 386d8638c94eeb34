/*
 * Drives a one-screen flow from onResume, using showingSettings to tell a return from the system
 * write-settings screen apart from a fresh start. A fresh start with the security-error action
 * only shows the error dialog, whose OK finishes the activity. Any other fresh start on API 23 or
 * later shows a permission dialog if writing is not allowed, and its OK opens the system screen
 * with showingSettings set. The next onResume then checks the permission, starts the service when
 * granted and finishes either way.
 */
package com.zentevik.pingify.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.zentevik.pingify.MobileController;
import com.zentevik.pingify.R;

/**
 * Shows the VPN security error dialog when started with the matching action extra; otherwise asks
 * for the write-settings permission. After the user returns from the system write-settings screen,
 * it starts MobileController with "enable" if permission was granted.
 */
public class WriteSettingsRequest extends Activity {

	/**
	 * True only between launching the system settings screen and the next onResume, which clears
	 * it.
	 */
	private boolean showingSettings = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d("WriteSettingsRequest", "onResume.");
		
		// Checked before the intent, because getIntent still returns the starting intent on return
		// and a denied return would otherwise show the permission dialog again instead of
		// finishing.
		if (this.showingSettings) {
			
			Log.d("WriteSettingsRequest", "Back from Settings Screen");
			
			// Settings.System.canWrite exists from API 23, so older versions take the denied
			// branch.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)) {
				
				Log.d("WriteSettingsRequest", "Permission Granted");
				
				Intent service = new Intent(this, MobileController.class);
				service.setAction("enable");
				startService(service);
			} else {
				
				Log.d("WriteSettingsRequest", "Permission Denied");
			}
			
			this.showingSettings = false;
			this.finish();
			return;
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			
			String action = intent.getStringExtra("action");
			if (action != null) {				
				Log.d("WriteSettingsRequest", "action:" + action);
				if (action.equals(getString(R.string.BROADCAST_SHOW_SECURITY_ERROR))) {
					this.showSecurityErrorDialog();
					return;
				}
			}
		}

		// Any other start asks for the write-settings permission, which exists from API 23.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			this.handleWriteSettingsPermission();
		}
	}

	@Override
	protected void onPause() {
		Log.d("WriteSettingsRequest", "onPause.");
		super.onPause();
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void handleWriteSettingsPermission() {	
		Log.d("WriteSettingsRequest", "handleWriteSettingsPermission");
		
		// When writing is already allowed no dialog is shown and showingSettings stays false.
		if (!Settings.System.canWrite(this)) {				
			try {				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.SPEEDIFY_DLG_WRITESETTINGS_PERMISSION);
				// Not cancelable, so the dialog closes only through OK, which opens the settings
				// screen.
				builder.setCancelable(false);
				builder.setPositiveButton(getString(R.string.SPEEDIFY_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						try {		
							Log.d("WriteSettingsRequest", "REQUESTING WRITE_SETTINGS PERMISSION");
							
							Intent requestIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);									
							// The package URI opens the write-settings page for this app rather
							// than the list of all apps.
							requestIntent.setData(Uri.parse("package:" + getPackageName()));
							requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// Set before startActivity so it is already true when onResume runs on
							// return.
							showingSettings = true;
							startActivity(requestIntent);
						} catch (android.content.ActivityNotFoundException ex) {								
							
							Log.d("WriteSettingsRequest", "Activity not found requesting Write Settings Permission: " + ex.getMessage());
						} catch (Exception ex) {
							
							Log.d("WriteSettingsRequest", "Error requesting Write Settings Permission: " + ex.getMessage());
						}
					}
				});

				// Logs whether the dialog is being built on the main thread.
				Log.d("WriteSettingsRequest", "Checking UI Thread: " + ((Looper.getMainLooper().getThread() == Thread.currentThread()) ? "UI" : "OTHER"));
				Log.d("WriteSettingsRequest", "Thread Info: " + Thread.currentThread().getName());
				
				builder.create().show();
			} catch (Exception e) {					
				Log.e("WriteSettingsRequest", "failed to show permission dialog", e);
			}
		}
	}

	private void showSecurityErrorDialog() {
			
		Log.d("WriteSettingsRequest", "showSecurityErrorDialog");
		
		try {				
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.SPEEDIFY_ERROR_VPN_SECURITY_TITLE));
			builder.setCancelable(false);
			// OK both dismisses the dialog and finishes the activity, ending this start.
			builder.setMessage(getString(R.string.SPEEDIFY_ERROR_VPN_SECURITY_TEXT)).setPositiveButton(getString(R.string.SPEEDIFY_OK), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();					
					WriteSettingsRequest.this.finish();
				}
			});

			builder.create().show();
		} catch (Exception e) {					
			Log.e("WriteSettingsRequest", "failed to show security dialog", e);
		}
	}
}
