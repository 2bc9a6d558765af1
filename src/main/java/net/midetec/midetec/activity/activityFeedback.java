/*
 * Runs a contact form screen that collects a name, an identifier, an email and a message, plus at
 * most one optional attachment, and posts them to the server named by the app_sendFeedback
 * resource. The attachFile label doubles as the attachment state: it reads "Allega File" while
 * nothing is attached and otherwise holds the absolute path of a local copy. The camera, gallery
 * and document pickers are launched from a dialog, and onActivityResult copies the chosen content
 * into the app's external files folders and stores that path in the label. verify reads the fields
 * and that label, then sendFeedback posts them on a background task and, on success, swaps the
 * form panel for a final panel showing the returned feedback number. onResume creates
 * rewardManager, which the options menu reads, so the reward item stays hidden until a resume has
 * run and the reward has loaded.
 */
package net.midetec.midetec.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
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
import org.apache.commons.text.StringEscapeUtils;

public class activityFeedback extends AppCompatActivity {

    /**
     * Both fields point at this same activity; helpers that need a Context or an Activity receive
     * the matching one.
     */
    Context mContext = this;
    Activity mActivity = this;
    private serviceLoad serviceLoad;
    /**
     * Null until the first onResume that finds a connection, which is why onCreateOptionsMenu
     * checks it for null before asking whether a reward is loaded.
     */
    private serviceReward rewardManager;

    /**
     * Root view used as the anchor for every Snackbar this screen shows.
     */
    private RelativeLayout mainCoordinator;

    /**
     * Two alternative panels: stepSend holds the form, and stepFinale is made visible and stepSend
     * hidden only after a successful send.
     */
    private LinearLayout stepSend;
    private LinearLayout stepFinale;
    private Button sendButton;
    /**
     * Acts as both the attach button and the record of the current attachment, so any code that
     * attaches, removes or sends a file reads or writes this text.
     */
    private TextView attachFile;
    private TextView sendError;
    private TextView finalMessage;
    private EditText sendNome;
    private EditText sendCodiceFiscale;
    private EditText sendEmail;
    private EditText sendText;

    /**
     * Distinct request codes let onActivityResult tell the gallery, camera and document results
     * apart, since all three come back through the same callback.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int RESULT_CAPTURE_IMAGE = 2;
    private static final int RESULT_LOAD_DOCUMENT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_feedback);

        serviceBanner.getBannerAd(mActivity, mContext, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Contattaci");
        // Toolbar navigation leaves for the main screen, the same target used by the close button
        // and by onBackPressed.
        toolbar.setNavigationOnClickListener(view -> link.openMain(mContext,false));

        serviceLoad = new serviceLoad(mContext);

        mainCoordinator = findViewById(R.id.mainCoordinator);
        stepSend = findViewById(R.id.stepSend);
        stepFinale = findViewById(R.id.stepFinale);
        sendButton = findViewById(R.id.sendButton);
        Button closeButton = findViewById(R.id.closeButton);
        sendError = findViewById(R.id.sendError);
        sendNome = findViewById(R.id.sendNome);
        sendCodiceFiscale = findViewById(R.id.sendCodiceFiscale);
        sendEmail = findViewById(R.id.sendEmail);
        sendText = findViewById(R.id.sendText);
        attachFile = findViewById(R.id.attachFile);
        finalMessage = findViewById(R.id.finalMessage);
        TextView assistenza = findViewById(R.id.assistenzaSito);

        closeButton.setOnClickListener(v -> link.openMain(mContext,false));
        assistenza.setOnClickListener(v -> link.openMEFAssistenza(mActivity, mContext));
        // One tap toggles: with no attachment it opens the picker dialog, and with an attachment
        // it deletes the file at the stored path and resets the label to the no-attachment text.
        attachFile.setOnClickListener(view -> {
            if(attachFile.getText().toString().equals("Allega File")) {

                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_attach);

                // The transparent window background is set only on KitKat and later; older
                // versions keep the default dialog background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }

                ImageView camera_icon = dialog.findViewById(R.id.camera_icon);
                camera_icon.setOnClickListener(view1 -> {
                    dialog.dismiss();
                    // The camera needs storage and camera permissions; the request runs after the
                    // dialog closes, and a denial leaves the form unchanged because onDenied is
                    // empty.
                    new PermissionWrapper.Builder(this)
                            .addPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA})
                            .addPermissionsGoSettings(false)
                            .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                                @Override
                                public void onGrant() {

                                    main.createFolder(mContext,"");

                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                    /// Chiedo la fotocamera frontale //
                                    intent.putExtra("android.intent.extras.CAMERA_FACING", 1);

                                    /// Uso il path temporaneo escludendo la galleria //
                                    File photo = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), "temp.jpg");
                                    // On Lollipop and later the output goes through a FileProvider
                                    // content URI with authority package name plus ".provider";
                                    // older versions get a raw file URI through clip data. Either
                                    // way the photo lands in Pictures/temp.jpg, the path the
                                    // capture branch of onActivityResult reads back.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", photo));
                                    } else {
                                        intent.setClipData(ClipData.newRawUri(null, Uri.fromFile(photo)));
                                    }
                                    // These grant flags let the camera app write to and read from
                                    // the URI supplied above.
                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivityForResult(intent, RESULT_CAPTURE_IMAGE);

                                }
                                @Override
                                public void onDenied(String permission) {

                                }
                            }).build().request();
                });

                ImageView image_icon = dialog.findViewById(R.id.image_icon);
                image_icon.setOnClickListener(view2 -> {
                    dialog.dismiss();
                    new PermissionWrapper.Builder(this)
                            .addPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE})
                            .addPermissionsGoSettings(false)
                            .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                                @Override
                                public void onGrant() {

                                    main.createFolder(mContext,"");

                                    String[] mimeTypes =
                                            {"image/*"};
                                    StringBuilder mimeTypesStr = new StringBuilder();
                                    for (String mimeType : mimeTypes) {
                                        mimeTypesStr.append(mimeType).append("|");
                                    }
                                    Intent intent = new Intent();
                                    intent.setType((mimeTypesStr.toString()));
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                                    }
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(intent, RESULT_LOAD_IMAGE);

                                }
                                @Override
                                public void onDenied(String permission) {

                                }
                            }).build().request();
                });

                ImageView document_icon = dialog.findViewById(R.id.document_icon);
                document_icon.setOnClickListener(view3 -> {
                    dialog.dismiss();
                    new PermissionWrapper.Builder(this)
                            .addPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE})
                            .addPermissionsGoSettings(false)
                            .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                                @Override
                                public void onGrant() {

                                    main.createFolder(mContext,"");

                                    // Same join as the gallery branch: {"application/pdf"} yields
                                    // "application/pdf|" for setType, and the array itself goes in
                                    // EXTRA_MIME_TYPES on KitKat and later.
                                    String[] mimeTypes =
                                            {"application/pdf"};
                                    StringBuilder mimeTypesStr = new StringBuilder();
                                    for (String mimeType : mimeTypes) {
                                        mimeTypesStr.append(mimeType).append("|");
                                    }
                                    Intent intent = new Intent();
                                    intent.setType((mimeTypesStr.toString()));
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                                    }
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(intent, RESULT_LOAD_DOCUMENT);
                                }

                                @Override
                                public void onDenied(String permission) {

                                }
                            }).build().request();
                });

                Button btn_dialog = dialog.findViewById(R.id.btn_dialog);
                btn_dialog.setOnClickListener(view4 -> dialog.dismiss());

                // Showing a dialog on a finishing activity makes Android throw a
                // BadTokenException, so the dialog is shown only while this activity is still
                // alive.
                if (!((Activity) mContext).isFinishing()) {
                    dialog.show();
                }

            } else {
                // Reached only when the label holds a path; the label is reset after deleting so
                // that verify and sendFeedback stop treating the file as attached.
                main.deleteFile(attachFile.getText().toString());
                attachFile.setText("Allega File");
                Snackbar.make(mainCoordinator, "File cancellato", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            }
        });

        // A non-empty stored name or login pre-fills the matching field
        // and locks it. An empty value leaves the field editable.
        SharedPreferences login = getSharedPreferences("Login", MODE_PRIVATE);
        // Each key defaults to "", so a missing login yields empty strings, which the checks below
        // treat as not logged in.
        String user_login = login.getString("u_username", "");
        String user_id = login.getString("u_id", "");
        String user_nome = login.getString("u_nickname", "");
        String user_ente = login.getString("u_ente", "");

        if(user_nome != null && !user_nome.equals("")) {
            sendNome.setText(user_nome);
            sendNome.setEnabled(false);
        }
        if(user_login != null && !user_login.equals("")) {
            sendCodiceFiscale.setText(user_login);
            sendCodiceFiscale.setEnabled(false);
        }

        // The array is passed in the order login, id, ente; doInBackground reads only indexes 1
        // and 2 and takes the identifier from the field instead.
        sendButton.setOnClickListener(view -> {

            if(verify()) {

                // Each valid tap starts a new task; onPreExecute disables the button so a second
                // tap cannot start another send while one is running.
                new sendFeedback().execute(new String[]{user_login, user_id, user_ente});

            }
        });
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, writing its message into
     * sendError and returning false. For example, a 16-character identifier with a two-letter name
     * fails on the name check, and the email, message and attachment are not checked.
     */
    private boolean verify() {
        // The identifier must be exactly 16 characters; the empty test is already covered by the
        // length test.
        if (sendCodiceFiscale.getText().toString().equals("") || sendCodiceFiscale.getText().toString().length() != 16) {
            sendError.setText("Devi inserire un C.F. valido");
            return false;
        } else if (sendNome.getText().toString().equals("") || sendNome.getText().toString().length() < 3) {
            sendError.setText("Devi inserire il Nome");
            return false;
        } else if (Pattern.compile("^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE).matcher(sendEmail.getText().toString()).matches() == false || sendEmail.getText().toString().length() < 5) {
            sendError.setText("Devi inserire una Email valida");
            return false;
        } else if (sendText.getText().toString().equals("") || sendText.getText().toString().length() < 25) {
            sendError.setText("Devi inserire un Messaggio di almeno 25 caratteri");
            return false;
        } else {
            // Attachment rules apply only when the label holds a path rather than the
            // no-attachment text.
            if(!attachFile.getText().toString().equals("Allega File")) {
                File file = new File(attachFile.getText().toString());
                // The extension is taken from the last dot of the whole path and keeps the dot, so
                // "/x/scan.PDF" gives ".PDF"; a path with no dot gives "".
                int dotIndex = file.toString().lastIndexOf(".");
                String extension = dotIndex >= 0 ? file.toString().substring(dotIndex) : "";
                long fileSize = file.length();
                // Integer division rounds down, so 5,000,000 bytes gives 4 and passes, while
                // 5,242,880 bytes gives 5 and fails; in effect any size under 5 MiB is accepted.
                // File.length() returns 0 for a missing file, so a missing file passes the size
                // check.
                long fileMb = fileSize / 1024 / 1024;
                // The comparison is case-insensitive but exact, so ".JPG" and ".pdf" are accepted
                // while ".jpeg" or ".png" get the format error.
                if (extension.toLowerCase().equals(".jpg") || extension.toLowerCase().equals(".pdf")) {
                    if (fileMb > 4) {
                        sendError.setText("File troppo grande massimo 4 MB");
                        return false;
                    }
                } else {
                    sendError.setText("Puoi allegare solo file formato jpg o pdf");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Background send built on the project's AsyncTask. onPreExecute locks the UI, doInBackground
     * builds and posts the form, onPostExecute interprets the reply string, and onBackgroundError
     * restores the form after a thrown error.
     */
    private class sendFeedback extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the loading overlay and disables the button; every failure path below
            // re-enables it and restores the "INVIA" text.
            serviceLoad.showLoading(getString(R.string.waiting), false);
            sendButton.setText(getString(R.string.waiting));
            sendButton.setEnabled(false);

        }

        @Override
        protected String doInBackground(String[] args) {

            // Each field is sent under a fixed key; the identifier, name, email and message are
            // read from the views at send time, not from the values that were validated.
            Map<String, String> data = new HashMap<>();
            data.put("da", "app");
            data.put("codicefiscale", sendCodiceFiscale.getText().toString());
            data.put("user_id", args[1]);
            data.put("u_ente", args[2]);
            data.put("nome", sendNome.getText().toString());
            data.put("email", sendEmail.getText().toString().toLowerCase());
            // escapeJava turns control characters and quotes into backslash escapes, so a typed
            // line break is sent as the two characters backslash and n.
            data.put("testo", StringEscapeUtils.escapeJava(sendText.getText().toString()));
            // With nothing attached, postContentPlus receives an empty path; otherwise it receives
            // the path stored in the label.
            if(attachFile.getText().toString().equals("Allega File")) {
                return serviceJsoup.postContentPlus(mContext,getString(R.string.app_sendFeedback), data, "");
            } else {
                return serviceJsoup.postContentPlus(mContext,getString(R.string.app_sendFeedback), data, attachFile.getText().toString());
            }
        }

        @Override
        protected void onPostExecute(String response) {

            // The listed strings are error markers returned in place of a reply, and each one gets
            // the same unreachable-server dialog. Any other string is treated as the server's
            // reply.
            switch (response) {
                case "noResponse":
                case "notFound":
                case "notCookies":
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                    /// STOPPO IL CARICAMENTO ///
                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }
                    sendButton.setText("INVIA");
                    sendButton.setEnabled(true);
                    serviceDialog.showDialog(mContext, "ERRORE", "I server al momento non sono raggiungibili. Riprova tra qualche minuto.", 0, 0);
                    break;
                default:
                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }
                    // A reply containing "unsuccessful" is handled as an error; any other reply is
                    // taken to be the feedback number and shown in the final message.
                    if(response.contains("unsuccessful")) {
                        sendButton.setText("INVIA");
                        sendButton.setEnabled(true);
                        serviceDialog.showDialog(mContext, "ERRORE", "I server al momento non sono raggiungibili. Riprova tra qualche minuto.", 0, 0);
                    } else {
                        finalMessage.setText("Gentile utente, la richiesta di contatto \u00e8 stata completata con successo.\n\nIl numero del feedback \u00e8: "+response+"\n\nTi risponderemo entro le prossime 12/24 ore lavorative.");
                        // Swapping panels ends the flow; from the final panel the user leaves
                        // through the close button.
                        stepSend.setVisibility(View.GONE);
                        stepFinale.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
            sendButton.setText("INVIA");
            sendButton.setEnabled(true);
            serviceDialog.showDialog(mContext, "ERRORE", "I server al momento non sono raggiungibili. Riprova tra qualche minuto.", 0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Document branch; the copy goes into the app's external Downloads folder.
        if ((requestCode == RESULT_LOAD_DOCUMENT) && resultCode == RESULT_OK && null != data) {
            try{
                String displayName = "";
                Uri returnUri = data.getData();
                String mimeType = returnUri != null ? getContentResolver().getType(returnUri) : null;
                // With no MIME type from the resolver, the name comes from the filesystem path
                // that serviceFilePick finds, falling back to the last segment of the URI string;
                // otherwise it is read from the provider's DISPLAY_NAME column.
                if (mimeType == null) {
                    String namePath = serviceFilePick.getPath(this, returnUri);
                    if (namePath != null) {
                        File returnFile = new File(namePath);
                        displayName = returnFile.getName();
                    } else {
                        if(returnUri != null) {
                            displayName = FilenameUtils.getName(returnUri.toString());
                        }
                    }
                } else {
                    Uri uri = data.getData();
                    Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
                    // If the provider lacks DISPLAY_NAME, getColumnIndex returns -1 and getString
                    // throws; the outer catch then shows the error Snackbar.
                    int nameIndex = 0;
                    if (returnCursor != null) {
                        nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    }
                    if (returnCursor != null) {
                        // The cursor starts before the first row, so it must be moved onto the row
                        // before getString can read the name.
                        returnCursor.moveToFirst();
                    }
                    if (returnCursor != null) {
                        try {
                            displayName = returnCursor.getString(nameIndex);
                        } finally {
                            returnCursor.close();
                        }
                    }
                }
                try {
                    // Stripping any directory parts keeps the copy inside the target folder even
                    // when the provider returns a name such as "../x.pdf".
                    displayName = baseFileName(displayName);
                    File file = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)), displayName);
                    // Only a successful copy updates the label; on failure the label keeps its
                    // previous value, so an earlier attachment stays attached.
                    boolean isExistCopy = serviceFilePick.copyFileStream(mContext, file, returnUri);
                    if (isExistCopy) {
                        Snackbar.make(mainCoordinator, "File allegato", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                        //IMPOSTO IL PATH DEL FILE//
                        attachFile.setText(file.toString());
                    } else {
                        //ELIMINO IL FILE SE LA COPIA VA IN ERRORE//
                        main.deleteFile(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + File.separator + displayName)));
                        Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                } catch (Exception e1) {
                    Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }
            } catch (Exception e) {
                Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            }
        }
        // Image branch, the same as the document branch except that the copy goes into the app's
        // external Pictures folder.
        if ((requestCode == RESULT_LOAD_IMAGE) && resultCode == RESULT_OK && null != data) {
            try{
                String displayName = "";
                Uri returnUri = data.getData();
                String mimeType = returnUri != null ? getContentResolver().getType(returnUri) : null;
                if (mimeType == null) {
                    String namePath = serviceFilePick.getPath(this, returnUri);
                    if (namePath != null) {
                        File returnFile = new File(namePath);
                        displayName = returnFile.getName();
                    } else {
                        if(returnUri != null) {
                            displayName = FilenameUtils.getName(returnUri.toString());
                        }
                    }
                } else {
                    Uri uri = data.getData();
                    Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
                    int nameIndex = 0;
                    if (returnCursor != null) {
                        nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    }
                    if (returnCursor != null) {
                        returnCursor.moveToFirst();
                    }
                    if (returnCursor != null) {
                        try {
                            displayName = returnCursor.getString(nameIndex);
                        } finally {
                            returnCursor.close();
                        }
                    }
                }
                try {
                    displayName = baseFileName(displayName);
                    File file = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), displayName);
                    boolean isExistCopy = serviceFilePick.copyFileStream(mContext, file, returnUri);
                    if (isExistCopy) {
                        Snackbar.make(mainCoordinator, "File allegato", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                        //IMPOSTO IL PATH DEL FILE//
                        attachFile.setText(file.toString());
                    } else {
                        //ELIMINO IL FILE SE LA COPIA VA IN ERRORE//
                        main.deleteFile(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES + File.separator + displayName)));
                        Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                } catch (Exception e1) {
                    Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }
            } catch (Exception e) {
                Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            }
        }
        // Capture branch. It runs on any result for this code, and unlike the other branches it
        // does not require data to be non-null.
        if (requestCode == RESULT_CAPTURE_IMAGE) {
            if (resultCode == RESULT_OK) {
                String imagePath = "";
                // On Lollipop and later the camera wrote to the FileProvider target, so the fixed
                // Pictures/temp.jpg path is rebuilt here; each capture reuses that name and
                // overwrites the previous photo.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imagePath = (new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), "temp.jpg")).toString();
                } else if (data != null) {
                    // Before Lollipop the path is resolved from the returned URI; when data is
                    // null, imagePath stays "".
                    imagePath = other.getRealPathFromUri(this, data.getData());
                }
                Snackbar.make(mainCoordinator, "File allegato", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                attachFile.setText(imagePath);
            } else {
                main.deleteFile("");
            }
        }
    }

    /**
     * Keeps only the last path segment, so "a/b/photo.jpg" becomes "photo.jpg". ".", ".." and a
     * null result all become "".
     */
    private static String baseFileName(String name) {
        String base = FilenameUtils.getName(name);
        if (base == null || ".".equals(base) || "..".equals(base)) {
            return "";
        }
        return base;
    }

    @Override
    public boolean onCreateOptionsMenu( final Menu menu ) {
        getMenuInflater().inflate( R.menu.menu_help, menu );
        MenuItem rewardItem = menu.findItem(R.id.reward);
        rewardItem.setVisible(rewardManager != null && rewardManager.isloadReward());
        MenuItem helpItem = menu.findItem(R.id.help);
        helpItem.setVisible(true);
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item ) {
        // Routes each menu id to a link helper; unknown ids do nothing, and the method returns
        // true in every case.
        int i = item.getItemId();
        if (i == R.id.reward) {
            // After the reward is shown, the menu is rebuilt so the reward item's visibility
            // reflects the current load state.
            rewardManager.showReward();
            invalidateOptionsMenu();
        } else if (i == R.id.website) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_home), false);
        } else if (i == R.id.faq) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_faq), false);
        } else if (i == R.id.policy) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_privacy), false);
        } else if (i == R.id.contact) {
            link.openFeedback(mActivity, mContext);
        } else if (i == R.id.recensione) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_review), false);
        } else if (i == R.id.share) {
            link.openShare(mContext);
        } else if (i == R.id.mef_faq) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (i == R.id.mef_assistenza) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (i == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity, mContext);
        } else if (i == R.id.action_applications) {
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, mActivity, getString(R.string.offline_title), String.format(getString(R.string.offline_msg),"MideTec+"), "connessione");
        } else {
            serviceInterstitial interstitial = new serviceInterstitial(mContext);
            if(interstitial.getAd() == null) {
                interstitial.createAd();
            }
            rewardManager = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null) {
                rewardManager.createReward();
            }
        }
    }

    @Override
    public void onBackPressed() {
        link.openMain(mContext,false);
    }

}
