/*
 * Shows a user's income certifications ("Certificazione Unica") in a RecyclerView and downloads
 * each one as a PDF stored per user. onBindViewHolder builds each row and colours its PDF icon by
 * whether the expected file already exists on disk. Tapping a row in MyHolder rebuilds the same
 * file name from the row's views, then either offers a popup to download or share the file, or
 * goes straight to onAskPermission. Once storage permission is granted, onAskPermission runs
 * downloadCertificazione, which fetches the file off the main thread and then reports an error or
 * offers to open the saved PDF.
 */
package net.midetec.midetec.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.List;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;
import lolodev.permissionswrapper.wrapper.PermissionWrapper;

import net.midetec.midetec.R;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.data.dataCertificazioni;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceDialog;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceLoad;
import net.midetec.midetec.service.serviceStore;

public class adapterCertificazioni extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for inflation, resources, preferences, dialogs and starting activities, so it must be a
     * context that can show dialogs.
     */
    private final Context mContext;
    private final List<dataCertificazioni> data;
    private final LayoutInflater inflater;

    private final serviceLoad serviceLoad;
    /**
     * The login username from the "Login" preferences (empty if missing); it names the per-user
     * download subfolder and is passed to every download.
     */
    private final String codicefiscale;

    /**
     * Passed on to onAskPermission so a denied permission can open the error page from this
     * activity.
     */
    private final Activity mActivity;

    /**
     * Constructor
     * @param activity     The activity
     * @param mContext     The context, copied in field
     * @param itemDataList The list of certifications to show
     */
    public adapterCertificazioni(Activity activity, final Context mContext, final List<dataCertificazioni> itemDataList) {
        this.mActivity = activity;
        this.mContext = mContext;
        this.inflater = LayoutInflater.from(mContext);
        this.data = itemDataList;
        this.serviceLoad = new serviceLoad(mContext);
        this.codicefiscale = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("u_username","");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = inflater.inflate(R.layout.container_certificazioni, parent, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        MyHolder myHolder = (MyHolder) holder;

        // annoRif must be empty or an integer string, since Integer.parseInt on any other value
        // throws here and in the file name below.
        final dataCertificazioni current = data.get(position);
        myHolder.id.setText(current.id);
        myHolder.indexName.setText(current.indexName);
        myHolder.progressivo.setText(current.progressivo);

        if (!current.annoRif.equals("")) {
            // The title year is one more than the income year: annoRif "2020" gives
            // "Certificazione Unica 2021".
            myHolder.titoloCU.setText(String.format("Certificazione Unica %d", (Integer.parseInt(current.annoRif) + 1) ));
        }
        myHolder.redditiCU.setText(String.format("Redditi %s",current.annoRif));
        myHolder.ammTitolarePagamento.setText(current.ammTitolarePagamento);

        if(current.annoRif.equals("")) {
            // Rows without a reference year are hidden rather than removed, so getItemCount still
            // counts them.
            myHolder.itemView.setVisibility(View.GONE);
        } else {
            myHolder.itemView.setVisibility(View.VISIBLE);
            String fileName;
            // A progressivo other than "0" marks a reissued certificate; it gets a "_Riemissione"
            // name and shows the reissue badge.
            if(!current.progressivo.equals("0")) {
                // Example with annoRif "2020" and progressivo "2":
                // "Certificazione_Unica_2021-Redditi_2020_Riemissione-2-<md5 of indexName>.pdf";
                // this must stay identical to the name built in MyHolder's click listener, or the
                // icon and the popup will disagree.
                fileName = String.format("Certificazione Unica %d", (Integer.parseInt(current.annoRif) + 1)).replaceAll(" ", "_")
                        + "-Redditi_" + current.annoRif + "_Riemissione-" + current.progressivo
                        + "-" + other.md5(current.indexName) + ".pdf";

                myHolder.riemissione.setVisibility(View.VISIBLE);
            } else {
                // Example with progressivo "0": "Certificazione_Unica_2021-Redditi_2020-0-<md5 of
                // indexName>.pdf".
                fileName = String.format("Certificazione Unica %d", (Integer.parseInt(current.annoRif) + 1)).replaceAll(" ", "_")
                        + "-Redditi_" + current.annoRif + "-" + current.progressivo + "-" + other.md5(current.indexName) + ".pdf";

                myHolder.riemissione.setVisibility(View.GONE);
            }
            // Files live in the app-specific external Downloads folder, in a subfolder named after
            // codicefiscale.
            String dirPath = String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + File.separator + this.codicefiscale));
            File file = new File(dirPath + File.separator + fileName);

            // A red icon means the PDF is already downloaded; gray means it is not yet on disk.
            if(file.exists()) {
               myHolder.icon_pdf.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_pdf_red, null));
            }else {
               myHolder.icon_pdf.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_pdf_gray, null));
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * Asks for storage read and write permission and, only on grant, creates the user folder and
     * starts the download; id, nameFile, saveDir and titoloCU are passed in that order because
     * doInBackground reads them by index 0 to 3.
     */
    public void onAskPermission(Activity activity, Context context, String id, String nameFile, String saveDir, String titoloCU) {
        PermissionWrapper permissionsWrapper = new PermissionWrapper.Builder(context)
                .addPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .addPermissionsGoSettings(false)
                .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {

                    @Override
                    public void onGrant() {
                        //Create file folders
                        main.createFolder(context, codicefiscale);

                        final String[] params = new String[]{id, nameFile, saveDir, titoloCU};

                        new downloadCertificazione().execute(params);
                    }

                    @Override
                    public void onDenied(String permission) {
                        // Any denied permission sends the user to the error page with the
                        // "permessi" key instead of downloading.
                        main.callErrorPage(context, activity, context.getString(R.string.permessi_title), context.getString(R.string.permessi_text), "permessi");
                    }
                }).build();
        permissionsWrapper.request();
    }

    /**
     * Downloads one certificate off the main thread; onPostExecute switches on the string returned
     * by serviceJsoup.getFile, where known words are error codes and anything else is the saved
     * file's path.
     */
    private class downloadCertificazione extends AsyncTask<String[], String, String> {

        /**
         * Filled in doInBackground from the save directory and file name.
         */
        String savedFileName;
        /**
         * The short title ("C.U. ...") used in the open-file question once the download succeeds.
         */
        String nomeCU;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loading indicator stays up until onPostExecute or onBackgroundError hides it on
            // every path.
            serviceLoad.showLoading( mContext.getString(R.string.waiting_download), false);
        }

        @Override
        protected String doInBackground(String[] strings) {
            nomeCU = strings[3];
            savedFileName = strings[2] + File.separator + strings[1];

            // The download URL comes from a string resource with the certificate id formatted into
            // it.
            String urlString = String.format(mContext.getString(R.string.midetec_cu_download), strings[0]);
            return serviceJsoup.getFile(mContext, codicefiscale, urlString, strings[1]);
        }

        @Override
        protected void onPostExecute(String response) {
            switch (response) {
                // The session is no longer valid, so the user is sent back to the main screen
                // instead of seeing a dialog.
                case "slogged":
                    if(serviceLoad.isShowing())
                        serviceLoad.hideLoading();

                    link.openMainSlogged(mContext, false );
                    break;
                // All network and lookup failures share one "not found" dialog.
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                case "NullPointerException":
                case "HttpStatusException":
                case "noResponse":
                case "notFound":
                    if(serviceLoad.isShowing())
                        serviceLoad.hideLoading();

                    serviceDialog.showDialog(mContext, mContext.getString(R.string.notfound_title), mContext.getString(R.string.notfound_msg), 0, 0);
                    break;
                // "noFile" means the download came back but the file could not be saved.
                case "noFile":
                    if(serviceLoad.isShowing())
                        serviceLoad.hideLoading();

                    serviceDialog.showDialog(mContext, "Errore Salvataggio", "Si è verificato un errore durante il salvataggio del file." , 0, 0);
                    break;
                // Any other response is taken as the saved file's path; the download is counted
                // for this user before the open dialog is built.
                default:
                    final File file = new File(response);
                    serviceStore.storeDownloadCounter(mContext, codicefiscale);

                    final Dialog dialog = new Dialog(mContext);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // The dialog cannot be cancelled, so it closes only through its Yes or No
                    // buttons.
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.dialog_request);
                    // The transparent window background lets the dialog_request layout's own shape
                    // show through.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    final TextView title = dialog.findViewById(R.id.text_title);
                    title.setTextColor(mContext.getResources().getColor(R.color.colorBlue));
                    title.setText(mContext.getString(R.string.certificazione_downloaded));

                    final TextView msgDialog = dialog.findViewById(R.id.text_dialog);
                    msgDialog.setText(String.format(mContext.getString(R.string.certificazione_open_question), nomeCU));

                    final Button nobtnDialog = dialog.findViewById(R.id.btn_dialog_no);
                    nobtnDialog.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_bluelight, null));
                    nobtnDialog.setText("No");
                    nobtnDialog.setOnClickListener(v -> {
                        dialog.dismiss();
                    });

                    final Button btnokDialog = dialog.findViewById(R.id.btn_dialog_ok);
                    btnokDialog.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_bluelight, null));
                    btnokDialog.setText("Si");
                    btnokDialog.setOnClickListener(v -> {
                        dialog.dismiss();

                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The FileProvider authority is the package name plus ".provider", which
                        // must match the provider declared for the app, or getUriForFile throws.
                        intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file), "application/pdf");
                        // The URI grant lets the chosen viewer app read the app-private file.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // A chooser lets the user pick which PDF viewer opens the file.
                        Intent openFileIntent = Intent.createChooser(intent, "Apri con...");
                        try {
                            mContext.startActivity(openFileIntent);
                        } catch (ActivityNotFoundException e) {
                            serviceDialog.showDialog(mContext, mContext.getString(R.string.pdf_app_title), mContext.getString(R.string.pdf_app_error),0, 0);
                        }
                    });

                    // The loading indicator is hidden just before the result dialog appears, so
                    // the two never overlap.
                    if(serviceLoad.isShowing())
                        serviceLoad.hideLoading();

                    dialog.show();
            }

        }

        @Override
        protected void onBackgroundError(Exception e) {

            if(serviceLoad.isShowing())
                serviceLoad.hideLoading();

            serviceDialog.showDialog(mContext, mContext.getString(R.string.notfound_title), mContext.getString(R.string.notfound_msg), 0, 0);
        }
    }

    //Creating the ViewHolder class
    class MyHolder extends RecyclerView.ViewHolder {
        /**
         * These three views hold raw item data that the click listener reads back to rebuild the
         * file name and download id.
         */
        TextView id;
        TextView indexName;
        TextView progressivo;

        TextView titoloCU;
        TextView redditiCU;
        TextView ammTitolarePagamento;

        ImageView icon_pdf;
        ImageView riemissione;

        /**
         * The whole row's clickable area; it also anchors the popup menu.
         */
        RelativeLayout relativeMain;

        MyHolder(final View itemView) {
            super(itemView);

            id = itemView.findViewById(R.id.id);
            indexName = itemView.findViewById(R.id.indexName);
            progressivo = itemView.findViewById(R.id.progressivo);

            titoloCU = itemView.findViewById(R.id.titoloCU);
            redditiCU = itemView.findViewById(R.id.redditiCU);
            ammTitolarePagamento = itemView.findViewById(R.id.ammTitolarePagamento);

            icon_pdf = itemView.findViewById(R.id.icon_pdf);
            riemissione = itemView.findViewById(R.id.riemissione);

            relativeMain = itemView.findViewById(R.id.relative_main);

            // Tapping the reissue badge explains that this certificate cancels and replaces the
            // previous one.
            riemissione.setOnClickListener(v -> {
                Snackbar.make(itemView, "Annulla e sostituisce la precedende", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            });
            relativeMain.setOnClickListener(view -> {

                // Rows whose id text is empty ignore taps.
                if(!id.getText().toString().equals("")) {

                    final String fileName;
                    if (!progressivo.getText().toString().equals("0")) {
                        // Rebuilds the name from the displayed title and "Redditi <year>" text;
                        // replacing spaces gives the same name as onBindViewHolder, e.g.
                        // "Certificazione_Unica_2021-Redditi_2020_Riemissione-2-<md5>.pdf".
                        fileName = titoloCU.getText().toString().replaceAll(" ", "_") + "-"
                                + redditiCU.getText().toString().replaceAll(" ", "_") + "_Riemissione-"
                                + progressivo.getText().toString() + "-" + other.md5(indexName.getText().toString()) + ".pdf";
                    } else {
                        fileName = titoloCU.getText().toString().replaceAll(" ", "_") + "-"
                                + redditiCU.getText().toString().replaceAll(" ", "_") + "-"
                                + progressivo.getText().toString() + "-" + other.md5(indexName.getText().toString()) + ".pdf";
                    }

                    String dirPath = String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + File.separator + codicefiscale));
                    final File file = new File(dirPath + File.separator + fileName);

                    // An existing file gets a menu (download again, or share); a missing file goes
                    // straight to the permission request and download.
                    if (file.exists()) {
                        final PopupMenu popup = new PopupMenu(view.getContext(), relativeMain);
                        popup.setGravity(Gravity.END);

                        // Item 0 is a disabled header showing the short "C.U. <year>" title; the
                        // click listener never handles it.
                        MenuItem itemTitle = popup.getMenu().add(
                                Menu.NONE,
                                0,
                                0,
                                titoloCU.getText().toString().replace("Certificazione Unica", "C.U.")
                        );
                        itemTitle.setEnabled(false);

                        popup.getMenu().add(Menu.NONE, 1, 1, "Scarica certificazione");
                        popup.getMenu().add(Menu.NONE, 2, 2, "Invia o Condividi");

                        popup.setOnMenuItemClickListener(item -> {

                            switch (item.getItemId()) {
                                case 1:
                                    // Downloading again goes through the same permission request
                                    // as a first download.
                                    onAskPermission(mActivity, mContext, id.getText().toString(), fileName, dirPath, titoloCU.getText().toString().replace("Certificazione Unica", "C.U."));
                                    return true;
                                case 2:
                                    // Sharing hands the existing file to link.sendFile without
                                    // downloading it again.
                                    link.sendFile(mContext, file);
                                    return true;
                            }

                            // Any other item, including the disabled header, is reported as not
                            // handled.
                            return false;
                        });
                        popup.show();
                    } else {
                        onAskPermission(mActivity, mContext, id.getText().toString(), fileName, dirPath, titoloCU.getText().toString().replace("Certificazione Unica", "C.U."));
                    }
                }
            });


        }

    }
}
