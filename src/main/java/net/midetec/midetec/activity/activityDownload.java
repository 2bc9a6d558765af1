/*
 * Lists the document files kept in a per-user folder under the app's external Downloads directory
 * and filters them as the user types. The folder name is the "u_username" value from the "Login"
 * preferences. onCreate and every text change go through onAskPermission, which requests storage
 * permissions. Once they are granted, it creates the folder and calls loadFiles with the filter; a
 * denial opens the permissions error page. loadFiles builds the rows, inserting a banner row after
 * each group of four files, hands them to adapterDownload, and picks the banner mode and the empty
 * message from the number of files.
 */
package net.midetec.midetec.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;
import lolodev.permissionswrapper.wrapper.PermissionWrapper;

import net.midetec.midetec.R;
import net.midetec.midetec.adapter.adapterDownload;
import net.midetec.midetec.data.dataDownload;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceReward;

public class activityDownload extends AppCompatActivity {

    Activity mActivity = this;
    Context mContext = this;

    private serviceReward rewardManager;
    private RecyclerView downloadList;
    private CardView cardView;
    private TextView textError;
    /**
     * Read once in onCreate, and used both as the folder created when permission is granted and as
     * the folder whose files are listed.
     */
    private String codicefiscale;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_download);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setTitle("Archivio Download");
        toolbar.setNavigationOnClickListener(v -> link.openMain(mContext, false));

        /*** Recupero Codice Fiscale or Username ***/
        SharedPreferences sharedPref = getSharedPreferences(
                "Login", MODE_PRIVATE);
        codicefiscale = sharedPref.getString("u_username", "");

        downloadList = findViewById(R.id.downloadList);
        downloadList.setHasFixedSize(true);

        cardView = findViewById(R.id.cardView);
        textError = findViewById(R.id.txtError);

        EditText inputSearch = findViewById(R.id.inputSearch);
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke requests permission again and reloads the list. Spaces become
                // underscores and the text is lowercased, so "Busta Paga" filters for
                // "busta_paga".
                onAskPermission(mContext, mActivity, s.toString().replace(" ", "_").toLowerCase());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The first load uses an empty filter, which lists every file that has an accepted
        // extension.
        onAskPermission(mContext, mActivity, "");
    }


    /**
     * Requests read and write external storage through PermissionWrapper with the settings
     * redirect turned off. Files are loaded only inside onGrant, so nothing is listed until
     * permission is granted. The mContext and mActivity parameters shadow the fields of the same
     * name.
     */
    public void onAskPermission(final Context mContext, final Activity mActivity, final String cerca) {
        PermissionWrapper.Builder builder = new PermissionWrapper.Builder(this);
        builder.addPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.WRITE_EXTERNAL_STORAGE}).addPermissionsGoSettings(false);
        builder.addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
            @Override
            public void onGrant() {
                // The folder is created before it is listed, on every grant.
                main.createFolder(mContext, codicefiscale);
                loadFiles(cerca);
            }

            @Override
            public void onDenied(String permission) {
                main.callErrorPage(mContext, mActivity, mContext.getString(R.string.permessi_title), mContext.getString(R.string.permessi_text), "permessi");
            }
        });
        PermissionWrapper permissionWrapper = builder.build();
        permissionWrapper.request();
    }

    private void loadFiles(String cerca) {
        other.showErrorLayout(cardView, textError, "", false);

        // Lifts the thread policy so that StrictMode does not flag the file listing below, which
        // runs on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        List<dataDownload> downloads = new ArrayList<>();

        if (!cerca.equals(""))
            cerca = cerca.replace(" ", "_");

        // If the path is not a readable directory, list() returns null and the whole adapter step
        // is skipped; cont then stays 0 and the empty message is shown.
        String filepath = String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + File.separator + codicefiscale));
        File f = new File(filepath);
        String[] files = f.list();

        int cont = 0;

        if (files != null) {
            // The rows are sorted by name in case-sensitive order, so "B.pdf" comes before
            // "a.pdf".
            Arrays.sort(files);

            /* Cycle through all the files in the folder */
            if (files != null) {
                for (String fileName : files) {
                    // A name qualifies when it contains one of these extensions anywhere, not only
                    // at the end. So "report.pdf.bak" is accepted, and ".doc", ".xls" and ".ppt"
                    // also accept ".docx", ".xlsx" and ".pptx".
                    if (fileName.contains(".pdf") || fileName.contains(".doc") || fileName.contains(".xls")
                            || fileName.contains(".zip") || fileName.contains(".txt") || fileName.contains(".ppt")) {
                        // Case-insensitive substring match; with an empty filter every qualifying
                        // file passes.
                        if (fileName.toLowerCase().contains(cerca.toLowerCase())) {
                            try {
                                // Creates the file with a direct reference to storage
                                String url = String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + File.separator + codicefiscale));
                                File file = new File(url + File.separator + fileName);
                                // lastModified gives milliseconds since the epoch, or 0 if the
                                // file cannot be read, and the value is stored as a string.
                                long date = file.lastModified();

                                /* Inserisco il banner ogni 4 elementi presenti */
                                if (cont != 0 && (cont % 4) == 0) {
                                    // cont counts only the files added so far, so banners go
                                    // before the 5th, 9th and 13th file. With 9 matches the rows
                                    // are 4 files, a banner, 4 files, a banner, then 1 file.
                                    dataDownload banner = new dataDownload();

                                    // A banner row has type "banner" and empty text fields and
                                    // does not use cont for its _id, so file ids stay consecutive
                                    // (0, 1, 2, ...) across banners.
                                    banner._id = "";
                                    banner.lastModDate = "";
                                    banner.descrRata = "";
                                    banner.fileIcon = "";
                                    banner.pdfLink = "";
                                    banner.type = "banner";

                                    downloads.add(banner);

                                }

                                dataDownload download = new dataDownload();

                                download._id = String.valueOf(cont);
                                download.lastModDate = String.valueOf(date);
                                download.descrRata = fileName;
                                // Only pdf and zip get their own icon key; every other accepted
                                // extension uses "other". The check is a substring test, so
                                // "a.zip.pdf" gets "pdf".
                                if (fileName.contains(".pdf"))
                                    download.fileIcon = "pdf";
                                else if (fileName.contains(".zip"))
                                    download.fileIcon = "zip";
                                else
                                    download.fileIcon = "other";
                                // pdfLink holds the bare file name, not a full path.
                                download.pdfLink = fileName;
                                download.type = "file";

                                downloads.add(download);

                                cont++;
                            } catch (Exception ignore) {

                            }
                        }
                    }
                }
            }

            // The adapter is built only when the folder could be listed, and the layout manager is
            // set after the adapter.
            adapterDownload adapter = new adapterDownload(mActivity, mContext, downloads);

            downloadList.setAdapter(adapter);
            downloadList.setLayoutManager(new LinearLayoutManager(mContext));
            adapter.notifyDataChanged();
        }
        // cont counts files only, never banners. With 0 files it shows a no-results message naming
        // the filter, with its underscores turned back into spaces, or a no-downloads message when
        // there is no filter. More than 4 files passes true to getBannerAd; 1 to 4 files pass
        // false.
        if (cont <= 0) {
            serviceBanner.getBannerAd(mActivity, mContext, false);
            if (!cerca.equals(""))
                other.showErrorLayout(cardView, textError, String.format(getString(R.string.no_results_for), cerca.replace("_", " ")), true);
            else
                other.showErrorLayout(cardView, textError, getString(R.string.no_download), true);
        } else if (cont > 4) {
            serviceBanner.getBannerAd(mActivity, mContext, true);
            other.showErrorLayout(cardView, textError, "", false);
        } else {
            serviceBanner.getBannerAd(mActivity, mContext, false);
            other.showErrorLayout(cardView, textError, "", false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);

        MenuItem reward = menu.findItem(R.id.reward);
        reward.setVisible(rewardManager != null && rewardManager.isloadReward());

        MenuItem help = menu.findItem(R.id.help);
        help.setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.reward) {
            // invalidateOptionsMenu makes the menu be built again, so the reward item's visibility
            // is checked again after the reward is shown.
            rewardManager.showReward();
            invalidateOptionsMenu();
        } else if (id == R.id.website)
            link.openWebLink(mActivity, mContext, getString(R.string.app_home), false);
        else if (id == R.id.faq)
            link.openWebLink(mActivity, mContext, getString(R.string.app_faq), false);
        else if (id == R.id.policy)
            link.openWebLink(mActivity, mContext, getString(R.string.app_privacy), false);
        else if (id == R.id.contact)
            link.openFeedback(mActivity, mContext);
        else if (id == R.id.recensione)
            link.openWebLink(mActivity, mContext, getString(R.string.app_review), false);
        else if (id == R.id.share)
            link.openShare(mContext);
        else if (id == R.id.mef_faq || id == R.id.mef_assistenza)
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        else if (id == R.id.mef_psw_recover)
            link.openStipendialePwdRecover(mActivity, mContext);
        else if (id == R.id.action_applications)
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a connection, every resume opens the error page; otherwise the interstitial and
        // reward ads are prepared, and a new serviceReward replaces the previous one.
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            serviceInterstitial interstitial = new serviceInterstitial(mContext);
            if (interstitial.getAd() == null)
                interstitial.createAd();

            //****** Preload Reward Ad ******//
            rewardManager = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null)
                rewardManager.createReward();
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the main screen through link.openMain and does not call super, so the default
        // back behaviour does not run here.
        link.openMain(mContext, false);
    }
}
