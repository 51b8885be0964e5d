/*
 * Shows a schedule list whose JSON is cached in the app's files directory and refreshed from a
 * REST endpoint on a background thread. setupScheduleData starts a worker that checks for the
 * cache file and calls fetchScheduleData. That call waits on configLatch until onResume or
 * configLoadedReceiver reports that the endpoint setting is available. It then either downloads
 * the full schedule when there is no cache, or sends a conditional request keyed on the cached
 * "_rev". The result lands in the shared scheduleJson field, which displayScheduleData parses into
 * eqScheduleMainResponse and posts to the list adapter on the UI thread. Tapping a row broadcasts
 * "openMap" with that entry's poiId.
 */
package com.calvevel.EQSafety;

import android.app.Activity;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calvevel.EQSafety.Networking.EQApiMethods;
import com.calvevel.EQSafety.RestClientConnection.EQRestClient;
import com.calvevel.EQSafety.schedule.EQSchedule;
import com.calvevel.EQSafety.schedule.EQScheduleMainResponse;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.Call;
import retrofit.Response;

public class EQScheduleListFragment extends ListFragment implements AdapterView.OnItemClickListener {

	/**
	 * File name of the cache under getFilesDir; the existence checks, reads and writes all build
	 * the path from it.
	 */
	public static final String EQSCHEDULE_PATH = "EQSchedule";
	private static final String LOGTAG = EQScheduleListFragment.class.getSimpleName();
	
	/**
	 * Written on the worker thread by displayScheduleData and read on the UI thread by
	 * onItemClick. It stays null until a parse succeeds, so taps do nothing before then, and a
	 * failed later parse keeps the previous value.
	 */
	private EQScheduleMainResponse eqScheduleMainResponse = null;
	
	/**
	 * Latest schedule JSON, set by the fetch methods and read by displayScheduleData on the same
	 * worker thread; if it is still null when the cache file exists, the parse throws and is
	 * caught there.
	 */
	private JSONObject scheduleJson;

	private SwipeRefreshLayout scheduleSwipeLayout;
	/**
	 * The spinner is cleared at once because load progress is shown by the dialog from
	 * setupScheduleData; a reload starts only when the first visible row is 0.
	 */
	SwipeRefreshLayout.OnRefreshListener swipeListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			scheduleSwipeLayout.setRefreshing(false);
			int index = getListView().getFirstVisiblePosition();
			if (index == 0) {
				setupScheduleData();
			}
		}
	};

	/**
	 * Created and dismissed only inside runnables posted to the UI thread; the null checks cover
	 * loads that finish before any dialog was shown.
	 */
	private ProgressDialog progressDialog;

	/**
	 * The activity the background load started from. The load reports to it even when the user
	 * has left the screen and getActivity returns null.
	 */
	private Activity activity;

    /**
     * Count of 1, released by onResume when the endpoint is already set or by
     * configLoadedReceiver; once at zero it stays open, so later loads by this fragment instance
     * do not wait.
     */
    private CountDownLatch configLatch = new CountDownLatch(1);

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.eq_schedule_list_fragment, container, false);
		scheduleSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.schedule_swipe_container);
		scheduleSwipeLayout.setOnRefreshListener(swipeListener);
		// End offset of the refresh indicator, 24dp converted to pixels for the screen density,
		// e.g. 48 px at density 2.0.
		scheduleSwipeLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));

		setHasOptionsMenu(true);
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		EQUtils.hideKeyboard(getActivity());
		getListView().setOnItemClickListener(this);
				
		// The load starts before onResume, so its worker may block in fetchScheduleData until
		// onResume counts down the latch or the config broadcast arrives, for at most 5 s.
		setupScheduleData();
		ListView listView = getListView();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			// Swipe-to-refresh is enabled only while row 0 is the first visible one, so a downward
			// drag inside the list scrolls rather than triggering a reload.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int index = getListView().getFirstVisiblePosition();
				if (index == 0) {
					scheduleSwipeLayout.setEnabled(true);
				} else {
					scheduleSwipeLayout.setEnabled(false);
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		String scheduleEndPoint = EQSettings.getInstance().getScheduleEndPoint();
		// The receiver is needed only while the endpoint is unknown; onPause unregisters it
		// whether or not it was registered.
		if (scheduleEndPoint == null) {
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(configLoadedReceiver, new IntentFilter("EQAPIConfigLoaded"));
		}
		else {
			configLatch.countDown();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(configLoadedReceiver);
	}

	private void pleaseWait()
	{
		// Returns early while a dialog is showing; with no cache, setupScheduleData calls this
		// twice, and the second call does nothing if the first dialog is already up.
		if ( progressDialog == null || !progressDialog.isShowing() ) {
			final Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Indeterminate and cancelable; cancelling only dismisses the dialog, and
						// the worker thread keeps loading.
						progressDialog = ProgressDialog.show(
								activity, 
								"", 
					            "Loading Schedule...", 
					            true, 
					            true,
					            new DialogInterface.OnCancelListener() {

					                public void onCancel(DialogInterface dialog) {
					                    if (progressDialog != null) {
					                        progressDialog.dismiss();
					                    }
					                }
					            });
					}
				});
			}
		}
	}

	
	private void setupScheduleData()
	{
		activity = getActivity();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				boolean isFileExist = false;
				String fileName = null;
				File scheduleFile = null;
				// The cache lives at filesDir/EQSchedule; whether it exists decides between a full
				// download and a conditional update.
				File eqDir = activity.getApplicationContext().getFilesDir();
				File file = new File(eqDir.getPath() + "/" + EQSCHEDULE_PATH);
				if (file.exists()) {
					isFileExist = true;
					fileName = file.toString();
					scheduleFile = file;
				} else {
					// Without a cache the dialog covers the network download; with a cache it
					// first appears at the parse step after the fetch.
					pleaseWait();
				}
				
				fetchScheduleData(activity.getApplicationContext(), isFileExist, fileName, scheduleFile);
				
				pleaseWait();

				// Runs on the worker thread after the fetch, so it sees whatever scheduleJson the
				// fetch left, whether new, cached or null.
				displayScheduleData(eqDir);
				
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The cache file is only tested for existence here; the data parsed comes from scheduleJson,
	 * not from rereading the file. A null or empty list leaves the current adapter, so the old
	 * rows stay visible.
	 */
	private void displayScheduleData(File eqDir) {
		try {
			File file = new File(eqDir.getPath() + "/" + EQSCHEDULE_PATH);
			if (file.exists()) {
				eqScheduleMainResponse = (EQScheduleMainResponse) EQUtils.getObjectFromJson(scheduleJson.toString(), EQScheduleMainResponse.class);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (eqScheduleMainResponse != null) {
			List<EQSchedule> scheduleList = eqScheduleMainResponse.getScheduleList();
			if (scheduleList != null && !scheduleList.isEmpty()) {
				// The adapter is built on the worker thread, but setListAdapter is posted to the
				// UI thread because it changes the ListView.
				final EQScheduleListAdapter scheduleListAdapter = new EQScheduleListAdapter(activity, scheduleList);

				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						setListAdapter(scheduleListAdapter);						
					}
				});
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (eqScheduleMainResponse != null) {
			List<EQSchedule> scheduleList = eqScheduleMainResponse.getScheduleList();
			// position indexes the same list that was handed to the adapter, so rows and entries
			// line up.
			EQSchedule schedItemSelected = scheduleList.get(position);
			String poiId = schedItemSelected.getPoiId();
			Log.d(LOGTAG, "Schedule item selected poiId: " + poiId);
			Intent noticeItemSelectIntent = new Intent("openMap");
			noticeItemSelectIntent.putExtra("poiId", poiId);
			LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(noticeItemSelectIntent);
		}
	}
	
	/**
	 * Blocks for up to 5000 ms on configLatch, so this must not run on the UI thread. After a
	 * timeout or interrupt it goes on and re-reads the endpoint. A null endpoint loads the cache
	 * file, if any, gets a toast and the dialog is dismissed; an empty one gets only the toast.
	 * With no cache file, the full schedule is fetched. With a cache file, its JSON is loaded into
	 * scheduleJson first, so there is still data to show if the request is skipped or fails.
	 */
	public void fetchScheduleData(Context applicationContext, boolean isFileExist, String fileName, File scheduleFile) {
		try {
			// The timeout result is ignored; after 5000 ms the endpoint is re-read either way and
			// may still be null.
			configLatch.await(5000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		String scheduleEndPoint = EQSettings.getInstance().getScheduleEndPoint();
		if (scheduleEndPoint == null) {
			Log.e(LOGTAG, "scheduleEndPoint was null");
			// The cached JSON is still shown.
			try {
				if (isFileExist)
					scheduleJson = new JSONObject(getStringFromFile(fileName));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					Toast.makeText(activity, "Network connection issues.  Try again later", Toast.LENGTH_SHORT).show();
				}
			});
		}
		else if (scheduleEndPoint.length() > 0) {
			try {
				File eqDir = applicationContext.getFilesDir();
				if (isFileExist == false) {
					EQApiMethods restService = EQRestClient.getClient(scheduleEndPoint);
					fetchingAllScheduleData(applicationContext, restService);
				} else if (EQUtils.isNotEmpty(fileName)) {

					// Reads the same file as fileName, whose path was built from the same
					// directory and name in setupScheduleData.
					scheduleJson = new JSONObject(getStringFromFile(eqDir + "/" + EQSCHEDULE_PATH));
					// The revision serves as the ETag: a "_rev" of 3-abc is sent as If-None-Match:
					// "3-abc". With no "_rev" no request is made and the cached JSON stays in
					// scheduleJson.
					String revId = scheduleJson.optString("_rev", "");
					if (EQUtils.isNotEmpty(revId)) {
						String modifiedRev_id = "\"" + revId + "\"";
						EQApiMethods restService = EQRestClient.getClientWithHeader(scheduleEndPoint, "If-None-Match", modifiedRev_id);
						fetchingUpdatedScheduleData(activity, fileName, restService, scheduleFile);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();

				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(activity, "Network connection issues.  Try again later", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		else {
			Log.e(LOGTAG, "scheduleEndPoint was null or empty.");
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(activity, "Network connection issues.  Try again later", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * 200 replaces both the cache file and scheduleJson; 304 keeps the cached JSON already loaded;
	 * other codes and exceptions show a toast. If file.delete returns false, neither the file nor
	 * scheduleJson changes.
	 */
	private void fetchingUpdatedScheduleData(final Activity activity, String fileName, EQApiMethods restService, File file) {
		if (EQUtils.isNotEmpty(fileName) && file != null) {
			Call<String> call = restService.getScheduleData();
			try {
				Response<String> response = call.execute();
				File eqDir = activity.getApplicationContext().getFilesDir();
				int status = response.code();
				if (status == 200) {
					if (file.delete()) {
						File scheduleJsonDataFile = new File(eqDir, EQSCHEDULE_PATH);
						Files.write(response.body().getBytes(), scheduleJsonDataFile);
						scheduleJson = new JSONObject(response.body());
					}
				} else if (status == 304) {
					Log.i(LOGTAG, "Fetch Schedule returned " + status);
				} else {
					Log.i(LOGTAG, "Fetch Schedule returned " + status);
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(activity, "Failed to retrieve Schedule Data", Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(activity, "Failed to retrieve Schedule Data", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	/**
	 * The status code is not checked; for a non-success response Retrofit's body() is null, so
	 * getBytes throws, the catch shows the toast and no cache file is written.
	 */
	private void fetchingAllScheduleData(Context applicationContext, EQApiMethods restService) {
		Call<String> call = restService.getScheduleData();

		try {
			Response<String> response = call.execute();
			File eqDir = applicationContext.getFilesDir();
			File scheduleJsonDataFile = new File(eqDir, EQSCHEDULE_PATH);
			Files.write(response.body().getBytes(), scheduleJsonDataFile);
			scheduleJson = new JSONObject(response.body());
		} catch (Exception ex) {
			Log.e(LOGTAG, ex.toString());
			ex.printStackTrace();

			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(activity, "Failed to retrieve Schedule Data", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * Each line gets a trailing "\n", the last one included, so "a\r\nb" becomes "a\nb\n"; bytes
	 * are decoded with the platform default charset, and closing the reader also closes is.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

	/**
	 * The stream is already closed by convertStreamToString; the second close has no further
	 * effect.
	 */
	public static String getStringFromFile (String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();        
        return ret;
    }

    /**
     * Counts down the latch when the config broadcast arrives; further broadcasts do nothing once
     * the latch is at zero.
     */
    private BroadcastReceiver configLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("EQAPIConfigLoaded")) {
                configLatch.countDown();
            }
        }
    };
}
