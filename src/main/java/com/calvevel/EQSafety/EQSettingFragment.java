/*
 * Settings screen with two buttons: one asks the bound location service to show its
 * share-my-location view, the other dumps logcat to a file on external storage and opens an email
 * chooser with it attached. EQLocationService is bound in onActivityCreated and again in each
 * onResume, and unbound in onPause. The service field is filled in by mConnection once a bind
 * completes.
 */
package com.calvevel.EQSafety;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.IOException;

public class EQSettingFragment extends Fragment {

    private static final String LOG_TAG = EQSettingFragment.class.getSimpleName();

	SharedPreferences sharedpreferences;
	public static final String MyPREFERENCES = "MySetting";
	/**
	 * Set by onServiceConnected; neither onServiceDisconnected nor onPause clears it, so it keeps
	 * the last instance after an unbind.
	 */
	EQLocationService service;
	
	public EQSettingFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.eq_setting_fragment, container, false);
		setHasOptionsMenu(true);
		
		Button btnShareMyLocation = (Button)rootView.findViewById(R.id.btnShareMyLocation);
		btnShareMyLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// service is set only after onServiceConnected has run; a tap before that does nothing.
				if (service != null)
					service.showShareMyLocation();
				
			}
		});
		return rootView;
	}
	
	/**
	 * Binds the location service and wires up the send-logs button once the
	 * Activity has been created.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On first display this bind and the one in onResume both use mConnection; the single
		// unbindService in onPause releases that connection however many times it was bound.
		getActivity().bindService(new Intent(getActivity(), EQLocationService.class), mConnection, Context.BIND_AUTO_CREATE);
		
		Button mButtonSendLog = (Button) getView().findViewById(R.id.btnSendLogs);
		mButtonSendLog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SendLogcatToMail();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			getActivity().bindService(new Intent(getActivity(),
					EQLocationService.class), mConnection,
					Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Writes a logcat file from the app and offers to send it by e-mail.
	 */
	public void SendLogcatToMail() {
		// Named logcat_, the device id and the time in whole seconds, e.g. 1700000000123 ms gives
		// ..._1700000000.txt; a clash happens only within the same second.
		File outputFile = new File(Environment.getExternalStorageDirectory(),
				"logcat_" + EQLocationService.DeviceId + "_"
						+ System.currentTimeMillis() / 1000 + ".txt");
		try {
			if (outputFile.exists())
				outputFile.delete();
			// -d dumps the log and exits. exec returns without waiting, so logcat may still be
			// writing when the chooser opens.
			Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-f", outputFile.getAbsolutePath() });
		} catch (IOException e) {
			e.printStackTrace();
		}

		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mailhost.example", null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "EventQueue Debug LogFile");
		Uri uri = Uri.parse("file://" + outputFile.getAbsolutePath());
		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(emailIntent, "Send Logs via Email"));
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			if (mConnection != null) {
				Activity activity = getActivity();
				// getActivity returns null once the fragment is detached; unbinding a connection
				// that is not bound throws, which the catch prints.
				if (activity != null) {
					activity.unbindService(mConnection);
				}
			}
		} catch (Exception e) {
			System.out.println("Exception" + e);
		}
	}

	/**
	 * The cast to EQServiceBinder works only for a local binder from the same process, which lets
	 * the fragment call the service's methods directly.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			EQLocationService.EQServiceBinder b = (EQLocationService.EQServiceBinder) binder;
			service = b.getService();
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};
	
}
