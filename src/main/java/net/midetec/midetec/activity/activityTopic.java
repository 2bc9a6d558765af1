/*
 * Shows a single topic whose text, author, date, category and image arrive as intent extras, and a
 * paged list of its comments fetched from the server. Logged-in users who are not banned can post
 * a text, image or document comment, or quote or delete a comment through local broadcasts from
 * the list. onCreate wires the views, then refreshAdapter builds a fresh list and adapter and
 * calls load for the first page. Scrolling calls loadMore, and picker and camera results come back
 * through onActivityResult into sendCommentImg or sendCommentDoc. Every successful post or delete
 * resets the comment form and calls refreshAdapter again, so the list always restarts from the
 * server's first page.
 */
package net.midetec.midetec.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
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
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener;
import com.vanniktech.emoji.listeners.OnEmojiClickListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener;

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
import net.midetec.midetec.service.serviceReward;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Activity for one topic; every network call here returns its response as a String, and the switch
 * statements treat a fixed set of marker strings as failures and anything else as JSON.
 */
public class activityTopic extends AppCompatActivity {

    /**
     * Both fields hold this same object under two types, for helpers that take an Activity and a
     * Context separately.
     */
    Activity mActivity=this;
    Context mContext=this;

    /**
     * Filled from the stored u_username and passed to main.createFolder before each attachment
     * picker opens.
     */
    private String codicefiscale;

    /**
     * Request codes for startActivityForResult; onActivityResult picks its branch by comparing
     * against them.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int RESULT_CAPTURE_IMAGE = 2;
    private static final int RESULT_LOAD_DOCUMENT = 3;

    /**
     * Tracks whether the topic text is expanded; the header click listener flips it along with the
     * maximum line count and the arrow icon.
     */
    boolean openVisible = false;

    /**
     * Topic id from the t_id extra; load, loadMore and every send method put it in the request
     * under the key ti.
     */
    private String t_id;
    private String nickname;
    private String userId;
    /**
     * All three come from the Login preferences and default to 0 when absent; isBanned equal to 1
     * blocks both the add button and quoting.
     */
    private int isBanned, adPayed, adPrice;

    private RecyclerView commentsList;
    private CardView cardView;
    private TextView textError;
    private FloatingActionButton btn_add_comment;
    private SwipeRefreshLayout swipe_refresh;

    /**
     * Backing list shared with the adapter; refreshAdapter replaces both, and load and loadMore
     * append to it in place before notifying the adapter.
     */
    private List<dataCommenti> commenti;
    private adapterCommenti adapter;

    private RelativeLayout mainCoordinator;
    private CardView firstcommentFormContainer;
    private RelativeLayout adLayout;
    private ImageView emojiBtn, sendCommentImg;
    private EmojiEditText mEditEmojicon;
    private EmojiPopup emojiPopup;

    /**
     * Created anew in every online onResume; the options menu reads it to decide whether the
     * reward item is shown.
     */
    private serviceReward rewardManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The banner request is made right after setContentView, so the layout is already inflated
        // when serviceBanner looks for its container.
        setContentView(R.layout.act_topic);

        serviceBanner.getBannerAd(mActivity, mContext, false);

        Intent i = getIntent();
        String userId = i.getStringExtra("t_userId");
        String userName = i.getStringExtra("t_userName");
        String catColor = i.getStringExtra("t_categoryColor");
        String topicIco = i.getStringExtra("t_image");
        String topicText = i.getStringExtra("t_testo");
        String topicDate = i.getStringExtra("t_data");
        String categoryName = i.getStringExtra("t_categoryName");
        t_id = i.getStringExtra("t_id");
        String t_catId = i.getStringExtra("t_categoryId");

        //GET US ID
        SharedPreferences userPref = getSharedPreferences("Login", MODE_PRIVATE);
        // A null nickname is what the add-comment button and the quote broadcast treat as not
        // logged in.
        nickname = userPref.getString("u_nickname", null);
        this.userId = userPref.getString("u_id", "");
        isBanned = userPref.getInt("u_isBanned", 0);

        codicefiscale = userPref.getString("u_username", "");

        //user ad
        adPayed=userPref.getInt("u_adpayed", 0);
        adPrice=userPref.getInt("u_adprice", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // get the current Actionbar from an AppCompatActivity
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar is not null here because setSupportActionBar was called with the
        // toolbar on the line above.
        ab.setTitle("Topic");
        // set an OnClickListener for the back button
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back arrow opens the main screen through link.openMain instead of
                // just finishing this activity.
                link.openMain(mContext,false);
            }});

        RelativeLayout thumb = findViewById(R.id.thumb);
        ImageView topicThumb = findViewById(R.id.image);
        // Only an empty string hides the thumbnail block; when the t_image extra is missing
        // altogether, the block stays visible with no image and no click listener.
        if(topicIco!=null){
            if(!topicIco.equals("")) {
                // Glide caches both the original and the resized image on disk and shows the
                // placeholder drawable until the download finishes.
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.placeholder_image);
                Glide.with(mContext)
                        .load(topicIco)
                        .dontAnimate()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(options)
                        .into(topicThumb);

                thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the thumbnail opens the same image URL at full size.
                        link.openPicture(mActivity,mContext, topicIco);
                    }
                });
            }else{
                thumb.setVisibility(View.GONE);
            }
        }

        final EmojiTextView testo=findViewById(R.id.testo);
        testo.setText(topicText);

        // The topic text starts collapsed to two lines; the header listener below switches between
        // 2 and 10000 lines, and 10000 serves as a limit that is never reached.
        testo.setMaxLines(2);

        final ImageView imageComments=findViewById(R.id.imageComments);
        // The dp values become pixels for this screen: at a density of 2.0, 12dp gives 24px high
        // and 48dp gives 96px wide, and the cast drops any fraction.
        int heightICON = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        int widthICON = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        imageComments.setLayoutParams(new LinearLayout.LayoutParams(widthICON, heightICON));
        imageComments.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_expand_more, null));

        LinearLayout lyt_parent = findViewById(R.id.lyt_parent);
        lyt_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click flips openVisible, so the text alternates between two lines with the
                // expand-more arrow and full length with the expand-less arrow.
                if (openVisible) {
                    testo.setMaxLines(2);
                    imageComments.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_expand_more, null));
                    openVisible = false;
                } else {
                    testo.setMaxLines(10000);
                    imageComments.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_expand_less, null));
                    openVisible = true;
                }
            }
        });

        TextView commentsLabel=findViewById(R.id.comments);
        // The comments counter label is hidden on this screen.
        commentsLabel.setVisibility(View.GONE);

        TextView userNameTV=findViewById(R.id.username);
        userNameTV.setText(userName);
        userNameTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener captures the local author id from the intent, not the logged-in
                // user's id, so the profile shown is the topic author's.
                link.openProfile(mActivity,mContext, userId);
            }
        });

        TextView datona=findViewById(R.id.datona);
        datona.setText(topicDate);

        TextView category_name=findViewById(R.id.category_name);
        category_name.setText(categoryName);
        category_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the topic list filtered to this category, passing the category id and name
                // from the extras.
                link.openTopicsInCategory(mActivity,mContext, t_catId, categoryName);
            }
        });

        if (catColor != null && !catColor.equals("")) {
            // The extra holds hex digits without the leading '#', which is added here, so a value
            // of FF5722 becomes #FF5722 before parsing.
            category_name.setBackgroundColor(Color.parseColor("#" + catColor));
        }

        //ADAPTER COMMENTI
        commentsList = findViewById(R.id.recyclerView);
        cardView = findViewById(R.id.cardView);
        textError = findViewById(R.id.txtError);

        swipe_refresh = findViewById(R.id.swipe_refresh_layout_comments);
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Pull-to-refresh rebuilds the list from scratch; refreshAdapter also clears the
                // spinner when it finishes.
                refreshAdapter();
            }
        });

        mainCoordinator=findViewById(R.id.mainCoordinator);

        // The comment form, the ad area and the emoji controls must be found before
        // setUpEmojiPopup runs, because the popup builder needs mainCoordinator and mEditEmojicon
        // and its listeners use emojiBtn.
        firstcommentFormContainer = findViewById(R.id.firstcommentFormContainer);
        adLayout = findViewById(R.id.adLayout);
        emojiBtn=findViewById(R.id.emojiBtn);
        mEditEmojicon=findViewById(R.id.editEmojicon);

        setUpEmojiPopup();

        sendCommentImg=findViewById(R.id.sendCommentImg);
        // This ImageView field has the same name as the sendCommentImg method; Java keeps fields
        // and methods in separate namespaces, so both names resolve.
        sendCommentImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendComment();
            }
        });

        emojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles between the emoji popup and the keyboard, and its icon shows
                // the mode that one more tap would switch to.
                if (!emojiPopup.isShowing()) {
                    emojiPopup.toggle();
                    emojiBtn.setImageResource(R.drawable.ic_keyboard_48dp);
                } else {
                    emojiPopup.dismiss();
                    emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
                }
            }
        });

        ImageView attach=findViewById(R.id.attach);
        attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //init a normal Dialog
                final Dialog dialog = new Dialog(mContext);
                //no header
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                //setting custom layout to dialog
                dialog.setContentView(R.layout.dialog_attach);
                // The attachment dialog offers camera, gallery and document options, each of which
                // requests permissions before launching its picker.
                dialog.setCancelable(true);

                // A transparent window background leaves only the custom layout's own drawing
                // visible.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // set the color to fully transparent
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }

                ImageView camera=dialog.findViewById(R.id.camera_icon);
                camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is closed before the permission request so that the system
                        // permission prompt is not shown over it.
                        dialog.dismiss();
                        // request all required permissions
                        PermissionWrapper permissionWrapper = new PermissionWrapper.Builder(activityTopic.this)
                                .addPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
                                .addPermissionsGoSettings(false)
                                .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() { // add your callback
                                    @Override
                                    public void onGrant() {
                                        // On grant, the folder helper runs with the stored
                                        // username, and then the capture intent is built.
                                        main.createFolder(mContext, codicefiscale);

                                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        //0 for back-facing and 1 for front-facing camera
                                        cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);

                                        File photo;
                                        // The camera always writes to the fixed name temp.jpg in
                                        // the app's external Pictures directory, so each capture
                                        // overwrites the previous one until it is uploaded or
                                        // deleted.
                                        photo = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), "temp.jpg");

                                        // From Lollipop on, the file is shared as a content Uri
                                        // from FileProvider, and the authority packageName +
                                        // .provider must match a provider declared in the
                                        // manifest; older versions pass a plain file Uri as
                                        // ClipData.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            Uri imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", photo);
                                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                        } else {
                                            cameraIntent.setClipData(ClipData.newRawUri(null, Uri.fromFile(photo)));
                                        }

                                        // The flags let the camera app read and write the Uri of
                                        // the target file.
                                        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivityForResult(cameraIntent, RESULT_CAPTURE_IMAGE);
                                    }

                                    // A denied permission does nothing: no message is shown and no
                                    // picker opens.
                                    @Override
                                    public void onDenied(String permission) {
                                    }
                                })
                                .build();
                        // launch the request
                        permissionWrapper.request();
                    }
                });

                ImageView picture=dialog.findViewById(R.id.image_icon);
                picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        // request all required permissions
                        PermissionWrapper permissionWrapper = new PermissionWrapper.Builder(activityTopic.this)
                                .addPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
                                .addPermissionsGoSettings(false)
                                .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() { // add your callback
                                    @Override
                                    public void onGrant() {
                                        main.createFolder(mContext, codicefiscale);

                                        String[] mimeTypes = new String[]{
                                                "image/*"
                                        };
                                        StringBuilder mimeTypesStr = new StringBuilder();
                                        for (String mimeType : mimeTypes) {
                                            mimeTypesStr.append(mimeType).append("|");
                                        }

                                        Intent i = new Intent();
                                        i.setType(mimeTypesStr.toString());
                                        // From KitKat on, EXTRA_MIME_TYPES carries the real list
                                        // of types, alongside the joined string set as the intent
                                        // type.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                                        }
                                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        i.setAction(Intent.ACTION_GET_CONTENT);

                                        startActivityForResult(i, RESULT_LOAD_IMAGE);
                                    }

                                    @Override
                                    public void onDenied(String permission) {
                                    }
                                })
                                .build();
                        // launch the request
                        permissionWrapper.request();
                    }
                });

                ImageView document=dialog.findViewById(R.id.document_icon);
                document.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        // request all required permissions
                        PermissionWrapper permissionWrapper = new PermissionWrapper.Builder(activityTopic.this)
                                .addPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
                                .addPermissionsGoSettings(false)
                                .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() { // add your callback
                                    @Override
                                    public void onGrant() {
                                        main.createFolder(mContext, codicefiscale);

                                        // The six accepted document types are joined the same way
                                        // as the image types, giving
                                        // application/pdf|application/msword|...|application/zip|
                                        // as the intent type.
                                        String[] mimeTypes =
                                                {"application/pdf",
                                                        "application/msword",
                                                        "application/vnd.ms-powerpoint",
                                                        "application/vnd.ms-excel",
                                                        "text/plain",
                                                        "application/zip"};

                                        StringBuilder mimeTypesStr = new StringBuilder();
                                        for (String mimeType : mimeTypes) {
                                            mimeTypesStr.append(mimeType).append("|");
                                        }

                                        Intent i = new Intent();
                                        i.setType(mimeTypesStr.toString());
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                                        }
                                        i.setAction(Intent.ACTION_GET_CONTENT);
                                        // The result comes back in onActivityResult under
                                        // RESULT_LOAD_DOCUMENT, where the file is copied and
                                        // uploaded.
                                        startActivityForResult(i, RESULT_LOAD_DOCUMENT);
                                    }

                                    @Override
                                    public void onDenied(String permission) {
                                    }
                                })
                                .build();
                        // launch the request
                        permissionWrapper.request();
                    }
                });

                Button btn_dialog = dialog.findViewById(R.id.btn_dialog);
                btn_dialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // A dialog shown while the activity is finishing has no valid window to attach to,
                // so showing is skipped then.
                if (!mActivity.isFinishing()) {
                    dialog.show();
                }
            }
        });

        //ADD COMMENT
        btn_add_comment=findViewById(R.id.btn_add_comment);
        btn_add_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: not logged in shows a login dialog, banned shows a ban
                // dialog, and only otherwise does the form open in place of the floating button.
                if(nickname==null) {
                    serviceDialog.showDialog(mContext, getString(R.string.login_request), String.format(getString(R.string.login_request_error), "scrivere commenti"), 0, 0);
                }else{
                    if(isBanned==1){
                        serviceDialog.showDialog(mContext, getString(R.string.banned_title), getString(R.string.banned_commenti), 0, 0);
                    }else{
                        btn_add_comment.hide();
                        firstcommentFormContainer.setVisibility(View.VISIBLE);
                        // The ad area becomes INVISIBLE, keeping its space, only when adPayed is
                        // not 1 and adPrice is neither 1 nor 3; for example adPayed 0 with adPrice
                        // 2 gives INVISIBLE, while adPrice 3 gives GONE.
                        if(adPayed!=1 && adPrice!=1 && adPrice!=3){
                            adLayout.setVisibility(View.INVISIBLE);
                        }else{
                            adLayout.setVisibility(View.GONE);
                        }

                        // The cursor goes to the end of any text already typed, and the emoji
                        // popup is closed so the form opens in keyboard mode.
                        mEditEmojicon.setSelection(mEditEmojicon.getText().length());
                        emojiPopup.dismiss();
                        emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
                    }
                }
            }
        });

        refreshAdapter();
    }

    /**
     * Resets the form to its closed state and clears any error, then either shows the offline
     * message or builds a new list and adapter and loads the first page; earlier comments are
     * dropped rather than merged.
     */
    private void refreshAdapter() {
        btn_add_comment.show();
        firstcommentFormContainer.setVisibility(View.INVISIBLE);
        other.showErrorLayout(cardView, textError, "", false);
        if (!main.checkConnettivity(mContext)) {

            // When offline, no new adapter is made, so the RecyclerView keeps whatever adapter an
            // earlier call set.
            other.showErrorLayout(cardView, textError, getString(R.string.offline_title)+ "\n" + String.format(getString(R.string.offline_show), "i Commenti"), true);
        }else{
            commenti = new ArrayList<>();
            adapter = new adapterCommenti(mActivity, mContext, commenti, "topic");
            //ON CLICK INTERFACE
            adapter.setLoadMoreListener(new adapterCommenti.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // Posting to the RecyclerView runs loadMore after the current layout pass; the
                    // index read at that moment is the number of comments held before loadMore
                    // adds its loading row, so with 20 comments loaded the next request asks for
                    // index 20.
                    commentsList.post(new Runnable() {
                        @Override
                        public void run() {
                            int index = commenti.size();

                            loadMore(index,t_id);
                        }
                    });
                }
            });

            // setHasFixedSize tells the RecyclerView that adapter changes do not change its own
            // size, so it can skip some relayout.
            commentsList.setHasFixedSize(true);
            commentsList.setLayoutManager(new LinearLayoutManager(mContext));
            commentsList.setAdapter(adapter);
            // load returns only after its response has been handled, so the spinner cleared at the
            // end of this method is cleared after the first page is already in the list.
            load(t_id);
            btn_add_comment.show();
        }
        swipe_refresh.setRefreshing(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Document picks are handled only on RESULT_OK with a data intent; cancelling the picker
        // does nothing here.
        if (requestCode == RESULT_LOAD_DOCUMENT && resultCode == RESULT_OK && null != data) {

            try{
                Uri selectedDocument = data.getData();

                String docName="";
                // A content Uri whose resolver reports a MIME type gets its name from the
                // provider; without a type, the code tries serviceFilePick.getPath and, failing
                // that, the last segment of the Uri string.
                String mimeType = selectedDocument != null ? getContentResolver().getType(selectedDocument) : null;

                if (mimeType == null) {
                    String path = serviceFilePick.getPath(this, selectedDocument);

                    if (path == null) {
                        if(selectedDocument!=null) {
                            docName = FilenameUtils.getName(selectedDocument.toString());
                        }

                    } else{
                        File file = new File(path);
                        docName = file.getName();
                    }
                }else{
                    Uri returnUri = data.getData();
                    Cursor returnCursor = getContentResolver().query(returnUri, null, null, null, null);
                    /*
                     * Get the column indexes of the data in the Cursor,
                     * move to the first row in the Cursor and get the name.
                     */
                    int nameIndex = returnCursor != null ? returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) : 0;
                    if(returnCursor !=null)returnCursor.moveToFirst();
                    // Stripping directory parts from the display name keeps the copy inside the
                    // Downloads directory; a name of a/b.pdf becomes b.pdf.
                    if(returnCursor !=null)docName = FilenameUtils.getName(returnCursor.getString(nameIndex));
                    if(returnCursor !=null)returnCursor.close();
                }

                try{
                    // The chosen document is copied into the app's external Downloads directory
                    // under its resolved name, and the copy, not the original Uri, is what gets
                    // uploaded.
                    File document = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)), docName);
                    if(serviceFilePick.copyFileStream(mContext, document, selectedDocument )){
                        // The directory and the file name are passed separately; sendCommentDoc
                        // joins them into the upload path and deletes that copy afterwards.
                        sendCommentDoc(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)), docName);
                    }else{
                        main.deleteFile(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "" + File.separator + "" + docName )));

                        Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    }

                }catch (Exception e){
                    // Two catch layers show the same snackbar: the inner one covers copying and
                    // uploading, the outer one covers resolving the name.
                    Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }
            }catch (Exception e){
                Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }
        }

        // Gallery picks follow the same steps as documents but copy into the app's Pictures
        // directory and upload through sendCommentImg.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {

            try{
                Uri selectedImage = data.getData();

                String imageName="";
                String mimeType = selectedImage != null ? getContentResolver().getType(selectedImage) : null;

                if (mimeType == null) {
                    String path = serviceFilePick.getPath(this, selectedImage);

                    if (path == null) {
                        if(selectedImage!=null) {
                            imageName = FilenameUtils.getName(selectedImage.toString());
                        }

                    } else{
                        File file = new File(path);
                        imageName = file.getName();
                    }
                }else{
                    Uri returnUri = data.getData();
                    Cursor returnCursor = getContentResolver().query(returnUri, null, null, null, null);
                    /*
                     * Get the column indexes of the data in the Cursor,
                     * move to the first row in the Cursor and get the name.
                     */
                    int nameIndex = returnCursor != null ? returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) : 0;
                    if(returnCursor !=null)returnCursor.moveToFirst();
                    if(returnCursor !=null)imageName = FilenameUtils.getName(returnCursor.getString(nameIndex));
                    if(returnCursor !=null)returnCursor.close();
                }

                try{
                    // The picked image is copied under its resolved name, so choosing two images
                    // with the same name in a row overwrites the first copy.
                    File picture = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), imageName);
                    if(serviceFilePick.copyFileStream(mContext, picture, selectedImage )){
                        sendCommentImg(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "" + File.separator + "" + imageName )));
                    }else{
                        main.deleteFile(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "" + File.separator + "" + imageName )));

                        Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    }
                }catch (Exception e){
                    Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }
            }catch (Exception e){
                Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }

        }

        if (requestCode == RESULT_CAPTURE_IMAGE) {
            if (resultCode == RESULT_OK) {

                String picturePath = "";

                // From Lollipop on, the camera wrote into temp.jpg through EXTRA_OUTPUT, so the
                // path is known without reading data; before that, the path comes from the Uri
                // returned in data.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    File photo = new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), "temp.jpg");
                    picturePath = photo.toString();
                } else {
                    // On older versions with no returned data, picturePath stays empty and that
                    // empty path is still passed to sendCommentImg.
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        picturePath = other.getRealPathFromUri(this, selectedImage);
                    }
                }

                // On a successful capture, the photo is uploaded as an image comment.
                sendCommentImg(picturePath);
            }else{
                //delete tempimage
                main.deleteFile(new File(String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), "temp.jpg").toString());
            }
        }

    }

    //LOAD COMMENTS
    private void load(String topic_id) {
        // The first page is always requested with index 0; later pages come from loadMore with the
        // current list size.
        Map<String, String> params = new HashMap<>();
        params.put("index", "0");
        params.put("ti", topic_id);
        String data=serviceJsoup.postContentPlus(mContext, getString(R.string.app_getTopicCommenti), params, "");

        // Both failure groups behave the same way: the add button is hidden and the load-error
        // message is shown.
        switch (data) {
            case "noResponse":
            case "notFound":
                btn_add_comment.hide();
                other.showErrorLayout(cardView, textError, getString(R.string.error_load_commenti), true);
                break;
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
                btn_add_comment.hide();
                other.showErrorLayout(cardView, textError, getString(R.string.error_load_commenti), true);
                break;
            default:

                final Type commentiListType = new TypeToken<List<dataCommenti>>() {
                }.getType();
                // The response is parsed as a JSON array of comments into a list.
                List<dataCommenti> commentiData = new Gson().fromJson(data, commentiListType);
                if (commentiData != null) {
                    if (commentiData.size() > 0) {
                        commenti.addAll(commentiData);
                        adapter.notifyDataChanged();
                    } else {
                        // A valid but empty page shows the no-comments message and, unlike the
                        // failure cases, leaves the add button visible so a first comment can be
                        // written.
                        other.showErrorLayout(cardView, textError, getString(R.string.no_topiccomments_toshow), true);
                    }

                } else {
                    btn_add_comment.hide();
                    other.showErrorLayout(cardView, textError, getString(R.string.error_load_commenti), true);
                }

                break;
        }
    }

    /**
     * Appends the next page after the comments already shown, using a temporary loading row that
     * is removed before the new rows are added.
     */
    private void loadMore(int index, String topic_id) {

        //add loading view
        commenti.add(new dataCommenti("load"));
        adapter.notifyItemInserted(commenti.size() - 1);

        Map<String, String> params = new HashMap<>();
        params.put("index", String.valueOf(index));
        params.put("ti", topic_id);
        String data=serviceJsoup.postContentPlus(mContext, getString(R.string.app_getTopicCommenti), params, "");

        switch (data) {
            case "noResponse":
            case "notFound":
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
                data = "[]"; // A failed page ends paging like an empty one, so the load row goes.
            default:

                final Type commentiListType = new TypeToken<List<dataCommenti>>() {
                }.getType();
                List<dataCommenti> commentiData = new Gson().fromJson(data, commentiListType);
                if (commentiData != null && commentiData.size() > 0) {
                    // Removing the last element drops the loading row, which is still last because
                    // nothing else is appended between its insert and this point.
                    commenti.remove(commenti.size() - 1);
                    commenti.addAll(commentiData);
                } else {
                    commenti.remove(commenti.size() - 1);
                    // An empty or null page ends paging: the adapter stops asking for more.
                    adapter.setMoreDataAvailable(false);
                }
                // One full notify covers both the removed loading row and any rows added.
                adapter.notifyDataChanged();
                break;
        }
    }

    //SEND COMMENT
    private void sendComment() {
        // Sends the typed text as a comment; an empty field returns without a request or a
        // message, and a successful send resets the form and reloads the list.
        if (!main.checkConnettivity(mContext)) {
            serviceDialog.showDialog(mContext, getString(R.string.offline_title), String.format(getString(R.string.offline_show), "i Commenti"), 0, 0);
        } else {
            if (mEditEmojicon.getText() != null) {
                if (!mEditEmojicon.getText().toString().equals("")) {
                    // The send icon is disabled while the request runs and re-enabled afterwards
                    // whatever the outcome, so a second tap cannot start another send before this
                    // one has been handled.
                    sendCommentImg.setEnabled(false);

                    String text=other.toBase64(StringEscapeUtils.escapeJava(mEditEmojicon.getText().toString()));

                    Map<String, String> params = new HashMap<>();
                    params.put("id", userId);
                    params.put("ti", t_id);
                    // The co key is added only when the conversion returned a value.
                    if(text!=null){
                        params.put("co", text);
                    }
                    params.put("nn", nickname);
                    String data=serviceJsoup.postContentPlus(mContext, mContext.getString(R.string.app_sendTopicCommento), params, "");

                    switch (data) {
                        case "noResponse":
                        case "notFound":
                        case "IOException":
                        case "SocketTimeoutException":
                        case "Exception":
                            serviceDialog.showDialog(mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                            break;
                        default:
                            final Type commentoListType = new TypeToken<List<dataCommento>>() {}.getType();
                            // The server replies with a list of saved comments; a non-empty list
                            // counts as success, and an empty or null one shows the saving-error
                            // dialog.
                            List<dataCommento> commentoData = new Gson().fromJson(data, commentoListType);
                            if (commentoData != null) {
                                if (commentoData.size() > 0) {

                                    Snackbar.make(mainCoordinator, R.string.comment_saved, Snackbar.LENGTH_SHORT)
                                            .setAction("Action", null).show();

                                    // On success, the form closes, the ad area gets the same
                                    // visibility rule as when the form opens, the text and emoji
                                    // state are cleared, and the keyboard is hidden.
                                    firstcommentFormContainer.setVisibility(View.INVISIBLE);
                                    if(adPayed!=1 && adPrice!=1 && adPrice!=3){
                                        adLayout.setVisibility(View.INVISIBLE);
                                    }else{
                                        adLayout.setVisibility(View.GONE);
                                    }
                                    btn_add_comment.show();
                                    mEditEmojicon.setText(null);
                                    emojiPopup.dismiss();
                                    emojiBtn.setImageResource(R.drawable.ic_smile_48dp);

                                    other.hideSoftKeyboard(mEditEmojicon,mContext);

                                    // The list is rebuilt from the first page so the new comment
                                    // appears without being inserted locally.
                                    refreshAdapter();

                                } else {
                                    serviceDialog.showDialog(mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                                }
                            } else {
                                serviceDialog.showDialog(mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                            }
                            break;
                    }
                    sendCommentImg.setEnabled(true);
                }
            }
        }
    }

    /**
     * Uploads the file at imagePath as an image comment together with a random name sent under
     * mran; the capture and gallery branches of onActivityResult call it.
     */
    private void sendCommentImg(String imagePath) {
        // Replaces the calling thread's StrictMode policy with one that permits every operation,
        // so StrictMode raises nothing during the upload that follows.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if (!main.checkConnettivity(mContext)) {
            serviceDialog.showDialog(mContext, getString(R.string.offline_title), String.format(getString(R.string.offline_show), "i Commenti"), 0, 0);
        } else {
            sendCommentImg.setEnabled(false);
            // other.randomstring(0, 11) supplies the value sent under the key mran alongside the
            // image.
            String randomName=other.randomstring(0, 11);

            Map<String, String> params = new HashMap<>();
            params.put("id", userId);
            params.put("ti", t_id);
            params.put("mran", randomName);
            // Text comments pass an empty string as the fourth argument to postContentPlus, while
            // this call passes imagePath there.
            params.put("nn", nickname);
            // The file at imagePath is deleted right after this call returns, before the response
            // is checked.
            String data=serviceJsoup.postContentPlus(mContext, getString(R.string.app_sendTopicCommento), params, imagePath);

            //delete tempimage
            main.deleteFile(imagePath);

            // Handles the response the same way as sendComment: the failure markers or an empty or
            // null list show the error dialog, and a non-empty list resets the form and reloads.
            switch (data) {
                case "noResponse":
                case "notFound":
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                    serviceDialog.showDialog(mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                    break;
                default:
                    final Type commentoListType = new TypeToken<List<dataCommento>>() {}.getType();
                    List<dataCommento> commentoData = new Gson().fromJson(data, commentoListType);
                    if (commentoData != null) {
                        if (commentoData.size() > 0) {

                            Snackbar.make(mainCoordinator, R.string.comment_saved, Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();

                            firstcommentFormContainer.setVisibility(View.INVISIBLE);
                            if(adPayed!=1 && adPrice!=1 && adPrice!=3){
                                adLayout.setVisibility(View.INVISIBLE);
                            }else{
                                adLayout.setVisibility(View.GONE);
                            }
                            btn_add_comment.show();
                            mEditEmojicon.setText(null);
                            emojiPopup.dismiss();
                            emojiBtn.setImageResource(R.drawable.ic_smile_48dp);

                            other.hideSoftKeyboard(mEditEmojicon,mContext);

                            refreshAdapter();

                        } else {
                            serviceDialog.showDialog(mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                        }
                    } else {
                        serviceDialog.showDialog(mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                    }
                    break;
            }
            sendCommentImg.setEnabled(true);
        }
    }

    /**
     * Uploads the copied document and sends its name under fran, where images send a random name
     * instead, then handles the response like the other send methods.
     */
    private void sendCommentDoc(String path, String filename) {
        if (!main.checkConnettivity(mContext)) {
            serviceDialog.showDialog(mContext, getString(R.string.offline_title), String.format(getString(R.string.offline_show), "i Commenti"), 0, 0);
        } else {
            sendCommentImg.setEnabled(false);

            // The directory and the name are joined with the platform separator, for example
            // .../files/Download plus report.pdf gives .../files/Download/report.pdf.
            String uploadPath=path + "" + File.separator + "" + filename;
            Map<String, String> params = new HashMap<>();
            params.put("id", userId);
            params.put("ti", t_id);
            params.put("fran", filename);
            params.put("nn", nickname);
            // After this call returns, the copy at uploadPath is deleted whether the upload
            // succeeded or not.
            String data=serviceJsoup.postContentPlus(mContext, getString(R.string.app_sendTopicCommento), params, uploadPath);

            //delete temp file
            main.deleteFile(uploadPath);

            switch (data) {
                case "noResponse":
                case "notFound":
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                    serviceDialog.showDialog(mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                    break;
                default:
                    final Type commentoListType = new TypeToken<List<dataCommento>>() {}.getType();
                    List<dataCommento> commentoData = new Gson().fromJson(data, commentoListType);
                    if (commentoData != null) {
                        if (commentoData.size() > 0) {

                            Snackbar.make(mainCoordinator, R.string.comment_saved, Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();

                            firstcommentFormContainer.setVisibility(View.INVISIBLE);
                            if(adPayed!=1 && adPrice!=1 && adPrice!=3){
                                adLayout.setVisibility(View.INVISIBLE);
                            }else{
                                adLayout.setVisibility(View.GONE);
                            }
                            btn_add_comment.show();
                            mEditEmojicon.setText(null);
                            emojiPopup.dismiss();
                            emojiBtn.setImageResource(R.drawable.ic_smile_48dp);

                            other.hideSoftKeyboard(mEditEmojicon,mContext);

                            refreshAdapter();

                        } else {
                            serviceDialog.showDialog(mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                        }
                    } else {
                        serviceDialog.showDialog(mContext, getString(R.string.error), getString(R.string.comment_saving_error), 0, 0);
                    }
                    break;
            }
            sendCommentImg.setEnabled(true);
        }
    }

    /**
     * Asks the server to delete comment c_id on behalf of user_id; the receiver calls it with the
     * logged-in user's id and the id carried by the delete broadcast.
     */
    private void deleteComment(String user_id, String c_id) {

        Map<String, String> params = new HashMap<>();
        params.put("id", user_id);
        params.put("ci", c_id);
        String data=serviceJsoup.postContentPlus(mContext, getString(R.string.app_deleteTopicCommento), params, "");

        switch (data) {
            case "noResponse":
            case "notFound":
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
                serviceDialog.showDialog(mContext, getString(R.string.error), getString(R.string.comment_deleting_error), 0, 0);
                break;
            default:
                final Type commentoListType = new TypeToken<List<dataCommento>>() {}.getType();
                // A non-empty list in the reply means the delete worked; then the form is reset as
                // after a send and the list reloads from the first page, so the removed comment
                // disappears.
                List<dataCommento> commentoData = new Gson().fromJson(data, commentoListType);
                if (commentoData != null) {
                    if (commentoData.size() > 0) {

                        Snackbar.make(mainCoordinator, R.string.comment_deleted, Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();

                        firstcommentFormContainer.setVisibility(View.INVISIBLE);
                        if(adPayed!=1 && adPrice!=1 && adPrice!=3){
                            adLayout.setVisibility(View.INVISIBLE);
                        }else{
                            adLayout.setVisibility(View.GONE);
                        }
                        btn_add_comment.show();
                        mEditEmojicon.setText(null);
                        emojiPopup.dismiss();
                        emojiBtn.setImageResource(R.drawable.ic_smile_48dp);

                        other.hideSoftKeyboard(mEditEmojicon,mContext);

                        refreshAdapter();

                    } else {
                        serviceDialog.showDialog(mContext, getString(R.string.error), getString(R.string.comment_deleting_error), 0, 0);
                    }
                } else {
                    serviceDialog.showDialog(mContext, getString(R.string.error), getString(R.string.comment_deleting_error), 0, 0);
                }
                break;
        }
    }

    /**
     * Builds the emoji popup over mainCoordinator and attaches it to mEditEmojicon; the listeners
     * only keep emojiBtn's icon in step, showing the keyboard icon while the popup is open and the
     * smile icon otherwise.
     */
    private void setUpEmojiPopup() {
        emojiPopup = EmojiPopup.Builder.fromRootView(mainCoordinator).setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
            @Override
            public void onEmojiBackspaceClick(View v) {
            }
        }).setOnEmojiClickListener(new OnEmojiClickListener() {
            @Override
            public void onEmojiClick(@NonNull EmojiImageView imageView, @NonNull Emoji emoji) {
            }
        }).setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
            @Override
            public void onEmojiPopupShown() {
                emojiBtn.setImageResource(R.drawable.ic_keyboard_48dp);
            }
        }).setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
            @Override
            public void onKeyboardOpen(final int keyBoardHeight) {

                // Opening the soft keyboard closes the emoji popup, so only one of the two input
                // panels shows at a time.
                emojiPopup.dismiss();
                emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
            }
        }).setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
            @Override
            public void onEmojiPopupDismiss() {

                emojiPopup.dismiss();
                emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
            }
        }).setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
            @Override
            public void onKeyboardClose() {
                emojiPopup.dismiss();
                emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
            }
        }).build(mEditEmojicon);
    }

    //ACTION BAR
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The reward item shows only once onResume has created rewardManager and it reports a
        // loaded reward; help and search are always visible.
        getMenuInflater().inflate(R.menu.menu_help, menu);

        MenuItem reward = menu.findItem(R.id.reward);
        reward.setVisible(rewardManager!=null && rewardManager.isloadReward());

        menu.findItem(R.id.help).setVisible(true);
        menu.findItem(R.id.search).setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.reward) {
            // After the reward is shown, invalidateOptionsMenu rebuilds the menu so the reward
            // item's visibility is checked again.
            rewardManager.showReward();
            invalidateOptionsMenu();
        } else if (itemId == R.id.search) {
            link.openTopicSearch(mActivity, mContext);
        } else if (itemId == R.id.website) {
            link.openWebLink(mActivity,mContext, getString(R.string.app_home), false);
        } else if (itemId == R.id.faq) {
            link.openWebLink(mActivity,mContext, getString(R.string.app_faq), false);
        } else if (itemId == R.id.policy) {
            link.openWebLink(mActivity,mContext, getString(R.string.app_privacy), false);
        } else if (itemId == R.id.contact) {
            link.openFeedback(mActivity,mContext);
        } else if (itemId == R.id.recensione) {
            link.openWebLink(mActivity,mContext, getString(R.string.app_review), false);
        } else if (itemId == R.id.share) {
            link.openShare(mContext);
        } else if (itemId == R.id.mef_faq) {
            // The mef_faq and mef_assistenza items open the same link.
            link.openWebLink(mActivity,mContext, getString(R.string.mef_help), false);
        } else if (itemId == R.id.mef_assistenza) {
            link.openWebLink(mActivity,mContext, getString(R.string.mef_help), false);
        } else if (itemId == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity,mContext);
        } else if (itemId == R.id.action_applications) {
            link.openWebLink(mActivity,mContext, getString(R.string.market_applications), false);
        }

        // True is returned for every item, handled or not, so no selection is passed on to the
        // superclass.
        return true;
    }

    //BROADCAST
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String quoteStr = intent.getStringExtra("quote");
            String deleteStr = intent.getStringExtra("delete");

            if (quoteStr != null) {
                if(nickname==null) {
                    serviceDialog.showDialog(mContext, getString(R.string.login_request), String.format(getString(R.string.login_request_error), "scrivere commenti"), 0, 0);
                }else{
                    if(isBanned==1){
                        serviceDialog.showDialog(mContext, getString(R.string.banned_title), getString(R.string.banned_commenti), 0, 0);
                    }else{
                        btn_add_comment.hide();
                        firstcommentFormContainer.setVisibility(View.VISIBLE);
                        if(adPayed!=1 && adPrice!=1 && adPrice!=3){
                            adLayout.setVisibility(View.INVISIBLE);
                        }else{
                            adLayout.setVisibility(View.GONE);
                        }
                        // The quoted text replaces whatever was already typed, and the cursor
                        // moves to its end.
                        mEditEmojicon.setText(quoteStr);

                        mEditEmojicon.setSelection(mEditEmojicon.getText().length());
                        emojiPopup.dismiss();
                        emojiBtn.setImageResource(R.drawable.ic_smile_48dp);
                    }
                }
            }

            if (deleteStr != null) {
                deleteComment(userId, deleteStr);
            }

        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is active only between an online onResume and onPause, so broadcasts sent
        // while the screen is paused are not handled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When offline on resume, the error page opens and the receiver and ads are not set up.
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            // Registers under the action name activityCommenty, which the senders of the quote and
            // delete broadcasts must use.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("activityCommenty"));

            //INTERSTITIAL AD
            final serviceInterstitial mInterstitialAd = new serviceInterstitial(mContext);
            if (mInterstitialAd.getAd() == null) {
                mInterstitialAd.createAd();
            }

            // rewardManager is replaced on every online resume and creates a reward only when it
            // has none.
            rewardManager = new serviceReward(mActivity, mContext);
            if(rewardManager.getReward()==null) {
                rewardManager.createReward();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering again after onPause does nothing, because LocalBroadcastManager ignores a
        // receiver it does not currently hold.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
