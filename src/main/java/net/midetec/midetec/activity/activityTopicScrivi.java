/*
 * Lets a logged-in user compose a topic: choose a category in a spinner filled from server data,
 * write a text of at least 75 escaped characters, optionally attach a photo from the camera or the
 * gallery, and post it. onCreate wires the toolbar, a four-tab bar whose first three tabs open
 * other screens, the image button, the spinner and a live length counter. The attach dialog starts
 * the camera or a picker, and onActivityResult copies or locates the image and writes its path
 * into the pathUri view, which the save button reads back. Saving checks the category, then the
 * length, asks for confirmation when no image is set, and runs salvaTopic, which posts in the
 * background and opens the user's topics on success. The deleteImage flag is shared by the image
 * button, onActivityResult and salvaTopic; it marks the current file as the camera's temp.jpg so
 * that file can be removed.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vanniktech.emoji.EmojiEditText;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;
import lolodev.permissionswrapper.wrapper.PermissionWrapper;

import net.midetec.midetec.R;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.data.dataCategorie;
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

/**
 * Screen for writing a new topic; it keeps the form state (selected image path, spinner mapping,
 * escaped text) in fields that the click handlers, the activity result callback and the background
 * save task all read.
 */
public class activityTopicScrivi extends AppCompatActivity {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult: 1 for the
     * gallery picker, 2 for the camera capture.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int RESULT_CAPTURE_IMAGE = 2;

    /**
     * Both fields point at this same activity instance and are used interchangeably as Activity
     * and Context in calls to helpers.
     */
    Activity mActivity = activityTopicScrivi.this;
    Context mContext = activityTopicScrivi.this;

    private RelativeLayout mainCoordinator;
    private ImageView image, change_image;
    private TextView pathUri;
    private EmojiEditText editText;
    private Button saveTopic;

    private Spinner mySpinner;
    /**
     * Maps a spinner position to a category id string. Position 0 always holds the sentinel "0"
     * for the prompt row, and positions 1..n hold the ids in the order the server returned them.
     * It stays empty if loading the categories failed.
     */
    private final HashMap<Integer, String> spinnerMap = new HashMap<>();
    private List<dataCategorie> categorie;

    /**
     * Read from the "Login" preferences in onCreate. Both default to an empty string when no login
     * was stored; userId is sent with the post and codicefiscale is handed to main.createFolder
     * before each capture or pick.
     */
    private String codicefiscale, userId;

    /**
     * Shared Glide options for the preview: round placeholder and circle crop. The same
     * placeholder drawable is what the image button compares against to decide whether an image is
     * currently shown.
     */
    private RequestOptions requestOptions;

    private serviceLoad serviceLoad;
    /**
     * True only while the current image is the camera's temp.jpg; it is set after a successful
     * capture and cleared when the user removes the image. Gallery copies never set it, so they
     * are never deleted here.
     */
    private boolean deleteImage = false;
    private serviceReward rewardManager;

    /**
     * Snapshot of the form taken on each save tap, so the confirmation dialog's "Si" handler posts
     * the same values that were validated.
     */
    private String saveImage;
    private int saveCategory;
    private String saveMessage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_topic_scrivi);

        serviceBanner.getBannerAd(mActivity, mContext, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));
        //noinspection ConstantConditions
        getSupportActionBar().setTitle("Topics");
        //noinspection ConstantConditions
        getSupportActionBar().setSubtitle("Scrivi");
        toolbar.setNavigationOnClickListener(v -> link.openMain(mContext, false));

        // Both values fall back to an empty string when the "Login" preferences lack them; nothing
        // here stops the screen for an empty id.
        SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
        userId = prefs.getString("u_id", "");
        codicefiscale = prefs.getString("u_username", "");

        // Tabs are added in a fixed order, and the listener below relies on these indexes: 0 all
        // topics, 1 categories, 2 mine, 3 this write screen.
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        TabLayout.Tab tabAll = tabLayout.newTab();
        tabAll.setText("Tutti");
        tabLayout.addTab(tabAll, 0);

        TabLayout.Tab tabCateg = tabLayout.newTab();
        tabCateg.setText("Categorie");
        tabLayout.addTab(tabCateg, 1);

        TabLayout.Tab tabMine = tabLayout.newTab();
        tabMine.setText("Miei");
        tabLayout.addTab(tabMine, 2);

        // The write tab is added already selected. The listener is attached afterwards, so this
        // initial selection opens no other screen.
        TabLayout.Tab tabWrite = tabLayout.newTab();
        tabWrite.setText("Scrivi");
        tabLayout.addTab(tabWrite, 3, true);
        // Selects tab 3 again 100 ms later. By then the listener is attached, but tab 3 matches no
        // case in the switch, so the call only keeps this tab highlighted.
        new Handler().postDelayed(() -> {
            //noinspection ConstantConditions
            tabLayout.getTabAt(3).select();
        }, 100);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions 0 to 2 each start another screen; position 3 has no case, so
                // reselecting the write tab programmatically below does not loop or navigate.
                int position = tab.getPosition();
                switch (position) {
                    case 0: {
                        link.openTopics(mActivity, mContext, false);
                        break;
                    }
                    case 1: {
                        link.openCategorie(mActivity, mContext);
                        break;
                    }
                    case 2: {
                        link.openMyTopics(mActivity, mContext);
                        break;
                    }
                }
                // This screen stays the selected tab, so the tapped one can be tapped again on return.
                if (tab.getPosition() != 3) tabLayout.getTabAt(3).select();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Do Nothing
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Do Nothing
            }
        });

        // Loading overlay shown by salvaTopic while the post runs and hidden in every completion
        // path.
        serviceLoad = new serviceLoad(mContext);

        requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholder_image_round)
                .fitCenter()
                .circleCrop();

        mainCoordinator = findViewById(R.id.mainCoordinator);
        image = findViewById(R.id.image);

        pathUri = findViewById(R.id.pathUri);

        change_image = findViewById(R.id.change_image);
        change_image.setVisibility(View.VISIBLE);
        // The button toggles. With an image shown it clears the selection; with only the
        // placeholder it opens the attach dialog. onActivityResult swaps its icon to a delete icon
        // once an image is set, and clearing swaps it back to the edit icon.
        change_image.setOnClickListener(v ->  {

            // An image counts as shown when the view has a drawable whose constant state differs
            // from a freshly loaded placeholder. After Glide loads a photo the states differ, so
            // this branch clears it; with the placeholder in place the else branch runs.
            if (image.getDrawable() != null && image.getDrawable().getConstantState() != Objects.requireNonNull(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.placeholder_image_round, null)).getConstantState()) {
                image.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.placeholder_image_round, null));
                // The existing comment holds: only the camera temp.jpg is removed from storage. A
                // gallery copy stays on disk; only its path is cleared from pathUri.
                if (deleteImage) {
                    // Eliminato solo se scattato con la fotocamera
                    main.deleteFile(pathUri.getText().toString());
                }
                pathUri.setText(null);
                change_image.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_edit, null));
                deleteImage = false;
            } else {
                // Attach dialog built from the shared dialog_attach layout. It offers camera and
                // gallery and hides its document option, since a topic only accepts an image.
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_attach);

                // The transparent window background lets the layout's own rounded shape show; it
                // is applied only from KitKat on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    //noinspection ConstantConditions
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }

                TextView txtTitle = dialog.findViewById(R.id.text_title);
                txtTitle.setText("Cosa vuoi usare?");

                ImageView imgCamera = dialog.findViewById(R.id.camera_icon);
                imgCamera.setOnClickListener(view -> {
                    dialog.dismiss();

                    // The camera path asks for storage and camera permissions together. onGrant
                    // runs only when all are granted; a denial does nothing, and the user is not
                    // sent to settings.
                    PermissionWrapper permissionWrapper = new PermissionWrapper.Builder(activityTopicScrivi.this)
                            .addPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
                            .addPermissionsGoSettings(false)
                            .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                                @Override
                                public void onGrant() {
                                    main.createFolder(mContext, codicefiscale);

                                    Uri photoURI;
                                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // Extra read by some camera apps to prefer the front camera;
                                    // apps that ignore it use their default.
                                    takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                                    // The capture always writes to the same temp.jpg in the app's
                                    // external pictures directory, so a new photo replaces the
                                    // previous one. onActivityResult rebuilds this exact path on
                                    // success and deletes it on cancel.
                                    File mediaFile = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), "temp.jpg");
                                    // From Lollipop on, the file is exposed through the
                                    // FileProvider with authority "<package>.provider" and passed
                                    // as EXTRA_OUTPUT. On older versions a file Uri is attached as
                                    // clip data instead, and onActivityResult then resolves the
                                    // path from the returned data.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        photoURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", mediaFile);
                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                    } else {
                                        photoURI = Uri.fromFile(mediaFile);
                                        takePictureIntent.setClipData(ClipData.newRawUri(null, photoURI));
                                    }
                                    // Both grant flags let the camera app write the photo into the
                                    // shared Uri and read it back.
                                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivityForResult(takePictureIntent, RESULT_CAPTURE_IMAGE);
                                }
                                @Override
                                public void onDenied(String permission) { }
                            })
                            .build();
                    // request() starts the permission flow; the camera intent is only launched
                    // from onGrant above.
                    permissionWrapper.request();

                });

                ImageView imgPhoto = dialog.findViewById(R.id.image_icon);
                imgPhoto.setOnClickListener(view -> {
                    dialog.dismiss();

                    PermissionWrapper permissionWrapper = new PermissionWrapper.Builder(activityTopicScrivi.this)
                            .addPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
                            .addPermissionsGoSettings(false)
                            .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                                @Override
                                public void onGrant() {
                                    main.createFolder(mContext, codicefiscale);

                                    // The type string is built by appending each MIME type
                                    // followed by a bar. From KitKat on, the full list is also
                                    // passed as EXTRA_MIME_TYPES so pickers that honour it filter
                                    // to images.
                                    String[] mimeTypes = {"image/*"};
                                    StringBuilder mimeTypesStr = new StringBuilder();
                                    for (String mimeType : mimeTypes) {
                                        mimeTypesStr.append(mimeType).append("|");
                                    }
                                    // ACTION_GET_CONTENT returns a content Uri, which
                                    // onActivityResult copies into app storage rather than using
                                    // in place.
                                    Intent intent = new Intent();
                                    intent.setType(mimeTypesStr.toString());
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                                    }
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(intent, RESULT_LOAD_IMAGE);
                                }
                                @Override
                                public void onDenied(String permission) { }
                            })
                            .build();
                    permissionWrapper.request();

                });

                // Hides the document choice that the shared dialog layout also contains.
                RelativeLayout document_layout = dialog.findViewById(R.id.document_layout);
                document_layout.setVisibility(View.GONE);

                Button btnAnnulla = dialog.findViewById(R.id.btn_dialog);
                btnAnnulla.setOnClickListener(view -> dialog.dismiss());

                if (!mActivity.isFinishing()) { dialog.show(); }
            }
        });

        // The spinner is filled synchronously by load() before its listener is set; selection is
        // only read when save is tapped.
        mySpinner = findViewById(R.id.my_spinner);
        load();
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Do Nothing
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do Nothing
            }
        });

        editText = findViewById(R.id.editText);
        TextView text_count = findViewById(R.id.textView3);
        // Only onTextChanged does work: it recomputes the counter on every edit.
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Do Nothing
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do Nothing
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the escaped length, the one checked on save.
                int length = StringEscapeUtils.escapeJava(s.toString()).length();
                text_count.setText(String.valueOf(length));
                text_count.setTextColor(getResources().getColor(length >= 75 ? R.color.colorGreen : R.color.colorRed));
            }
        });

        saveTopic = findViewById(R.id.saveTopic);
        // Validation stops at the first problem and shows a single dialog: a missing category
        // first, then a too-short text. Only when both pass does it post, either directly when an
        // image path is set or after a confirmation when none is.
        saveTopic.setOnClickListener(v -> {
            boolean ko = false;

            // The category comes from spinnerMap by selected position. The prompt row maps to "0",
            // and a missing entry (for example when categories failed to load) also yields "0", so
            // both fail the category check below.
            saveImage = pathUri.getText().toString();
            //noinspection ConstantConditions
            saveCategory = Integer.parseInt(spinnerMap.getOrDefault(mySpinner.getSelectedItemPosition(), "0"));
            // The message is stored escaped, so the length check and the posted text use the same
            // escaped form shown by the counter.
            saveMessage = StringEscapeUtils.escapeJava(editText.getText().toString());

            int length = saveMessage.length();
            if (saveCategory == 0) {
                ko = true;
                serviceDialog.showDialog(mContext, getString(R.string.category), getString(R.string.category_necessary), 0, 0);
            } else if (length < 75) {
                ko = true;
                serviceDialog.showDialog(mContext, getString(R.string.topic), getString(R.string.topic_160_necessary), 0, 0);
            }

            if (!ko) {
                // An empty pathUri means no image. A non-empty path goes straight to salvaTopic,
                // which still checks that the file exists before attaching it.
                if (!saveImage.equals("")) {
                    new salvaTopic().execute(new String[]{saveImage, String.valueOf(saveCategory), saveMessage, userId});
                } else {
                    final Dialog confirmDialog = new Dialog(mContext);
                    confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // The confirmation cannot be dismissed by tapping outside; the user must
                    // choose No, which keeps the form, or Si, which posts without an image.
                    confirmDialog.setCancelable(false);
                    confirmDialog.setContentView(R.layout.dialog_request);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        //noinspection ConstantConditions
                        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }

                    TextView txtTitle = confirmDialog.findViewById(R.id.text_title);
                    txtTitle.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    txtTitle.setText(R.string.img_not_found);

                    TextView txtDialog = confirmDialog.findViewById(R.id.text_dialog);
                    txtDialog.setText(R.string.img_not_found_msg);

                    Button btnNo = confirmDialog.findViewById(R.id.btn_dialog_no);
                    btnNo.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                    btnNo.setText("No");
                    btnNo.setOnClickListener(view -> confirmDialog.dismiss());

                    Button btnOk = confirmDialog.findViewById(R.id.btn_dialog_ok);
                    btnOk.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                    btnOk.setText("Si");
                    btnOk.setOnClickListener(view -> {
                        confirmDialog.dismiss();
                        // Posts the field snapshot taken at the tap that opened this dialog; the
                        // dialog is modal, so the fields cannot change before this runs.
                        new salvaTopic().execute(new String[]{saveImage, String.valueOf(saveCategory), saveMessage, userId});
                    });

                    if (!mActivity.isFinishing()) { confirmDialog.show(); }
                }
            }
        });

    }

    // Carico la lista delle Categorie
    private void load() {
        // Runs on the calling thread from onCreate, and the spinner is filled before onCreate
        // returns.
        String jsonString = serviceJsoup.getContentPlus(mContext, getString(R.string.app_getCategorie));
        // Each listed string is treated as a failed fetch. The spinner is then left without an
        // adapter and spinnerMap stays empty, which later makes every save fail the category
        // check.
        switch (jsonString) {
            case "noResponse":
            case "notFound":
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
                break;
            // Any other response is parsed as a JSON array of categories. An empty or null result
            // also leaves the spinner unfilled.
            default:
                Type categoriaType = new TypeToken<List<dataCategorie>>(){}.getType();
                categorie = new Gson().fromJson(jsonString, categoriaType);
                if (categorie != null && categorie.size() > 0) {
                    showListinSpinner();
                }
                break;
        }
    }

    // Caricamento della lista su View
    private void showListinSpinner() {
        // Builds one more row than there are categories. Row 0 is the prompt mapped to "0", and
        // category i sits at row i+1. With 3 categories, items has 4 entries and spinnerMap holds
        // keys 0 to 3.
        String[] items  = new String[categorie.size() + 1];
        spinnerMap.put(0, "0");
        items[0] = "Seleziona una categoria";
        for (int i = 0; i < categorie.size(); i++) {
            spinnerMap.put(i + 1, categorie.get(i).c_id);
            items[i + 1] = categorie.get(i).c_nome;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_item, items);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        mySpinner.setAdapter(adapter);
    }


    /**
     * Background post of a topic. params holds, in order: [0] image path, [1] category id, [2]
     * escaped message, [3] user id. It disables the save button while running and re-enables it on
     * every failure path, which prevents double submission.
     */
    private class salvaTopic extends AsyncTask<String[], String, String> {

        /**
         * Runs before the background work: it blocks further taps on save and shows a
         * non-cancelable loading overlay.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            saveTopic.setEnabled(false);
            serviceLoad.showLoading("Salvataggio Topic...", false);
        }

        /**
         * Sends the user id, category and text as ui, ci and txt. The image is attached only if
         * the path names an existing regular file; otherwise an empty path is passed, so a stale
         * or empty path still posts the text alone.
         */
        @Override
        protected String doInBackground(String[] params) {
            String result;
            Map<String, String> postParams = new HashMap<>();
            postParams.put("ui", params[3]);
            postParams.put("ci", params[1]);
            postParams.put("txt", params[2]);
            File img = new File(params[0]);
            if (img.isFile()) {
                result = serviceJsoup.postContentPlus(mContext, getString(R.string.app_sendTopic), postParams, params[0]);
            } else {
                result = serviceJsoup.postContentPlus(mContext, getString(R.string.app_sendTopic), postParams, "");
            }
            // The camera file is deleted once the topic is posted; after a failure it stays for a
            // retry. Files that were picked and copied have deleteImage false and are kept.
            if (deleteImage && result.equals("OK")) {
                // Eliminato solo se scattato con la fotocamera
                main.deleteFile(params[0]);
            }
            return result;
        }

        /**
         * Maps each known response string to a code: 0 for "OK" and 1 to 6 for the known failures.
         * Any other string keeps -1. Only code 0 counts as success, so unknown responses are
         * treated as failures.
         */
        @Override
        protected void onPostExecute(String jsonString) {
            int risposta = -1;
            switch (jsonString) {
                case "noResponse":
                    risposta = 2;
                    break;
                case "notFound":
                    risposta = 1;
                    break;
                case "IOException":
                    risposta = 3;
                    break;
                case "Exception":
                    risposta = 4;
                    break;
                case "SocketTimeoutException":
                    risposta = 5;
                    break;
                case "unsuccessful":
                    risposta = 6;
                    break;
                case "OK":
                    risposta = 0;
                    break;
            }

            // On success the loader is hidden and the user's topic list opens. On every other code
            // the loader is hidden, an error snackbar is shown and save is enabled again so the
            // same form can be resent.
            if (risposta == 0) {
                if (serviceLoad.isShowing()) { serviceLoad.hideLoading(); }
                link.openMyTopics(mActivity, mContext);
            } else {
                if (serviceLoad.isShowing()) { serviceLoad.hideLoading(); }
                Snackbar.make(mainCoordinator, R.string.topic_saving_error, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                saveTopic.setEnabled(true);
            }
        }

        /**
         * Restores the same state as a failed post: the loader is hidden, the error snackbar is
         * shown and the save button is re-enabled.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing()) { serviceLoad.hideLoading(); }
            Snackbar.make(mainCoordinator, R.string.topic_saving_error, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            saveTopic.setEnabled(true);
        }
    }


    /**
     * Handles both request codes independently. A gallery result is copied into the app's pictures
     * directory before previewing; a camera result previews temp.jpg. Either success stores the
     * path in pathUri and switches the button to delete mode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stays empty if a pre-Lollipop capture returns no data, in which case Glide loads an
        // empty path and pathUri is set to an empty string.
        String savePath = "";
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
            try {
                Uri uri = data.getData();
                String filename = "";
                // The display name is found in one of two ways. When the resolver reports no MIME
                // type, it uses the filesystem path from serviceFilePick, or else the last segment
                // of the Uri string. Otherwise it queries OpenableColumns.DISPLAY_NAME.
                String mimeType = uri != null ? getContentResolver().getType(uri) : null;
                if (mimeType == null) {
                    final String path = serviceFilePick.getPath(mActivity, data.getData());
                    if (path != null) {
                        File file = new File(path);
                        filename = file.getName();
                    } else {
                        if (uri != null) {
                            filename = FilenameUtils.getName(uri.toString());
                        }
                    }
                } else {
                    // The column index defaults to 0 when the cursor is null, but the name is only
                    // read when a cursor exists, so a null cursor leaves filename empty.
                    Uri returnUri = data.getData();
                    Cursor returnCursor = getContentResolver().query(returnUri, null, null, null, null);
                    int nameIndex = 0;
                    if (returnCursor != null) {
                        nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    }

                    if (returnCursor != null) {
                        returnCursor.moveToFirst();
                    }
                    if (returnCursor != null) {
                        filename = returnCursor.getString(nameIndex);
                        returnCursor.close();
                    }
                }

                try {
                    // getName drops any directory parts, so "a/b/x.jpg" becomes "x.jpg". The
                    // canonical check then requires the target's parent to be exactly the pictures
                    // directory. A name of ".." or an empty name resolves outside it (an empty
                    // name gives the directory itself, whose parent differs), so it throws and the
                    // outer handler shows the error snackbar.
                    filename = FilenameUtils.getName(filename);
                    File picturesDir = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)));
                    File targetFile = new File(picturesDir, filename);
                    if (!picturesDir.getCanonicalFile().equals(targetFile.getCanonicalFile().getParentFile())) {
                        throw new IOException("Nome file non valido");
                    }
                    // The picked content is copied into the app's own storage. On success the
                    // preview and pathUri use that copy's path, so the later upload reads a local
                    // file rather than the picker's Uri.
                    if (serviceFilePick.copyFileStream(mContext, targetFile, uri)) {
                        filename = String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES + File.separator + filename));
                        Glide.with(mContext)
                                .load(filename)
                                .dontAnimate()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .apply(requestOptions)
                                .into(image);
                        pathUri.setText(filename);
                        change_image.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_delete, null));
                    } else {
                        // On a failed copy, whatever partial file was written under that name is
                        // removed and the user is asked to retry; pathUri and the button keep
                        // their previous state.
                        main.deleteFile(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES + File.separator + filename)));
                        Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                } catch (Exception ex) {
                    Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }
            } catch (Exception e) {
                Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            }
        }

        // A successful capture marks the image as camera-made so it can be deleted later. Any
        // other result code deletes temp.jpg, which also removes a previous capture's file that
        // used the same name.
        if (requestCode == RESULT_CAPTURE_IMAGE) {
            if (resultCode == RESULT_OK) {
                // From Lollipop on, the photo is where EXTRA_OUTPUT pointed, so the path is
                // rebuilt rather than read from data. Older versions resolve it from the returned
                // Uri.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    savePath = (new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), "temp.jpg")).toString();
                } else {
                    if (data != null) {
                        savePath = other.getRealPathFromUri(activityTopicScrivi.this, data.getData());
                    }
                }
                Glide.with(mContext)
                        .load(savePath)
                        .dontAnimate()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(requestOptions)
                        .into(image);
                pathUri.setText(savePath);
                change_image.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_delete, null));
                deleteImage = true;
            } else {
                main.deleteFile(new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), "temp.jpg").toString());
            }
        }

    }

    /**
     * The reward item is visible only once onResume has created the reward manager and it reports
     * a loaded ad. invalidateOptionsMenu after showing a reward re-runs this to update visibility.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        menu.findItem(R.id.reward).setVisible(rewardManager != null && rewardManager.isloadReward());
        menu.findItem(R.id.help).setVisible(true);
        menu.findItem(R.id.search).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The reward case can only fire while that item is visible, which requires rewardManager
        // to be non-null. Both mef_faq and mef_assistenza open the same help link.
        switch (id) {
            case R.id.reward:
                rewardManager.showReward();
                invalidateOptionsMenu();
                break;
            case R.id.search:
                link.openTopicSearch(mActivity, mContext);
                break;
            case R.id.website:
                link.openWebLink(mActivity, mContext, getString(R.string.app_home), false);
                break;
            case R.id.faq:
                link.openWebLink(mActivity, mContext, getString(R.string.app_faq), false);
                break;
            case R.id.policy:
                link.openWebLink(mActivity, mContext, getString(R.string.app_privacy), false);
                break;
            case R.id.contact:
                link.openFeedback(mActivity, mContext);
                break;
            case R.id.recensione:
                link.openWebLink(mActivity, mContext, getString(R.string.app_review), false);
                break;
            case R.id.share:
                link.openShare(mContext);
                break;
            case R.id.mef_faq:
                link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
                break;
            case R.id.mef_assistenza:
                link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
                break;
            case R.id.mef_psw_recover:
                link.openStipendialePwdRecover(mActivity, mContext);
                break;
            case R.id.action_applications:
                link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
                break;
        }
        // Returns true for every item, including ids without a case, so no item falls through to
        // the default handling.
        return true;
    }


    /**
     * Runs on each return to the screen: with connectivity it builds fresh interstitial and reward
     * managers and creates an ad only when none is loaded; without it, it opens the offline error
     * page.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (main.checkConnettivity(mContext)) {
            serviceInterstitial serviceInterstitial = new serviceInterstitial(mContext);
            if (serviceInterstitial.getAd() == null) {
                serviceInterstitial.createAd();
            }

            rewardManager = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null) {
                rewardManager.createReward();
            }
        } else {
            main.callErrorPage(mContext, mActivity, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        }
    }

    /**
     * Only delegates to the default back behaviour, unlike the toolbar navigation, which opens the
     * main screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


}
