/*
 * Shows the comment thread of one news item and lets a logged-in user post text, image or document
 * comments, and quote or delete existing ones. onCreate reads the login values from the "Login"
 * preferences and the item's id, title, date, type and link from the launching intent, wires the
 * views, then calls refreshAdapter, which builds a fresh list and adapter and loads the first
 * page; the adapter's load-more callback then drives loadMore. Posts go through sendComment, or
 * through the attach dialog, onActivityResult and sendCommentImg or sendCommentDoc, and each
 * success rebuilds the list. Quote and delete requests arrive as local broadcasts, registered in
 * onResume and removed in onPause.
 */
package net.midetec.midetec.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;
import lolodev.permissionswrapper.wrapper.PermissionWrapper;

import net.midetec.midetec.R;
import net.midetec.midetec.adapter.adapterCommenti;
import net.midetec.midetec.data.dataCommenti;
import net.midetec.midetec.data.dataCommento;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceDialog;
import net.midetec.midetec.service.serviceFilePick;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Every network call here returns a string that is either one of five failure markers
 * ("IOException", "SocketTimeoutException", "Exception", "noResponse", "notFound") or the reply
 * body. Each caller switches on those markers before parsing the body as JSON with Gson, and a
 * save or delete counts as done only when the body parses into a non-empty list.
 */
public class activityNotiziaCommenti extends AppCompatActivity {
    /**
     * mActivity and mContext both point at this instance; helpers such as serviceDialog and link
     * take one or both.
     */
    Activity mActivity = this;
    Context mContext = this;

    /**
     * Request codes that onActivityResult uses to tell the gallery pick (1), the camera capture
     * (2) and the document pick (3) apart; each must stay distinct from the other two.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int RESULT_LOAD_DOCUMENT = 3;
    private static final int RESULT_CAPTURE_IMAGE = 2;

    /**
     * commenti is the same list object handed to adapterCommenti, so rows are added or removed
     * here and then announced to the adapter with notifyDataChanged or notifyItemInserted.
     * refreshAdapter replaces the list and the adapter together.
     */
    private List<dataCommenti> commenti;
    private adapterCommenti adapter;
    private RecyclerView commentiList;
    private CardView cardView;
    private TextView textError;
    private SwipeRefreshLayout swipe_refresh;
    private FloatingActionButton btn_add_comment;
    private RelativeLayout mainCoordinator, adLayout;
    /**
     * The comment form is VISIBLE while the user writes and is set INVISIBLE, not GONE, when
     * closed, with btn_add_comment in the opposite state.
     */
    private CardView firstcommentFormContainer;
    private ImageView emojiBtn, sendCommentImg;
    private EmojiEditText mEditEmojicon;
    private EmojiPopup emojiPopup;
    /**
     * Login values are read once in onCreate. A null nickname means no one is logged in, userId is
     * sent as "id" with every post, and codicefiscale is passed to main.createFolder before each
     * pick. nid is the news item id sent as "ni", and nlink is what the share action passes on.
     */
    private String nickname, userId, codicefiscale, nlink, nid;
    /**
     * An isBanned of 1 blocks the comment form. adPayed and adPrice decide how adLayout is hidden:
     * adPayed 1, or adPrice 1 or 3, makes it GONE, and any other pair makes it INVISIBLE. For
     * example, adPayed 0 with adPrice 2 leaves it INVISIBLE, so it keeps its space.
     */
    private int isBanned, adPayed, adPrice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before every findViewById below, since they all look up views in
        // this layout.
        setContentView(R.layout.act_notizia_commenti);

        serviceBanner.getBannerAd(mActivity, mContext, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar( toolbar );
        this.getSupportActionBar().setTitle( "Commenti" );
        // The navigation arrow opens the main screen through link.openMain instead of popping this
        // activity, while tapping the title below goes back with onBackPressed.
        toolbar.setNavigationOnClickListener(v -> link.openMain(mContext,false));

        // Missing keys fall back to null for the nickname, "" for the ids and 0 for the flags, so
        // a user who never logged in reads as logged out and not banned.
        SharedPreferences sp = this.getSharedPreferences("Login", MODE_PRIVATE);
        this.nickname = sp.getString("u_nickname", null);
        this.userId = sp.getString("u_id", "");
        this.codicefiscale = sp.getString("u_username", "");
        this.isBanned = sp.getInt("u_isBanned", 0);
        this.adPayed = sp.getInt("u_adpayed", 0);
        this.adPrice = sp.getInt("u_adprice", 0);

        // Any of these extras may be absent. ntype and ndata are null-checked below, ntitle goes
        // straight to setText, and nid and nlink are only stored.
        Intent intent = getIntent();
        this.nid = intent.getStringExtra("nid");
        String ntype = intent.getStringExtra("ntype");
        String ndata = intent.getStringExtra("ndata");
        String ntitle = intent.getStringExtra("ntitle");
        this.nlink = intent.getStringExtra("nlink");

        // A null type leaves the toolbar without a subtitle, and any type string other than "0" to
        // "3" gets the generic one.
        if (ntype != null){
            switch(ntype){
                case "0": //MideTec - MEF
                    getSupportActionBar().setSubtitle("Notizia MideTec/MEF");
                    break;
                case "1":
                    getSupportActionBar().setSubtitle("Notizia MideTec+");
                    break;
                case "2":
                    getSupportActionBar().setSubtitle("Approfondimento");
                    break;
                case "3": //OFFERTE
                    getSupportActionBar().setSubtitle("Offerta");
                    break;
                default:
                    getSupportActionBar().setSubtitle("Notizia");
                    break;
            }
        }

        // The header uses a news-card layout. The thumbnail, comment icon and count, and body text
        // are hidden, so only the title and date remain.
        RelativeLayout thumb = findViewById(R.id.thumb);
        thumb.setVisibility(View.GONE);

        ImageView imageComments = findViewById(R.id.imageComments);
        imageComments.setVisibility(View.GONE);

        TextView comments = findViewById(R.id.comments);
        comments.setVisibility(View.GONE);

        TextView testo = findViewById(R.id.testo);
        testo.setVisibility(View.GONE);

        TextView name = findViewById(R.id.name);
        name.setText(ntitle);
        name.setOnClickListener(v -> onBackPressed());

        TextView datona = findViewById(R.id.datona);
        if (ndata!=null){
            // The date is lower-cased for display, and only when the extra was sent.
            datona.setText(ndata.toLowerCase());
        }

        commentiList = findViewById(R.id.recyclerView);
        cardView = findViewById(R.id.cardView);
        textError = findViewById(R.id.txtError);

        swipe_refresh = findViewById(R.id.swipe_refresh_layout_comments);
        // Pull to refresh rebuilds the whole list through refreshAdapter, which also stops the
        // spinner once it returns.
        swipe_refresh.setOnRefreshListener(() -> refreshAdapter());

        mainCoordinator = findViewById(R.id.mainCoordinator);
        firstcommentFormContainer = findViewById(R.id.firstcommentFormContainer);

        adLayout = findViewById(R.id.adLayout);

        emojiBtn = findViewById(R.id.emojiBtn);
        mEditEmojicon = findViewById(R.id.editEmojicon);

        // The popup is built here, after mainCoordinator and mEditEmojicon are found and before
        // the emoji button listener that reads emojiPopup is set, so neither of them sees a null.
        setUpEmojiPopup();

        sendCommentImg = findViewById(R.id.sendCommentImg);
        // The send icon posts only the typed text; attachments go through the attach dialog
        // instead.
        sendCommentImg.setOnClickListener(v -> sendComment());

        // The button toggles between the emoji popup and the keyboard and swaps its icon to match.
        emojiBtn.setOnClickListener(v -> {
            if(!emojiPopup.isShowing()){
                emojiPopup.toggle();
                emojiBtn.setImageResource(R.drawable.ic_keyboard_48dp);
            }
            else{
                emojiPopup.dismiss();
                emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
            }
        });

        ImageView attach = findViewById(R.id.attach);
        // Each tap builds a new dialog with three pickers. Every picker closes the dialog first,
        // asks for its permissions, and only on grant starts the activity whose result
        // onActivityResult handles.
        attach.setOnClickListener(v -> {
            final Dialog dialog = new Dialog(this.mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_attach);
            // From KitKat on, the window background is made transparent; on older versions the
            // default dialog background stays.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // set the custom dialog components
            ImageView camera_icon = dialog.findViewById(R.id.camera_icon);
            camera_icon.setOnClickListener(v1 -> {
                dialog.dismiss();
                // The camera path needs storage and camera permissions. A denial runs an empty
                // callback, so nothing happens and the user can tap again.
                new PermissionWrapper.Builder(this)
                        .addPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA})
                        .addPermissionsGoSettings(false)
                        .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                            @Override
                            public void onGrant() {
                                main.createFolder(mContext, codicefiscale);
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);

                                // The photo goes to temp.jpg in the app's external Pictures
                                // folder. onActivityResult rebuilds the same path on success and
                                // deletes it on cancel, so the name must match in all three
                                // places.
                                File file = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)),"temp.jpg");
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                    // From Lollipop on, the output is a FileProvider content URI.
                                    // Its authority, the package name plus ".provider", must match
                                    // a provider declared in the manifest, or getUriForFile
                                    // throws.
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file));
                                }
                                else {
                                    ClipData clip = ClipData.newRawUri(null, Uri.fromFile(file));
                                    takePictureIntent.setClipData(clip);
                                }
                                // Both grant flags let the camera app read and write the URI it
                                // was given.
                                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivityForResult(takePictureIntent, RESULT_CAPTURE_IMAGE);
                            }
                            @Override
                            public void onDenied(String permission) {
                            }
                        })
                        .build()
                        .request();
            });

            ImageView image_icon = dialog.findViewById(R.id.image_icon);
            image_icon.setOnClickListener(v1 -> {
                dialog.dismiss();
                new PermissionWrapper.Builder(this)
                        .addPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE})
                        .addPermissionsGoSettings(false)
                        .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                            @Override
                            public void onGrant() {
                                // main.createFolder runs with the stored username before each pick
                                // is started.
                                main.createFolder(mContext, codicefiscale);
                                String[] mimeTypes = {"image/*"};
                                StringBuilder mimeTypeBuilder = new StringBuilder();
                                for (String mimeType : mimeTypes) {
                                    mimeTypeBuilder.append(mimeType);
                                    mimeTypeBuilder.append("|");
                                }
                                Intent intent = new Intent();
                                intent.setType(mimeTypeBuilder.toString());
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                                }
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // ACTION_GET_CONTENT returns a URI that onActivityResult copies
                                // into app storage before upload, so the picked file is never sent
                                // in place.
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(intent, RESULT_LOAD_IMAGE);
                            }
                            @Override
                            public void onDenied(String permission) {
                            }
                        })
                        .build()
                        .request();
            });

            ImageView document_icon = dialog.findViewById(R.id.document_icon);
            document_icon.setOnClickListener(v1 -> {
                dialog.dismiss();
                new PermissionWrapper.Builder(this)
                        .addPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE})
                        .addPermissionsGoSettings(false)
                        .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                            @Override
                            public void onGrant() {
                                main.createFolder(mContext, codicefiscale);
                                // Six document types are offered: PDF, Word, PowerPoint, Excel,
                                // plain text and zip, joined into the type string the same way as
                                // for images.
                                String[] mimeTypes = {
                                        "application/pdf",
                                        "application/msword",
                                        "application/vnd.ms-powerpoint",
                                        "application/vnd.ms-excel",
                                        "text/plain",
                                        "application/zip"};

                                StringBuilder mimeTypeBuilder = new StringBuilder();
                                for (String mimeType : mimeTypes) {
                                    mimeTypeBuilder.append(mimeType);
                                    mimeTypeBuilder.append("|");
                                }

                                Intent intent = new Intent();
                                intent.setType(mimeTypeBuilder.toString());
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                                }
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                // The result comes back under RESULT_LOAD_DOCUMENT, which
                                // onActivityResult routes to sendCommentDoc.
                                startActivityForResult(intent, RESULT_LOAD_DOCUMENT);
                            }
                            @Override
                            public void onDenied(String permission) {

                            }
                        })
                        .build()
                        .request();
            });

            Button dialogButton = dialog.findViewById(R.id.btn_dialog);
            dialogButton.setOnClickListener(v1 -> dialog.dismiss());

            // The dialog is shown only while the activity is not finishing, since a window cannot
            // be attached to an activity that is closing.
            if (!mActivity.isFinishing()) {
                dialog.show();
            }
        });


        btn_add_comment = findViewById(R.id.btn_add_comment);
        // Opening the form checks in order. When no one is logged in, a login prompt appears; when
        // the user is banned, a ban notice appears; otherwise the add button hides and the form
        // opens.
        btn_add_comment.setOnClickListener(v -> {
            if (this.nickname==null){
                serviceDialog.showDialog(this.mContext, getString(R.string.login_request), String.format(getString(R.string.login_request_error), "scrivere commenti"), 0, 0);
            }
            else{
                if (this.isBanned==1){
                    serviceDialog.showDialog(this.mContext, getString(R.string.banned_title), getString(R.string.banned_commenti), 0, 0);
                }
                else{
                    btn_add_comment.hide();
                    firstcommentFormContainer.setVisibility(View.VISIBLE);

                    if (adPayed== 1 || adPrice == 1 || adPrice == 3) {
                        adLayout.setVisibility(View.GONE);
                    } else {
                        adLayout.setVisibility(View.INVISIBLE);
                    }

                    // The cursor moves to the end of any text left from before, and the emoji
                    // popup is closed so the keyboard is the first input shown.
                    mEditEmojicon.setSelection(mEditEmojicon.getText().length());
                    emojiPopup.dismiss();
                    emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
                }
            }
        });

        // The first page is loaded at the end of onCreate, after every view and listener it
        // touches has been set.
        refreshAdapter();

    }

    /**
     * Receives local broadcasts with the action "activityCommenty". A "quote" extra opens the form
     * with that text, under the same login and ban checks as the add button. A "delete" extra
     * carries a comment id, which is deleted along with the stored user id. One broadcast can
     * carry both, and the quote is handled first.
     */
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String quote = intent.getStringExtra("quote");
            String delete = intent.getStringExtra("delete");
            if (quote!=null){
                if (nickname==null){
                    serviceDialog.showDialog(mContext, getString(R.string.login_request), String.format(getString(R.string.login_request_error), "scrivere commenti"), 0, 0);
                }
                else{
                    if (isBanned==1){
                        serviceDialog.showDialog(mContext, getString(R.string.banned_title), getString(R.string.banned_commenti), 0, 0);
                    }
                    else{
                        btn_add_comment.hide();
                        firstcommentFormContainer.setVisibility(View.VISIBLE);

                        if (adPayed== 1 || adPrice == 1 || adPrice == 3) {
                            adLayout.setVisibility(View.GONE);
                        } else {
                            adLayout.setVisibility(View.INVISIBLE);
                        }

                        // The quoted text replaces anything already typed in the form, and the
                        // cursor goes to its end.
                        mEditEmojicon.setText(quote);
                        mEditEmojicon.setSelection(mEditEmojicon.getText().length());

                        emojiPopup.dismiss();
                        emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
                    }

                }
            }
            if (delete!=null){
                deleteComment(userId, delete);
            }
        }

    };


    /**
     * Posts the typed text as a new comment. When offline, a dialog is shown and nothing is sent;
     * empty text is ignored without a message.
     */
    private void sendComment() {
        if (!main.checkConnettivity(this.mContext)) {
            serviceDialog.showDialog(this.mContext, getString(R.string.offline_title), String.format(getString(R.string.offline_show), "i Commenti"), 0, 0);
        }
        else{
            if (mEditEmojicon.getText() != null && !mEditEmojicon.getText().toString().equals("")) {

                // The send icon is disabled while the post runs and enabled again at the end of
                // this branch, after either outcome.
                sendCommentImg.setEnabled(false);

                String co =  other.toBase64(StringEscapeUtils.escapeJava(mEditEmojicon.getText().toString()));

                Map<String, String> values = new HashMap<>();
                values.put("id", userId);
                values.put("ni", nid);
                values.put("co", co);

                // The fourth argument is the path of a file to attach; the empty string sends no
                // file.
                String commentiResult = serviceJsoup.postContentPlus(this.mContext, this.mContext.getString(R.string.app_sendCommento), values,"");
                // Any of the five failure markers shows the save error; everything else is taken
                // as the reply body.
                switch (commentiResult) {
                    case "IOException":
                    case "SocketTimeoutException":
                    case "Exception":
                    case "noResponse":
                    case "notFound":
                        serviceDialog.showDialog(this.mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                        break;
                    default:
                        Type type = new TypeToken<List<dataCommento>>(){}.getType();
                        // Gson returns null for an empty body, which the else branch reports as a
                        // save error. An empty array, or a reply that is not JSON (an error page),
                        // is reported the same way.
                        List<dataCommento> commento;
                        try {
                            commento = new Gson().fromJson(commentiResult, type);
                        } catch (JsonSyntaxException e) {
                            commento = null;
                        }
                        // On a non-empty reply the form closes, adLayout is hidden by the
                        // adPayed/adPrice rule, the add button returns, the text and popup are
                        // cleared, the keyboard hides, and the list is rebuilt so the new comment
                        // appears.
                        if (commento != null) {
                            if (commento.size() > 0) {
                                Snackbar.make(mainCoordinator, R.string.comment_saved, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                                firstcommentFormContainer.setVisibility(View.INVISIBLE);
                                if (adPayed== 1 || adPrice == 1 || adPrice == 3) {
                                    adLayout.setVisibility(View.GONE);
                                } else {
                                    adLayout.setVisibility(View.INVISIBLE);
                                }
                                btn_add_comment.show();

                                mEditEmojicon.setText(null);
                                emojiPopup.dismiss();
                                emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
                                other.hideSoftKeyboard(mEditEmojicon, this.mContext);
                                refreshAdapter();
                            } else {
                                serviceDialog.showDialog(this.mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                            }
                        } else {

                            serviceDialog.showDialog(this.mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                        }
                        break;
                }

                sendCommentImg.setEnabled(true);
            }
        }
    }

    /**
     * Uploads one image file as a comment. Only id, ni and a generated "mran" name go with the
     * file, so any text in the form is not sent, though it is cleared on success.
     */
    private void sendCommentImg(final String imagePath) {
        // The thread policy is set to permit all, so the disk and network work below does not trip
        // StrictMode. setThreadPolicy keeps this policy on the thread after the method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if (!main.checkConnettivity(this.mContext)) {
            serviceDialog.showDialog(this.mContext, getString(R.string.offline_title), String.format(getString(R.string.offline_show), "i Commenti"), 0, 0);
        }
        else{

            sendCommentImg.setEnabled(false);

            // other.randomstring(0, 11) supplies the name sent as "mran", and a new one is made
            // for each upload.
            String imagename = other.randomstring(0,11);
            Map<String, String> values = new HashMap<>();
            values.put("id", userId);
            values.put("ni", nid);
            values.put("mran", imagename);

            String commentiResult = serviceJsoup.postContentPlus(this.mContext, this.mContext.getString(R.string.app_sendCommento), values,imagePath);
            // The local file is deleted as soon as the post returns, whether it succeeded or not,
            // so a failed upload needs a new pick or photo.
            main.deleteFile(imagePath);
            switch (commentiResult) {
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                case "noResponse":
                case "notFound":
                    serviceDialog.showDialog(this.mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                    break;
                default:
                    Type type = new TypeToken<List<dataCommento>>(){}.getType();
                    // a reply that is not JSON (an error page) is a failed save, as an empty one is
                    List<dataCommento> commento;
                    try {
                        commento = new Gson().fromJson(commentiResult, type);
                    } catch (JsonSyntaxException e) {
                        commento = null;
                    }
                    // The success rule and the reset of the form match sendComment: only a
                    // non-empty parsed list counts as saved.
                    if (commento != null) {
                        if (commento.size() > 0) {
                            Snackbar.make(mainCoordinator, R.string.comment_saved, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                            firstcommentFormContainer.setVisibility(View.INVISIBLE);
                            if (adPayed== 1 || adPrice == 1 || adPrice == 3) {
                                adLayout.setVisibility(View.GONE);
                            } else {
                                adLayout.setVisibility(View.INVISIBLE);
                            }
                            btn_add_comment.show();

                            mEditEmojicon.setText(null);
                            emojiPopup.dismiss();
                            emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
                            other.hideSoftKeyboard(mEditEmojicon, this.mContext);
                            refreshAdapter();
                        } else {
                            serviceDialog.showDialog(this.mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                        }
                    } else {
                        serviceDialog.showDialog(this.mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                    }
                    break;
            }

            sendCommentImg.setEnabled(true);
        }
    }

    /**
     * Uploads one copied document as a comment and sends its file name as "fran" with the user and
     * item ids. As with images, typed text is not sent.
     */
    private void sendCommentDoc(final String dirPath, final String fileNameDoc) {
        if (!main.checkConnettivity(this.mContext)) {
            serviceDialog.showDialog(this.mContext, getString(R.string.offline_title), String.format(getString(R.string.offline_show), "i Commenti"), 0, 0);
        }
        else{

            sendCommentImg.setEnabled(false);

            // onActivityResult passes the app's external Downloads folder and the picked file's
            // name, which are joined here with the platform separator into the path of the copy.
            String docPath = dirPath + File.separator + fileNameDoc;
            Map<String, String> values = new HashMap<>();
            values.put("id", userId);
            values.put("ni", nid);
            values.put("fran", fileNameDoc);

            String commentiResult = serviceJsoup.postContentPlus(this.mContext, this.mContext.getString(R.string.app_sendCommento), values,docPath);
            // The copy is removed right after the post, whatever its result.
            main.deleteFile(docPath);
            switch (commentiResult) {
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                case "noResponse":
                case "notFound":
                    serviceDialog.showDialog(this.mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                    break;
                default:
                    Type type = new TypeToken<List<dataCommento>>(){}.getType();
                    // a reply that is not JSON (an error page) is a failed save, as an empty one is
                    List<dataCommento> commento;
                    try {
                        commento = new Gson().fromJson(commentiResult, type);
                    } catch (JsonSyntaxException e) {
                        commento = null;
                    }
                    if (commento != null) {
                        if (commento.size() > 0) {
                            Snackbar.make(mainCoordinator, R.string.comment_saved, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                            firstcommentFormContainer.setVisibility(View.INVISIBLE);
                            if (adPayed== 1 || adPrice == 1 || adPrice == 3) {
                                adLayout.setVisibility(View.GONE);
                            } else {
                                adLayout.setVisibility(View.INVISIBLE);
                            }
                            btn_add_comment.show();

                            mEditEmojicon.setText(null);
                            emojiPopup.dismiss();
                            emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
                            other.hideSoftKeyboard(mEditEmojicon, this.mContext);
                            refreshAdapter();
                        } else {
                            serviceDialog.showDialog(this.mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                        }
                    } else {
                        serviceDialog.showDialog(this.mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                    }
                    break;
            }

            sendCommentImg.setEnabled(true);
        }
    }

    /**
     * Deletes comment idCommento for user idUtente and is called from the broadcast receiver. A
     * non-empty parsed reply counts as done; any other reply, or a failure marker, shows the
     * delete error.
     */
    private void deleteComment(String idUtente, String idCommento) {

        Map<String, String> values = new HashMap<>();
        values.put("id", idUtente);
        values.put("ci", idCommento);

        String commentiResult = serviceJsoup.postContentPlus(this.mContext, this.mContext.getString(R.string.app_deleteCommento), values,"");
        switch (commentiResult) {
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound":
                serviceDialog.showDialog(this.mContext, getString(R.string.error), getString(R.string.comment_deleting_error), 0, 0);
                break;
            default:
                Type type = new TypeToken<List<dataCommento>>(){}.getType();
                List<dataCommento> commento = new Gson().fromJson(commentiResult, type);
                if (commento != null) {
                    if (commento.size() > 0) {
                        Snackbar.make(mainCoordinator, R.string.comment_deleted, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                        // Success also closes the comment form and clears any draft text before
                        // the list is rebuilt, the same reset as after a post.
                        firstcommentFormContainer.setVisibility(View.INVISIBLE);
                        if (adPayed== 1 || adPrice == 1 || adPrice == 3) {
                            adLayout.setVisibility(View.GONE);
                        } else {
                            adLayout.setVisibility(View.INVISIBLE);
                        }
                        btn_add_comment.show();

                        mEditEmojicon.setText(null);
                        emojiPopup.dismiss();
                        emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
                        other.hideSoftKeyboard(mEditEmojicon, this.mContext);
                        refreshAdapter();
                    } else {
                        serviceDialog.showDialog(this.mContext, getString(R.string.error), getString(R.string.comment_deleting_error), 0, 0);
                    }
                } else {
                    serviceDialog.showDialog(this.mContext, getString(R.string.error), getString(R.string.comment_deleting_error), 0, 0);
                }
                break;
        }
    }

    /**
     * Rebuilds the comment list from scratch. It first closes the form, shows the add button and
     * clears the error card. When offline, it hides the button and shows the offline message
     * instead of loading.
     */
    private void refreshAdapter() {
        btn_add_comment.show();
        firstcommentFormContainer.setVisibility(View.INVISIBLE);

        other.showErrorLayout(cardView, textError, "", false);

        if (!main.checkConnettivity(this.mContext)) {
            btn_add_comment.hide();
            other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_show), "i Commenti"), true);
        }
        else{

            // A new list and adapter replace the old ones on each refresh, so the rows already
            // shown and any paging state held by the old adapter are dropped.
            commenti = new ArrayList<>();
            // The cast holds because commenti was just created as an ArrayList. The adapter keeps
            // this same list, which load and loadMore then fill.
            adapter = new adapterCommenti(mActivity, mContext, (ArrayList<dataCommenti>) commenti, "notizia");
            // Load-more is posted to the RecyclerView, so the list is changed outside the adapter
            // callback that fires it. The index is the number of rows held at that moment; for
            // example, after a first page of 10 rows the request sends index "10".
            adapter.setLoadMoreListener(() -> commentiList.post(() -> loadMore(commenti.size(), nid)));
            commentiList.setHasFixedSize(true);
            commentiList.setLayoutManager(new LinearLayoutManager(this.mContext));
            commentiList.setAdapter(adapter);
            load(nid);
            btn_add_comment.show();
        }
        // The spinner stops here in every case. By this point load has already finished, since
        // postContentPlus returns the reply as its result.
        swipe_refresh.setRefreshing(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String originalFileName = "";
        String resultGalleryPath = "";

        // A cancelled pick, or one with no data, skips this block and shows nothing.
        if (requestCode == RESULT_LOAD_DOCUMENT && resultCode == RESULT_OK && data != null) {
            try {
                String mimeType = null;
                Uri returnUri = data.getData();
                if (returnUri != null) {
                    ContentResolver cR = getContentResolver();
                    // A MIME type from the content resolver means the URI can be queried for its
                    // display name. Without one, the name comes from serviceFilePick.getPath, or
                    // failing that from the last segment of the URI string.
                    mimeType = cR.getType(returnUri);
                }
                if(mimeType==null){
                    String path = serviceFilePick.getPath(this, returnUri);
                    if (path!=null){
                        originalFileName = new File(path).getName();
                    }
                    else{
                        if (returnUri!= null){
                            originalFileName = FilenameUtils.getName(returnUri.toString());
                        }
                        else{
                            originalFileName = "";
                        }
                    }
                }
                else{
                    Uri uri = data.getData();
                    Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
                    int nameIndex = 0;
                    if (returnCursor != null) {
                        nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    }
                    if (returnCursor != null) {
                        // The cursor starts before its first row, so moveToFirst must run before
                        // getString. The finally block closes the cursor even when reading the
                        // name throws.
                        returnCursor.moveToFirst();
                    }
                    if (returnCursor != null) {
                        try {
                            originalFileName = returnCursor.getString(nameIndex);
                        } finally {
                            returnCursor.close();
                        }
                    }
                    else{
                        originalFileName = "";
                    }
                }
                // FilenameUtils.getName drops any directory part, so a reported name like
                // "a/b.pdf" becomes "b.pdf" and the copy lands directly in the target folder.
                originalFileName = FilenameUtils.getName(originalFileName);
                try {
                    File file = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)),originalFileName);
                    // serviceFilePick.copyFileStream copies the picked content into that file and
                    // reports whether the copy worked.
                    boolean copied = serviceFilePick.copyFileStream(this.mContext,file,returnUri);
                    if (copied){
                        resultGalleryPath = String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
                        // The folder and the name go to sendCommentDoc separately; it joins them
                        // and deletes the copy after the upload.
                        sendCommentDoc(resultGalleryPath, originalFileName);

                    }
                    else{
                        // A failed copy deletes the path built from the Downloads type and the
                        // name, then shows a retry snackbar.
                        main.deleteFile(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + File.separator+originalFileName)));
                        Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                }
                catch (Exception e){
                    // The inner catch covers the copy and upload, and the outer one covers the
                    // name lookup; both end in the same retry snackbar.
                    Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }
            }
            catch (Exception e){
                Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            }
        }

        // These are the same steps as the document branch, except that the copy goes to the
        // Pictures folder and is passed on as a single path to sendCommentImg.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
            try {
                String mimeType = null;
                Uri returnUri = data.getData();
                if (returnUri != null) {
                    ContentResolver cR = getContentResolver();
                    mimeType = cR.getType(returnUri);
                }
                if(mimeType==null){
                    String path = serviceFilePick.getPath(this, returnUri);
                    if (path!=null){
                        originalFileName = new File(path).getName();
                    }
                    else{
                        if (returnUri!= null){
                            originalFileName = FilenameUtils.getName(returnUri.toString());
                        }
                        else{
                            originalFileName = "";
                        }
                    }
                }
                else{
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
                            originalFileName = returnCursor.getString(nameIndex);
                        } finally {
                            returnCursor.close();
                        }
                    }
                    else{
                        originalFileName = "";
                    }
                }
                originalFileName = FilenameUtils.getName(originalFileName);
                try {
                    File file = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)),originalFileName);
                    boolean copied = serviceFilePick.copyFileStream(this.mContext,file,returnUri);
                    if (copied){
                        // The path passed on is built by handing getExternalFilesDir the Pictures
                        // type with the file name appended.
                        resultGalleryPath = String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES + File.separator + originalFileName));
                        sendCommentImg(resultGalleryPath);

                    }
                    else{
                        main.deleteFile(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES + File.separator+originalFileName)));
                        Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                }
                catch (Exception e){
                    Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }
            }
            catch (Exception e){
                Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            }
        }

        // This branch does not require data, since from Lollipop on the photo's path is known
        // before the capture starts.
        if (requestCode == RESULT_CAPTURE_IMAGE) {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop on, the path is rebuilt exactly as when the capture started.
                    // On older versions it is read from the returned URI, and it stays empty when
                    // no data came back.
                    resultGalleryPath = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)),"temp.jpg").toString();
                }
                else {
                    if (data!=null){
                        resultGalleryPath = other.getRealPathFromUri(this, data.getData());
                    }
                }
                sendCommentImg(resultGalleryPath);
            } else {
                // A cancelled or failed capture deletes temp.jpg, so no leftover photo stays in
                // the Pictures folder.
                main.deleteFile(new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)),"temp.jpg").toString());

            }
        }
    }

    /**
     * Fetches the first page, sending index "0" with the item id. A failure marker or a null
     * result hides the add button and shows the load error. An empty list shows the no-comments
     * message and leaves the button shown, so the first comment can be written.
     */
    private void load(String idnotizia) {

        other.showErrorLayout(cardView, textError, "", false);

        Map<String, String> values = new HashMap<>();
        values.put("index", "0");
        values.put("ni", idnotizia);

        String commentiResult = serviceJsoup.postContentPlus(this.mContext, this.mContext.getString(R.string.app_getCommenti), values,"");
        switch (commentiResult) {
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound":
                btn_add_comment.hide();
                other.showErrorLayout(cardView, textError, getString(R.string.error_load_commenti), true);
                break;
            default:
                Type type = new TypeToken<List<dataCommenti>>(){}.getType();
                List<dataCommenti> tempcommenti = new Gson().fromJson(commentiResult, type);
                if (tempcommenti != null) {
                    if (tempcommenti.size() > 0) {
                        // Rows are appended to the list the adapter already holds, which
                        // refreshAdapter has just emptied, so this shows exactly the first page.
                        this.commenti.addAll(tempcommenti);
                        adapter.notifyDataChanged();
                    } else {
                        other.showErrorLayout(cardView, textError, getString(R.string.no_comments_toshow), true);
                    }
                } else {
                    btn_add_comment.hide();
                    other.showErrorLayout(cardView, textError, getString(R.string.error_load_commenti), true);
                    btn_add_comment.hide();
                }
                break;
        }
    }

    /**
     * Fetches the next page, with indexPage, the number of rows already loaded, sent as "index". A
     * placeholder row is shown while the request runs. A non-empty page replaces the placeholder
     * with the new rows, while an empty page, a null result or a failure marker removes it and
     * turns paging off.
     */
    private void loadMore(int indexPage, String nid) {

        // The placeholder must stay the last element, because every branch below removes index
        // size() - 1 and takes it to be this row.
        this.commenti.add(new dataCommenti("load"));
        // Only the inserted row is announced, so the loading row appears without redrawing the
        // rows above it.
        adapter.notifyItemInserted(this.commenti.size() - 1);

        Map<String, String> values = new HashMap<>();
        // With 10 rows loaded, indexPage is 10 and the placeholder sits at index 10 until it is
        // removed below.
        values.put("index", String.valueOf(indexPage));
        values.put("ni", nid);

        String commentiResult = serviceJsoup.postContentPlus(this.mContext, this.mContext.getString(R.string.app_getCommenti), values,"");
        switch (commentiResult) {
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound":
                // a failed page takes the loading row away and stops paging, as the news archive does
                this.commenti.remove(this.commenti.size() - 1);
                adapter.setMoreDataAvailable(false);
                adapter.notifyDataChanged();
                break;
            default:
                Type type = new TypeToken<List<dataCommenti>>(){}.getType();
                List<dataCommenti> tempcommenti = new Gson().fromJson(commentiResult, type);
                if (tempcommenti != null) {
                    if (tempcommenti.size() > 0) {
                        this.commenti.remove(this.commenti.size() - 1);
                        // The new rows go after the last real row, in the order the reply lists
                        // them.
                        this.commenti.addAll(tempcommenti);
                    } else {
                        this.commenti.remove(this.commenti.size() - 1);
                        adapter.setMoreDataAvailable(false);
                    }
                    adapter.notifyDataChanged();
                } else {
                    // a reply with no page in it ends the paging as an empty page does
                    this.commenti.remove(this.commenti.size() - 1);
                    adapter.setMoreDataAvailable(false);
                    adapter.notifyDataChanged();
                }
                break;
        }
    }

    /**
     * Builds the emoji popup on the root layout and binds it to the text field. The listeners keep
     * emojiBtn in step: it shows the keyboard icon while the popup is open and the smile icon once
     * the popup is dismissed or the keyboard opens or closes. Opening the keyboard also dismisses
     * the popup, so the two never show together.
     */
    private void setUpEmojiPopup() {
        emojiPopup = EmojiPopup.Builder.fromRootView(mainCoordinator)
                .setOnEmojiBackspaceClickListener(v -> {    })
                .setOnEmojiClickListener((imageView, emoji) -> {    })
                .setOnEmojiPopupShownListener(() -> emojiBtn.setImageResource(R.drawable.ic_keyboard_48dp))
                .setOnSoftKeyboardOpenListener(keyBoardHeight -> {
                        emojiPopup.dismiss();
                        emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
                })
                .setOnEmojiPopupDismissListener(() -> {
                    emojiPopup.dismiss();
                    emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
                })
                .setOnSoftKeyboardCloseListener(() -> {
                    emojiPopup.dismiss();
                    emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
                })
                .build(mEditEmojicon);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the help menu and makes its help, search and share items visible.
        this.getMenuInflater().inflate( R.menu.menu_help, menu);
        menu.findItem(R.id.help).setVisible(true);
        menu.findItem(R.id.search).setVisible(true);
        menu.findItem(R.id.shareMain).setVisible(true);

        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item opens a link or a screen through the link helper. shareMain shares nlink, the
        // link of the item being viewed. The mef_faq and mef_assistenza items open the same
        // mef_help page.
        int itemId = item.getItemId();
        if (itemId == R.id.search) {
            link.archivioNotizieSearch(mActivity, mContext);
        } else if (itemId == R.id.website) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_home), false);
        } else if (itemId == R.id.faq) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_faq), false);
        } else if (itemId == R.id.policy) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_privacy), false);
        } else if (itemId == R.id.contact) {
            link.openFeedback(mActivity, mContext);
        } else if (itemId == R.id.recensione) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_review), false);
        } else if (itemId == R.id.share) {
            link.openShare(mContext);
        } else if (itemId == R.id.shareMain) {
            link.openShareMain(mContext, nlink);
        } else if (itemId == R.id.mef_faq) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (itemId == R.id.mef_assistenza) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (itemId == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity, mContext);
        } else if (itemId == R.id.action_applications) {
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
        }
        // true is returned for every item, matched or not, so no selection is passed on to the
        // superclass.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is removed whenever the activity leaves the foreground, so quote and delete
        // broadcasts are acted on only while it is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Being offline on any resume, including the first, opens the error page through
        // main.callErrorPage and leaves the receiver unregistered.
        if (!main.checkConnettivity(this.mContext)) {
            main.callErrorPage(mContext, activityNotiziaCommenti.this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        }
        else{
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("activityCommenty"));

            // A new serviceInterstitial is made on each resume and asked to create an ad only when
            // getAd returns null.
            serviceInterstitial interstitialAd = new serviceInterstitial(mContext);
            if (interstitialAd.getAd() == null) {
                interstitialAd.createAd();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered here as well as in onPause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }
    @Override
    public void onBackPressed() {
        // Back uses the default behaviour, which the title tap in onCreate also triggers.
        super.onBackPressed();
    }

}
