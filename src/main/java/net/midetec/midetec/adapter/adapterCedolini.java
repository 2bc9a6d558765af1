/*
 * Lists payslips in a RecyclerView and lets the user download, reopen or share each one as a PDF,
 * stored in a per-user folder under the app's external Downloads directory. Binding shows a red
 * icon for rows whose file is already on the device and a message icon for rows that carry a
 * message. Tapping a row either starts a download directly or opens a popup menu. Every download
 * goes through onAskPermission, which requests storage permissions and then runs downloadCedolino
 * or downloadMessaggio. Those tasks fetch the file with serviceJsoup, turn its status string into
 * a dialog, and on success offer to open the PDF.
 */
package net.midetec.midetec.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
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

import java.io.File;
import java.util.List;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;
import lolodev.permissionswrapper.wrapper.PermissionWrapper;

import net.midetec.midetec.R;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.data.dataCedolini;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceDialog;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceLoad;
import net.midetec.midetec.service.serviceStore;

public class adapterCedolini extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity mActivity;
    private final Context mContext;
    private final List<dataCedolini> data;
    private final LayoutInflater inflater;
    private final serviceLoad serviceLoad;
    /**
     * Value of "u_username" from the "Login" preferences, or "" when absent. It names the
     * subfolder under Downloads, is passed to main.createFolder and serviceJsoup.getFile, and keys
     * the download counter.
     */
    private final String codicefiscale;

    public adapterCedolini(Activity activity, Context context, List<dataCedolini> data) {
        this.mActivity = activity;
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        // One loading indicator is shared by both download tasks. Each task shows it in
        // onPreExecute, and every result branch hides it only if it is still showing.
        this.serviceLoad = new serviceLoad(mContext);
        SharedPreferences mPref = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
        this.codicefiscale = mPref.getString("u_username","");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.container_cedolini, parent, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        MyHolder myHolder = (MyHolder) holder;
        final dataCedolini current = data.get(position);

        myHolder.id.setText(current.id);
        myHolder.index.setText(current.index);
        myHolder.mensilitaRiferimento.setText(current.mensilitaRiferimento);
        myHolder.tipologiaEmissione.setText(current.tipologiaEmissione);
        myHolder.importoNetto.setText(current.importoNetto);

        // An empty importoNetto (only the "€ " prefix) marks a row with nothing to download, so it
        // gets no icon, no background and no message. A recycled holder gets its background back
        // for a normal row.
        if (current.importoNetto.equals("€ ")) {
            myHolder.icon_pdf.setImageDrawable(null);
            myHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
            myHolder.imgMessage.setVisibility(View.GONE);
            myHolder.idMessaggiList.setText("");
        }

        else {
            // Puts back the drawable captured in the holder constructor, because this recycled
            // holder may last have shown an empty-amount row that was set to transparent.
            myHolder.itemView.setBackground(myHolder.background);
            // This name must match the one the click listener builds and hands to the download
            // task, or a downloaded payslip keeps the gray icon. Example: month "Marzo 2021" and
            // type "Ordinaria" give "Marzo_2021-Ordinaria-" + md5(index + amount) + ".pdf". The
            // hash separates rows that share a month and type but differ in index or amount.
            String nameFile = current.mensilitaRiferimento.replaceAll(" ", "_") + "-" + current.tipologiaEmissione.replaceAll(" ", "_") + "-" + other.md5(current.index + current.importoNetto) + ".pdf";
            // The directory is the app-specific external Downloads folder plus the user key, for
            // example ".../Download/<codicefiscale>". String.valueOf turns the returned File into
            // its path string.
            String saveDir = String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + File.separator + codicefiscale));
            File localFile = new File(saveDir + File.separator + nameFile);
            // A red icon means the PDF is already saved and the row's menu can share it. A gray
            // icon means it still has to be downloaded.
            if (localFile.exists()) {

                myHolder.icon_pdf.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_pdf_red, null));
            }

            else {
                myHolder.icon_pdf.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_pdf_gray, null));
            }

            // A non-empty message id shows the message icon. The id is also kept in a TextView so
            // the click listener can read it without going back to the data list.
            if (!current.idMessaggiList.equals("")) {
                myHolder.imgMessage.setVisibility(View.VISIBLE);
                myHolder.idMessaggiList.setText(current.idMessaggiList);
            }
            else {
                myHolder.imgMessage.setVisibility(View.GONE);
                myHolder.idMessaggiList.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Holds one row's views. Its click listener reads every value from those views, so it always
     * acts on the data most recently bound by onBindViewHolder.
     */
    class MyHolder extends RecyclerView.ViewHolder {

        TextView id, index, mensilitaRiferimento, tipologiaEmissione, importoNetto, idMessaggiList;
        ImageView icon_pdf, imgMessage;
        RelativeLayout relativeMain;
        /**
         * The layout's own background, taken before any binding so onBindViewHolder can restore it
         * after the empty-amount case has made the row transparent.
         */
        Drawable background;

        MyHolder(final View itemView) {
            super(itemView);

            id = itemView.findViewById(R.id.id);
            index = itemView.findViewById(R.id.index);
            mensilitaRiferimento = itemView.findViewById(R.id.mensilitaRiferimento);
            tipologiaEmissione = itemView.findViewById(R.id.tipologiaEmissione);
            importoNetto = itemView.findViewById(R.id.importoNetto);
            idMessaggiList = itemView.findViewById(R.id.idMessaggiList);
            icon_pdf = itemView.findViewById(R.id.icon_pdf);
            imgMessage = itemView.findViewById(R.id.imgMessage);
            relativeMain = itemView.findViewById(R.id.relative_main);
            background = itemView.getBackground();
            relativeMain.setOnClickListener(view -> {

                // A tap on a row whose id text is empty does nothing.
                if (!id.getText().toString().equals("")) {
                    String nameFile = mensilitaRiferimento.getText().toString().replaceAll(" ", "_") + "-" + tipologiaEmissione.getText().toString().replaceAll(" ", "_") + "-" + other.md5(index.getText().toString() + importoNetto.getText().toString()) + ".pdf";
                    // The message file uses the same month, type and hash as the payslip, with
                    // "_Messaggio" inserted before the hash, for example
                    // "Marzo_2021-Ordinaria_Messaggio-<hash>.pdf".
                    String nameMessaggio = mensilitaRiferimento.getText().toString().replaceAll(" ", "_") + "-" + tipologiaEmissione.getText().toString().replaceAll(" ", "_") + "_Messaggio-" + other.md5(index.getText().toString() + importoNetto.getText().toString()) + ".pdf";
                    String saveDir = String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + File.separator + codicefiscale));
                    File localFile = new File(saveDir + File.separator + nameFile);
                    // There are three cases. If the file is already saved, a menu offers a new
                    // download, the message when there is one, and sharing. If it is not saved but
                    // a message exists, a menu offers only the payslip and the message. Otherwise
                    // the payslip download starts at once, with no menu.
                    if (localFile.exists()) {

                        PopupMenu menu = new PopupMenu(view.getContext(), relativeMain);
                        menu.setGravity(Gravity.END);
                        // Item 0 is a disabled header showing the month. Ids 1 to 3 are the
                        // actions the listener switches on, and any other id returns false.
                        menu.getMenu().add(Menu.NONE, 0, 0, mensilitaRiferimento.getText().toString()).setEnabled(false);
                        menu.getMenu().add(Menu.NONE, 1, 1, "Scarica cedolino");
                        // The message entry, id 2, is added only when the row carries a message
                        // id.
                        if (!idMessaggiList.getText().toString().equals("")) menu.getMenu().add(Menu.NONE, 2, 2, "Scarica messaggio");
                        menu.getMenu().add(Menu.NONE, 3, 3, "Invia/Condividi");
                        menu.setOnMenuItemClickListener(item -> {

                            switch (item.getItemId()) {
                                case 1:
                                    // For the payslip, index and id build the URL and nameFile is
                                    // the target name. The message arguments stay null because
                                    // onAskPermission reads them only in "messaggio" mode.
                                    onAskPermission(mActivity, mContext, index.getText().toString(), id.getText().toString(), nameFile, saveDir, mensilitaRiferimento.getText().toString(), "cedolino", null, null);
                                    return true;
                                case 2:
                                    // For the message, index and nameFile are null. The message id
                                    // and nameMessaggio take their places in the task parameters.
                                    onAskPermission(mActivity, mContext, null, id.getText().toString(), null, saveDir, mensilitaRiferimento.getText().toString(), "messaggio", idMessaggiList.getText().toString(), nameMessaggio);
                                    return true;
                                case 3:
                                    // Sharing is offered only in this branch, where localFile
                                    // existed when the menu was built.
                                    link.sendFile(mContext, localFile);
                                    return true;
                                default:
                                    return false;
                            }
                        });
                        menu.show();
                    }
                    else if (!idMessaggiList.getText().toString().equals("")) {

                        PopupMenu menu = new PopupMenu(view.getContext(), relativeMain);
                        menu.setGravity(Gravity.END);
                        menu.getMenu().add(Menu.NONE, 0, 0, mensilitaRiferimento.getText().toString()).setEnabled(false);
                        menu.getMenu().add(Menu.NONE, 1, 1, "Scarica cedolino");
                        menu.getMenu().add(Menu.NONE, 2, 2, "Scarica messaggio");
                        menu.setOnMenuItemClickListener(item -> {

                            switch (item.getItemId()) {
                                case 1:
                                    onAskPermission(mActivity, mContext, index.getText().toString(), id.getText().toString(), nameFile, saveDir, mensilitaRiferimento.getText().toString(), "cedolino", null, null);
                                    return true;
                                case 2:
                                    onAskPermission(mActivity, mContext, null, id.getText().toString(), null, saveDir, mensilitaRiferimento.getText().toString(), "messaggio", idMessaggiList.getText().toString(), nameMessaggio);
                                    return true;
                                default:
                                    return false;
                            }
                        });
                        menu.show();
                    }

                    else
                        onAskPermission(mActivity, mContext, index.getText().toString(), id.getText().toString(), nameFile, saveDir, mensilitaRiferimento.getText().toString(), "cedolino", null, null);
                }
            });
        }
    }

    /**
     * Requests read and write external storage. Once they are granted, it creates the user folder
     * and starts the task chosen by mode: "cedolino" runs downloadCedolino, and any other value
     * runs downloadMessaggio. The two modes pack five parameters in different orders: {index, id,
     * nameFile, saveDir, month} and {id, idMessaggiList, nameMessaggio, saveDir, month}. Both
     * tasks use slots 0 and 1 for the URL, slot 2 as the file name, slot 3 as the directory and
     * slot 4 as the month. If permission is denied, the permission error page opens and nothing is
     * downloaded.
     */
    public void onAskPermission(Activity activity, Context context, String index, String id, String nameFile, String saveDir, String mensilitaRiferimento, String mode, String idMessaggiList, String nameMessaggio) {

        new PermissionWrapper.Builder(context)
                .addPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .addPermissionsGoSettings(false)
                .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                    @Override
                    public void onGrant() {

                        main.createFolder(context, codicefiscale);

                        if (mode.equals("cedolino")) {

                            String[] params = {index, id, nameFile, saveDir, mensilitaRiferimento};
                            new adapterCedolini.downloadCedolino().execute(params);

                        } else {
                            String[] params = {id, idMessaggiList, nameMessaggio, saveDir, mensilitaRiferimento};
                            new adapterCedolini.downloadMessaggio().execute(params);
                        }
                    }

                    @Override
                    public void onDenied(String permission) {
                        main.callErrorPage(context, activity, context.getString(R.string.permessi_title), context.getString(R.string.permessi_text),"permessi");
                    }
                }).build().request();
    }

    /**
     * Downloads one payslip PDF in the background and reports the result on the main thread. The
     * string returned by serviceJsoup.getFile chooses the branch in onPostExecute, and any string
     * not listed there is taken as the saved file's path.
     */
    private class downloadCedolino extends AsyncTask<String[], String, String> {

        /**
         * Both fields are set in doInBackground. onPostExecute uses nomeMese, the month text, in
         * the open-file question. savedFileName is the directory joined with the file name.
         */
        String savedFileName, nomeMese;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            serviceLoad.showLoading(mContext.getString(R.string.waiting_download), false);
        }

        @Override
        protected String doInBackground(String[] value) {

            nomeMese = value[4];
            savedFileName = value[3] + File.separator + value[2];

            // The URL template resource takes two format values, filled here in the order index
            // then id.
            String url = String.format(mContext.getString(R.string.midetec_cedolino_download), value[0], value[1]);
            return serviceJsoup.getFile(mContext, codicefiscale, url, value[2]);
        }

        @Override
        protected void onPostExecute(String result) {

            // Each branch hides the loading indicator before it shows anything else, so the
            // indicator never stays on screen behind a dialog or a new page.
            switch (result) {

                // On "slogged" the loading indicator closes and link.openMainSlogged takes over
                // navigation.
                case "slogged":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;

                case "noFile":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    serviceDialog.showDialog(mContext, "Errore Salvataggio", "Si è verificato un errore durante il salvataggio del file.", 0, 0);
                    break;

                // All network and lookup failures share one not-found dialog. A new status string
                // from getFile needs its own case here, or it falls through to default and is used
                // as a file path.
                case "Exception":
                case "noResponse":
                case "notFound":
                case "NullPointerException":
                case "IOException":
                case "SocketTimeoutException":
                case "HttpStatusException":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    serviceDialog.showDialog(mContext, mContext.getString(R.string.notfound_title), mContext.getString(R.string.notfound_msg), 0, 0);
                    break;

                default:
                    // In the default branch, result is the path of the file that was just saved.
                    File localFile = new File(result);

                    //+counter
                    serviceStore.storeDownloadCounter(mContext, codicefiscale);

                    // The dialog is built on mContext, so that context must be an Activity for the
                    // dialog window to show.
                    final Dialog dialog = new Dialog(mContext);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // The dialog cannot be cancelled, so the user has to press No or Si to close
                    // it.
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.dialog_request);

                    // A transparent window background lets the shape of the dialog_request layout
                    // show.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }

                    TextView text_title = dialog.findViewById(R.id.text_title);
                    text_title.setTextColor(mContext.getResources().getColor(R.color.colorBlue));
                    text_title.setText(mContext.getString(R.string.cedolino_downloaded));

                    TextView text_dialog = dialog.findViewById(R.id.text_dialog);
                    text_dialog.setText(String.format(mContext.getString(R.string.cedolino_open_question), nomeMese));

                    Button dialogBtnNo = dialog.findViewById(R.id.btn_dialog_no);
                    dialogBtnNo.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_bluelight, null));
                    dialogBtnNo.setText("No");
                    dialogBtnNo.setOnClickListener(v -> dialog.dismiss());

                    Button dialogBtnYes = dialog.findViewById(R.id.btn_dialog_ok);
                    dialogBtnYes.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_bluelight, null));
                    dialogBtnYes.setText("Si");
                    dialogBtnYes.setOnClickListener(v -> {
                        dialog.dismiss();

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The FileProvider authority is the package name plus ".provider". It must
                        // match a FileProvider declared for the app, or getUriForFile throws
                        // IllegalArgumentException. The grant flags let the chosen viewer read the
                        // private file.
                        Uri uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", localFile);
                        intent.setDataAndType(uri, "application/pdf");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // A chooser lets the user pick a PDF viewer. If startActivity throws
                        // ActivityNotFoundException, a dialog about the missing PDF app is shown
                        // instead.
                        Intent ch = Intent.createChooser(intent, "Apri con...");
                        try {
                            mContext.startActivity(ch);
                        } catch (ActivityNotFoundException e) {
                            serviceDialog.showDialog(mContext, mContext.getString(R.string.pdf_app_title), mContext.getString(R.string.pdf_app_error), 0, 0);
                        }
                    });

                    if (serviceLoad.isShowing())
                        serviceLoad.hideLoading();
                    dialog.show();
                    break;
            }
        }

        /**
         * An Exception in the background work is handled like a network failure: the loading
         * indicator is hidden and the not-found dialog appears.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
            serviceDialog.showDialog(mContext, mContext.getString(R.string.notfound_title), mContext.getString(R.string.notfound_msg), 0, 0);
        }
    }

    /**
     * Follows the same flow as downloadCedolino but fetches the message PDF attached to a payslip.
     * It uses a different URL template, also treats "noPayload" as a save error, and shows its own
     * dialog texts.
     */
    private class downloadMessaggio extends AsyncTask<String[], String, String> {

        String savedFileName, nomeMese;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            serviceLoad.showLoading(mContext.getString(R.string.waiting_download), false);
        }

        @Override
        protected String doInBackground(String[] value) {

            nomeMese = value[4];
            savedFileName = value[3] + File.separator + value[2];
            // The template is filled with the payslip id and then the message id, from slots 0 and
            // 1 of the "messaggio" parameters.
            String url = String.format(mContext.getString(R.string.midetec_cedolino_messaggio_download), value[0], value[1]);
            return serviceJsoup.getFile(mContext, codicefiscale, url, value[2]);
        }

        @Override
        protected void onPostExecute(String result) {

            switch (result) {

                case "slogged":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;

                // "noPayload" gets the same save-error dialog as "noFile".
                case "noFile":
                case "noPayload":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    serviceDialog.showDialog(mContext, "Errore Salvataggio", "Si è verificato un errore durante il salvataggio del file.", 0, 0);
                    break;

                case "Exception":
                case "noResponse":
                case "notFound":
                case "NullPointerException":
                case "IOException":
                case "SocketTimeoutException":
                case "HttpStatusException":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    serviceDialog.showDialog(mContext, mContext.getString(R.string.notfound_title), mContext.getString(R.string.notfound_msg), 0, 0);
                    break;

                default:
                    File localFile = new File(result);

                    //+counter
                    serviceStore.storeDownloadCounter(mContext, codicefiscale);

                    final Dialog dialog = new Dialog(mContext);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.dialog_request);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }

                    TextView text_title = dialog.findViewById(R.id.text_title);
                    text_title.setTextColor(mContext.getResources().getColor(R.color.colorBlue));
                    text_title.setText(mContext.getString(R.string.messaggio_downloaded));

                    TextView text_dialog = dialog.findViewById(R.id.text_dialog);
                    text_dialog.setText(String.format(mContext.getString(R.string.messaggio_open_question), nomeMese));

                    Button dialogBtnNo = dialog.findViewById(R.id.btn_dialog_no);
                    dialogBtnNo.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_bluelight, null));
                    dialogBtnNo.setText("No");
                    dialogBtnNo.setOnClickListener(v -> dialog.dismiss());

                    Button dialogBtnYes = dialog.findViewById(R.id.btn_dialog_ok);
                    dialogBtnYes.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_bluelight, null));
                    dialogBtnYes.setText("Si");
                    dialogBtnYes.setOnClickListener(v -> {
                        dialog.dismiss();

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", localFile);
                        intent.setDataAndType(uri, "application/pdf");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent ch = Intent.createChooser(intent, "Apri con...");
                        try {
                            mContext.startActivity(ch);
                        } catch (ActivityNotFoundException e) {
                            serviceDialog.showDialog(mContext, mContext.getString(R.string.pdf_app_title), mContext.getString(R.string.pdf_app_error), 0, 0);
                        }
                    });

                    if (serviceLoad.isShowing())
                        serviceLoad.hideLoading();
                    dialog.show();
                    break;
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
            serviceDialog.showDialog(mContext, mContext.getString(R.string.notfound_title), mContext.getString(R.string.notfound_msg), 0, 0);
        }
    }
}
