/*
 * Builds the user's settings screen and handles every action taken on it. onCreate reads the user
 * from the "Login" preferences and draws the profile picture. It wires the Google link button, the
 * picture changer, the links and the notification switches. The switches are only wired after a
 * server call for the notification status succeeds. Picture choices come back through
 * onActivityResult, which copies or locates the image file and hands it to the saveImage task for
 * upload. The server-side comment and friend switches go through updateNotifiche, while the topic
 * switches go through serviceFirebase. onResume prepares the interstitial and reward ads, and the
 * reward ad controls whether the menu's reward item is shown.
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
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;
import lolodev.permissionswrapper.wrapper.PermissionWrapper;

import net.midetec.midetec.BuildConfig;
import net.midetec.midetec.R;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.data.dataNotifyStatus;
import net.midetec.midetec.data.dataNotifyUpdate;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceDialog;
import net.midetec.midetec.service.serviceFilePick;
import net.midetec.midetec.service.serviceFirebase;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceLoad;
import net.midetec.midetec.service.serviceReward;
import net.midetec.midetec.service.serviceStore;

import org.apache.commons.io.FilenameUtils;

public class activityOpzioni extends AppCompatActivity {
    /**
     * Request codes for the gallery and camera results; they must differ from each other and from
     * RC_SIGN_IN so onActivityResult can tell the three results apart.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int RESULT_CAPTURE_IMAGE = 2;

    /**
     * Both fields point at this activity, so the helper calls below can take either one.
     */
    Activity mActivity = this;
    Context mContext = this;
    private RelativeLayout mainCoordinator;
    /**
     * Filled from the "Login" preferences in onCreate with "" as the default; p_picture is
     * replaced by the server's reply after a successful upload, so later taps open the new
     * picture.
     */
    private String codicefiscale,userId,personalCode,p_picture;
    private ImageView profilePicture;
    private serviceLoad serviceLoad;
    private SharedPreferences spLogin;
    /**
     * Mirrors the button's linked state and decides whether a click starts sign-in or signs out;
     * it is set from the last signed-in account, after sign-out, and after a successful sign-in.
     */
    private boolean googleLogged;
    private SignInButton signInButton;
    /**
     * Stays null until onResume runs and is replaced on every resume; onCreateOptionsMenu checks
     * for null before asking whether a reward is loaded.
     */
    private serviceReward rewardManager;
    /**
     * Request code for the Google sign-in intent, matched in onActivityResult.
     */
    private final static int RC_SIGN_IN = 21;
    /**
     * Shared by every Glide load in this class so the placeholder, caching and circular crop stay
     * the same.
     */
    private RequestOptions requestOptions;
    /**
     * Kept as fields because updateNotifiche must reset them after a failed server update; they
     * are only assigned once the status load succeeds.
     */
    private CheckBox sw_notificheTopic, sw_notificheFriend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_opzioni);

        /*Banner*/
        serviceBanner.getBannerAd(mActivity,mContext,false);

        /*Toolbar*/
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Opzioni");
        // The toolbar's navigation arrow opens the main screen through link.openMain instead of
        // calling finish.
        toolbar.setNavigationOnClickListener(v-> link.openMain(mContext,false));

        /*SharedPreferences*/
        spLogin = getSharedPreferences("Login", Context.MODE_PRIVATE);
        // An empty default means no stored user; userId must still parse as an integer wherever
        // the server-hosted picture URL is built.
        userId = spLogin.getString("u_id","");
        codicefiscale = spLogin.getString("u_username","");
        p_picture = spLogin.getString("u_picture","");

        final SharedPreferences spConfig = mContext.getSharedPreferences("Config", Context.MODE_PRIVATE);
        // A value of 1 shows the personalized-ads entry further down; any other value hides it.
        final int c_isConsentActive = spConfig.getInt("c_isConsentActive",0);

        /*Google*/
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        signInButton = findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        // The starting label and colour come from any account already signed in on the device:
        // light means "unlink", dark means "link".
        if(GoogleSignIn.getLastSignedInAccount(this) != null){
            googleLogged = true;
            signInButton.setColorScheme(SignInButton.COLOR_LIGHT);
            setGooglePlusButtonText(signInButton,"Scollega da Google");
        }else{
            googleLogged = false;
            signInButton.setColorScheme(SignInButton.COLOR_DARK);
            setGooglePlusButtonText(signInButton,"Collega a Google");
        }
        signInButton.setOnClickListener(v -> {
            if(!googleLogged){
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }else{
                // Sign-out runs asynchronously; the listener is bound to this activity and flips
                // the flag and the button only once it completes.
                mGoogleSignInClient.signOut()
                        .addOnCompleteListener(this, task -> {
                            googleLogged=false;
                            signInButton.setColorScheme(SignInButton.COLOR_DARK);
                            setGooglePlusButtonText(signInButton,"Collega a Google");
                            Snackbar.make(mainCoordinator, "Account scollegato da Google", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                        });
            }
        });

        // Caches every size on disk, shows the account icon until the image arrives, and crops to
        // a circle.
        requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.ic_user_account).fitCenter().circleCrop();

        /*Loader*/
        serviceLoad = new serviceLoad(mContext);

        // The MD5 of the user ID is shown as the personal code and is passed into the account and
        // ads web links.
        personalCode = other.md5(userId);

        /*Layout*/
        mainCoordinator = findViewById(R.id.relative);
        final CardView cardView = findViewById(R.id.cardView);

        /*Error*/
        final TextView txtError = findViewById(R.id.txtError);

        /*Profile Picture*/
        profilePicture = findViewById(R.id.profile_image);
        ImageView changeImage = findViewById(R.id.change_image);

        // Picks the full and thumbnail URLs from the stored picture by substring. A URL containing
        // "facebook" loses "?width=300" for the thumbnail, so "...picture?width=300" gives
        // "...picture". A URL containing "google" serves both sizes. Any other value is a file
        // name placed into the server URL templates with the user ID. With no stored picture, both
        // URLs stay empty.
        String url = "", urlThumb = "";
        if(!p_picture.equals("")){
            if(p_picture.contains("facebook")){
                url = p_picture;
                urlThumb = url.replace("?width=300","");
            }else if(p_picture.contains("google")){
                url = p_picture;
                urlThumb = url;
            }else{
                url = String.format(mContext.getString(R.string.app_getProfileImg),Integer.parseInt(userId),p_picture);
                urlThumb = String.format(mContext.getString(R.string.app_getProfileImgThumbs),userId,p_picture);
            }
        }
        // The thumbnail request loads first with the same options, and the full image replaces it
        // with a cross-fade.
        Glide.with(mContext)
                .load(url)
                .thumbnail(Glide.with(mContext).load(urlThumb).apply(requestOptions))
                .dontAnimate()
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(requestOptions)
                .into(profilePicture);

        // Opens the full-size picture using the same three cases as above; a tap does nothing when
        // no picture is stored.
        profilePicture.setOnClickListener(v -> {
            if(!p_picture.equals("")) {
                if (p_picture.contains("facebook")) {
                    link.openPicture(mActivity, mContext, p_picture);
                } else if (p_picture.contains("google")) {
                    link.openPicture(mActivity, mContext, p_picture);
                } else {
                    link.openPicture(mActivity, mContext, String.format(mContext.getString(R.string.app_getProfileImg), Integer.parseInt(userId), p_picture));
                }
            }
        });

        // Builds a fresh chooser dialog on each tap, offering the camera or the gallery; its
        // document option is hidden further down.
        changeImage.setOnClickListener(v -> {
            final Dialog dialog = new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_attach);
            // A transparent window background is set on KitKat and later, so only the layout's own
            // shape is visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            ((TextView) dialog.findViewById(R.id.text_title)).setText("Cosa vuoi usare?");

            /*CAMERA*/
            final ImageView camera = dialog.findViewById(R.id.camera_icon);
            camera.setOnClickListener(v1 -> {
                dialog.dismiss();
                // The camera flow needs the storage and camera permissions. Once they are granted,
                // it creates the user's folder and starts the capture; a denial is ignored and
                // nothing happens.
                new PermissionWrapper.Builder(this)
                        .addPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
                        .addPermissionsGoSettings(false)
                        .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                            @Override
                            public void onGrant() {
                                //Create folder
                                main.createFolder(mContext, codicefiscale);

                                Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Asks the camera app to open on the front camera through this
                                // extra; a camera app may ignore it.
                                intentCamera.putExtra("android.intent.extras.CAMERA_FACING", 1);
                                // The capture is written to temp.jpg in the app's pictures folder;
                                // the camera branch of onActivityResult reads and deletes this
                                // same path.
                                File photo = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), "temp.jpg");
                                // On Lollipop and later, the file is exposed through a
                                // FileProvider URI whose authority is the package name plus
                                // ".provider". On older versions, only the raw file URI is
                                // attached as clip data, so the result path is then read from the
                                // returned intent.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", photo));
                                } else {
                                    intentCamera.setClipData(ClipData.newRawUri(null, Uri.fromFile(photo)));
                                }
                                // Lets the camera app read and write the granted URI.
                                intentCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivityForResult(intentCamera, RESULT_CAPTURE_IMAGE);
                            }

                            @Override
                            public void onDenied(String permission) {
                            }
                        })
                        .build().request();
            });

            /*GALLERY*/
            ImageView gallery = dialog.findViewById(R.id.image_icon);
            // The gallery flow needs only the storage permissions; after they are granted it
            // creates the user's folder and opens a content picker for images.
            gallery.setOnClickListener(v12 -> {
                dialog.dismiss();
                new PermissionWrapper.Builder(this)
                        .addPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
                        .addPermissionsGoSettings(false)
                        .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                            @Override
                            public void onGrant() {
                                //Create folder
                                main.createFolder(mContext, codicefiscale);

                                String allMimeTypes[] = {"image/*"};
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < allMimeTypes.length; i++) {
                                    sb.append(allMimeTypes[i]).append("|");
                                }
                                Intent intent = new Intent();
                                intent.setType(sb.toString());
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    intent.putExtra(Intent.EXTRA_MIME_TYPES, allMimeTypes);
                                }
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setAction(Intent.ACTION_GET_CONTENT);

                                startActivityForResult(intent, RESULT_LOAD_IMAGE);
                            }

                            @Override
                            public void onDenied(String permission) {
                            }
                        })
                        .build().request();
            });

            /*DOCUMENT*/
            RelativeLayout document = dialog.findViewById(R.id.document_layout);
            // The attach layout is shared with other screens; here only the camera and gallery
            // choices are offered.
            document.setVisibility(View.GONE);

            Button btn_dismiss = dialog.findViewById(R.id.btn_dialog);
            btn_dismiss.setOnClickListener(v13 -> dialog.dismiss());
            // Showing a dialog for an activity that is finishing would fail, so the dialog is
            // skipped in that case.
            if (!((Activity) mContext).isFinishing()) {
                dialog.show();
            }
        });

        TextView about = findViewById(R.id.chisiamo);
        about.setOnClickListener(v-> link.openWebLink(mActivity,mContext,getString(R.string.app_home),false));

        TextView faq = findViewById(R.id.openFaq);
        faq.setOnClickListener(v-> link.openWebLink(mActivity,mContext,getString(R.string.app_faq),false));

        TextView privacy = findViewById(R.id.openPrivacy);
        privacy.setOnClickListener(v-> link.openWebLink(mActivity,mContext,getString(R.string.app_privacy),false));

        TextView contact = findViewById(R.id.openContact);
        contact.setOnClickListener(v-> link.openFeedback(mActivity,mContext));

        TextView review = findViewById(R.id.openReview);
        review.setOnClickListener(v-> link.openWebLink(mActivity,mContext,getString(R.string.app_review),false));

        TextView share = findViewById(R.id.openShare);
        share.setOnClickListener(v-> link.openShare(mContext));

        TextView ads = findViewById(R.id.openAds);
        // The account URL template takes the username, the personal code and a page name; this
        // link and removeAds both open "adv.php", while the account card opens "account.php".
        ads.setOnClickListener(v-> link.openWebLink(mActivity,mContext,String.format(getString(R.string.app_account),codicefiscale,personalCode,"adv.php"),false));

        TextView profilo = findViewById(R.id.openProfilo);
        profilo.setOnClickListener(v-> link.openProfile(mActivity,mContext,userId));

        CardView account = findViewById(R.id.openAccount);
        account.setOnClickListener(v-> link.openWebLink(mActivity,mContext,String.format(getString(R.string.app_account),codicefiscale,personalCode,"account.php"),false));

        TextView personalizedAds = findViewById(R.id.personalizedAds);
        // The consent entry opens the consent screen with resetConsent set and finishes this
        // activity; when consent is not active, the entry is hidden.
        if(c_isConsentActive == 1) {
            personalizedAds.setOnClickListener(v -> {
                Intent dialogIntent = new Intent(mContext, activityObtainingConsent.class);
                dialogIntent.putExtra("resetConsent", true);
                mContext.startActivity(dialogIntent);
                ((Activity) mContext).finish();
            });
        }else{
            personalizedAds.setVisibility(View.GONE);
        }

        TextView removeAds = findViewById(R.id.removeAds);
        removeAds.setOnClickListener(v-> link.openWebLink(mActivity,mContext,String.format(getString(R.string.app_account),codicefiscale,personalCode,"adv.php"),false));

        CardView delete = findViewById(R.id.deleteAllData);
        // With a stored username, the full delete flow runs; without one, only an informational
        // dialog is shown.
        delete.setOnClickListener(v-> {
            if(!codicefiscale.equals("")) {
                main.deleteAllData(mContext, this, getString(R.string.delete_title), getString(R.string.delete_text), true);
            }else{
                serviceDialog.showDialog(mContext, getString(R.string.delete_title),getString(R.string.delete_text_2),0,0);
            }
        });

        LinearLayout notifyCorrect = findViewById(R.id.notifyCorrect);
        // Refreshes the Firebase token on demand, with feedback shown on the main layout.
        notifyCorrect.setOnClickListener(v-> serviceFirebase.refreshToken(mContext,mainCoordinator,true,true));

        // When offline, an error layout is shown and none of the settings switches get listeners.
        if (!main.checkConnettivity(mContext)) {
            other.showErrorLayout(cardView,txtError,String.format(getString(R.string.offline_show),"le Opzioni"),true);
        } else {
            /*Carico dati*/
            Map<String, String> postData = new HashMap<>();
            postData.put("uid", userId);

            // The call returns either the response body or one of the sentinel strings listed
            // below. The value is used as soon as the call returns, so onCreate waits for the
            // server. Each listed sentinel counts as a failure, and anything else is parsed as a
            // JSON list.
            String risultato = serviceJsoup.postContentPlus(mContext, getString(R.string.app_getNotifyStatus), postData, "");
            switch (risultato) {
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                case "noResponse":
                case "notFound":
                    other.showErrorLayout(cardView, txtError, "Si è verificato un errore durante il caricamento delle impostazioni, riprova", true);
                    break;
                default:
                    Type listType = new TypeToken<List<dataNotifyStatus>>() {}.getType();
                    // A null or empty list also ends in the error layout; only the first element
                    // is read.
                    List<dataNotifyStatus> list = new Gson().fromJson(risultato,listType);
                    if (list != null) {
                        if (list.size() > 0) {
                            int u_commentnotify = list.get(0).u_commentnotify;
                            int u_friendnotify = list.get(0).u_friendnotify;

                            TextView appVersion = findViewById(R.id.textVersion);
                            // Shows the version name and code joined by a dot, so name "2.1" with
                            // code 45 gives "2.1.45".
                            appVersion.setText(String.format("%s.%d", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

                            TextView textCodiceMidetec = findViewById(R.id.codicePersonale);
                            textCodiceMidetec.setText(personalCode);

                            /*Topic listener*/
                            CheckBox sw_cedolini = findViewById(R.id.sw1switch);
                            sw_cedolini.setChecked(false);
                            CheckBox sw_news = findViewById(R.id.sw2switch);
                            sw_news.setChecked(false);
                            CheckBox sw_offerte = findViewById(R.id.sw4switch);
                            sw_offerte.setChecked(false);
                            CheckBox sw_chatnotify = findViewById(R.id.sw6switch);
                            sw_chatnotify.setChecked(false);
                            // Each flag defaults to true when unset. Every true flag re-subscribes
                            // its topic and is written back, so first-run defaults end up stored;
                            // chat has a stored flag only and no topic subscription. Flags stored
                            // as false leave their switch unchecked and are not unsubscribed here.
                            SharedPreferences spFirebase = getSharedPreferences("Firebase", Context.MODE_PRIVATE);
                            final boolean isChatSet = spFirebase.getBoolean("chatnotify",true);
                            final boolean isNewsSet = spFirebase.getBoolean("news",true);
                            final boolean isCedoliniSet = spFirebase.getBoolean("cedolini", true);
                            final boolean isOfferteSet = spFirebase.getBoolean("offerte", true);
                            final SharedPreferences.Editor editor = spFirebase.edit();
                            if(isNewsSet){
                                FirebaseMessaging.getInstance().subscribeToTopic("news");
                                sw_news.setChecked(true);
                                editor.putBoolean("news", true);
                            }
                            if(isCedoliniSet){
                                FirebaseMessaging.getInstance().subscribeToTopic("cedolini");
                                sw_cedolini.setChecked(true);
                                editor.putBoolean("cedolini", true);
                            }
                            if(isOfferteSet){
                                FirebaseMessaging.getInstance().subscribeToTopic("offerte");
                                sw_offerte.setChecked(true);
                                editor.putBoolean("offerte", true);
                            }
                            if(isChatSet){
                                sw_chatnotify.setChecked(true);
                                editor.putBoolean("chatnotify", true);
                            }
                            editor.apply();
                            // A CheckBox has already toggled itself when onClick runs, so
                            // isChecked is the new state. setChecked repeats that state, and the
                            // topic update receives it as true or false. The ID test always
                            // matches because the listener is bound to this view alone.
                            sw_cedolini.setOnClickListener(v -> {
                                int id = v.getId();
                                if (id == R.id.sw1switch) {
                                    if (sw_cedolini.isChecked()) {
                                        sw_cedolini.setChecked(true);
                                        serviceFirebase.firebaseTopicUpdate(mContext,"cedolini",true);
                                    } else {
                                        sw_cedolini.setChecked(false);
                                        serviceFirebase.firebaseTopicUpdate(mContext,"cedolini",false);
                                    }
                                }
                            });
                            sw_news.setOnClickListener(v -> {
                                int id = v.getId();
                                if (id == R.id.sw2switch) {
                                    if (sw_news.isChecked()) {
                                        sw_news.setChecked(true);
                                        serviceFirebase.firebaseTopicUpdate(mContext,"news",true);
                                    } else {
                                        sw_news.setChecked(false);
                                        serviceFirebase.firebaseTopicUpdate(mContext,"news",false);
                                    }
                                }
                            });
                            sw_offerte.setOnClickListener(v -> {
                                int id = v.getId();
                                if (id == R.id.sw4switch) {
                                    if (sw_offerte.isChecked()) {
                                        sw_offerte.setChecked(true);
                                        serviceFirebase.firebaseTopicUpdate(mContext,"offerte",true);
                                    } else {
                                        sw_offerte.setChecked(false);
                                        serviceFirebase.firebaseTopicUpdate(mContext,"offerte",false);
                                    }
                                }
                            });
                            // The chat switch only stores its flag, reusing the editor captured
                            // above, and applies the change on every click.
                            sw_chatnotify.setOnClickListener(v -> {
                                int id = v.getId();
                                if (id == R.id.sw6switch) {
                                    if (sw_chatnotify.isChecked()) {
                                        sw_chatnotify.setChecked(true);
                                        editor.putBoolean("chatnotify", true);
                                    } else {
                                        sw_chatnotify.setChecked(false);
                                        editor.putBoolean("chatnotify", false);
                                    }
                                    editor.apply();
                                }
                            });

                            /*TOPIC Listener*/
                            sw_notificheTopic = findViewById(R.id.sw3switch);
                            sw_notificheTopic.setChecked(false);
                            if(u_commentnotify == 1){
                                sw_notificheTopic.setChecked(true);
                            }else{
                                sw_notificheTopic.setChecked(false);
                            }
                            sw_notificheTopic.setOnClickListener(v -> {
                                int id = v.getId();
                                if (id == R.id.sw3switch) {
                                    if (sw_notificheTopic.isChecked()) {
                                        updateNotifiche("topic",1);
                                    } else {
                                        updateNotifiche("topic",0);
                                    }
                                }
                            });

                            /*FRIEND Listener*/
                            sw_notificheFriend = findViewById(R.id.sw5switch);
                            sw_notificheFriend.setChecked(false);
                            if(u_friendnotify == 1){
                                sw_notificheFriend.setChecked(true);
                            }else{
                                sw_notificheFriend.setChecked(false);
                            }
                            sw_notificheFriend.setOnClickListener(v -> {
                                int id = v.getId();
                                if (id == R.id.sw5switch) {
                                    if (sw_notificheFriend.isChecked()) {
                                        updateNotifiche("friend",1);
                                    } else {
                                        updateNotifiche("friend",0);
                                    }
                                }
                            });

                            /*ISSCUOLA Listener*/
                            final boolean show_isScuola = spLogin.getBoolean("show_isScuola",true);
                            CheckBox isScuola = findViewById(R.id.switchIsScuola);
                            isScuola.setChecked(show_isScuola);
                            isScuola.setOnClickListener(v -> {
                                if (v.getId() == R.id.switchIsScuola) {
                                    SharedPreferences.Editor editor1 = spLogin.edit();
                                    if (isScuola.isChecked()) {
                                        isScuola.setChecked(true);
                                        editor1.putBoolean("show_isScuola", true);
                                    } else {
                                        isScuola.setChecked(false);
                                        editor1.putBoolean("show_isScuola", false);
                                    }
                                    editor1.apply();
                                }
                            });
                        } else {
                            // Reached when the status reply parses to an empty list.
                            other.showErrorLayout(cardView, txtError, "Si è verificato un errore durante il caricamento del profilo, riprova", true);
                        }
                    } else {
                        // Reached when the status reply parses to null.
                        other.showErrorLayout(cardView, txtError, "Si è verificato un errore durante il caricamento del profilo, riprova", true);
                    }
                    break;
            }
        }
    }

    /*Update notifiche*/
    public void updateNotifiche(final String type,final int status){

        Map<String, String> postData = new HashMap<>();
        postData.put("uid", userId);
        postData.put("type", type);
        postData.put( "status", String.valueOf(status));

        // The editor is created before the switch so each branch can write its preference and
        // apply once.
        String risultato = serviceJsoup.postContentPlus(mContext,getString(R.string.app_updateNotifiche), postData, "");
        SharedPreferences.Editor editor = spLogin.edit();
        switch (risultato) {
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound":
                if(type.equals("topic")) {
                    sw_notificheTopic.setChecked(false);
                    editor.putInt("u_commentnotify", 0);
                }else{
                    sw_notificheFriend.setChecked(false);
                    editor.putInt("u_friendnotify", 0);
                }
                editor.apply();
                break;
            default:
                Type listType = new TypeToken<List<dataNotifyUpdate>>() {}.getType();
                List<dataNotifyUpdate> list = new Gson().fromJson(risultato,listType);
                if (list != null) {
                    if (list.size() > 0) {
                        if (type.equals("topic")) {
                            // The reply's u_notifiche_enabled is stored as received, but the
                            // switch is checked only when it equals 1; for example, a reply of 0
                            // after checking the box unchecks it again.
                            sw_notificheTopic.setChecked(list.get(0).u_notifiche_enabled == 1);
                            editor.putInt("u_commentnotify", list.get(0).u_notifiche_enabled);
                        } else {
                            sw_notificheFriend.setChecked(list.get(0).u_notifiche_enabled == 1);
                            editor.putInt("u_friendnotify", list.get(0).u_notifiche_enabled);
                        }
                    } else {
                        if (type.equals("topic")) {
                            sw_notificheTopic.setChecked(false);
                            editor.putInt("u_commentnotify", 0);
                        } else {
                            sw_notificheFriend.setChecked(false);
                            editor.putInt("u_friendnotify", 0);
                        }
                    }
                } else {
                    if (type.equals("topic")) {
                        sw_notificheTopic.setChecked(false);
                        editor.putInt("u_commentnotify", 0);
                    } else {
                        sw_notificheFriend.setChecked(false);
                        editor.putInt("u_friendnotify", 0);
                    }
                }
                editor.apply();
                break;
        }
    }

    /**
     * Uploads a profile picture off the main thread. Its parameters are the local file path, the
     * user ID, and "true" if the local file should be deleted afterwards. The result is either a
     * sentinel string or the new picture's file name.
     */
    private class saveImage extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loader shown here is hidden in onPostExecute and in onBackgroundError.
            serviceLoad.showLoading(getString(R.string.image_saving),false);
        }

        @Override
        protected String doInBackground(String[] params) {
            // StrictMode checks are lifted for the background thread before the network and file
            // work.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            String r = "";
            Map<String, String> postData = new HashMap<>();
            postData.put( "id", params[1]);
            // A missing file skips the upload and reports "unsuccessful", which onPostExecute
            // treats as an error.
            if (new File(params[0]).isFile()) {
                r = serviceJsoup.postContentPlus(mContext, getString(R.string.app_updateProfiloImg), postData, params[0]);
            } else {
                r = "unsuccessful";
            }
            // With the flag set, the local copy is deleted whether or not the upload succeeded;
            // every caller in this class passes "true".
            if(params[2].equals("true")) {
                main.deleteFile(params[0]);
            }
            return r;
        }

        @Override
        protected void onPostExecute(String risultato) {
            // Adds "NullPointerException" and "unsuccessful" to the failure sentinels used
            // elsewhere; each failure hides the loader and shows the error message.
            switch (risultato) {
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                case "NullPointerException":
                case "noResponse":
                case "unsuccessful":
                case "notFound":
                    if(serviceLoad.isShowing()){
                        serviceLoad.hideLoading();
                    }
                    Snackbar.make(mainCoordinator, R.string.saving_img_error, Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                    break;
                default:
                    if(serviceLoad.isShowing()){
                        serviceLoad.hideLoading();
                    }
                    // Any other reply is taken as the new picture file name. It is stored in
                    // p_picture and in the "Login" preferences, then loaded through the server URL
                    // templates with the numeric user ID.
                    SharedPreferences.Editor editor = spLogin.edit();
                    p_picture = risultato;
                    editor.putString("u_picture", p_picture);
                    editor.apply();
                    Snackbar.make(mainCoordinator, R.string.saving_img_ok, Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                    Glide.with(mContext)
                            .load(String.format(getString(R.string.app_getProfileImg), Integer.parseInt(userId), risultato))
                            .thumbnail(Glide.with(mContext).load(String.format(getString(R.string.app_getProfileImgThumbs), userId, risultato)).apply(requestOptions))
                            .dontAnimate()
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(requestOptions)
                            .into(profilePicture);
                    break;
            }
        }

        @Override
        protected void onBackgroundError(Exception e){
            if(serviceLoad.isShowing()){
                serviceLoad.hideLoading();
            }
            Snackbar.make(mainCoordinator,R.string.saving_img_error, Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lifts StrictMode checks on the main thread, because the content queries and file copies
        // below run here.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Gallery results are used only when the result is OK and carries data; the picked content
        // is always copied into the app's pictures folder under its own name, then uploaded with
        // deletion of the copy.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            try {
                String extension = null;
                Uri fileUri = data.getData();
                if (fileUri != null) {
                    extension = getContentResolver().getType(fileUri);
                }
                // With no MIME type from the resolver, the file name comes from the path that
                // serviceFilePick resolves. Failing that, it comes from the last segment of the
                // URI string.
                if(extension == null) {
                    String filename = "";
                    String filePath = serviceFilePick.getPath(this, fileUri);
                    if (filePath != null) {
                        filename = new File(filePath).getName();
                    } else if (fileUri != null) {
                        filename = FilenameUtils.getName(fileUri.toString());
                    }
                    File sourceLocation = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), filename);
                    try {
                        // If the copy fails, its target path is deleted and an error is shown; if
                        // it succeeds, saveImage uploads it.
                        boolean res = serviceFilePick.copyFileStream(mContext, sourceLocation, fileUri);
                        if (res) {
                            String[] dataOutput = new String[]{String.valueOf(sourceLocation), userId, String.valueOf(true)};
                            new saveImage().execute(dataOutput);
                        } else {
                            main.deleteFile(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES + File.separator + filename)));
                            Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();
                        }
                    } catch (Exception e) {
                        Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    }
                }else {
                    // With a MIME type, the file name is read from the DISPLAY_NAME column of the
                    // content query. nameIndex stays 0 when the query returns no cursor. The
                    // cursor is closed even if reading the name throws.
                    Uri returnUri = data.getData();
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
                    String filename = "";
                    if (returnCursor != null) {
                        try {
                            filename =  FilenameUtils.getName(returnCursor.getString(nameIndex));
                        } finally {
                            returnCursor.close();
                        }
                    }
                    File sourceLocation = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), filename);
                    try{
                        boolean res = serviceFilePick.copyFileStream(mContext,sourceLocation,fileUri);
                        if(res){
                            String[] dataOutput = new String[]{String.valueOf(sourceLocation), userId, String.valueOf(true)};
                            new saveImage().execute(dataOutput);
                        }else{
                            main.deleteFile(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES + File.separator + filename)));
                            Snackbar.make(mainCoordinator,"Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();
                        }
                    }catch (Exception e){
                        Snackbar.make(mainCoordinator,"Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    }
                }
            } catch (Exception e) {
                Snackbar.make(mainCoordinator,"Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }
        }

        // On Lollipop and later, the photo is the temp.jpg passed as EXTRA_OUTPUT. On older
        // versions, its path comes from the returned intent, and it stays "" if there is no data.
        // A cancelled or failed capture deletes temp.jpg instead of uploading it.
        if (requestCode == RESULT_CAPTURE_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                String filePath = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    filePath = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), "temp.jpg").toString();
                } else {
                    if (data != null) {
                        filePath = other.getRealPathFromUri(this, data.getData());
                    }
                }
                String[] dataOutput = new String[]{filePath, userId, String.valueOf(true)};
                new saveImage().execute(dataOutput);
            } else {
                main.deleteFile(new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), "temp.jpg").toString());
            }
        }

        // Handled for any result code; a cancelled or failed sign-in yields a task whose getResult
        // throws ApiException in handleSignInResult.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Unwraps the sign-in task. Any ApiException only shows a retry message, and the button keeps
     * its unlinked state.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            getUserProfile(account);
        } catch (ApiException e) {
            Snackbar.make(mainCoordinator, "Si è verificato un problema, riprova", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        }
    }

    /**
     * Shows the Google photo right away without changing p_picture or the stored picture. The
     * photo URI defaults to an empty parse, so the stored account gets "" when the account has no
     * photo. The account is stored for every user ID except "2", and the button switches to its
     * linked state in both cases.
     */
    private void getUserProfile(GoogleSignInAccount acct){
        if(acct!=null) {
            String personName = acct.getGivenName();
            String personSurname = acct.getFamilyName();
            String personEmail = acct.getEmail();
            String personId = acct.getId();

            Uri personPhoto = Uri.parse("");
            if(acct.getPhotoUrl()!=null) {
                personPhoto = acct.getPhotoUrl();
                Glide.with(mContext)
                        .load(personPhoto)
                        .thumbnail(Glide.with(mContext).load(personPhoto).apply(requestOptions))
                        .dontAnimate()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(requestOptions)
                        .into(profilePicture);
            }
            if(!userId.equals("2")) {
                serviceStore.storeGoogleAccount(mContext, codicefiscale, userId, personId, personName, personSurname, personEmail, personPhoto.toString());
            }
            googleLogged = true;
            signInButton.setColorScheme(SignInButton.COLOR_LIGHT);
            setGooglePlusButtonText(signInButton,"Scollega da Google");
            Snackbar.make(mainCoordinator, "Account collegato a Google", Snackbar.LENGTH_SHORT).setAction("Action", null).show();

        }
        else{
            Snackbar.make(mainCoordinator, "Si è verificato un problema, riprova", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        menu.findItem(R.id.reward).setVisible(rewardManager != null && rewardManager.isloadReward());
        menu.findItem(R.id.help).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * SignInButton exposes no text setter, so this sets the text of the first TextView child and
     * stops there; if the button has no TextView child, nothing changes.
     */
    protected void setGooglePlusButtonText(SignInButton signInButton,String text) {
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(text);
                return;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.reward){
            rewardManager.showReward();
            invalidateOptionsMenu();
        }else if (id == R.id.website) {
            link.openWebLink(mActivity,mContext,getString(R.string.app_home),false);
        }else if (id == R.id.faq) {
            link.openWebLink(mActivity,mContext,getString(R.string.app_faq),false);
        }else if (id == R.id.policy) {
            link.openWebLink(mActivity,mContext,getString(R.string.app_privacy),false);
        }else if (id == R.id.contact) {
            link.openFeedback(mActivity,mContext);
        }else if (id == R.id.recensione) {
            link.openWebLink(mActivity,mContext,getString(R.string.app_review),false);
        }else if (id == R.id.share) {
            link.openShare(mContext);
        }else if (id == R.id.mef_faq) {
            link.openWebLink(mActivity,mContext,getString(R.string.mef_help),false);
        }else if (id == R.id.mef_assistenza) {
            link.openWebLink(mActivity,mContext,getString(R.string.mef_help),false);
        }else if (id == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity,mContext);
        }else if (id == R.id.action_applications) {
            link.openWebLink(mActivity,mContext,getString(R.string.market_applications),false);
        }

        return true;
    }

    //Ad management
    @Override
    public void onResume() {
        super.onResume();

        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext,this,getString(R.string.offline_title),String.format(getString(R.string.offline_msg),"MideTec+"),"connessione");
        } else {
            serviceInterstitial interstitial = new serviceInterstitial(mContext);
            if (interstitial.getAd() == null) {
                interstitial.createAd();
            }
            rewardManager = new serviceReward(mActivity,mContext);
            if(rewardManager.getReward() == null){
                rewardManager.createReward();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
