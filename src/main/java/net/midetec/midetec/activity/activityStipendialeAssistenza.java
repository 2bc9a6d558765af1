/*
 * Runs an assistance request form that is filled on the device and submitted to a remote web form.
 * onCreate fills the identity fields from the "Login" preferences, builds five cascading spinners
 * from JSON assets, and starts getCookies. getCookies stores a cookie string, a link and a p_auth
 * token in fields that loadCaptcha and submitRequest then read. An attachment is picked or
 * photographed and copied into app storage, and its path is kept in the attachFile label. The send
 * button runs verify and then submitRequest, which either swaps stepIniziale for stepFinale or
 * loads a fresh captcha.
 */
package net.midetec.midetec.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;
import lolodev.permissionswrapper.wrapper.PermissionWrapper;

import net.midetec.midetec.R;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceDialog;
import net.midetec.midetec.service.serviceFilePick;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceLoad;
import net.midetec.midetec.service.serviceReward;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class activityStipendialeAssistenza extends AppCompatActivity {
	
	/**
	 * mContext and mActivity both point at this activity; the helper services and dialogs take
	 * them as arguments.
	 */
	Context mContext = this;
	
	Activity mActivity = this;
	
	/**
	 * Timeout in milliseconds (25 s), passed to the Jsoup connections in getCookies and
	 * loadCaptcha; submitRequest hands its request to serviceJsoup.helpSubmit instead.
	 */
	private final static int CONNECTION_TIMEOUT = 25000;
	
	private serviceLoad serviceLoad;
	
	private NestedScrollView scrollView;
	
	private RelativeLayout mainCoordinator;
	
	private LinearLayout stepIniziale, stepFinale;
	
	private TextView msgError;
	
	private serviceReward rewardManager;
	
	/**
	 * Session state filled by getCookies.onPostExecute. assistenzaCookie is the cookie map
	 * flattened to "name=value,name2=value2", assistenzaLink is the href of the page's button and
	 * is used as referrer, and p_auth is the text after "p_auth=" in that href.
	 */
	private String assistenzaCookie, assistenzaLink, p_auth;
	
	private ProgressBar progressCaptcha;
	
	private EditText nome, cognome, codicefiscale, iscrizione, telefono, email, descrizione, loginCaptcha;
	
	private Button sendButton;
	
	private ImageView imageCaptcha;
	
	/**
	 * Each list runs parallel to the spinner of the same name: entry 0 is a placeholder whose
	 * values are "0", and entry i holds the data behind spinner position i. A load method replaces
	 * its list each time it runs, so a list always matches its spinner's current adapter.
	 */
	ArrayList<HashMap<String, String>> mapAmministrazioni, mapCategorie, mapAree, mapTematiche, mapProblemi;
	
	Spinner spinnerAmministrazioni, spinnerCategorie, spinnerAree, spinnerTematiche, spinnerProblemi;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches on them to pick a
	 * copy folder or the camera path.
	 */
	private static final int RESULT_LOAD_IMAGE = 1;
	
	private static final int RESULT_CAPTURE_IMAGE = 2;
	
	private static final int RESULT_LOAD_DOCUMENT = 3;
	
	/**
	 * Its text also records the attachment state. "Allega File" means nothing is attached; any
	 * other text is taken as the absolute path of the attached file by verify, by the click
	 * handler and by the send listener.
	 */
	private TextView attachFile;
	
	/**
	 * Wires every view and listener, pre-fills stored identity data, loads the first spinner, and
	 * starts the cookie, link and captcha chain. The layout must be set before any findViewById
	 * call below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_stipendiale_assistenza);
		
		// RECUPERO L'HEADER PUBBLICITARIO PER L'ACTIVITY
		serviceBanner.getBannerAd( mActivity, mContext, false );

		// MI CREO LA TOOLBAR E SETTO LA HOMEPAGE COME NORMALE ACTION BAR
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		assert actionBar != null;
		actionBar.setTitle( "Modulo di assistenza" );

		// SE E' TOUCCATO L'ICONA RIPORTAMI ALLA CONSOLE
		toolbar.setNavigationOnClickListener(
				view -> link.openMain(mContext, false) );
		
		// CARICO IL SERVIZIO DI CARICAMENTO
		serviceLoad = new serviceLoad(mContext);
		
		// COORDINATOR LAYOUT
		mainCoordinator = findViewById(R.id.mainCoordinator);
		
		stepIniziale = findViewById(R.id.stepIniziale);
		stepFinale = findViewById(R.id.stepFinale);
		
		scrollView = findViewById(R.id.scrollView);
		
		// CARICO LE PREFERENZE SHARED PER POPOLARE I CAMPI
		SharedPreferences settings = getSharedPreferences("Login", Context.MODE_PRIVATE);
		// The empty-string defaults mean a missing preference leaves the field editable. A stored
		// value is shown and the field is disabled so the user cannot change it.
		String u_nome = settings.getString("u_nome", "");
		String u_cognome = settings.getString("u_cognome", "");
		String u_username = settings.getString("u_username", "");
		
		// NOME
		nome = findViewById(R.id.nome);
		
		if (u_nome != null && !u_nome.equals("")) {
			nome.setText(u_nome);
			nome.setEnabled(false);
		}
		
		// COGNOME
		cognome = findViewById(R.id.cognome);
		
		if (u_cognome != null && !u_cognome.equals("")) {
			cognome.setText(u_cognome);
			cognome.setEnabled(false);
		}
		
		// CODICEFISCALE
		codicefiscale = findViewById(R.id.codicefiscale);
		
		// The stored username is placed in the codice fiscale field. The attachment handlers later
		// pass this field's text to main.createFolder as a folder name.
		if (u_username != null && !u_username.equals("")) {
			codicefiscale.setText(u_username);
			codicefiscale.setEnabled(false);
		}
		
		iscrizione = findViewById(R.id.iscrizione);
		telefono = findViewById(R.id.telefono);
		email = findViewById(R.id.email);
		descrizione = findViewById(R.id.descrizione);
		
		msgError = findViewById(R.id.msgError);
		
		progressCaptcha = findViewById(R.id.progressCaptcha);
		
		imageCaptcha = findViewById(R.id.imageCaptcha);
		loginCaptcha = findViewById(R.id.captcha);
		
		sendButton = findViewById(R.id.sendButton);

		TextView newCaptcha = findViewById(R.id.newCaptcha);
		// Reloads the captcha on request. It focuses the answer field and asks for the soft
		// keyboard, swaps the image for the progress bar, and starts loadCaptcha, which also
		// clears the field and disables sending until the new image arrives.
		newCaptcha.setOnClickListener(view -> {
			
			// ASSEGNO IL FOCUS AL CAMPO
			loginCaptcha.requestFocus();
			
			// VISUALIZZO LA TASTIERA
			InputMethodManager keyboard = (InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);
			if(keyboard != null) {
				keyboard.showSoftInput(loginCaptcha, InputMethodManager.SHOW_IMPLICIT);
			}
			
			progressCaptcha.setVisibility(View.VISIBLE);
			imageCaptcha.setVisibility(View.GONE);
			
			// loadCaptcha.doInBackground never reads its params, so the one-element array only
			// satisfies the signature.
			new loadCaptcha(imageCaptcha).execute(new String[]{""});
		});
		
		spinnerAmministrazioni = findViewById(R.id.amministrazioni);
		spinnerCategorie = findViewById(R.id.categorie);
		spinnerAree = findViewById(R.id.aree);
		spinnerTematiche = findViewById(R.id.tematiche);
		spinnerProblemi = findViewById(R.id.problemi);
		
		// Setting an adapter makes Android report the initial position 0 to the listener below.
		// That starts a cascade that fills every later spinner with its placeholder-only list, so
		// all five map lists exist before send is pressed.
		loadAmministrazioni();
		
		spinnerAmministrazioni.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				// Position 0 is the placeholder, so the next spinner stays disabled until a real
				// choice is made. The next spinner is rebuilt either way, which resets any choice
				// made further down the chain.
				spinnerCategorie.setEnabled(position != 0);
				
				// The administration's "type" is the filter, and loadCategorie matches it against
				// the "key" of categoria.json. The placeholder's type "0" yields a list holding
				// only the placeholder.
				String amministrazioneType = mapAmministrazioni.get(position).get("type");
				loadCategorie(amministrazioneType == null ? "0" : amministrazioneType);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		spinnerCategorie.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				spinnerAree.setEnabled(position != 0);
				
				// Both values go to loadAree, which keeps the area.json entries whose key and
				// value equal the category's key and value.
				String categoriaKey = mapCategorie.get(position).get("key");
				String categoriaValue = mapCategorie.get(position).get("value");
				
				loadAree(categoriaKey==null ? "0":categoriaKey, categoriaValue==null ? "0":categoriaValue);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		spinnerAree.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				spinnerTematiche.setEnabled(position != 0);
				
				// The area's value and type become loadTematiche's key and value. Each is matched
				// against the same-named field of tematica.json, so the area value must equal a
				// tematica key.
				String areaValue = mapAree.get(position).get("value");
				String areaType = mapAree.get(position).get("type");
				
				loadTematiche(areaValue==null ? "0":areaValue, areaType==null ? "0":areaType);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		spinnerTematiche.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				spinnerProblemi.setEnabled(position != 0);
				
				// All three are matched one to one against problema.json in loadProblemi. A null
				// field becomes "0", which makes the next list placeholder-only.
				String tematicaKey = mapTematiche.get(position).get("key");
				String tematicaValue = mapTematiche.get(position).get("value");
				String tematicaType = mapTematiche.get(position).get("type");
				
				loadProblemi(tematicaKey==null ? "0":tematicaKey, tematicaValue==null ? "0":tematicaValue, tematicaType==null ? "0":tematicaType);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		attachFile = findViewById(R.id.attachFile);
		attachFile.setOnClickListener(view -> {
			// With no attachment, a click opens a chooser dialog with camera, image and document
			// options. With an attachment, a click deletes the copied file and resets the label.
			if (attachFile.getText().toString().equals("Allega File")) {
				
				final Dialog dialog = new Dialog(mContext);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCancelable(true);
				dialog.setContentView(R.layout.dialog_attach);
				
				// A transparent window background lets the shape drawn by the dialog_attach layout
				// show instead of the default dialog frame.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				
				ImageView camera_icon = dialog.findViewById(R.id.camera_icon);
				camera_icon.setOnClickListener(v -> {
					dialog.dismiss();
					
					// richiede il permesso
					String[] arrayPermissions = {
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.CAMERA } ;
					// Inside the lambda, this is the activity. onGrant runs only after the storage
					// and camera permissions are granted; a denial does nothing, and
					// addPermissionsGoSettings(false) keeps the user out of the settings screen.
					PermissionWrapper permissionWrapper = new PermissionWrapper.Builder(this)
							.addPermissions( arrayPermissions )
							.addPermissionsGoSettings( false )
							.addRequestPermissionsCallBack( new OnRequestPermissionsCallBack() {
								@Override
								public void onGrant() {

									// creo la cartella dove mettere i files
									main.createFolder( mContext, String.valueOf( codicefiscale.getText() ) );

									// Opens the camera app for a photo. The extra key asks for the
									// front camera, and the request code routes the reply to the
									// RESULT_CAPTURE_IMAGE branch of onActivityResult.
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
									// Every capture writes to the same temp.jpg in the app's
									// external pictures folder, so a new photo overwrites the last
									// one. onActivityResult rebuilds this exact path to attach or
									// delete it.
									File destination = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), "temp.jpg");

									// From Lollipop on, the camera gets a content URI from
									// FileProvider with authority packageName + ".provider", which
									// must match the provider declared for the app. Older versions
									// get a file URI through ClipData.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
										Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", destination);
										intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
									} else {
										ClipData clip = ClipData.newRawUri(null, Uri.fromFile(destination));
										intent.setClipData(clip);
									}

									// These grants let the camera app write the photo into the URI
									// it received.
									intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

									startActivityForResult(intent, RESULT_CAPTURE_IMAGE );
								}

								@Override
								public void onDenied(String permission) {

								}
							} )
							.build();
					permissionWrapper.request();
					
				});
				ImageView image_icon = dialog.findViewById(R.id.image_icon);
				image_icon.setOnClickListener(v -> {
					dialog.dismiss();

					// richiede il permesso
					String[] arrayPermissions = {
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE } ;
					PermissionWrapper permissionWrapper = new PermissionWrapper.Builder(this)
							.addPermissions( arrayPermissions )
							.addPermissionsGoSettings( false )
							.addRequestPermissionsCallBack( new OnRequestPermissionsCallBack() {
								@Override
								public void onGrant() {

									// creo la cartella dove mettere i files
									main.createFolder( mContext, String.valueOf( codicefiscale.getText() ) );

									String[] mimeTypes = {"image/*"};

									StringBuilder mimeTypesStr = new StringBuilder();
									for (String mimeType : mimeTypes) {
										mimeTypesStr.append(mimeType).append("|");
									}

									Intent intent = new Intent();
									intent.setType(mimeTypesStr.toString());

									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
										intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
									}

									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									intent.setAction(Intent.ACTION_GET_CONTENT);

									startActivityForResult(intent, RESULT_LOAD_IMAGE );
								}

								@Override
								public void onDenied(String permission) {

								}
							} )
							.build();
					permissionWrapper.request();

				});
				ImageView document_icon = dialog.findViewById(R.id.document_icon);
				document_icon.setOnClickListener(v -> {
					dialog.dismiss();

					// richiede il permesso
					String[] arrayPermissions = {
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE } ;
					PermissionWrapper permissionWrapper = new PermissionWrapper.Builder(this)
							.addPermissions( arrayPermissions )
							.addPermissionsGoSettings( false )
							.addRequestPermissionsCallBack( new OnRequestPermissionsCallBack() {
								@Override
								public void onGrant() {

									// creo la cartella dove mettere i files
									main.createFolder( mContext, String.valueOf( codicefiscale.getText() ) );

									// Same launch as the image picker but limited to PDF, and
									// answered under RESULT_LOAD_DOCUMENT so the copy goes to the
									// downloads folder.
									String[] mimeTypes = {"application/pdf"};

									StringBuilder mimeTypesStr = new StringBuilder();
									for (String mimeType : mimeTypes) {
										mimeTypesStr.append(mimeType).append("|");
									}

									Intent intent = new Intent();
									intent.setType(mimeTypesStr.toString());

									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
										intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
									}

									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									intent.setAction(Intent.ACTION_GET_CONTENT);

									startActivityForResult(intent, RESULT_LOAD_DOCUMENT );

								}

								@Override
								public void onDenied(String permission) {

								}
							} )
							.build();
					permissionWrapper.request();
					
				});
				
				Button btn_dialog = dialog.findViewById(R.id.btn_dialog);
				btn_dialog.setOnClickListener(view1 -> dialog.dismiss());
				
				// mContext is this activity, and the dialog is shown only while the activity is
				// not finishing, so it never attaches to a window that is going away.
				if (!((Activity) mContext).isFinishing()) {
					dialog.show();
				}
				
			} else {
				// The label holds the attachment path here; the file is deleted and the label
				// returns to the "Allega File" state.
				main.deleteFile(attachFile.getText().toString());
				attachFile.setText("Allega File");
				Snackbar.make(mainCoordinator, "File cancellato", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
			}
		});
		
		// Clears the previous message first so only the first failing rule from verify is shown.
		// On failure the form scrolls back to the top.
		sendButton.setOnClickListener(view -> {
			msgError.setText("");
			
			if(verify()) {
				
				// Fourteen positional values read back by index in submitRequest.doInBackground,
				// so the order must stay in step. Index 0 is administration type-key (type "3",
				// key "7" gives "3-7"), 1 category value, 2 area key-type, 3 administration type
				// plus tematica type, 4 problem extra, 5 to 12 the text fields including the
				// captcha, and 13 the attachment label.
				String[] dataValue = {
						mapAmministrazioni.get(spinnerAmministrazioni.getSelectedItemPosition()).get("type") + "-" + mapAmministrazioni.get(spinnerAmministrazioni.getSelectedItemPosition()).get("key"),
						mapCategorie.get(spinnerCategorie.getSelectedItemPosition()).get("value"),
						mapAree.get(spinnerAree.getSelectedItemPosition()).get("key") + "-" + mapAree.get(spinnerAree.getSelectedItemPosition()).get("type"),
						mapAmministrazioni.get(spinnerAmministrazioni.getSelectedItemPosition()).get("type") + "-" + mapTematiche.get(spinnerTematiche.getSelectedItemPosition()).get("type"),
						mapProblemi.get(spinnerProblemi.getSelectedItemPosition()).get("extra"),
						nome.getText().toString(),
						cognome.getText().toString(),
						codicefiscale.getText().toString(),
						iscrizione.getText().toString(),
						telefono.getText().toString(),
						email.getText().toString(),
						descrizione.getText().toString(),
						loginCaptcha.getText().toString(),
						attachFile.getText().toString()
				};
				
				new submitRequest().execute(dataValue);
			} else {
				// Posting defers the scroll until the view has processed the pending layout.
				scrollView.post(() -> scrollView.fullScroll(View.FOCUS_UP));
			}
		});
		
		Button closeButton = findViewById(R.id.closeButton);
		closeButton.setOnClickListener(view -> link.openMain(mContext, false));
		
		Button assistenzaSito = findViewById(R.id.assistenzaSito);
		assistenzaSito.setOnClickListener(view -> link.openWebLink( mActivity, mContext, getString(R.string.mef_help), false));
		
		// PRELEVO I COOKIES E L'HTML
		// Starts the chain: cookies, then link and p_auth from the page, then the captcha. Until
		// it completes, assistenzaCookie, assistenzaLink and p_auth stay null, and loadCaptcha and
		// submitRequest read them.
		new getCookies().execute(new String[]{""});
		
	}
	
	/**
	 * Checks the rules in a fixed order and stops at the first failure, writing its message to
	 * msgError. Name and surname need at least 2 characters, the fiscal code at least 16, the
	 * phone 5 or more digits only, and the description 25 to 2000. Every spinner must be past its
	 * placeholder, the captcha answer needs 4 or more characters, and any attachment must be .jpg
	 * or .pdf of at most 1 MB.
	 */
	private boolean verify() {
		
		if(!nome.getText().toString().equals("") && nome.getText().toString().length() >= 2) {
			if(!cognome.getText().toString().equals("") && cognome.getText().toString().length() >= 2) {
				if(!codicefiscale.getText().toString().equals("") && codicefiscale.getText().toString().length() >= 16) {
					if(TextUtils.isDigitsOnly(telefono.getText().toString()) && telefono.getText().toString().length() >= 5) {
						
						Pattern VALID_EMAIL_ADDRESS_REGEX =
								Pattern.compile("^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
						
						if(VALID_EMAIL_ADDRESS_REGEX.matcher(email.getText().toString()).matches()) {
							if(spinnerAmministrazioni.getSelectedItemPosition() != 0) {
								if(spinnerCategorie.getSelectedItemPosition() != 0) {
									if(spinnerAree.getSelectedItemPosition() != 0) {
										if(spinnerTematiche.getSelectedItemPosition() != 0) {
											if(spinnerProblemi.getSelectedItemPosition() != 0) {
												if(!descrizione.getText().toString().equals("") && descrizione.getText().toString().length() >= 25) {
													if(!(descrizione.getText().toString().length() > 2000)) {
														if(!loginCaptcha.getText().toString().equals("") && loginCaptcha.getText().toString().length() >= 4) {
															// Starts true, so with no attachment the captcha
															// rule is the last one to pass.
															boolean fileAllegato = true;
															if(!attachFile.getText().toString().equals("Allega File")) {
																
																File fileAllegatoAbs = new File(attachFile.getText().toString());
																// UN FILE SENZA ESTENSIONE NON E' AMMESSO
																int dotIndex = fileAllegatoAbs.toString().lastIndexOf(".");
																// The extension keeps its dot, and the comparison
																// below lowercases it. For example "/d/doc.PDF"
																// gives ".PDF", which passes as ".pdf", while
																// ".jpeg" and ".png" get the format message.
																String extension = dotIndex >= 0 ? fileAllegatoAbs.toString().substring(dotIndex) : "";
																// Rounded up, so anything over 1,048,576 bytes gives
																// 2 and fails the check below. A path that does not
																// exist reports length 0.
																long fileSizeInMB = (fileAllegatoAbs.length() + 1024 * 1024 - 1) / 1024 / 1024;
																
																if(extension.toLowerCase().equals(".jpg") || extension.toLowerCase().equals(".pdf")) {
																	if(fileSizeInMB <= 1) {
																		fileAllegato = true;
																	} else {
																		fileAllegato = false;
																		msgError.setText("File troppo grande massimo 1 MB");
																	}
																} else {
																	fileAllegato = false;
																	msgError.setText("Puoi allegare solo file formato jpg o pdf");
																}
																
															}
															// The only place that returns true; every failing
															// branch falls through to the final return false.
															if(fileAllegato) {
																return true;
															}
														} else {
															msgError.setText("Devi inserire il codice Captcha");
														}
													} else {
														msgError.setText("Descrizione: massimo 2000 caratteri");
													}
												} else {
													msgError.setText("Descrizione: almeno 25 caratteri");
												}
											} else {
												msgError.setText("Devi selezionare un Problema");
											}
										} else {
											msgError.setText("Devi selezionare una Tematica");
										}
									} else {
										msgError.setText("Devi selezionare una Area");
									}
								} else {
									msgError.setText("Devi selezionare una Categoria");
								}
							} else {
								msgError.setText("Devi selezionare una Amministrazione");
							}
						} else {
							msgError.setText("Devi inserire una Email valida");
						}
					} else {
						msgError.setText("Devi inserire un Telefono valido");
					}
				} else {
					msgError.setText("Codice Fiscale non valido");
				}
			} else {
				msgError.setText("Devi inserire il Cognome");
			}
		} else {
			msgError.setText("Devi inserire il Nome");
		}
		return false;
	}
	
	/**
	 * Fetches the help page with redirects turned off and returns a map. "esito" is "ok" with
	 * "cookie" and "html", or "errore" with a "value" naming the cause: notCookies, notFound,
	 * noResponse or an exception class name.
	 */
	private class getCookies extends AsyncTask<String[], String, HashMap<String, String>> {
		
		HashMap<String, String> dataPassing = new HashMap<>();
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			// MOSTRO IL CARICAMENTO
			serviceLoad.showLoading(getString(R.string.waiting), false);
		}
		
		@Override
		protected HashMap<String, String> doInBackground(String[] params) {
			
			// ABILITO LE POLICY PER CONNESSIONI DI RETE
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			try {
				
				// maxBodySize(0) lifts Jsoup's body size limit, and ignoreContentType accepts any
				// type. With followRedirects(false), a redirect reply comes back as is and is not
				// followed.
				Connection.Response response = Jsoup.connect(getString(R.string.mef_help))
						.timeout(CONNECTION_TIMEOUT)
						.maxBodySize(0)
						.ignoreContentType(true)
						.userAgent(getString(R.string.user_agent_midetec))
						.header("Accept", "*/*")
						.header("Accept-Encoding", "gzip, deflate")
						.header("Accept-Language", mContext.getString(R.string.accept_language))
						.followRedirects(false)
						.execute();
				
				if (response != null) {
					
					if (response.statusCode() != 404) {
						if (response.cookies() != null) {
							
							// Success needs the reply URL to equal the requested help URL;
							// anything else is reported as notCookies.
							if(response.url().toString().equals(getString(R.string.mef_help))) {
								dataPassing.put("esito", "ok");
								// Map.toString gives "{a=1, b=2}", and the three replacements turn
								// it into "a=1,b=2". loadCaptcha later passes this string to
								// other.splitToMap to send the cookies again.
								dataPassing.put("cookie", response.cookies()
										.toString()
										.replace("{", "")
										.replace("}", "")
										.replace(", ", ","));
								dataPassing.put("html", response.body());
							} else {
								dataPassing.put("esito", "errore");
								dataPassing.put("value", "notCookies");
							}
							
						} else {
							dataPassing.put("esito", "errore");
							dataPassing.put("value", "notCookies");
						}
					} else {
						dataPassing.put("esito", "errore");
						dataPassing.put("value", "notFound");
					}
				} else {
					dataPassing.put("esito", "errore");
					dataPassing.put("value", "noResponse");
				}
				
			} catch (SocketTimeoutException E) {
				dataPassing.put("esito", "errore");
				dataPassing.put("value", "SocketTimeoutException");
			} catch (IOException E) {
				dataPassing.put("esito", "errore");
				dataPassing.put("value", "IOException");
			} catch (Exception E) {
				dataPassing.put("esito", "errore");
				dataPassing.put("value", "Exception");
			}
			return dataPassing;
		}
		
		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			
			// On "ok", stores the cookie string and parses the page for the button link and token;
			// any other outcome, or a parse failure, shows the not-found dialog. The loading
			// overlay is hidden on every path.
			String esito = result.get("esito");
			if (esito != null) {
				if ("ok".equals(esito)) {
					
					// IMPOSTO LA VARIABILE GLOBALE
					assistenzaCookie = result.get("cookie");
					
					Document doc = Jsoup.parseBodyFragment(result.get("html"));
					
					try {
						
						// first() returns null when no element has exactly this class list, and
						// the exception that follows is caught below. p_auth is everything after
						// the 7 characters of "p_auth=", so "…?p_auth=AbC1" gives "AbC1".
						assistenzaLink = doc.getElementsByClass("midetec-m-width btn btn-default bg-transparent btn-lg px-5 text-22p").first().attr("href");
						
						// RECUPERO IL P_AUTH
						p_auth = assistenzaLink.substring(assistenzaLink.indexOf("p_auth=") + 7);
						
						// PRELEVO IL CAPTCHA
						new loadCaptcha(imageCaptcha).execute();
						
					} catch (Exception e) {
						// Reached when the page loads but the link cannot be extracted, so the
						// captcha is never requested.
						serviceDialog.showDialog( mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg),0,0);
					}
					
				} else {
					serviceDialog.showDialog( mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg),0,0);
				}
			} else {
				serviceDialog.showDialog( mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg),0,0);
			}
			
			// NASCONDO IL CARICAMENTO
			if (serviceLoad.isShowing()) {
				// Runs for success and failure alike, so the overlay shown in onPreExecute never
				// stays up after this callback.
				serviceLoad.hideLoading();
			}
		}
		
		@Override
		protected void onBackgroundError(Exception e) {
			serviceDialog.showDialog( mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg),0,0);
		}
	}
	
	/**
	 * Downloads a captcha image within the session opened by getCookies and shows it with rounded
	 * corners. Every path in doInBackground returns either the image file path or a fixed error
	 * word, and onPostExecute tells them apart.
	 */
	private class loadCaptcha extends AsyncTask<String[], String, String> {
		
		/**
		 * Shadows the activity's imageCaptcha; every caller passes that same view.
		 */
		ImageView imageCaptcha;
		
		loadCaptcha(ImageView imageCaptcha) {
			this.imageCaptcha = imageCaptcha;
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			// Sending stays off while the image is replaced, and the answer typed for the previous
			// image is cleared.
			sendButton.setEnabled(false);
			loginCaptcha.setText("");
			
		}
		
		@Override
		protected String doInBackground(String[] params) {
			
			// ABILITO LE POLICY PER CONNESSIONI DI RETE
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			String random = other.randomstring(1, 16);
			// String.format places the result of other.randomstring into the captcha URL template,
			// so the request URL includes that string.
			String captchaUrl = String.format(getString(R.string.mef_help_captcha), random);
			try {
				// Sends the cookie string and the page link as referrer from getCookies, and
				// unlike that request it follows redirects.
				Connection.Response requestCaptcha = Jsoup.connect(captchaUrl)
						.timeout(CONNECTION_TIMEOUT)
						.maxBodySize(0)
						.userAgent(getString(R.string.user_agent_midetec))
						.referrer(assistenzaLink)
						.cookies(other.splitToMap(assistenzaCookie))
						.ignoreContentType(true)
						.header("Accept", "*/*")
						.header("Accept-Encoding", "gzip, deflate")
						.header("Accept-Language", mContext.getString(R.string.accept_language))
						.followRedirects(true)
						.execute();
				if (requestCaptcha != null) {
					if (requestCaptcha.statusCode() != 404) {
						
						// scrivo lo stream in un file immagine quale che sia
						File imagefile = new File(mContext.getCacheDir() + File.separator + "captcha.jpg");
						FileOutputStream fos = new FileOutputStream(imagefile);
						fos.write(requestCaptcha.bodyAsBytes());
						fos.close();
						return imagefile.toString();
						
					} else {
						return "notFound";
					}
				} else {
					return "noResponse";
				}
			} catch (SocketTimeoutException E) {
				return "SocketTimeoutException";
			} catch (IOException E) {
				return "IOException";
			} catch (Exception E) {
				return "Exception";
			}
		}
		
		@Override
		protected void onPostExecute(String imageCaptchaPath) {
			
			super.onPostExecute(imageCaptchaPath);
			
			progressCaptcha.setVisibility(View.GONE);
			
			// Only the file path contains "captcha"; none of the error words (notFound,
			// noResponse, SocketTimeoutException, IOException, Exception) does, so they all take
			// the error branch.
			if(imageCaptchaPath.contains("captcha")) {
				
				// Builds the drawable by decoding the saved file from its path; the corner radius
				// is 5 pixels.
				RoundedBitmapDrawable captcha = RoundedBitmapDrawableFactory.create(getResources(), imageCaptchaPath);
				
				captcha.setCornerRadius(5);
				imageCaptcha.setImageDrawable(captcha);
				imageCaptcha.setVisibility(View.VISIBLE);
				
			} else {
				
				// On failure the spinner stays visible in place of the image, which signals that
				// no captcha is available, and an error dialog opens.
				progressCaptcha.setVisibility(View.VISIBLE);
				
				imageCaptcha.setVisibility(View.GONE);
				
				serviceDialog.showDialog( mContext, getString(R.string.captcha_load_error), getString(R.string.captcha_load_error_msg),0, 0);
			}
			
			// Reached after both branches, so sending comes back on even when the captcha failed
			// to load.
			sendButton.setEnabled(true);
			
		}
		
		@Override
		protected void onBackgroundError(Exception e) {
			
			// Same failure display as the error branch of onPostExecute.
			progressCaptcha.setVisibility(View.VISIBLE);
			
			imageCaptcha.setVisibility(View.GONE);
			
			serviceDialog.showDialog( mContext, getString(R.string.captcha_load_error), getString(R.string.captcha_load_error_msg),0, 0);
		}
	}
	
	/**
	 * Posts the form through serviceJsoup.helpSubmit. The URL is the submit template with p_auth,
	 * sent with the page link as referrer, the stored cookie string, the field map and the
	 * attachment path. The reply text decides between an error dialog, a captcha retry or the
	 * final step.
	 */
	private class submitRequest extends AsyncTask<String[], String, String> {
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			// MOSTRO IL CARICAMENTO
			serviceLoad.showLoading(getString(R.string.waiting), false);
			
			sendButton.setText(getString(R.string.waiting));
			sendButton.setEnabled(false);
			
		}
		
		@Override
		protected String doInBackground(String[] formValues) {
			
			// PRELEVO IL VALORE PASSATO
			String cod_amministrazione = formValues[0];
			String categoria_utente = formValues[1];
			String cod_area = formValues[2];
			String cod_tematica = formValues[3];
			String cod_problema = formValues[4];
			
			Map<String, String> requestBody = new HashMap<>();
			// Every key shares one long prefix followed by the field name. formDate carries the
			// value of other.getMilliseconds as text.
			requestBody.put("_it_gov_mef_webformassistenza_midetec_portlet_WebformassistenzaPortlet_INSTANCE_dj5Cio3vLpcP_" + "formDate", String.valueOf(other.getMilliseconds()));
			requestBody.put("_it_gov_mef_webformassistenza_midetec_portlet_WebformassistenzaPortlet_INSTANCE_dj5Cio3vLpcP_" + "nome", formValues[5]);
			requestBody.put("_it_gov_mef_webformassistenza_midetec_portlet_WebformassistenzaPortlet_INSTANCE_dj5Cio3vLpcP_" + "cognome", formValues[6]);
			requestBody.put("_it_gov_mef_webformassistenza_midetec_portlet_WebformassistenzaPortlet_INSTANCE_dj5Cio3vLpcP_" + "codfis", formValues[7]);
			requestBody.put("_it_gov_mef_webformassistenza_midetec_portlet_WebformassistenzaPortlet_INSTANCE_dj5Cio3vLpcP_" + "psti", formValues[8]);
			requestBody.put("_it_gov_mef_webformassistenza_midetec_portlet_WebformassistenzaPortlet_INSTANCE_dj5Cio3vLpcP_" + "tel", formValues[9]);
			requestBody.put("_it_gov_mef_webformassistenza_midetec_portlet_WebformassistenzaPortlet_INSTANCE_dj5Cio3vLpcP_" + "mail", formValues[10]);
			requestBody.put("_it_gov_mef_webformassistenza_midetec_portlet_WebformassistenzaPortlet_INSTANCE_dj5Cio3vLpcP_" + "amminis", cod_amministrazione);
			// Category and problem fields are left out of the map when their value is null, so no
			// null value is put.
			if(categoria_utente != null) {
				requestBody.put("_it_gov_mef_webformassistenza_midetec_portlet_WebformassistenzaPortlet_INSTANCE_dj5Cio3vLpcP_" + "catuser", categoria_utente);
			}
			requestBody.put("_it_gov_mef_webformassistenza_midetec_portlet_WebformassistenzaPortlet_INSTANCE_dj5Cio3vLpcP_" + "area", cod_area);
			requestBody.put("_it_gov_mef_webformassistenza_midetec_portlet_WebformassistenzaPortlet_INSTANCE_dj5Cio3vLpcP_" + "tematica", cod_tematica);
			if(cod_problema != null) {
				requestBody.put("_it_gov_mef_webformassistenza_midetec_portlet_WebformassistenzaPortlet_INSTANCE_dj5Cio3vLpcP_" + "tipologia", cod_problema);
			}
			requestBody.put("_it_gov_mef_webformassistenza_midetec_portlet_WebformassistenzaPortlet_INSTANCE_dj5Cio3vLpcP_" + "descrizione", formValues[11]);
			requestBody.put("_it_gov_mef_webformassistenza_midetec_portlet_WebformassistenzaPortlet_INSTANCE_dj5Cio3vLpcP_" + "captchaText", formValues[12]);
			// p_auth goes both into the body and, through String.format, into the submit URL.
			requestBody.put("p_auth", p_auth);
			
			// The placeholder label means no attachment, so an empty path is passed instead of the
			// label text.
			if(!formValues[13].equals("Allega File")) {
				return serviceJsoup.helpSubmit(mContext,
						String.format(getString(R.string.mef_help_submit), p_auth),
						assistenzaLink,
						assistenzaCookie,
						requestBody,
						formValues[13] );
			} else {
				return serviceJsoup.helpSubmit(mContext,
						String.format(getString(R.string.mef_help_submit), p_auth),
						assistenzaLink,
						assistenzaCookie,
						requestBody,
						"" );
			}
		}
		
		@Override
		protected void onPostExecute(String requestResponse) {
			
			// The reply is matched against fixed error words; these are the same words getCookies
			// and loadCaptcha use, plus notCookies. For each one the overlay is hidden, a new
			// captcha is loaded, and the error dialog is shown.
			switch (requestResponse) {
				case "notFound":
				case "noResponse":
				case "SocketTimeoutException":
				case "IOException":
				case "Exception":
				case "notCookies":
					
					// NASCONDO IL CARICAMENTO
					if (serviceLoad.isShowing()) {
						serviceLoad.hideLoading();
					}
					
					// A new captcha replaces the one just used, and focus moves to its field ready
					// for a fresh answer.
					new loadCaptcha(imageCaptcha).execute();
					loginCaptcha.requestFocus();
					
					serviceDialog.showDialog( mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg),0,0);
					break;
				default:
					
					// NASCONDO IL CARICAMENTO
					if (serviceLoad.isShowing()) {
						serviceLoad.hideLoading();
					}
					
					// Any other reply is taken as page text. Success is detected only by this
					// lowercase confirmation sentence, and any other text is reported as a wrong
					// captcha.
					if(requestResponse.toLowerCase().contains("stata inviata una email di conferma al seguente indirizzo")) {
						stepIniziale.setVisibility(View.GONE);
						stepFinale.setVisibility(View.VISIBLE);
					} else {
						new loadCaptcha(imageCaptcha).execute();
						loginCaptcha.requestFocus();
						
						msgError.setText("Codice Captcha errato");
					}
					break;
			}
			
			// Reached after every case, restoring the button label and state changed in
			// onPreExecute.
			sendButton.setEnabled(true);
			sendButton.setText("INVIA");
			
			// NASCONDO IL CARICAMENTO
			if (serviceLoad.isShowing()) {
				serviceLoad.hideLoading();
			}
		}
		
		/**
		 * Hides the overlay, loads a new captcha and shows the error dialog, as the error-word
		 * branch of onPostExecute does.
		 */
		@Override
		protected void onBackgroundError(Exception e) {
			
			// NASCONDO IL CARICAMENTO
			if (serviceLoad.isShowing()) {
				serviceLoad.hideLoading();
			}
			
			new loadCaptcha(imageCaptcha).execute();
			loginCaptcha.requestFocus();
			
			serviceDialog.showDialog( mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg),0,0);
		}
	}
	
	/**
	 * Reads a whole asset into a buffer sized by available(), decodes it with the platform default
	 * charset, and logs the byte count. It returns null when the asset cannot be opened or read,
	 * and each load method passes the result straight to new JSONObject.
	 */
	public String loadJSON( String fileName ) {
		String json = null;
		try {
			InputStream is = getAssets().open( fileName );
			
			int bytesRead;
			byte[] buffer = new byte[ is.available() ];
			bytesRead = is.read( buffer );
			System.out.println( "readBuffer: " + bytesRead );
			
			is.close();
			
			json = new String( buffer );
			
		} catch( IOException ex ) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}
	
	/**
	 * Rebuilds the problem spinner. Each JSON pass keeps entries whose key, value and type all
	 * equal the arguments: the first pass counts them to size the label array, and the second
	 * fills labels and mapProblemi so positions line up. For example, three matches give four
	 * labels, placeholder included, and any "0" argument leaves only the placeholder.
	 */
	public void loadProblemi(String key, String value, String type) {
		
		String[] problemiArray = {"Seleziona Problema"};
		
		HashMap<String, String> map = new HashMap<>();
		map.put("key", "0");
		map.put("value", "0");
		map.put("type", "0");
		map.put("extra", "0");
		mapProblemi = new ArrayList<>();
		mapProblemi.add(0, map);
		
		if (!key.equals("0") && !value.equals("0") && !type.equals("0") ) {
			try {
				JSONObject jsonObject = new JSONObject( loadJSON("problema.json"));
				JSONArray jsonArray = jsonObject.getJSONArray("problema");
				
				int count = 0;
				for( int i = 0; i < jsonArray.length(); i++){
					JSONObject obj = jsonArray.getJSONObject(i);
					
					if (obj.getString("key").equals(key) && obj.getString("value").equals(value) && obj.getString("type").equals(type)) {
						count++;
					}
				}
				
				// One extra slot for the placeholder label at index 0.
				problemiArray = new String[count + 1];
				
				problemiArray[0] = "Seleziona Problema";
				
				int max = 0;
				for( int i = 0; i < jsonArray.length(); i++){
					
					HashMap<String, String> mapSingle = new HashMap<>();
					
					JSONObject obj = jsonArray.getJSONObject(i);
					if (obj.getString("key").equals(key) && obj.getString("value").equals(value) && obj.getString("type").equals(type)) {
						
						max++;
						
						mapSingle.put("key", obj.getString("key"));
						mapSingle.put("value", obj.getString("value"));
						mapSingle.put("type", obj.getString("type"));
						mapSingle.put("extra", obj.getString("extra"));
						
						// max counts matches only, so match n goes to position n in both the list
						// and the label array, whatever its index in the JSON.
						mapProblemi.add(max, mapSingle);
						
						// The label is the "extra" field, the same value sent as the problem code.
						// Runs of two or more whitespace characters become one space, so "A   B"
						// shows as "A B".
						problemiArray[max] = obj.getString("extra").replaceAll("\\s{2,}", " ") ;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_item, problemiArray);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		spinnerProblemi.setAdapter(adapter);
	}
	
	/**
	 * Same two-pass build as loadProblemi but filtered on key and value only. The label comes from
	 * "type", which the send listener also sends as part of the tematica code.
	 */
	public void loadTematiche(String key, String value) {
		
		String[] tematicheArray = {"Seleziona Tematica"};
		
		HashMap<String, String> map = new HashMap<>();
		map.put("key", "0");
		map.put("value", "0");
		map.put("type", "0");
		mapTematiche = new ArrayList<>();
		mapTematiche.add(0, map);
		
		// Either argument at "0", which is what the placeholder area passes, skips the file and
		// leaves only "Seleziona Tematica".
		if (!key.equals("0") && !value.equals("0")) {
			try {
				JSONObject jsonObject = new JSONObject( loadJSON("tematica.json"));
				JSONArray jsonArray = jsonObject.getJSONArray("tematica");
				
				int count = 0;
				for( int i = 0; i < jsonArray.length(); i++){
					JSONObject obj = jsonArray.getJSONObject(i);
					
					if (obj.getString("key").equals(key) && obj.getString("value").equals(value)) {
						count++;
					}
				}
				
				tematicheArray = new String[count + 1];
				
				tematicheArray[0] = "Seleziona Tematica";
				
				int max = 0;
				for( int i = 0; i < jsonArray.length(); i++){
					
					HashMap<String, String> mapSingle = new HashMap<>();
					
					JSONObject obj = jsonArray.getJSONObject(i);
					if (obj.getString("key").equals(key) && obj.getString("value").equals(value)) {
						
						max++;
						
						mapSingle.put("key", obj.getString("key"));
						mapSingle.put("value", obj.getString("value"));
						mapSingle.put("type", obj.getString("type"));
						
						mapTematiche.add(max, mapSingle);
						
						tematicheArray[max] = obj.getString("type").replaceAll("\\s{2,}", " ") ;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_item, tematicheArray);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		spinnerTematiche.setAdapter(adapter);
	}
	
	/**
	 * Two-pass build of the area spinner from area.json entries whose key and value equal the
	 * category's key and value; the label shown is the entry's "type".
	 */
	public void loadAree(String key, String value) {
		
		String[] areeArray = {"Seleziona Area"};
		
		HashMap<String, String> map = new HashMap<>();
		map.put("key", "0");
		map.put("value", "0");
		map.put("type", "0");
		mapAree = new ArrayList<>();
		mapAree.add(0, map);
		
		if (!key.equals("0") && !value.equals("0")) {
			try {
				JSONObject jsonObject = new JSONObject( loadJSON("area.json"));
				JSONArray jsonArray = jsonObject.getJSONArray("area");
				
				int count = 0;
				for( int i = 0; i < jsonArray.length(); i++){
					JSONObject obj = jsonArray.getJSONObject(i);
					
					if (obj.getString("key").equals(key) && obj.getString("value").equals(value)) {
						count++;
					}
				}
				
				areeArray = new String[count + 1];
				
				areeArray[0] = "Seleziona Area";
				
				int max = 0;
				for( int i = 0; i < jsonArray.length(); i++){
					
					HashMap<String, String> mapSingle = new HashMap<>();
					
					JSONObject obj = jsonArray.getJSONObject(i);
					if (obj.getString("key").equals(key) && obj.getString("value").equals(value)) {
						
						max++;
						
						mapSingle.put("key", obj.getString("key"));
						mapSingle.put("value", obj.getString("value"));
						mapSingle.put("type", obj.getString("type"));
						
						mapAree.add(max, mapSingle);
						
						// The same "type" value is later sent after the area key, for example key
						// "4" and type "X" give "4-X".
						areeArray[max] = obj.getString("type").replaceAll("\\s{2,}", " ") ;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_item, areeArray);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		spinnerAree.setAdapter(adapter);
	}
	
	/**
	 * Two-pass build of the category spinner, keeping entries of categoria.json whose "key" equals
	 * the administration type passed in; the label and the submitted value are both the entry's
	 * "value".
	 */
	public void loadCategorie(String value) {
		
		String[] categorieArray = {"Seleziona Categoria"};
		
		HashMap<String, String> map = new HashMap<>();
		map.put("key", "0");
		map.put("value", "0");
		mapCategorie = new ArrayList<>();
		mapCategorie.add(0, map);
		
		if (!value.equals("0")) {
			try {
				JSONObject jsonObject = new JSONObject( loadJSON("categoria.json"));
				JSONArray jsonArray = jsonObject.getJSONArray("categoria");
				
				int count = 0;
				for( int i = 0; i < jsonArray.length(); i++){
					JSONObject obj = jsonArray.getJSONObject(i);
					
					if (obj.getString("key").equals(value)) {
						count++;
					}
				}
				
				categorieArray = new String[count + 1];
				
				categorieArray[0] = "Seleziona Categoria";
				
				int max = 0;
				for( int i = 0; i < jsonArray.length(); i++){
					
					HashMap<String, String> mapSingle = new HashMap<>();
					
					JSONObject obj = jsonArray.getJSONObject(i);
					if (obj.getString("key").equals(value)) {
						
						max++;
						
						mapSingle.put("key", obj.getString("key"));
						mapSingle.put("value", obj.getString("value"));
						
						mapCategorie.add(max, mapSingle);
						
						categorieArray[max] = obj.getString("value").replaceAll("\\s{2,}", " ") ;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_item, categorieArray);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		spinnerCategorie.setAdapter(adapter);
	}
	
	/**
	 * Lists every entry of amministrazione.json with no filter, so the arrays are sized from the
	 * JSON length plus one placeholder.
	 */
	public void loadAmministrazioni() {
		
		String[] amministrazioniArray = {"Seleziona Amministrazione"};
		
		HashMap<String, String> map = new HashMap<>();
		map.put("key", "0");
		// The placeholder's value is its label text, but its type is "0", so selecting it makes
		// loadCategorie return a placeholder-only list.
		map.put("value", "Seleziona Amministrazione");
		map.put("type", "0");
		mapAmministrazioni = new ArrayList<>();
		mapAmministrazioni.add(0, map);
		
		try {
			JSONObject jsonObject = new JSONObject( loadJSON("amministrazione.json"));
			JSONArray jsonArray = jsonObject.getJSONArray("amministrazione");
			
			amministrazioniArray = new String[jsonArray.length() + 1];
			
			amministrazioniArray[0] = "Seleziona Amministrazione";
			
			for( int i = 0; i < jsonArray.length(); i++){
				
				HashMap<String, String> map1 = new HashMap<>();
				
				JSONObject obj = jsonArray.getJSONObject(i);
				
				map1.put("key", obj.getString("key"));
				map1.put("value", obj.getString("value"));
				map1.put("type", obj.getString("type"));
				
				// Entry i of the JSON sits at position i + 1, after the placeholder.
				mapAmministrazioni.add(i+1, map1);
				
				amministrazioniArray[i+1] = obj.getString("value").replaceAll("\\s{2,}", " ") ;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ArrayAdapter <String> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_item, amministrazioniArray);
		adapter.setDropDownViewResource( R.layout.spinner_dropdown );
		spinnerAmministrazioni.setAdapter(adapter);
		
	}

	/**
	 * Resolves a chosen file name inside a folder. getName drops any directory part, so
	 * "a/../x.pdf" becomes "x.pdf". The canonical parent of the result must then equal the
	 * canonical folder, else an IOException is thrown; for example the name ".." resolves above
	 * the folder and is rejected.
	 */
	private static File fileInFolder(String folder, String name) throws IOException {
		File base = new File(folder).getCanonicalFile();
		File file = new File(folder, FilenameUtils.getName(name));
		if (!base.equals(file.getCanonicalFile().getParentFile())) {
			throw new IOException("Nome file non valido");
		}
		return file;
	}

	/* ----------------------------------------------------
	 * GESTISCE IL FILE SCELTO DALL'UTENTE
	 * ---------------------------------------------------- */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {

		// Handles the three request codes on their own. The image and document branches find a
		// display name for the returned URI, copy the content into the pictures or downloads
		// folder under that name, and put the copy's path in the attachFile label. The camera
		// branch attaches temp.jpg or deletes it on cancel.
		super.onActivityResult(requestCode, resultCode, data);

		// conterrà il path in cui si trova il file attachat
		String pathAttachFile = "";

		// CARICA UN DOCUMENTO QUALSIASI
		if (requestCode == RESULT_LOAD_DOCUMENT && resultCode == Activity.RESULT_OK && data != null) {

			try {
				// PRELEVO UN RISIKIO DI EXCEPTION PERCHE' USIAMO UNA URI
				String mimeType = null;
				// The MIME type decides how the name is found: without one, a file path is tried
				// first; with one, the provider's display name is queried.
				Uri returnUri = data.getData();

				if (returnUri != null) {
					mimeType = getContentResolver().getType(returnUri);
				}

				String nomeFileSorgente = "";

				if (mimeType == null) {

					// PRIMI UN METODO
					String path = serviceFilePick.getPath(this, returnUri);

					if (path == null) {

						if (returnUri != null) {
							// With no usable path, the name is whatever follows the last separator
							// in the URI string.
							nomeFileSorgente = FilenameUtils.getName(returnUri.toString()); //serve per recuperare il nome del file dall'uri restituito
						}

					} else {
						File file = new File(path);
						nomeFileSorgente = file.getName();
						//use file and extract file name
					}

				} else {
					Cursor returnCursor = null;

					if (returnUri != null) {
						returnCursor = getContentResolver().query(returnUri, null, null, null, null);
					}

					// Stays 0 when no cursor comes back; the query result is read only after
					// moveToFirst.
					int nameIndex = 0;

					if (returnCursor != null) {
						nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					}

					if (returnCursor != null) {
						returnCursor.moveToFirst();
					}

					if (returnCursor != null) {
						nomeFileSorgente = returnCursor.getString(nameIndex);
						returnCursor.close();
					}
				}

				// File di destinazione
				try {
					// fileInFolder keeps only the base name and rejects a name that leaves the
					// downloads folder; the name is then taken from the resolved file.
					File fileDestinazione = fileInFolder( String.valueOf(mContext.getExternalFilesDir( Environment.DIRECTORY_DOWNLOADS ) ), nomeFileSorgente);
					nomeFileSorgente = fileDestinazione.getName();
					// Copies from the content URI rather than a file path, so picks from providers
					// that have no real path work too. On success the label switches to the copy's
					// path and so marks the attachment as present.
					boolean statoCopia = serviceFilePick.copyFileStream(mContext, fileDestinazione, returnUri);
					if (statoCopia) {

						Snackbar.make(mainCoordinator, "File allegato", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
						attachFile.setText(fileDestinazione.toString());

					} else {

						// se il file non viene copiato correttamente cancella ogni traccia di esso
						main.deleteFile(fileDestinazione.toString());

						Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();

					}
				} catch (Exception e) {
					Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
				}

			} catch( Exception e ) {
				Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
			}
		}

		// CONFERMA PRESA FOTO DA IMMAGINE
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && data != null) {

			// Same naming and copy steps as the document branch, but the copy lands in the
			// external pictures folder.
			try {

				// PRELEVO UN RISIKIO DI EXCEPTION PERCHE' USIAMO UNA URI
				String mimeType = null;
				Uri returnUri = data.getData();

				if (returnUri != null) {
					mimeType = getContentResolver().getType(returnUri);
				}

				String nomeFileSorgente = "";

				if (mimeType == null) {

					// PRIMI UN METODO
					String path = serviceFilePick.getPath(this, returnUri);

					if (path == null) {

						if (returnUri != null) {
							nomeFileSorgente = FilenameUtils.getName(returnUri.toString()); //serve per recuperare il nome del file dall'uri restituito
						}

					} else {
						File file = new File(path);
						nomeFileSorgente = file.getName();
						//use file and extract file name
					}

				} else {
					Cursor returnCursor = null;

					if (returnUri != null) {
						returnCursor = getContentResolver().query(returnUri, null, null, null, null);
					}

					int nameIndex = 0;

					if (returnCursor != null) {
						nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					}
					if (returnCursor != null) {
						returnCursor.moveToFirst();
					}

					if (returnCursor != null) {
						nomeFileSorgente = returnCursor.getString(nameIndex);
						returnCursor.close();
					}
				}

				// File di destinazione
				try {
					// Images go to the pictures folder, the same folder the camera writes temp.jpg
					// to, so a picked file named temp.jpg overwrites the last photo.
					File fileDestinazione = fileInFolder( String.valueOf(mContext.getExternalFilesDir( Environment.DIRECTORY_PICTURES ) ), nomeFileSorgente);
					nomeFileSorgente = fileDestinazione.getName();
					boolean statoCopia = serviceFilePick.copyFileStream(mContext, fileDestinazione, returnUri);
					if (statoCopia) {

						Snackbar.make(mainCoordinator, "File allegato", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
						attachFile.setText(fileDestinazione.toString());

					} else {

						// se il file non viene copiato correttamente cancella ogni traccia di esso
						main.deleteFile(fileDestinazione.toString());

						Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();

					}
				} catch (Exception e) {
					Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
				}

			} catch( Exception e ) {
				Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
			}
		}

		// The camera branch does not test data for null on Lollipop and later, because the photo
		// was written to the fixed temp.jpg path given in EXTRA_OUTPUT.
		if( requestCode == RESULT_CAPTURE_IMAGE ) {
			if( resultCode == Activity.RESULT_OK) {

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					pathAttachFile = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), "temp.jpg").toString();
				} else {
					if(data != null) {
						// Before Lollipop, the path is resolved from the URI returned by the
						// camera app.
						pathAttachFile = other.getRealPathFromUri(this, data.getData());
					}
				}

				Snackbar.make(mainCoordinator, "File allegato", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
				attachFile.setText(pathAttachFile);

			} else {
				// A cancelled or failed capture deletes temp.jpg, so no leftover photo stays
				// behind.
				main.deleteFile(new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), "temp.jpg").toString());

			}
		}

	}

	
	/* ***************************************************************************
	 * ********************** GESTIONE DELLA TOOLBAR *****************************
	 * *************************************************************************** */
	/**
	 * Metodo per riempire la toolbar con il suo menu
	 *
	 * @param menu il menu della toolbar
	 * @return true se la toolbar modificata viene mostrata
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// CONDIZIONE CON PRESENZA MENU
		getMenuInflater().inflate( R.menu.menu_help, menu );
		
		// MOSTRO LA VOCE REWARD SOLO SE LA REWARD E' CARICATA
		menu.findItem( R.id.reward ).setVisible( rewardManager!=null && rewardManager.isloadReward() );
		
		// AGGIUNGO LE OPZIONI DI APP
		menu.findItem( R.id.help ).setVisible( true );
		
		// The reward entry's visibility is computed each time the menu is built, and
		// invalidateOptionsMenu after a reward forces a rebuild.
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Metodo per gestire il touch sulle opzioni nella Toolbar
	 *
	 * @param item rappresenta la voce su cui si effettua il TOUCH
	 * @return sempre true
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		
		if (id == R.id.reward) {
			
			// The reward entry is visible only when rewardManager was non-null and loaded when the
			// menu was built. invalidateOptionsMenu then rebuilds the menu so the entry hides once
			// the reward is used.
			rewardManager.showReward();
			invalidateOptionsMenu();
			
		} else if( id == R.id.website ) {
			
			link.openWebLink( mActivity, mContext, getString(R.string.app_home), false );
			
		} else if( id == R.id.faq ) {
			
			link.openWebLink( mActivity, mContext, getString(R.string.app_faq), false );
			
		} else if( id == R.id.policy ) {
			
			link.openWebLink( mActivity, mContext, getString(R.string.app_privacy), false );
			
		} else if( id == R.id.contact ) {

			link.openFeedback(mActivity, mContext);
			
		} else if( id == R.id.recensione ) {
			
			link.openWebLink( mActivity, mContext, getString(R.string.app_review), false );
			
		} else if( id == R.id.share ) {
			
			link.openShare( mContext );
			
		} else if( id == R.id.mef_faq ) {
			
			// Both help entries open the same help page link.
			link.openWebLink( mActivity, mContext, getString(R.string.mef_help), false );
			
		} else if( id == R.id.mef_assistenza ) {
			
			link.openWebLink( mActivity, mContext, getString(R.string.mef_help), false );
			
		} else if( id == R.id.mef_psw_recover ) {
			
			link.openStipendialePwdRecover(mActivity, mContext);
			
		} else if( id == R.id.action_applications ) {
			
			link.openWebLink( mActivity, mContext, getString(R.string.market_applications), false );
			
		}
		
		return true;
	}

	@Override
	public void onResume() {

		super.onResume();

		// SOLO SE LA CONNESSIONE E' DISPONIBILE
		if( !main.checkConnettivity( mContext ) ) {

			// With no connection, the error page opens and no ad or reward objects are created.
			main.callErrorPage(
					mContext,
					mActivity,
					getString( R.string.offline_title ),
					String.format( getString( R.string.offline_msg ), "MideTec+" ),
					"connessione"
			);

		} else {

			// CARICO LA REWARD IN UNA NUOVA ISTANZA SOLO SU QUESTA ACTIVITY
			final serviceInterstitial interstitialAd = new serviceInterstitial( mContext );
			// A new interstitial service is built on every resume and asked to create its ad only
			// when it has none.
			if( interstitialAd.getAd() == null ) {
				interstitialAd.createAd();
			}
			// Each resume replaces rewardManager with a new instance, which is the one the reward
			// menu entry checks and uses.
			rewardManager = new serviceReward( mActivity, mContext );
			if( rewardManager.getReward() == null ) {
				rewardManager.createReward();
			}

		}

	}
	
}
