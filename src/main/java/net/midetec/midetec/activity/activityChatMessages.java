/*
 * A chat screen between the logged-in user and one friend: it loads the conversation from the
 * server into a RecyclerView and sends text, camera photos, gallery images and documents, adding
 * each message to the list only once the server confirms it. The user's identity comes from the
 * "Login" preferences and the friend's from the launching intent's extras. Every request goes
 * through serviceJsoup.postContentPlus, whose string result is either a failure word such as
 * "IOException" or JSON that Gson parses. Picked files are first copied into the app's external
 * folder and checked with isInFolder, then uploaded and deleted. Two local broadcast receivers,
 * registered in onResume and removed in onPause, feed incoming messages and delete requests into
 * the same messages list.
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
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;
import lolodev.permissionswrapper.wrapper.PermissionWrapper;

import net.midetec.midetec.R;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.adapter.adapterMessages;
import net.midetec.midetec.application.applicationMidetec;
import net.midetec.midetec.data.dataId;
import net.midetec.midetec.data.dataMessages;
import net.midetec.midetec.data.dataResult;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceFilePick;
import net.midetec.midetec.service.serviceFirebase;
import net.midetec.midetec.service.serviceImageUtils;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceLoad;
import net.midetec.midetec.service.serviceReward;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * All screen state lives in the fields below, and onCreate sets them up. Receivers, click handlers
 * and async callbacks read them later. The receivers are registered only in onResume, which runs
 * after onCreate, so they never see unset views.
 */
public class activityChatMessages extends AppCompatActivity {

    /**
     * The application object, cast from getApplicationContext. onResume sets it to track this
     * screen as the current activity, and clearReferences resets that.
     */
    protected applicationMidetec mMyApp;

    /**
     * mActivity and mContext both refer to this activity. The dialog code later casts mContext
     * back to Activity to call isFinishing.
     */
    Activity mActivity = this;
    Context mContext = this;

    private serviceLoad serviceLoad;

    /**
     * attach and sendCommentImg are disabled together while a send is in flight. Both outcome
     * handlers of each send path enable them again.
     */
    private ImageView attach, sendCommentImg, emojiBtn;
    private EmojiEditText mEditEmojicon;
    private EmojiPopup emojiPopup;

    RelativeLayout mainCoordinator;

    private serviceReward rewardManager;

    /**
     * userId, codicefiscale and u_nickname come from the "Login" preferences. The friend_* values
     * come from intent extras. codicefiscale is only used as the folder name given to
     * main.createFolder.
     */
    private String userId, codicefiscale, friend_id, friend_status, friend_nickname, u_nickname;

    private CardView cardView;
    private TextView textError;

    RecyclerView messageList;
    private adapterMessages adapter;
    /**
     * The adapter receives this same list in onCreate, so code mutates it in place and then calls
     * notifyDataSetChanged rather than replacing it.
     */
    private List<dataMessages> messages;

    /**
     * Request codes that onActivityResult uses to tell the gallery, camera and document results
     * apart.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int RESULT_CAPTURE_IMAGE = 2;
    private static final int RESULT_LOAD_DOCUMENT = 3;

    /**
     * Handles "activityMessage" broadcasts, which onResume registers. A broadcast carrying a
     * "delete" message id asks this screen to delete that message at the given list position.
     */
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String delete = intent.getStringExtra("delete");
            // A missing "position" extra defaults to 0. A successful delete then removes the first
            // message in the list. The position must be a valid index into messages, or remove
            // throws.
            int position = intent.getIntExtra("position", 0);
            if (delete != null) {
                deleteMessage(delete, position);
            }

        }
    };

    /**
     * Handles "UpdateChatMessages" broadcasts that announce a newly received message. It appends
     * the message only when it belongs to this conversation.
     */
    private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both checks must pass: the sender is the open friend and the receiver is the
            // logged-in user. A broadcast for another chat is ignored. requireNonNull throws if
            // either id extra is missing.
            if (Objects.requireNonNull(intent.getStringExtra("m_sender_id")).equals(friend_id)) {
                if (Objects.requireNonNull(intent.getStringExtra("m_receiver_id")).equals(userId)) {
                    dataMessages element = new dataMessages();

                    element.m_id = intent.getStringExtra("m_id");
                    element.m_message_date = intent.getStringExtra("m_message_date");
                    element.m_message = intent.getStringExtra("m_message");
                    element.m_message_type_id = intent.getStringExtra("m_message_type_id");
                    element.m_receiver_id = intent.getStringExtra("m_receiver_id");
                    element.m_sender_id = intent.getStringExtra("m_sender_id");

                    // The message goes at the end, the list is refreshed, and the view jumps to
                    // the new last row. For example, with 7 messages it scrolls to position 7.
                    messages.add(element);
                    adapter.notifyDataSetChanged();
                    messageList.scrollToPosition(messages.size() - 1);

                    // Hides the error card, for instance a "no messages" notice shown when the
                    // conversation was empty.
                    other.showErrorLayout(cardView, textError, "", false);

                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_chat_messages);

        serviceBanner.getBannerAd(mActivity, mContext, false);

        mMyApp = (applicationMidetec) this.getApplicationContext();
        serviceLoad = new serviceLoad(mContext);

        // u_id and u_username default to an empty string, but u_nickname defaults to null. The
        // send paths pass that value as "unick".
        SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
        userId = prefs.getString("u_id", "");
        codicefiscale = prefs.getString("u_username", "");
        u_nickname = prefs.getString("u_nickname", null);

        mainCoordinator =  findViewById(R.id.mainCoordinator);
        serviceFirebase.refreshToken(mContext, mainCoordinator, false,true);

        // The friend is identified only through these extras. friend_status must be present,
        // because both the send and the attach handlers call equals on it.
        Intent intent = getIntent();
        friend_id = intent.getStringExtra("friend_userid");
        friend_nickname = intent.getStringExtra("friend_username");
        String friend_image = intent.getStringExtra("friend_image");
        String friend_ente = intent.getStringExtra("friend_ente");
        friend_status = intent.getStringExtra("friend_status");

        final Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));

        // getSupportActionBar is non-null here because setSupportActionBar was called just above.
        // The title shows the friend's nickname and the subtitle the value of "friend_ente".
        Objects.requireNonNull(getSupportActionBar()).setTitle(friend_nickname);
        getSupportActionBar().setSubtitle(friend_ente);

        // A null image extra leaves the toolbar without a navigation icon. The profile click
        // listener is still attached below.
        if (friend_image != null) {

            switch (friend_image) {
                // An empty image name falls back to the bundled account drawable, resized through
                // serviceImageUtils with 36 and 36 as its size arguments.
                case "":
                    Drawable drawableUserDefault = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_user_account_white, null);
                    Drawable resizedDrawableUserDefault =
                            serviceImageUtils.drawableFromDrawable(drawableUserDefault, 36, 36);
                    toolbar.setNavigationIcon(resizedDrawableUserDefault);
                    break;
                default:

                    String imagePath;

                    // A value that contains neither "facebook" nor "google" is treated as a file
                    // name. It is put into the app_getProfileImgThumbs pattern together with
                    // friend_id. Any other value is used as the full image address.
                    if (!friend_image.contains("facebook") && !friend_image.contains("google")) {
                        imagePath = String.format(mContext.getString(R.string.app_getProfileImgThumbs), friend_id, friend_image);
                    } else {
                        imagePath = friend_image;
                    }

                    // Glide caches both the original and the transformed image on disk, shows the
                    // default account icon while loading, and crops the result to a circle.
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.ic_user_account_white)
                            .fitCenter()
                            .circleCrop();

                    Glide.with(this)
                            .asBitmap()
                            .apply(options)
                            .load(imagePath)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onLoadCleared(final @Nullable Drawable placeholder) {
                                }

                                @Override
                                public void onResourceReady(final @NonNull Bitmap bitmap, final @Nullable Transition<? super Bitmap> transition) {
                                    // Converts 40 density-independent pixels to real pixels,
                                    // truncated to an int. For example, density 2.75 gives 110, so
                                    // the circular bitmap is scaled to 110 by 110 before it
                                    // becomes the navigation icon.
                                    int nh = (int) (Resources.getSystem().getDisplayMetrics().density * 40);
                                    int nw = (int) (Resources.getSystem().getDisplayMetrics().density * 40);
                                    Drawable d = new BitmapDrawable(Resources.getSystem(), Bitmap.createScaledBitmap(bitmap, nw, nh, true));
                                    toolbar.setNavigationIcon(d);
                                }
                            });
                    break;
            }

        }

        // Tapping the navigation icon, which shows the friend's picture, opens the friend's
        // profile.
        toolbar.setNavigationOnClickListener(
                view -> link.openProfile(mActivity, mContext, friend_id));

        cardView = findViewById(R.id.cardView);
        textError = findViewById(R.id.txtError);

        messageList = findViewById(R.id.messageList);
        messages = new ArrayList<>();
        // The adapter gets the activity, the context and the shared messages list. setHasFixedSize
        // tells the RecyclerView that adapter changes do not alter its own size.
        adapter = new adapterMessages(mActivity, mContext, messages);
        messageList.setHasFixedSize(true);
        messageList.setLayoutManager(new LinearLayoutManager(mContext));
        messageList.setAdapter(adapter);

        mEditEmojicon = findViewById(R.id.editEmojicon);

        setUpEmojiPopup();

        emojiBtn = findViewById(R.id.emojiBtn);
        // The button toggles the emoji popup and switches its icon to match: keyboard while the
        // popup is open, smile when it is closed. The popup's own listeners in setUpEmojiPopup
        // reset the icon too.
        emojiBtn.setOnClickListener(
                v -> {
                    if (!emojiPopup.isShowing()) {
                        emojiPopup.toggle();
                        emojiBtn.setImageResource(R.drawable.ic_keyboard_48dp);
                    } else {
                        emojiPopup.dismiss();
                        emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
                    }
                });

        sendCommentImg = findViewById(R.id.sendCommentImg);
        sendCommentImg.setOnClickListener(
                v -> {

                    // Sending works only while friend_status is exactly "1". Any other value shows
                    // a snackbar saying the two are no longer friends.
                    if (friend_status.equals("1")) {
                        sendMessage();
                    } else {
                        Snackbar.make(mainCoordinator, "Non puoi inviare messaggi a " + friend_nickname + " perchè non siete più amici", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }

                });

        attach = findViewById(R.id.attach);
        attach.setOnClickListener(
                v -> {

                    // Attaching uses the same "1" friendship check. The dialog offers camera,
                    // gallery, document and cancel options, and each option first dismisses the
                    // dialog.
                    if (friend_status.equals("1")) {
                        final Dialog dialog = new Dialog(mContext);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(true);
                        dialog.setContentView(R.layout.dialog_attach);

                        // On KitKat and later the dialog window background is made transparent, so
                        // only the layout's own background shows.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        }

                        ImageView camera_icon = dialog.findViewById(R.id.camera_icon);
                        camera_icon.setOnClickListener(v1 -> {

                            dialog.dismiss();

                            // The camera path asks for storage read and write plus camera
                            // permissions. Denial does nothing, and
                            // addPermissionsGoSettings(false) sends the user to no settings
                            // screen.
                            new PermissionWrapper.Builder(this)
                                    .addPermissions(
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
                                    .addPermissionsGoSettings(false)
                                    .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                                        @Override
                                        public void onGrant() {

                                            // PIC_NUM is passed unchanged as the
                                            // "android.intent.extras.CAMERA_FACING" extra.
                                            int PIC_NUM = 1;

                                            main.createFolder(mContext, codicefiscale);

                                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            intent.putExtra("android.intent.extras.CAMERA_FACING", PIC_NUM);
                                            // The photo goes to a fixed temp.jpg in the app's
                                            // external Pictures folder. onActivityResult reads
                                            // that same path back, so the two must stay in sync.
                                            File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/temp.jpg");
                                            // From Lollipop on, the output location is a
                                            // FileProvider content URI whose authority is the
                                            // package name plus ".provider". Older versions
                                            // instead attach a raw file URI as clip data.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                                                intent.putExtra(
                                                        MediaStore.EXTRA_OUTPUT,
                                                        FileProvider.getUriForFile(
                                                                getApplicationContext(),
                                                                getPackageName() + ".provider",
                                                                file)
                                                );
                                            } else {
                                                intent.setClipData(ClipData.newRawUri(null, Uri.fromFile(file)));
                                            }

                                            // Grants the camera app read and write access to the
                                            // output URI, so it can write the photo there.
                                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            // The result comes back to onActivityResult with
                                            // RESULT_CAPTURE_IMAGE.
                                            startActivityForResult(intent, RESULT_CAPTURE_IMAGE);
                                        }

                                        @Override
                                        public void onDenied(String permission) {
                                        }
                                    }).build().request();

                        });

                        ImageView image_icon = dialog.findViewById(R.id.image_icon);
                        image_icon.setOnClickListener(v1 -> {

                            dialog.dismiss();

                            new PermissionWrapper.Builder(this)
                                    .addPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
                                    .addPermissionsGoSettings(false)
                                    .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                                        @Override
                                        public void onGrant() {

                                            main.createFolder(mContext, codicefiscale);

                                            String[] mimeTypes = { "image/*" };

                                            StringBuilder mimeTypesStr = new StringBuilder();
                                            for(String mimeType : mimeTypes){
                                                mimeTypesStr.append(mimeType).append("|");
                                            }

                                            Intent intent = new Intent();
                                            intent.setType(mimeTypesStr.toString());
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                                            }
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            intent.setAction(Intent.ACTION_GET_CONTENT);

                                            // The picked image's URI comes back in
                                            // onActivityResult under RESULT_LOAD_IMAGE.
                                            startActivityForResult(intent, RESULT_LOAD_IMAGE);

                                        }

                                        @Override
                                        public void onDenied(String permission) {
                                        }
                                    }).build().request();

                        });

                        ImageView document_icon = dialog.findViewById(R.id.document_icon);
                        document_icon.setOnClickListener(v1 -> {

                            dialog.dismiss();

                            new PermissionWrapper.Builder(this)
                                    .addPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
                                    .addPermissionsGoSettings(false)
                                    .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                                        @Override
                                        public void onGrant() {

                                            main.createFolder(mContext, codicefiscale);

                                            // Accepted documents are PDF, Word, PowerPoint, Excel,
                                            // plain text and zip. The join loop turns them into
                                            // "application/pdf|application/msword|...|application/zip|",
                                            // with a trailing "|".
                                            String[] mimeTypes = {"application/pdf", "application/msword", "application/vnd.ms-powerpoint", "application/vnd.ms-excel", "text/plain", "application/zip"};

                                            StringBuilder mimeTypesStr = new StringBuilder();
                                            for(String mimeType : mimeTypes){
                                                mimeTypesStr.append(mimeType).append("|");
                                            }

                                            Intent intent = new Intent();
                                            intent.setType(mimeTypesStr.toString());
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                                            }

                                            intent.setAction(Intent.ACTION_GET_CONTENT);

                                            // The picked document's URI comes back in
                                            // onActivityResult under RESULT_LOAD_DOCUMENT.
                                            startActivityForResult(intent, RESULT_LOAD_DOCUMENT);

                                        }

                                        @Override
                                        public void onDenied(String permission) {
                                        }
                                    }).build().request();

                        });

                        Button btn_cancel = dialog.findViewById(R.id.btn_dialog);
                        btn_cancel.setOnClickListener(
                                v1 -> dialog.dismiss());

                        // The dialog is shown only while the activity is not finishing.
                        boolean activityRunning = !((Activity) mContext).isFinishing();
                        if (activityRunning) {
                            dialog.show();
                        }

                    } else {
                        Snackbar.make(mainCoordinator, "Non puoi inviare messaggi a " + friend_nickname + " perchè non siete più amici", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }

                });

        // The first load of the conversation starts once every view and the adapter exist, since
        // its callback fills the list and error card.
        getMessages();

    }

    /**
     * Handles three results. A picked document is copied to the Downloads folder and sent, a
     * picked image is copied to the Pictures folder and sent, and a camera photo is sent from
     * temp.jpg. Any failure in the copy paths ends with the same retry snackbar.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs only for a successful document pick that returned data. Cancelled picks fall
        // through without any message.
        if (requestCode == RESULT_LOAD_DOCUMENT && resultCode == RESULT_OK && null != data) {
            try {
                String file_name = "";

                Uri selectedFile = data.getData();

                String mimeType = null;
                // The content resolver's MIME type decides how the file name is found. A null type
                // means the resolver does not know the URI.
                if (selectedFile != null) {
                    ContentResolver cR = getContentResolver();
                    mimeType = cR.getType(selectedFile);
                }

                //null if the content resolver does not know the file
                if (mimeType == null) {
                    String path = serviceFilePick.getPath(this, selectedFile);
                    if (path != null) {
                        final File file = new File(path);
                        file_name = file.getName();
                    } else {
                        if (selectedFile != null) {
                            file_name = FilenameUtils.getName(selectedFile.toString());
                        }

                    }
                } else {
                    // For known URIs the name is the provider's DISPLAY_NAME. getColumnIndex gives
                    // -1 when that column is absent, and getString(-1) then throws into the outer
                    // catch.
                    Uri selectedFileContent = data.getData();

                    Cursor cursor = getContentResolver().query(selectedFileContent, null, null, null, null);
                    int nameIndex = cursor != null ? cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) : 0;

                    if (cursor != null) {
                        cursor.moveToFirst();
                    }

                    // FilenameUtils.getName keeps only the part after the last slash or backslash,
                    // so "../notes.txt" becomes "notes.txt". A null cursor leaves the name empty.
                    file_name = cursor != null ? FilenameUtils.getName(cursor.getString(nameIndex)) : "";
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                try {

                    // The copy target is the app's external Downloads folder plus the resolved
                    // name, with the folder string already ending in a separator.
                    String document_folder = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator;
                    File myFile = new File(document_folder + file_name);

                    // Rejects names that resolve outside that folder. An empty name also fails
                    // here, because the file then equals the folder itself. Either case shows the
                    // retry snackbar.
                    if (!isInFolder(myFile, document_folder)) {
                        Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    } else if (serviceFilePick.copyFileStream(mContext, myFile, selectedFile)) {
                        sendDocument(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)), file_name);
                    } else {

                        // If the copy fails, the target under Downloads is removed before the
                        // error snackbar is shown.
                        main.deleteFile(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + File.separator + file_name)));

                        Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    }

                } catch (Exception e) {
                    // Catches failures of the folder check, including its IOException, and of the
                    // copy.
                    Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }

            } catch (Exception e) {
                // Catches failures while resolving the file name, such as a bad cursor column.
                Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }
        }

        // The gallery branch resolves the name the same way as the document branch, but copies
        // into the app's external Pictures folder.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            try {
                String file_name = "";

                Uri selectedFile = data.getData();

                String mimeType = null;
                if (selectedFile != null) {
                    ContentResolver cR = getContentResolver();
                    mimeType = cR.getType(selectedFile);
                }

                //null if the content resolver does not know the file
                if (mimeType == null) {
                    String path = serviceFilePick.getPath(this, selectedFile);
                    if (path != null) {
                        final File file = new File(path);
                        file_name = file.getName();
                    } else {
                        if (selectedFile != null) {
                            file_name = FilenameUtils.getName(selectedFile.toString());
                        }

                    }
                } else {
                    Uri selectedFileContent = data.getData();

                    Cursor cursor = getContentResolver().query(selectedFileContent, null, null, null, null);
                    int nameIndex = cursor != null ? cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) : 0;

                    if (cursor != null) {
                        cursor.moveToFirst();
                    }

                    file_name = cursor != null ? FilenameUtils.getName(cursor.getString(nameIndex)) : "";
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                try {

                    // The gallery copy target is the Pictures folder plus the resolved name.
                    // isInFolder applies the same containment rule.
                    String document_folder = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator;
                    File myFile = new File(document_folder + file_name);

                    if (!isInFolder(myFile, document_folder)) {
                        Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    } else if (serviceFilePick.copyFileStream(mContext, myFile, selectedFile)) {
                        // sendImg receives the full path of the copied image, built as the
                        // Pictures directory with the file name as its last segment, which is
                        // where myFile was written.
                        sendImg(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES + File.separator + file_name)));
                    } else {

                        main.deleteFile(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES + File.separator + file_name)));

                        Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    }

                } catch (Exception e) {
                    Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }

            } catch (Exception e) {
                Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }
        }

        // A camera result is handled even without returned data, because on Lollipop and later the
        // photo is read from the fixed temp.jpg path.
        if (requestCode == RESULT_CAPTURE_IMAGE) {
            if (resultCode == RESULT_OK) {
                String imgPath = "";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imgPath = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/temp.jpg").toString();
                } else {
                    if (data != null) {
                        // Before Lollipop the photo path comes from the returned data URI through
                        // other.getRealPathFromUri. With no data, imgPath stays empty.
                        imgPath = other.getRealPathFromUri(this, data.getData());
                    }
                }

                sendImg(imgPath);

            } else {
                // A cancelled or failed capture deletes any temp.jpg left behind.
                main.deleteFile(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/temp.jpg");
            }
        }

    }

    /**
     * Checks that a file lies inside the folder after "..", "." and symbolic links are resolved.
     * The trailing separator makes a sibling such as ".../Download2/x" fail for folder
     * ".../Download". Path resolution can throw IOException, which the callers catch.
     */
    private static boolean isInFolder(File file, String folder) throws IOException {
        String base = new File(folder).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Fetches the conversation for uid and fid and appends it to messages. It never clears the
     * list first, so deleteChat clears it before calling here again.
     */
    private void getMessages() {

        // Hides any earlier error card before the request starts.
        other.showErrorLayout(cardView, textError, "", false);

        Map<String, String> params = new HashMap<>();
        params.put("uid", userId);
        params.put("fid", friend_id);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void v) {
                return serviceJsoup.postContentPlus(mContext, getString(R.string.app_getMessages), params, "");
            }

            @Override
            protected void onPostExecute(String resultContent) {
                // These words are failure results from postContentPlus, and each shows the
                // loading-error card. Any other text is treated as the JSON reply.
                switch (resultContent) {
                    case "SocketTimeoutException":
                    case "IOException":
                    case "Exception":
                    case "noResponse":
                    case "notFound":
                        other.showErrorLayout(cardView, textError, "Si è verificato un errore durante il caricamento della conversazione.", true);
                        break;
                    default:
                        Type listType = new TypeToken<List<dataMessages>>() {
                        }.getType();
                        List<dataMessages> listResult;
                        try {
                            // Invalid JSON becomes null and shows the same loading-error card.
                            // Gson can also return null for an empty body.
                            listResult = new Gson().fromJson(resultContent, listType);
                        } catch (JsonSyntaxException e) {
                            listResult = null;
                        }

                        if (listResult != null) {
                            // A non-empty list is added to the shared messages list. An empty list
                            // shows the "no messages" card instead.
                            if (listResult.size() > 0) {

                                messages.addAll(listResult);

                                adapter.notifyDataSetChanged();
                                final Handler handler = new Handler();
                                // Scrolling waits 500 ms after the data change before moving to
                                // the last row. With 12 loaded messages it scrolls to position 11.
                                handler.postDelayed(() -> messageList.scrollToPosition(messages.size() - 1), 500);

                            } else {
                                other.showErrorLayout(cardView, textError, "Non ci sono messaggi da visualizzare.", true);
                            }
                        } else {
                            other.showErrorLayout(cardView, textError, "Si è verificato un errore durante il caricamento della conversazione.", true);
                        }
                        break;
                }
            }
        }.execute();

    }

    /**
     * Sends the typed text. Empty input does nothing. The request work is posted to the message
     * list's queue and runs after this method returns.
     */
    private void sendMessage() {

        if (mEditEmojicon.getText() != null && mEditEmojicon.getText().length() > 0) {
            messageList.post(new Runnable() {
                // the text as sent: the reply comes later, and the field may hold more by then
                private final String message = StringEscapeUtils.escapeJava(mEditEmojicon.getText().toString());

                @Override
                public void run() {

                    // Disabling both buttons blocks a second send or attach until successResult or
                    // errorResult enables them again.
                    sendCommentImg.setEnabled(false);
                    attach.setEnabled(false);

                    // The timestamp is the local time minus one hour, formatted with an English
                    // locale. A clock reading of 14:05:09 is sent as 13:05:09. At 00:30 the date
                    // part also moves back one day, because Calendar.add carries into the date.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.HOUR, -1);

                    String currentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(calendar.getTime());

                    Map<String, String> params = new HashMap<>();
                    params.put("uid", userId);
                    params.put("unick", u_nickname);
                    params.put("fid", friend_id);
                    params.put("msg", message);
                    // The same timestamp is sent as "msgd" and reused for the local copy, so both
                    // carry the same time.
                    params.put("msgd", currentDateTime);

                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void v) {
                            return serviceJsoup.postContentPlus(mContext, getString(R.string.app_sendMessage), params, "");
                        }

                        @Override
                        protected void onPostExecute(String resultContent) {
                            // postContentPlus failure words, plus "unsuccessful", go to
                            // errorResult. Everything else is parsed as a JSON list of dataId.
                            switch (resultContent) {
                                case "SocketTimeoutException":
                                case "IOException":
                                case "Exception":
                                case "noResponse":
                                case "unsuccessful":
                                case "notFound":
                                    errorResult();
                                    break;
                                default:
                                    try {

                                        Type listType = new TypeToken<List<dataId>>() {
                                        }.getType();
                                        List<dataId> listResult = new Gson().fromJson(resultContent, listType);

                                        if (listResult != null) {

                                            if (listResult.size() > 0) {

                                                // Success needs a non-empty list whose first entry
                                                // has a non-empty id_result. That id becomes the
                                                // local message's id, which the delete broadcast
                                                // later sends back.
                                                if (!listResult.get(0).id_result.equals("")) {
                                                    successResult(listResult.get(0).id_result, currentDateTime);
                                                } else {
                                                    errorResult();
                                                }

                                            } else {
                                                errorResult();
                                            }
                                        } else {
                                            errorResult();
                                        }
                                    } catch (IllegalStateException ignored) {
                                        // Any parsing failure, including Gson's
                                        // IllegalStateException for a reply that is not a JSON
                                        // array, ends in errorResult.
                                        errorResult();
                                    } catch (Exception ignored) {
                                        errorResult();
                                    }
                                    break;
                            }
                        }
                    }.execute();
                }

                // Builds the local copy of the sent message with type "1" and the server id. The
                // user is the sender and the friend the receiver. It appends the message, scrolls
                // to it and hides any error card.
                private void successResult(String msgID, String currentDate) {

                    dataMessages element = new dataMessages();

                    element.m_id = msgID;
                    element.m_message_date = currentDate;
                    element.m_message = message;
                    element.m_message_type_id = "1";
                    element.m_receiver_id = friend_id;
                    element.m_sender_id = userId;

                    messages.add(element);
                    adapter.notifyDataSetChanged();
                    messageList.scrollToPosition(messages.size() - 1);

                    emojiPopup.dismiss();
                    emojiBtn.setImageResource(R.drawable.ic_smile_48dp);

                    other.hideSoftKeyboard(mEditEmojicon, mContext);
                    // The input is cleared only on success, so a failed send keeps the typed text
                    // for another try.
                    mEditEmojicon.setText(null);

                    attach.setEnabled(true);
                    sendCommentImg.setEnabled(true);

                    other.showErrorLayout(cardView, textError, "", false);
                }

                // Shows the retry snackbar, closes the emoji popup and the keyboard, and enables
                // both buttons again. The typed text stays in the field.
                private void errorResult() {
                    Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();

                    emojiPopup.dismiss();
                    emojiBtn.setImageResource(R.drawable.ic_smile_48dp);

                    other.hideSoftKeyboard(mEditEmojicon, mContext);

                    attach.setEnabled(true);
                    sendCommentImg.setEnabled(true);

                }
            });

        }

    }

    /**
     * Uploads the image file at myImg as a chat message. The local file is deleted when the reply
     * arrives, whatever the outcome.
     */
    private void sendImg(final String myImg) {

        // Sets the calling thread's StrictMode policy to allow every operation, so disk or network
        // work on that thread is no longer reported. The setting stays in force after this method
        // returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        sendCommentImg.setEnabled(false);
        attach.setEnabled(false);

        // The loading overlay stays up until successResult or errorResult hides it.
        serviceLoad.showLoading(mContext.getString(R.string.waiting), false);

        messageList.post(new Runnable() {
            @Override
            public void run() {

                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.HOUR, -1);
                String currentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(calendar.getTime());

                // The value from other.randomstring(0, 11) is sent as "mran" and reused for the
                // local message text.
                String filename = other.randomstring(0, 11);

                Map<String, String> params = new HashMap<>();
                params.put("uid", userId);
                params.put("unick", u_nickname);
                params.put("fid", friend_id);
                params.put("msgd", currentDateTime);
                params.put("mran", filename);

                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void v) {
                        // The last argument is the file path. The text sender passes an empty
                        // string there.
                        return serviceJsoup.postContentPlus(mContext, getString(R.string.app_sendMessage), params, myImg);
                    }

                    @Override
                    protected void onPostExecute(String resultContent) {
                        // The copied or captured file is deleted before the result is checked, so
                        // a failed upload needs a new pick or capture.
                        main.deleteFile(myImg);

                        switch (resultContent) {
                            case "SocketTimeoutException":
                            case "IOException":
                            case "Exception":
                            case "noResponse":
                            case "unsuccessful":
                            case "notFound":
                                errorResult();
                                break;
                            default:
                                try {

                                    Type listType = new TypeToken<List<dataId>>() {
                                    }.getType();
                                    List<dataId> listResult = new Gson().fromJson(resultContent, listType);

                                    if (listResult != null) {

                                        if (listResult.size() > 0) {

                                            // The same acceptance rule as text messages: a
                                            // non-empty first id_result means success. Each
                                            // failure branch also hides the loader through
                                            // errorResult.
                                            if (!listResult.get(0).id_result.equals("")) {
                                                successResult(listResult.get(0).id_result, currentDateTime, filename);
                                            } else {
                                                errorResult();
                                            }

                                        } else {
                                            errorResult();
                                        }
                                    } else {
                                        errorResult();
                                    }
                                } catch (Exception ignored) {
                                    errorResult();
                                }
                                break;
                        }
                    }
                }.execute();

            }

            // Hides the loader and appends an image message with type "2".
            private void successResult(String msgID, String currentDate, String fileName) {

                if (serviceLoad.isShowing()) {
                    serviceLoad.hideLoading();
                }

                dataMessages element = new dataMessages();

                element.m_id = msgID;
                element.m_message_date = currentDate;
                // The displayed message is the random value with "1.jpg" appended. A value abc
                // becomes "abc1.jpg".
                element.m_message = fileName + "1.jpg";
                element.m_message_type_id = "2";
                element.m_receiver_id = friend_id;
                element.m_sender_id = userId;

                messages.add(element);
                adapter.notifyDataSetChanged();
                messageList.scrollToPosition(messages.size() - 1);

                emojiPopup.dismiss();
                emojiBtn.setImageResource(R.drawable.ic_smile_48dp);

                other.hideSoftKeyboard(mEditEmojicon, mContext);
                mEditEmojicon.setText(null);

                attach.setEnabled(true);
                sendCommentImg.setEnabled(true);

                other.showErrorLayout(cardView, textError, "", false);
            }

            // Hides the loader if it is showing, shows the retry snackbar, and enables the buttons
            // again.
            private void errorResult() {
                if (serviceLoad.isShowing()) {
                    serviceLoad.hideLoading();
                }

                Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();

                emojiPopup.dismiss();
                emojiBtn.setImageResource(R.drawable.ic_smile_48dp);

                other.hideSoftKeyboard(mEditEmojicon, mContext);

                attach.setEnabled(true);
                sendCommentImg.setEnabled(true);
            }
        });
    }

    /**
     * Uploads the document copied into document_folder and adds it as a chat message under its
     * file name. The copy is deleted once the reply arrives.
     */
    private void sendDocument(final String document_folder, final String document_name) {

        sendCommentImg.setEnabled(false);
        attach.setEnabled(false);

        serviceLoad.showLoading(mContext.getString(R.string.waiting), false);

        messageList.post(new Runnable() {
            @Override
            public void run() {

                // Joins folder and name with a separator, giving the path onActivityResult copied
                // the file to.
                String document_path = document_folder + File.separator + document_name;
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.HOUR, -1);
                String currentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(calendar.getTime());

                Map<String, String> params = new HashMap<>();
                params.put("uid", userId);
                params.put("unick", u_nickname);
                params.put("fid", friend_id);
                params.put("msgd", currentDateTime);
                // The document's own name is sent as "fran". Images send a random value as "mran"
                // instead.
                params.put("fran", document_name);

                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void v) {
                        return serviceJsoup.postContentPlus(mContext, getString(R.string.app_sendMessage), params, document_path);
                    }

                    @Override
                    protected void onPostExecute(String resultContent) {
                        // The copy in the Downloads folder is removed before the reply is checked,
                        // whatever the outcome.
                        main.deleteFile(document_path);

                        switch (resultContent) {
                            case "SocketTimeoutException":
                            case "IOException":
                            case "Exception":
                            case "noResponse":
                            case "unsuccessful":
                            case "notFound":
                                errorResult();
                                break;
                            default:

                                Type listType = new TypeToken<List<dataId>>() {
                                }.getType();
                                List<dataId> listResult;
                                try {
                                    listResult = new Gson().fromJson(resultContent, listType);
                                } catch (JsonSyntaxException e) {
                                    listResult = null;
                                }

                                if (listResult != null) {

                                    if (listResult.size() > 0) {

                                        if (!listResult.get(0).id_result.equals("")) {
                                            // Only a non-empty id_result in the first entry counts
                                            // as success. Invalid JSON, an empty list or an empty
                                            // id all go to errorResult.
                                            successResult(listResult.get(0).id_result, currentDateTime, document_name);
                                        } else {
                                            errorResult();
                                        }

                                    } else {
                                        errorResult();
                                    }
                                } else {
                                    errorResult();
                                }
                                break;
                        }
                    }
                }.execute();

            }

            // Hides the loader and appends a document message with type "3", whose text is the
            // plain file name.
            private void successResult(String msgID, String currentDate, String fileName) {

                if (serviceLoad.isShowing()) {
                    serviceLoad.hideLoading();
                }

                dataMessages element = new dataMessages();

                element.m_id = msgID;
                element.m_message_date = currentDate;
                element.m_message = fileName;
                element.m_message_type_id = "3";
                element.m_receiver_id = friend_id;
                element.m_sender_id = userId;

                messages.add(element);
                adapter.notifyDataSetChanged();
                messageList.scrollToPosition(messages.size() - 1);

                emojiPopup.dismiss();
                emojiBtn.setImageResource(R.drawable.ic_smile_48dp);

                other.hideSoftKeyboard(mEditEmojicon, mContext);
                mEditEmojicon.setText(null);

                attach.setEnabled(true);
                sendCommentImg.setEnabled(true);

                other.showErrorLayout(cardView, textError, "", false);
            }

            // Same recovery as the image path: hide the loader, show the retry snackbar, and
            // enable the buttons again.
            private void errorResult() {
                if (serviceLoad.isShowing()) {
                    serviceLoad.hideLoading();
                }

                Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();

                emojiPopup.dismiss();
                emojiBtn.setImageResource(R.drawable.ic_smile_48dp);

                other.hideSoftKeyboard(mEditEmojicon, mContext);

                attach.setEnabled(true);
                sendCommentImg.setEnabled(true);
            }
        });
    }

    /**
     * Asks for confirmation, then deletes the whole conversation on the user's side only. With no
     * loaded messages it shows nothing.
     */
    private void deleteChat() {

        if (messages.size() > 0) {
            final Dialog dialog = new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The dialog cannot be dismissed by tapping outside, so the user must choose "No" or
            // "Si".
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_request);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            TextView title = dialog.findViewById(R.id.text_title);
            title.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            title.setText("Cancella Chat");

            TextView text = dialog.findViewById(R.id.text_dialog);
            text.setText(String.format("I messaggi saranno cancellati solo dalla tua chat. Eliminare i messaggi con %s?", friend_nickname));

            Button btn_cancel = dialog.findViewById(R.id.btn_dialog_no);
            btn_cancel.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
            btn_cancel.setText("No");
            btn_cancel.setOnClickListener(
                    v -> dialog.dismiss());

            Button btn_ok = dialog.findViewById(R.id.btn_dialog_ok);
            btn_ok.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
            btn_ok.setText("Si");
            btn_ok.setOnClickListener(
                    v -> {

                        dialog.dismiss();

                        Map<String, String> params = new HashMap<>();
                        params.put("from", userId);
                        params.put("to", friend_id);

                        // This request runs directly in the click handler on the calling thread,
                        // and the reply is parsed right after it returns.
                        String resultDeleteChat = serviceJsoup.postContentPlus(mContext, getString(R.string.app_deleteChat), params, "");
                        switch (resultDeleteChat) {
                            case "SocketTimeoutException":
                            case "IOException":
                            case "Exception":
                            case "noResponse":
                            case "notFound":
                                Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                        .setAction("Action", null).show();
                                break;
                            default:
                                Type listType = new TypeToken<List<dataResult>>() {
                                }.getType();
                                List<dataResult> listResult;
                                try {
                                    listResult = new Gson().fromJson(resultDeleteChat, listType);
                                } catch (JsonSyntaxException e) {
                                    listResult = null;
                                }

                                if (listResult != null) {
                                    if (listResult.size() > 0) {
                                        // Success depends on request_result in the first
                                        // dataResult. The list is then emptied and reloaded
                                        // through getMessages, which shows "no messages" when the
                                        // server returns an empty list.
                                        if (listResult.get(0).request_result) {
                                            Snackbar.make(mainCoordinator, "Messaggi cancellati correttamente", Snackbar.LENGTH_SHORT)
                                                    .setAction("Action", null).show();

                                            messages.clear();
                                            adapter.notifyDataSetChanged();

                                            getMessages();

                                        } else {
                                            Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                                    .setAction("Action", null).show();
                                        }
                                    } else {
                                        Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                                .setAction("Action", null).show();
                                    }
                                } else {
                                    Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                            .setAction("Action", null).show();
                                }
                                break;
                        }

                    });

            boolean activityRunning = !((Activity) mContext).isFinishing();
            if (activityRunning) {
                dialog.show();
            }

        }

    }

    /**
     * Deletes one message by server id for this user, as requested through the "activityMessage"
     * broadcast. The request runs on the thread that delivers the broadcast.
     */
    private void deleteMessage(String message_id, int position_id) {

        Map<String, String> params = new HashMap<>();
        params.put("uid", userId);
        params.put("mid", message_id);

        // The same failure words as the other requests lead to the retry snackbar.
        String resultDeleteChat = serviceJsoup.postContentPlus(mContext, getString(R.string.app_deleteMessage), params, "");
        switch (resultDeleteChat) {
            case "SocketTimeoutException":
            case "IOException":
            case "Exception":
            case "noResponse":
            case "notFound":
                Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
                break;
            default:
                Type listType = new TypeToken<List<dataResult>>() {
                }.getType();
                List<dataResult> listResult;
                try {
                    listResult = new Gson().fromJson(resultDeleteChat, listType);
                } catch (JsonSyntaxException e) {
                    listResult = null;
                }

                if (listResult != null) {
                    if (listResult.size() > 0) {
                        if (listResult.get(0).request_result) {
                            // On confirmation the entry at position_id is removed from the shared
                            // list. That index must still match the message the id refers to.
                            messages.remove(position_id);
                            adapter.notifyDataSetChanged();
                        } else {
                            Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();
                        }
                    } else {
                        Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    }
                } else {
                    Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }
                break;
        }
    }

    /**
     * Builds the emoji popup over mainCoordinator and bound to mEditEmojicon. This must run before
     * emojiBtn gets its listener, since the listeners call emojiPopup.
     */
    private void setUpEmojiPopup() {
        emojiPopup =
                EmojiPopup.Builder.fromRootView(mainCoordinator)
                        .setOnEmojiBackspaceClickListener(v -> {
                        })
                        .setOnEmojiClickListener((imageView, emoji) -> {
                        })
                        .setOnEmojiPopupShownListener(
                                () -> emojiBtn.setImageResource(R.drawable.ic_keyboard_48dp))
                        .setOnSoftKeyboardOpenListener(
                                keyBoardHeight -> {
                                    // Opening the soft keyboard, dismissing the popup or closing
                                    // the keyboard all reset the button to the smile icon. Showing
                                    // the popup switches it to the keyboard icon.
                                    emojiPopup.dismiss();
                                    emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
                                })
                        .setOnEmojiPopupDismissListener(
                                () -> {
                                    emojiPopup.dismiss();
                                    emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
                                })
                        .setOnSoftKeyboardCloseListener(
                                () -> {
                                    emojiPopup.dismiss();
                                    emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
                                })
                        .build(mEditEmojicon);
    }

    /**
     * The reward item shows only when rewardManager exists and isloadReward reports true.
     * rewardManager is created in onResume, so before that the item stays hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);

        MenuItem item_reward = menu.findItem(R.id.reward);
        item_reward.setVisible(false);
        if (rewardManager != null) {
            if (rewardManager.isloadReward()) {
                item_reward.setVisible(true);
            } else {
                item_reward.setVisible(false);
            }
        }

        MenuItem item_more = menu.findItem(R.id.dots);
        item_more.setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // After the reward is shown, invalidateOptionsMenu rebuilds the menu so the reward item's
        // visibility is checked again.
        if (id == R.id.reward) {
            rewardManager.showReward();
            invalidateOptionsMenu();
        } else if (id == R.id.openProfile) {
            link.openProfile(mActivity, mContext, friend_id);
        } else if (id == R.id.deleteChat) {
            deleteChat();
        }

        // Every item counts as handled, including ones with no matching branch.
        return true;
    }

    /**
     * Leaving the screen stops both broadcast receivers and releases the app's current-activity
     * slot if this screen holds it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
        clearReferences();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Offline, the error page opens and the rest is skipped: no receivers, no current-activity
        // update and no ad managers.
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {

            // New-message and delete broadcasts are handled only while the screen is resumed and
            // online. onPause removes both registrations.
            LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver, new IntentFilter("UpdateChatMessages"));

            // Marks this screen as the application's current activity. clearReferences resets that
            // on pause, destroy and back.
            mMyApp.setCurrentActivity(this);
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter("activityMessage"));

            // An interstitial ad and a reward manager are created on each resume, and each loads
            // its ad only if it has none yet.
            serviceInterstitial mInterstitialAdManager = new serviceInterstitial(mContext);
            if (mInterstitialAdManager.getAd() == null) {
                mInterstitialAdManager.createAd();
            }

            rewardManager = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null) {
                rewardManager.createReward();
            }
        }
    }

    /**
     * Also unregisters the delete receiver and releases the current-activity slot on destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        clearReferences();
    }

    /**
     * Back navigation releases the current-activity slot right after the default handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        clearReferences();
    }

    /**
     * Clears the application's current activity only when it is this screen. This way a screen
     * that took over the slot is left alone.
     */
    private void clearReferences() {
        Activity currActivity = mMyApp.getCurrentActivity();
        if (equals(currActivity)) {
            mMyApp.setCurrentActivity(null);
        }
    }

}
