/*
 * Shows the user's work orders grouped by status and keeps the supporting setup current each time
 * the screen resumes. On resume it reloads the username, checks permissions and fetches the list,
 * then starts FCM registration, table sync, the version check and the unread-message badge.
 * Background tasks report back through the handler interfaces: FSGetWOListTask calls
 * handleGetWoListOk or handleGetWoListError, and FSFCMRegisterTask calls handleOk or handleError
 * with ACTION_FCM_REGISTER. Shared state includes the static allGranted flag, the per-instance
 * versionChecked and tablesChecked flags, the progress dialog, and the options menu, which
 * checkUnreadMessages needs before it can update anything.
 */
package com.jalvevan.fieldservice;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.WOList;
import com.jalvevan.fieldservice.client.FSFCMRegisterTask;
import com.jalvevan.fieldservice.client.FSGeoUpdateTask;
import com.jalvevan.fieldservice.client.FSGetWOListTask;
import com.jalvevan.fieldservice.client.FSTaskHandler;
import com.jalvevan.fieldservice.client.GetVersionTask;
import com.jalvevan.fieldservice.client.TableUpdaterTask;
import com.jalvevan.fieldservice.client.WoGetListHandler;
import com.jalvevan.fieldservice.dao.GeneralMessage;
import com.jalvevan.fieldservice.dao.RealmProvider;
import com.jalvevan.fieldservice.dao.WorkOrderMessage;
import com.jalvevan.fieldservice.fcm.FCMMessageReceiver;
import com.jalvevan.fieldservice.fcm.WorkOrderMessageHandler;
import com.google.firebase.messaging.FirebaseMessaging;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity implements WoGetListHandler, FSTaskHandler<String, Object>,
        WorkOrderMessageHandler {

	private static final String TAG = "dlo-fs";
	private static final int MY_PERMISSIONS_REQUEST = 111;
	private static final int GET_WO_LIST_TASK = 1001;
    private static final int ACTION_FCM_REGISTER = 1002;
	/**
	 * Static, so it outlives this activity instance within the process; once checkGpsAccess or
	 * onRequestPermissionsResult sets it, later onResume calls skip the permission check and go
	 * straight to refreshing the list.
	 */
	private static boolean allGranted;
	/**
	 * Loaded from the myPrefs preferences on every onResume; null or empty means not logged in,
	 * which blocks FCM registration, table sync and the version check.
	 */
	private String username;

	/**
	 * Non-null only while a progress dialog is showing; showProgressDialog and hideProgressDialog
	 * keep it that way, so repeated refreshes don't stack dialogs.
	 */
	private ProgressDialog progress;
	/**
	 * Set before the version task starts, so each activity instance runs the check at most once,
	 * however many times it resumes.
	 */
	private boolean versionChecked;
	private boolean tablesChecked;
	/**
	 * Captured in onCreateOptionsMenu and null until then; while it is null, checkUnreadMessages
	 * does nothing.
	 */
	private Menu menu;
	private FCMMessageReceiver messageReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		  
		try {
		  
	    	// Any exception from these cosmetic window and toolbar tweaks is logged and swallowed,
	    	// so the screen still opens.
	    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			if (getSupportActionBar() != null) {
			  getSupportActionBar().setIcon(R.drawable.iconfs);
			}
		  
		} catch(Exception e) {
		  Log.e(TAG, "error", e);  
		}
	}

	@Override
	protected void onResume() {
    	super.onResume();
    	// Must run first, because the FCM, table and version steps below all test isLoggedIn,
    	// which reads the username loaded here.
    	checkLoggedIn();

		// Once permissions are known to be granted, the check is skipped. Otherwise checkGpsAccess
		// either asks for them or, if they are already granted, sets the flag and refreshes the
		// list itself.
		if (allGranted) {
			refreshWoList(false);
		} else {
			checkGpsAccess();
		}

		if (shouldRegisterFcm()) {
			registerFCMIfLoggedIn();
		}

    	startServiceForTables();

    	checkVersion();
    	
    	checkUnreadMessages();
    	
    	listenMessages();
	}

	private void listenMessages() {
    	if (Constants.USE_NOTIFICATIONS) {
	    	// A new receiver is made on each resume and dropped in onPause, so only one is
	    	// registered at a time.
	    	messageReceiver = new FCMMessageReceiver(this);
	    	LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, FCMMessageReceiver.CURRENT_ACTIVITY_RECEIVER_FILTER);
    	}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume listens again, and checks the unread messages it missed.
		if (messageReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
			messageReceiver = null;
		}
	}

	private boolean shouldRegisterFcm() {
		return Constants.USE_CHAT || Constants.USE_NOTIFICATIONS;
	}

	private void checkLoggedIn() {
		SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        username = settings.getString("USERNAME", null);
	}

	private void registerFCMIfLoggedIn() {
		if (isLoggedIn()) {
            // The token arrives asynchronously; a failure is only logged and nothing is sent. On
            // success the token goes to FSFCMRegisterTask, whose outcome comes back to handleOk or
            // handleError tagged ACTION_FCM_REGISTER. This runs on every resume while logged in.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
						if (!task.isSuccessful()) {
							Log.w(TAG, "Fetching FCM registration token failed", task.getException());
							return;
						}

						String token = task.getResult();
						String msg = getString(R.string.msg_token_fmt, token);
						Log.d(TAG, msg);

                        Utilities.executeTask(new FSFCMRegisterTask(this, ACTION_FCM_REGISTER, this, token));
					});
		}
	}

	private void checkGpsAccess() {
		// The base case needs fine and coarse location, camera and external-storage write all
		// granted.
		boolean haveLocationAccess = (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				   && (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

		boolean haveCameraAccess = (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        boolean haveWriteExternalAccess = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        // starting with android 13 we also need notification permission
		boolean haveAllAccess = haveLocationAccess && haveCameraAccess && haveWriteExternalAccess;

		// From API 33 the notification permission is also required. Because this is an else-if,
		// the background-location check below applies only on API 29 to 32.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			haveAllAccess = haveAllAccess && (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
		} else if (Constants.USE_ROUTE_WORKFLOW && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// starting with android 10 we also need background location permission
			boolean haveBackgroundLocationAccess = (checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
			haveAllAccess = haveAllAccess && haveBackgroundLocationAccess;
		}

        // With the route workflow on API 34 and up, the foreground-service location permission is
        // also required; it is named here by its string value.
        if (Constants.USE_ROUTE_WORKFLOW && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			haveAllAccess = haveAllAccess && (checkSelfPermission("android.permission.FOREGROUND_SERVICE_LOCATION") == PackageManager.PERMISSION_GRANTED);
		}

		if (!haveAllAccess) {
			// A rationale is shown when the user denied the permission before without blocking
			// further prompts. In that case, as in the two branches below, a confirm dialog sends
			// the user to this app's system settings page instead of prompting again.
			boolean notAccepted = shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION);
			if (Constants.USE_ROUTE_WORKFLOW) {
				notAccepted = notAccepted || shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			}

			if (notAccepted) {
				new DialogBuilder(this).setTitle(getString(R.string.msg_action_error_title)).setMessage(getString(R.string.msg_error_gps_permission_manually))
						.setRunnable(() -> {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							startActivity(intent);
						}).setConfirmMessage(getString(R.string.msg_action_configure_gps)).buildConfirmDialog();
			} else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
					new DialogBuilder(this).setTitle(getString(R.string.msg_action_error_title)).setMessage(getString(R.string.msg_error_gps_permission_manually))
							.setRunnable(() -> {
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
								startActivity(intent);
							}).setConfirmMessage(getString(R.string.msg_action_configure_gps)).buildConfirmDialog();
			} else if (shouldShowRequestPermissionRationale(Manifest.permission.FOREGROUND_SERVICE)) {
				new DialogBuilder(this).setTitle(getString(R.string.msg_action_error_title)).setMessage(getString(R.string.msg_error_gps_permission_manually))
						.setRunnable(() -> {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							startActivity(intent);
						}).setConfirmMessage(getString(R.string.msg_action_configure_gps)).buildConfirmDialog();
			} else {
				// Otherwise every permission is requested in one prompt, with fine location first;
				// onRequestPermissionsResult reads only grantResults[0].
				List<String> permissions = new ArrayList<>();
				permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
				permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
				permissions.add(android.Manifest.permission.CAMERA);
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

				if (Constants.USE_ROUTE_WORKFLOW && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					permissions.add(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
				}
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					permissions.add(Manifest.permission.POST_NOTIFICATIONS);
				}
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					permissions.add("android.permission.FOREGROUND_SERVICE_LOCATION");
				}
				requestPermissions(permissions.toArray(new String[0]), MainActivity.MY_PERMISSIONS_REQUEST);
			}
		} else {
			// Everything is already granted, so the flag is remembered and the list loads now.
			allGranted = true;
			refreshWoList(false);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == MainActivity.MY_PERMISSIONS_REQUEST) {
			// Only the first result, fine location here, decides the flag; a cancelled request
			// yields an empty array and shows the error dialog. The list itself loads on a later
			// onResume once the flag is set.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				allGranted = true;
			} else {
				new DialogBuilder(this).setTitle(getString(R.string.msg_action_error_title)).setMessage(getString(R.string.msg_error_gps_permission))
				.buildErrorDialog();
			}
		} 
	}

	private void checkVersion() {		
		if (!versionChecked && isLoggedIn()) {
			versionChecked = true;
			SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
	        String savedVersionCheck = settings.getString("VERSIONCHECK", "");
	        Calendar calendar = Calendar.getInstance();
	        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
	        String todayDate = simpleDateFormat.format(calendar.getTime());
	        String currentVersion;
			try {
				// The versionName of this package, passed to GetVersionTask and compared with the
				// stored value below.
				currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// won't happen
				return;
			}
	        // The task is skipped only when the stored value equals today's yyyyMMdd date and is
	        // neither empty nor equal to the version name. An empty stored value makes todayCheck
	        // false, so the task runs; a value from an earlier day, or one equal to the current
	        // version name, also runs it.
	        boolean todayCheck = savedVersionCheck.equals(todayDate);
	        boolean versionChanged = !(savedVersionCheck.isEmpty() || savedVersionCheck.equals(currentVersion));
			if (!todayCheck || !versionChanged) {
				new GetVersionTask(this, currentVersion).execute("");
			}
		}
	}

	private boolean isLoggedIn() {
		return (username != null && !username.isEmpty());
	}
	
	private void startServiceForTables() {
		if (!tablesChecked && isLoggedIn()) {
			tablesChecked = true;
			// Both lists share five tables; the flavor flag only picks whether the sixth is sites
			// or productos.
			String[] neededTables = com.jalvevan.fieldservice.flavors.Constants.IMP_AMPLIA ? new String[] {"causaReagendar", "conclusiones", "soluciones", "cargos", "barrios", "sites"} 
					: new String[] {"causaReagendar", "conclusiones", "soluciones", "cargos", "barrios", "productos"}; 
					
			(new TableUpdaterTask(getApplicationContext(), neededTables)).setCheck().execute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		this.menu = menu;
		menuInflater.inflate(R.menu.menu_mainmap, menu);
		
		if (!Constants.USE_NOTIFICATIONS) {
			menu.findItem(R.id.menu_notifications).setVisible(false);
		}
		
		// The menu may be created after onResume, whose unread check returned early with no menu;
		// this call fills in the badge state then.
		checkUnreadMessages();
		
		return true;
	}

	private void drawWoList(TreeMap<String, List<WO>> wobyEstado, List<String> estados) {
		LayoutInflater controlInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup woList = findViewById(R.id.wo_list);
    	// The list is rebuilt from scratch each time: old rows are removed, then each status in
    	// the given order gets a header followed by one row per order.
    	woList.removeAllViews();
    	
    	for (String key : estados) {
			final View rowHeader = controlInflater.inflate(R.layout.list_header, woList, false);
			TextView textHeader = rowHeader.findViewById(R.id.list_header_title);
			textHeader.setText(Utils.getEstadoToString(this, key));
    		woList.addView(rowHeader);
    		
    		List<WO> wos = wobyEstado.get(key);
    		if (wos != null) {
	    		for (WO wo : wos) {
	    			View woView = SimpleWOActivity.createWoViewByWo(this, controlInflater, wo);
	    			woList.addView(woView);
	    			
	    			// Each listener captures its own wo, so a tap opens that order in
	    			// WorkOrderActivity by its object id.
	    			woView.setOnClickListener(v -> openOrder(wo));
				}
    		}
    	}
	}

	private void openOrder(WO wo) {
		Intent woactIntent = new Intent(this, WorkOrderActivity.class);
		woactIntent.putExtra("EXTRA_WOID", wo.getObjectId());
		startActivity(woactIntent);
	}

	private void refreshWoList(WOList worders) {
		boolean anyInTransit = false;
		TreeMap<String, List<WO>> wobyEstado = new TreeMap<>();
		
		for (WO wo : worders.getList()) {
			// With technician sales on, orders dispatched to VENTAS TECNICAS are left out of the
			// list and out of the in-transit test.
			if (Constants.USE_TECHNICIAN_SALES && "VENTAS TECNICAS".equals(wo.getDespacho())) {
				continue;
			}
			
			// Orders are grouped by status key. A natural-order TreeMap rejects a null key, so
			// every listed order needs a non-null estado.
			List<WO> wos = wobyEstado.get(wo.getEstado());
			
			anyInTransit = anyInTransit || wo.inTransit();
			
			if (wos == null) {
				wos = new ArrayList<>();
				wobyEstado.put(wo.getEstado(), wos);
			}
			
			wos.add(wo);
		}
		
		// ordena por estado
		List<String> estados = new ArrayList<>();
		// The TreeMap returns keys in String order, and EN PROCESO is moved to the front. For
		// example, ASIGNADA, EN PROCESO, PENDIENTE come out as EN PROCESO, ASIGNADA, PENDIENTE.
		for (Map.Entry<String, List<WO>> entry : wobyEstado.entrySet()) {			
			if ("EN PROCESO".equals(entry.getKey())) {
				// primero "EN PROCESO"
				estados.add(0, entry.getKey());
			} else {
				estados.add(entry.getKey());
			}
		}
		
		drawWoList(wobyEstado, estados);
		
		// The location service starts only if some shown order is in transit; nothing here stops
		// it otherwise.
		if (anyInTransit) {
			startLocationService();
		}
	}

	public void refreshWoList(boolean silent) {
		// carga lista de WO del despachador asignadas al usuario
		if (!silent) {
			// A silent refresh skips the dialog but still runs both tasks.
			showProgressDialog();
		}
		
		// Both tasks go through Utilities.executeTask. Only the list task reports back, to
		// handleGetWoListOk or handleGetWoListError, under GET_WO_LIST_TASK.
		Utilities.executeTask(new FSGeoUpdateTask(getApplicationContext()));
		Utilities.executeTask(new FSGetWOListTask(getApplicationContext(), GET_WO_LIST_TASK, this));		
	}

	private void showProgressDialog() {
		if (progress == null) {
			progress = new DialogBuilder(this).buildProgressDialog();
		}
	}

	@Override
	public void handleGetWoListOk(int requestCtl, WOList worders) {
		hideProgressDialog();
		refreshWoList(worders);
	}

	private void hideProgressDialog() {
		// Nulled after hiding so the next showProgressDialog builds a fresh dialog.
		DialogBuilder.hide(progress);
		progress = null;
	}

	@Override
	public void handleGetWoListError(int requestCtl, Exception e) {
		hideProgressDialog();
		// A failed fetch leaves the old rows in place and shows the exception's message.
		new DialogBuilder(this).setMessage(Utilities.exceptionMessage(this, e)).buildErrorDialog();
	}

	private void startLocationService() {
		// From API 26 a service started this way must be started as a foreground service.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(new Intent(this, LocationService.class));
		} else {
			startService(new Intent(this, LocationService.class));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only items the superclass did not handle are checked here; unknown ids return false.
		if (!super.onOptionsItemSelected(item)) {
			if (item.getItemId() == R.id.menu_wo) {
				refreshWoList(false);
				return true;
			}
			if (item.getItemId() == R.id.menu_attendance) {
				startActivity(new Intent(this, AttendanceActivity.class));
				return true;
			}

			if (item.getItemId() == R.id.menu_notifications) {
				startActivity(new Intent(this, NotificationsActivity.class));
				return true;
			}

			if (item.getItemId() == R.id.menu_config) {
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			}

			if (item.getItemId() == R.id.menu_map) {
				startActivity(new Intent(this, WOMapWOActivity.class));
				return true;
			}
		}
		
		return false;
	}

    @Override
    public void handleOk(int requestCode, Object ctx, String result) {
        // Only the FCM registration uses this generic handler, so other request codes are ignored.
        if (requestCode == ACTION_FCM_REGISTER) {
            Log.d(TAG, "*** FCM registered: " + result);
        }
    }

    @Override
    public void handleError(int requestCode, Object ctx, Exception e) {
        if (requestCode == ACTION_FCM_REGISTER) {
            Log.e(TAG, "*** FCM error!", e);
        }
    }

    private void checkUnreadMessages() {
    	if (Constants.USE_NOTIFICATIONS) {
			if (menu != null) {
				MenuItem menuItem = menu.findItem(R.id.menu_notifications);
				if (menuItem != null) {
					// Realm is queried on a one-off background thread and opened and closed there,
					// since Realm instances are bound to their thread. The count is then posted
					// back to the main looper to change the menu item.
					ExecutorService myExecutor = Executors.newSingleThreadExecutor();
					Handler myHandler = new Handler(Looper.getMainLooper());
					myExecutor.execute(() -> {
						Realm realm = RealmProvider.getInstance();
						long count = realm.where(GeneralMessage.class).equalTo("read", false).count();
						realm.close();
						myHandler.post(() -> {
							  // Any unread GeneralMessage puts the notifications item in the
							  // action bar if there is room; with none, it moves to the overflow.
							  if (count > 0) {
								  menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
							  } else {
								  menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
							  }
						});
					});
					// shutdown lets the queued query finish and then ends the thread, so each call
					// leaves no executor running.
					myExecutor.shutdown();
				}
			}
    	}
    }

	@Override
	public void onNewWorkOrderMessage(WorkOrderMessage message, GeneralMessage gm) {
		// Only messages that arrive with a GeneralMessage trigger a recount of unread items.
		if (gm != null) {			
			checkUnreadMessages();
		}
	}
}
