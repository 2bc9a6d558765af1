/*
 * Static helpers for an Android app's activities: checking the network and background
 * restrictions, routing a notification-launched intent to the matching screen, showing
 * confirmation dialogs that wipe stored web and preference data before handing over to
 * activityEnd, opening the error screen, and creating or deleting files in the app's external
 * storage. Every navigation goes through serviceOpen.getInterstialAd, with the target activity
 * class and an optional map of string extras. The class holds no state, so calls can come in any
 * order. Several methods cast the given Context to Activity, so callers must pass an Activity
 * there.
 */
package net.midetec.midetec.function;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.activity.activityChatFriends;
import net.midetec.midetec.activity.activityChatRequests;
import net.midetec.midetec.activity.activityEnd;
import net.midetec.midetec.activity.activityErrore;
import net.midetec.midetec.activity.activityMain;
import net.midetec.midetec.activity.activityNotifica;
import net.midetec.midetec.activity.activityTopic;
import net.midetec.midetec.service.serviceOpen;

/**
 * Holds only static methods and no fields.
 */
public class main {

	/**
	 * Returns true only when the system reports an active network and that network says it is
	 * connected; with no active network the result stays false.
	 */
	public static boolean checkConnettivity(Context mContext) {
		boolean connected = false;

		ConnectivityManager connectivityManager =
				(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

		if (activeNetwork != null) {
			if (activeNetwork.isConnected()) {
				connected = true;
			}
		}

		return connected;
	}

	/**
	 * Reads the launching intent of mContext, which must be an Activity, and picks a target screen
	 * from the "tipologia" extra. Returns false when that extra is absent or matches none of the
	 * four cases; a handled case returns true once navigation has been requested.
	 */
	public static boolean checkForNotify(final Activity mActivity, final Context mContext) {
		Intent intent = ((Activity) mContext).getIntent();

		if (intent.getStringExtra("tipologia") != null) {
			switch (intent.getStringExtra("tipologia")) {
				case "tipoPersonale":
					Bundle bundle = intent.getExtras();

					if (bundle != null) {
						// Copies every non-null extra as a string, including "tipologia" itself,
						// so the target activity receives the full notification payload.
						final Map<String, String> extras = new HashMap<String, String>();

						for (String key : bundle.keySet()) {
							Object value = bundle.get(key);

							if (value != null) {
								extras.put(key, value.toString());
							}
						}
						serviceOpen.getInterstialAd(mActivity, mContext, activityMain.class, extras, true, true);

						return true;
					}
					break;

				case "tiponews":
					bundle = intent.getExtras();

					if (bundle != null) {
						final Map<String, String> extras = new HashMap<String, String>();

						for (String key : bundle.keySet()) {
							Object value = bundle.get(key);

							if (value != null) {
								extras.put(key, value.toString());
							}
						}

						serviceOpen.getInterstialAd(mActivity, mContext, activityNotifica.class, extras, true, true);

						return true;
					}
					break;

				case "tipoComment":
					bundle = intent.getExtras();

					if (bundle != null) {
						final Map<String, String> extras = new HashMap<String, String>();

						for (String key : bundle.keySet()) {
							Object value = bundle.get(key);

							if (value != null) {
								// Only comment notifications rewrite values: "t_data" goes through
								// other.getTime, and "t_testo" has Java escapes undone, so a text
								// carrying a backslash followed by n becomes a real newline.
								if ("t_data".equals(key)) {
									extras.put(key, other.getTime(value.toString()));
								} else if ("t_testo".equals(key)) {
									extras.put(key, org.apache.commons.text.StringEscapeUtils.unescapeJava(value.toString()));
								} else {
									extras.put(key, value.toString());
								}
							}
						}
						serviceOpen.getInterstialAd(mActivity, mContext, activityTopic.class, extras, true, true);

						return true;
					}
					break;

				case "tipoFriend":
					// "add" opens the chat requests screen and "accept" the friends screen, both
					// with no extras; any other modetype opens nothing but still returns true.
					switch (intent.getStringExtra("modetype")) {
						case "add":
							serviceOpen.getInterstialAd(mActivity, mContext, activityChatRequests.class, null, true, true);
							break;

						case "accept":
							serviceOpen.getInterstialAd(mActivity, mContext, activityChatFriends.class, null, true, true);
							break;
					}

					return true;
			}
		}

		return false;
	}

	/**
	 * Shows a non-cancelable Logout confirmation. "No" just dismisses it; "Si" clears the
	 * "mycookies" preferences, WebView cookies, the cache and web storage, then starts activityEnd
	 * with EXITALL and finishes mActivity. The Login, Config and Firebase preferences are left in
	 * place, unlike deleteAllData.
	 */
	public static void closeApplications(final Context mContext, final Activity mActivity) {
		final Dialog dialog = new Dialog(mContext);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_request);
		// A transparent window background lets the layout's own shape and corners show instead of
		// the default dialog frame.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//noinspection ConstantConditions
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		TextView txtTitleDialog = dialog.findViewById(R.id.text_title);

		txtTitleDialog.setTextColor(mContext.getResources().getColor(R.color.colorRed));
		txtTitleDialog.setText("Logout");

		TextView txtDialog = dialog.findViewById(R.id.text_dialog);

		txtDialog.setText("Sei sicuro di voler chiudere?");

		Button btnDialogNo = dialog.findViewById(R.id.btn_dialog_no);

		btnDialogNo.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
		btnDialogNo.setText("No");

		btnDialogNo.setOnClickListener(v -> dialog.dismiss());

		Button btnDialogOk = dialog.findViewById(R.id.btn_dialog_ok);

		btnDialogOk.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
		btnDialogOk.setText("Si");
		btnDialogOk.setOnClickListener(v -> {
			// Cancello tutti i cookies dell'applicazione
			mContext.getSharedPreferences("mycookies", Context.MODE_PRIVATE).edit().clear().apply();

			// CookieSyncManager must be created before CookieManager is used on older platform
			// versions.
			CookieSyncManager.createInstance(mContext);
			CookieManager cookieManager = CookieManager.getInstance();

			// API 21 and later remove cookies asynchronously and flush to persist the change;
			// older versions use the synchronous, deprecated calls.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				cookieManager.removeAllCookies(null);
				cookieManager.flush();
			} else {
				cookieManager.removeAllCookie();
				cookieManager.removeSessionCookie();
			}

			// Cancello la cache
			other.deleteCache(mContext);

			// Cancello i dati
			WebStorage.getInstance().deleteAllData();

			dialog.dismiss();

			Intent intent = new Intent(mContext, activityEnd.class);

			intent.putExtra("EXITALL", "EXITALL");
			mContext.startActivity(intent);

			mActivity.finish();
		});

		// Showing a dialog on an activity that is already finishing would attach a window to a
		// closing activity, so the dialog is only shown while it is still alive.
		if (!((Activity) mContext).isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Passes the three strings under the keys "errortype", "errortitle" and "errormessage" to
	 * activityErrore.
	 */
	public static void callErrorPage(Context mContext, Activity mActivity, final String ErrorTitle, final String ErrorMessage, final String ErrorType) {
		final Map<String, String> extras = new HashMap<String, String>();

		extras.put("errortype", ErrorType);
		extras.put("errortitle", ErrorTitle);
		extras.put("errormessage", ErrorMessage);

		serviceOpen.getInterstialAd(mActivity, mContext, activityErrore.class, extras, true, true);
	}

	/**
	 * Cancellable selects the whole dialog shape: true uses dialog_request with No and Si buttons
	 * and lets the back key close it; false uses dialog_error with a single OK button, so the only
	 * way out is the wipe.
	 */
	public static void deleteAllData(final Context mContext, final Activity mActivity, final String Title, final String Text, final boolean Cancellable) {
		final Dialog dialog = new Dialog(mContext);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Cancellable) {
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dialog_request);
		} else {
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.dialog_error);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//noinspection ConstantConditions
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		TextView txtTitleDialog = dialog.findViewById(R.id.text_title);

		txtTitleDialog.setTextColor(mContext.getResources().getColor(R.color.colorRed));
		txtTitleDialog.setText(Title);

		TextView txtDialog = dialog.findViewById(R.id.text_dialog);

		txtDialog.setText(Text);

		Button btnDialogOk;

		if (Cancellable) {
			Button btnDialogNo = dialog.findViewById(R.id.btn_dialog_no);

			btnDialogNo.setText("No");
			btnDialogNo.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
			btnDialogNo.setOnClickListener(v -> dialog.dismiss());

			btnDialogOk = dialog.findViewById(R.id.btn_dialog_ok);
			btnDialogOk.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
		} else {
			// The single-button layout names its button btn_dialog rather than btn_dialog_ok.
			btnDialogOk = dialog.findViewById(R.id.btn_dialog);
		}

		if (Cancellable) {
			btnDialogOk.setText("Si");
		} else {
			btnDialogOk.setText("OK");
		}

		// Clears four preference files plus the cache, cookies and web storage, then passes
		// DESTRUCT to activityEnd in addition to EXITALL, which is what separates this full reset
		// from the plain logout.
		btnDialogOk.setOnClickListener(v -> {
			// Cancello tutti i cookies dell'applicazione
			mContext.getSharedPreferences("mycookies", Context.MODE_PRIVATE).edit().clear().apply();

			// Cancello i dati relativi al login dell'utente
			mContext.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().clear().apply();

			// Cancello i dati relativi alla configurazione utente
			mContext.getSharedPreferences("Config", Context.MODE_PRIVATE).edit().clear().apply();

			// Cancello i dati di Firebase
			mContext.getSharedPreferences("Firebase", Context.MODE_PRIVATE).edit().clear().apply();

			// Cancello la cache
			other.deleteCache(mContext);

			CookieSyncManager.createInstance(mContext);
			CookieManager cookieManager = CookieManager.getInstance();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				cookieManager.removeAllCookies(null);
				cookieManager.flush();
			} else {
				cookieManager.removeAllCookie();
				cookieManager.removeSessionCookie();
			}

			WebStorage.getInstance().deleteAllData();

			dialog.dismiss();

			Intent intent = new Intent(mContext, activityEnd.class);

			intent.putExtra("EXITALL", "EXITALL");
			intent.putExtra("DESTRUCT", "DESTRUCT");

			mContext.startActivity(intent);

			mActivity.finish();
		});

		if (!((Activity) mContext).isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Below API 28 the platform has no background-restriction query, so the result is always false
	 * there.
	 */
	public static boolean isAppRestricted(Activity mActivity) {
		ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (am != null) {
				if (am.isBackgroundRestricted()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Scans /etc/hosts line by line and returns true at the first line containing "admob". Any
	 * exception while opening or reading, such as a missing or unreadable file, yields false, and
	 * the finally block closes the reader even on the early return.
	 */
	public static boolean isAdBlockerPresent() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				BufferedReader bufferedReader =
						new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
				String line = "";

				try {
					while ((line = bufferedReader.readLine()) != null) {
						if (line.contains("admob")) {
							return true;
						}
					}
				} finally {
					bufferedReader.close();
				}
			} catch (Exception ignored) {
			}
		}

		return false;
	}

	/**
	 * Relaxes StrictMode to permitAll so these disk operations may run on the calling thread; the
	 * relaxed policy stays on that thread afterwards. With codfiscale "ABC" the folders are
	 * Download and Download/ABC, and Pictures and Pictures/ABC, under the app's external files
	 * directory; an empty codfiscale skips the per-user folders.
	 */
	public static void createFolder(final Context mContext, final String codfiscale) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		File dirDocuments = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)));
		File dirDocumentsUser = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + File.separator + codfiscale)));

		File dirPictures = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)));
		File dirPicturesUser = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES + File.separator + codfiscale)));

		if (!dirDocuments.exists() && !dirDocuments.isDirectory()) {
			boolean createDocuments = dirDocuments.mkdir();
			System.out.println("createDocuments: " + createDocuments);
			System.out.println("dirDocuments: " + dirDocuments);
		}

		// mkdir creates only the last path element, so each base folder is handled before its
		// per-user subfolder.
		if ((!codfiscale.equals("")) && (!dirDocumentsUser.exists()) && (!dirDocumentsUser.isDirectory())) {
			boolean createDocumentsUser = dirDocumentsUser.mkdir();
			System.out.println("createDocumentsUser: " + createDocumentsUser);
			System.out.println("dirDocumentsUser: " + dirDocumentsUser);
		}

		if (!dirPictures.exists() && !dirPictures.isDirectory()) {
			boolean createPictures = dirPictures.mkdir();
			System.out.println("createPictures: " + createPictures);
			System.out.println("dirPictures: " + dirPictures);
		}

		if ((!codfiscale.equals("")) && (!dirPicturesUser.exists()) && (!dirPicturesUser.isDirectory())) {
			boolean createPicturesUser = dirPicturesUser.mkdir();
			System.out.println("createPicturesUser: " + createPicturesUser);
			System.out.println("dirPicturesUser: " + dirPicturesUser);
		}
	}

	/**
	 * Relaxes StrictMode in the same way as createFolder. The boolean from delete is ignored, so a
	 * missing path or a failed delete passes silently.
	 */
	public static void deleteFile(final String path) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		File file = new File(path);

		file.delete();
	}
}
