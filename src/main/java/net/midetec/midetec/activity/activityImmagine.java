/*
 * Shows an image whose URL or path arrives in the "image" intent extra, and lets the user save it
 * locally and share the saved copy. onCreate reads the stored username, takes the file name from
 * the image path and builds fileCheck, the expected local location, then loads the image with
 * Glide. The options menu shows the share item only when fileCheck exists. Save asks for storage
 * permissions, then runs downloadImage, which fetches through serviceJsoup.getFilePlus and opens
 * the result in a viewer chooser. It then rebuilds the menu so share visibility is checked again.
 * Each onResume checks connectivity before preparing an interstitial ad.
 */
package net.midetec.midetec.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.Objects;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;
import lolodev.permissionswrapper.wrapper.PermissionWrapper;

import net.midetec.midetec.R;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceDialog;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceLoad;

public class activityImmagine extends AppCompatActivity {

    private RelativeLayout mainCoordinator;
    private serviceLoad serviceLoad;
    /**
     * Raw value of the "image" extra, used both for display and as the download source.
     */
    private String picture;
    private String fileName;
    /**
     * Expected local copy; its existence alone decides whether the share item is visible.
     */
    private File fileCheck;
    /**
     * Username from the "Login" preferences; an empty value selects the shared pictures folder
     * instead of a per-user subfolder.
     */
    private String codicefiscale;

    /**
     * Both fields refer to this activity and are passed to helpers that need an Activity or a
     * Context.
     */
    Activity mActivity = this;
    Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_immagine);

        serviceBanner.getBannerAd(mActivity, mContext, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setTitle("Immagine");
        // Navigation goes to the main screen through link.openMain rather than by finishing this
        // activity.
        toolbar.setNavigationOnClickListener(view -> link.openMain(mContext, false));

        serviceLoad = new serviceLoad(mContext);

        mainCoordinator = findViewById(R.id.mainCoordinator);

        SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
        codicefiscale = sp.getString("u_username", "");

        Intent intent = getIntent();
        // onCreate expects this extra to be present, since the next lines call substring and
        // lastIndexOf on it.
        picture = intent.getStringExtra("image");
        System.out.println("picture: " + picture);
        fileName = picture.substring(picture.lastIndexOf("/") + 1);
        System.out.println("fileName: " + fileName);

        // A non-empty username gives Pictures/<username> under app-specific external storage;
        // otherwise the Pictures root is used.
        if (!codicefiscale.equals("")) {
            fileCheck = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES + File.separator + codicefiscale)), fileName);
        } else {
            fileCheck = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), fileName);
        }
        System.out.println("fileCheck: " + fileCheck);

        ImageView image = findViewById(R.id.image);

        // Caches both source and transformed images on disk and shows a placeholder while loading.
        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholder_image);

        Glide.with(mContext)
                .load(picture)
                .dontAnimate()
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(requestOptions)
                .into(image);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared help menu is reused: the help item is hidden and save is forced visible.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        MenuItem helpItem = menu.findItem(R.id.help);
        helpItem.setVisible(false);
        MenuItem menuItemDownload = menu.findItem(R.id.save);
        menuItemDownload.setVisible(true);
        MenuItem menuItemShare = menu.findItem(R.id.shareMain);
        // Evaluated each time the menu is built, so invalidateOptionsMenu after a download
        // re-checks the file.
        menuItemShare.setVisible(fileCheck.exists());
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.save) {

            // The download starts only from onGrant; onDenied is empty, so a refusal ends the
            // action with no feedback.
            new PermissionWrapper.Builder(this).addPermissions(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .addPermissionsGoSettings(false)
                    .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                        @Override
                        public void onGrant() {
                            // permitAll lifts StrictMode checks on this thread before the folder
                            // is created on it.
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);
                            main.createFolder(mContext, codicefiscale);
                            // Order matters: doInBackground reads index 0 as the source and index
                            // 1 as the file name.
                            String[] pictureDetails = {picture, fileName};
                            new downloadImage().execute(pictureDetails);
                        }
                        @Override
                        public void onDenied(String permission) {
                        }
                    }).build().request();

        } else if (id == R.id.shareMain) {

            // Sends the predicted local file, not the remote picture.
            link.sendFile(mContext, fileCheck);

        } else if (id == R.id.website) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_home), false);
        } else if (id == R.id.faq) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_faq), false);
        } else if (id == R.id.policy) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_privacy), false);
        } else if (id == R.id.contact) {
            link.openFeedback(mActivity, mContext);
        } else if (id == R.id.recensione) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_review), false);
        } else if (id == R.id.share) {
            link.openShare(mContext);
        } else if (id == R.id.mef_faq) {
            // Both MEF items open the same mef_help link.
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (id == R.id.mef_assistenza) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (id == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity, mContext);
        } else if (id == R.id.action_applications) {
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
        }
        // Every item, including unmatched ids, is reported as handled, so nothing reaches the
        // superclass.
        return true;

    }

    /**
     * Runs on the project's AsyncTask: onPreExecute shows the loader, and onPostExecute or
     * onBackgroundError hides it.
     */
    @SuppressLint("StaticFieldLeak")
    private class downloadImage extends AsyncTask<String[],String,String> {

        @SuppressLint("WrongThread")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            serviceLoad.showLoading(getString(R.string.waiting_download), false);
        }

        @Override
        protected String doInBackground(String[] pictureDetails) {
            // The result is either one of the error markers handled in onPostExecute or the path
            // of the saved file.
            return serviceJsoup.getFilePlus(mContext, pictureDetails[0], pictureDetails[1], "immagine", codicefiscale);
        }

        @Override
        protected void onPostExecute(String response) {
            switch (response) {
                // These six markers are treated as failure; any other string is taken as a file
                // path.
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                case "noResponse":
                case "unsuccessful":
                case "notFound":
                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }
                    Snackbar.make(mainCoordinator, "Si è verificato un errore durante il download", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    break;
                default:
                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }

                    // The returned path is wrapped by FileProvider under the authority
                    // "<package>.provider", which must match a provider declared for the app, or
                    // getUriForFile throws.
                    File file = new File(response);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider",
                            file), "image/*");
                    // These grants let the chosen viewer open the content URI without its own
                    // storage permission.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent intentChooser = Intent.createChooser(intent, "Apri con...");

                    try {
                        mContext.startActivity(intentChooser);
                    } catch (ActivityNotFoundException e) {
                        serviceDialog.showDialog(mContext, getString(R.string.lettore_img), getString(R.string.no_lettore_img), 0, 0);
                    }

                    // ricarica la toolbar
                    invalidateOptionsMenu();
            }
        }

        /**
         * Exceptions thrown in the background get the same hide-loader-and-snackbar handling as
         * the error markers.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
            Snackbar.make(mainCoordinator, "Si è verificato un errore durante il download", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume: when offline an error page is opened; when online an
        // interstitial is created only if none is loaded yet.
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            serviceInterstitial serviceInterstitial = new serviceInterstitial(mContext);
            if (serviceInterstitial.getAd() == null) {
                serviceInterstitial.createAd();
            }
        }
    }
}
