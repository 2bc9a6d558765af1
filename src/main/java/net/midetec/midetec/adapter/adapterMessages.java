/*
 * Shows a chat conversation in a RecyclerView and lets the user delete messages or download
 * attachments. getItemViewType compares each message's sender with the logged-in user id from the
 * "Login" preferences and checks the message type id ("1" text, "2" image, anything else document)
 * to pick one of six row layouts. MessageHolder.bindData fills the row by message type alone, then
 * wires long-press delete dialogs that send an "activityMessage" local broadcast. Tapping a
 * document asks for storage permissions and runs downloadFile, which fetches the file through
 * serviceJsoup and opens it with a chooser through a FileProvider URI.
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
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.vanniktech.emoji.EmojiInformation;
import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.EmojiUtils;

import java.io.File;
import java.util.List;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;
import lolodev.permissionswrapper.wrapper.PermissionWrapper;

import net.midetec.midetec.R;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.data.dataMessages;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceDialog;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceLoad;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Holds the message list by reference, so callers must change that same list and then call
 * notifyDataChanged for rows to update.
 */
public class adapterMessages extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids: sent rows use 0, 1 and 4, received rows use 2, 3 and 5; the values only need
     * to be distinct per layout.
     */
    private final int SENDED_TEXT_MSG = 0;
    private final int SENDED_IMG_MSG = 1;
    private final int SENDED_DOC_MSG = 4;
    private final int RECEIVED_TEXT_MSG = 2;
    private final int RECEIVED_IMG_MSG = 3;
    private final int RECEIVED_DOC_MSG = 5;
    private final Activity mActivity;
    private final Context mContext;
    private final serviceLoad serviceLoad;
    private final List<dataMessages> messages;
    private final LayoutInflater inflater;
    /**
     * Compared with each message's m_sender_id; if the preference is missing it is "", so no
     * sender can match unless its id is also empty, and then every row takes a received layout.
     */
    private final String userId;
    /**
     * Read from "u_username" and used as the download folder name and as an argument to
     * serviceJsoup.getFilePlus.
     */
    private final String codicefiscale;
    private final RequestOptions requestOptions;

    /**
     * The context is later cast to Activity before each dialog is shown, so it must be an Activity
     * or a long-press or tap will throw ClassCastException.
     */
    public adapterMessages(Activity activity, Context context, List<dataMessages> messages) {
        this.mActivity = activity;
        this.mContext = context;
        this.messages = messages;
        this.serviceLoad = new serviceLoad(mContext);
        this.inflater = LayoutInflater.from(mContext);
        final SharedPreferences mPref = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
        userId = mPref.getString("u_id", "");
        codicefiscale = mPref.getString("u_username", "");
        // Shared by both the thumbnail and the full image request: everything is cached on disk,
        // the placeholder shows while loading, and the picture is scaled to fit inside the view.
        requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholder_image)
                .fitCenter();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The default branch covers SENDED_TEXT_MSG (0) as well as any unexpected view type, so an
        // unknown value still gets the sent text layout.
        View view = switch (viewType) {
            case SENDED_IMG_MSG -> inflater.inflate(R.layout.row_chat_sended_img, parent, false);
            case RECEIVED_TEXT_MSG -> inflater.inflate(R.layout.row_chat_received_msg, parent, false);
            case RECEIVED_IMG_MSG -> inflater.inflate(R.layout.row_chat_received_img, parent, false);
            case SENDED_DOC_MSG -> inflater.inflate(R.layout.row_chat_sended_doc, parent, false);
            case RECEIVED_DOC_MSG -> inflater.inflate(R.layout.row_chat_received_doc, parent, false);
            default -> inflater.inflate(R.layout.row_chat_sended_msg, parent, false);
        };
        return new MessageHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates MessageHolder instances.
        MessageHolder messageHolder = (MessageHolder) holder;

        //set user message
        dataMessages model = messages.get(position);
        messageHolder.bindData(model, position);
    }

    /**
     * Example: if the sender equals userId and the type is "2", the method returns 1 and the row
     * uses row_chat_sended_img; with type "7" from another sender it returns 5, a received
     * document row. Both m_sender_id and m_message_type_id must be non-null, since equals is
     * called on them.
     */
    @Override
    public int getItemViewType(int position) {
        if (messages.get(position).m_sender_id.equals(userId)) {
            if (messages.get(position).m_message_type_id.equals("1")) {
                return SENDED_TEXT_MSG;
            } else if (messages.get(position).m_message_type_id.equals("2")) {
                return SENDED_IMG_MSG;
            } else {
                return SENDED_DOC_MSG;
            }
        } else {
            if (messages.get(position).m_message_type_id.equals("1")) {
                return RECEIVED_TEXT_MSG;
            } else if (messages.get(position).m_message_type_id.equals("2")) {
                return RECEIVED_IMG_MSG;
            } else {
                return RECEIVED_DOC_MSG;
            }
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * One holder class serves all six layouts; its view fields are looked up again on every bind,
     * so whichever ids the current layout has are used.
     */
    class MessageHolder extends RecyclerView.ViewHolder {
        ImageView message_image;
        TextView message_id, message_filename;
        TextView message_time;
        EmojiTextView message_testo;
        RelativeLayout container;

        MessageHolder(final View itemView) {
            super(itemView);
        }

        /**
         * Binding picks the branch from the message type only, not the sender, so sent and
         * received layouts of the same kind must share the same view ids (tv_message_content,
         * container, img_msg, message_filename, tv_time, message_id).
         */
        void bindData(dataMessages MessageModel, final int position) {
            // Returns one of the received constants purely as a marker for text, image or
            // document; the sender has already been decided by the layout.
            int chatType = getItemMessageType(position);
            if (chatType == RECEIVED_TEXT_MSG) {
                message_testo = itemView.findViewById(R.id.tv_message_content);

                // The message is stored with Java escape sequences, so it is unescaped before
                // counting emojis and again before display.
                EmojiInformation emojiInformation = EmojiUtils.emojiInformation(StringEscapeUtils.unescapeJava(MessageModel.m_message));

                int emojiSizeId; //size depends on whether the message holds only emojis, and how many
                if (emojiInformation.isOnlyEmojis && emojiInformation.emojis.size() == 1) {
                    //Display really big emoji
                    emojiSizeId = R.dimen.emoji_size_single_emoji;
                } else if (emojiInformation.isOnlyEmojis && emojiInformation.emojis.size() > 1) {
                    //Display big emoji
                    emojiSizeId = R.dimen.emoji_size_only_emojis;
                } else {
                    //Default
                    emojiSizeId = R.dimen.emoji_size_default;
                }

                // Example: a message made of one emoji uses emoji_size_single_emoji, two emojis
                // only use emoji_size_only_emojis, and any text mixed in falls back to
                // emoji_size_default.
                message_testo.setEmojiSizeRes(emojiSizeId, false);
                message_testo.setText(StringEscapeUtils.unescapeJava(MessageModel.m_message));

                container = itemView.findViewById(R.id.container);

                // The listener returns true so the long press is consumed and does not also
                // trigger a click.
                container.setOnLongClickListener(view -> {
                    Intent localIntent = new Intent("activityMessage");
                    final Dialog dialog = new Dialog(mContext);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Not cancelable: the back key and outside taps do nothing, so the dialog
                    // closes only through its buttons.
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.dialog_request);
                    // Makes the window background transparent so the layout's own shape shows
                    // instead of the default dialog frame.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    TextView text_title = dialog.findViewById(R.id.text_title);
                    text_title.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    text_title.setText("Cancella Messaggio");
                    TextView text_dialog = dialog.findViewById(R.id.text_dialog);
                    text_dialog.setText("Sei sicuro di voler eliminare questo messaggio?");
                    final Button btn_no = dialog.findViewById(R.id.btn_dialog_no);
                    btn_no.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                    btn_no.setText("No");
                    btn_no.setOnClickListener(view12 -> dialog.dismiss());
                    final Button btn_ok = dialog.findViewById(R.id.btn_dialog_ok);
                    btn_ok.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                    btn_ok.setText("Si");
                    // The message id is read from the message_id view when the button is pressed,
                    // so it is the id of whatever message the holder was last bound to, while
                    // position is the one captured at bind time.
                    btn_ok.setOnClickListener(view1 -> {
                        dialog.dismiss();
                        localIntent.putExtra("delete", message_id.getText().toString());
                        localIntent.putExtra("position", position);
                        // The receiver for "activityMessage" gets the message id under "delete"
                        // and the adapter position under "position" and is responsible for the
                        // actual removal.
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent);
                    });
                    // Showing a dialog on a finishing activity would fail with a bad window token,
                    // so it is skipped in that case.
                    if (!((Activity) mContext).isFinishing()) {
                        dialog.show();
                    }
                    return true;
                });
            } else if (chatType == RECEIVED_IMG_MSG) {
                message_image = itemView.findViewById(R.id.img_msg);
                // The resource is a format string filled with the sender id and the message text,
                // which for images holds the stored file name.
                String thumbUrl = String.format(mContext.getString(R.string.app_getMessageImg), MessageModel.m_sender_id, MessageModel.m_message);
                // The full image URL is the thumbnail URL with every "thumb_" removed, for example
                // ".../thumb_a.jpg" becomes ".../a.jpg".
                String imgUrl = thumbUrl.replace("thumb_", "");
                // The full image is loaded with the thumbnail request as its preview, so the small
                // version appears first and is replaced when the large one arrives.
                Glide.with(mContext)
                        .load(imgUrl)
                        .thumbnail(
                                Glide.with(mContext)
                                        .load(thumbUrl)
                                        .apply(requestOptions)
                        )
                        .dontAnimate()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(requestOptions)
                        .into(message_image);
                // Tapping opens the full image URL, not the thumbnail.
                message_image.setOnClickListener(view -> link.openPicture(mActivity, mContext, imgUrl));
                // Same delete dialog and broadcast as the text row, attached to the image itself
                // instead of the container.
                message_image.setOnLongClickListener(view -> {
                    Intent localIntent = new Intent("activityMessage");
                    final Dialog dialog = new Dialog(mContext);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.dialog_request);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    TextView text_title = dialog.findViewById(R.id.text_title);
                    text_title.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    text_title.setText("Cancella Messaggio");
                    TextView text_dialog = dialog.findViewById(R.id.text_dialog);
                    text_dialog.setText("Sei sicuro di voler eliminare questo messaggio?");
                    final Button btn_no = dialog.findViewById(R.id.btn_dialog_no);
                    btn_no.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                    btn_no.setText("No");
                    btn_no.setOnClickListener(view12 -> dialog.dismiss());
                    final Button btn_ok = dialog.findViewById(R.id.btn_dialog_ok);
                    btn_ok.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                    btn_ok.setText("Si");
                    btn_ok.setOnClickListener(view1 -> {
                        dialog.dismiss();
                        localIntent.putExtra("delete", message_id.getText().toString());
                        localIntent.putExtra("position", position);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent);
                    });
                    if (!((Activity) mContext).isFinishing()) {
                        dialog.show();
                    }
                    return true;
                });
            } else {
                // Document rows show the message text as the file name; for this type m_message
                // holds the file's path or name on the server.
                message_filename = itemView.findViewById(R.id.message_filename);
                message_filename.setText(MessageModel.m_message);
                container = itemView.findViewById(R.id.container);
                // A short tap starts the download flow and a long press, set below, starts
                // deletion; both are attached to the same container.
                container.setOnClickListener(view -> {
                    final Dialog dialog = new Dialog(mContext);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.dialog_request);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    TextView text_title = dialog.findViewById(R.id.text_title);
                    text_title.setTextColor(mContext.getResources().getColor(R.color.colorBlueLight));
                    text_title.setText("Download");
                    TextView text_dialog = dialog.findViewById(R.id.text_dialog);
                    text_dialog.setText("Vuoi scaricare il file?");
                    final Button btn_no = dialog.findViewById(R.id.btn_dialog_no);
                    btn_no.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_bluelight, null));
                    btn_no.setText("No");
                    btn_no.setOnClickListener(view12 -> dialog.dismiss());
                    final Button btn_ok = dialog.findViewById(R.id.btn_dialog_ok);
                    btn_ok.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_bluelight, null));
                    btn_ok.setText("Si");
                    btn_ok.setOnClickListener(view1 -> {
                        dialog.dismiss();
                        // Both storage permissions are requested each time;
                        // addPermissionsGoSettings(false) turns off the wrapper's option to send
                        // the user to system settings.
                        new PermissionWrapper.Builder(mContext)
                                .addPermissions(new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    })
                                .addPermissionsGoSettings(false)
                                .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                                    @Override
                                    public void onGrant() {
                                        // The user's folder is created before the download starts,
                                        // so the downloader has a destination named after
                                        // codicefiscale.
                                        main.createFolder(mContext, codicefiscale);
                                        String fileUrl = String.format("https://chat-files.example/plus/images/chats/%s/%s", MessageModel.m_sender_id, MessageModel.m_message);
                                        // Keeps only the last path segment, for example
                                        // "docs/report.pdf" gives "report.pdf".
                                        String fileName = new File(MessageModel.m_message).getName();
                                        // Passed as one array: index 0 is the download URL and
                                        // index 1 the local file name, which doInBackground reads
                                        // in that order.
                                        String[] filePathAndName = {fileUrl, fileName};
                                        new downloadFile().execute(filePathAndName);
                                    }

                                    @Override
                                    public void onDenied(String permission) {

                                    }
                                }).build().request();
                    });
                    if (!((Activity) mContext).isFinishing()) {
                        dialog.show();
                    }
                });

                // The document delete text warns that removal affects only the user's own chat;
                // the broadcast sent is the same as for the other row kinds.
                container.setOnLongClickListener(view -> {
                    Intent localIntent = new Intent("activityMessage");
                    final Dialog dialog = new Dialog(mContext);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.dialog_request);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    TextView text_title = dialog.findViewById(R.id.text_title);
                    text_title.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    text_title.setText("Cancella Messaggio");
                    TextView text_dialog = dialog.findViewById(R.id.text_dialog);
                    text_dialog.setText("Il messaggio sarà cancellato solo dalla tua chat. Sei sicuro di voler eliminare questo messaggio?");
                    final Button btn_no = dialog.findViewById(R.id.btn_dialog_no);
                    btn_no.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                    btn_no.setText("No");
                    btn_no.setOnClickListener(view12 -> dialog.dismiss());
                    final Button btn_ok = dialog.findViewById(R.id.btn_dialog_ok);
                    btn_ok.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                    btn_ok.setText("Si");
                    btn_ok.setOnClickListener(view1 -> {
                        dialog.dismiss();
                        localIntent.putExtra("delete", message_id.getText().toString());
                        localIntent.putExtra("position", position);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent);
                    });
                    if (!((Activity) mContext).isFinishing()) {
                        dialog.show();
                    }
                    return true;
                });
            }
            // Time and id are set for every message type after the type-specific part, and the
            // delete handlers above read message_id when pressed, so this id must be set here on
            // each bind.
            message_time = itemView.findViewById(R.id.tv_time);
            message_time.setText(other.getTime(MessageModel.m_message_date));
            message_id = itemView.findViewById(R.id.message_id);
            message_id.setText(MessageModel.m_id);
        }

        /**
         * Maps "1" to text, "2" to image and any other type id, including unknown ones, to
         * document, matching getItemViewType's type check without the sender test.
         */
        private int getItemMessageType(int position) {
            if (messages.get(position).m_message_type_id.equals("1")) {
                return RECEIVED_TEXT_MSG;
            } else if (messages.get(position).m_message_type_id.equals("2")) {
                return RECEIVED_IMG_MSG;
            } else {
                return RECEIVED_DOC_MSG;
            }
        }
    }

    /**
     * Rebinds every row; there is no per-item change notification here.
     */
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void setLoadMoreListener() {}

    /**
     * Runs through the project's AsyncTask class: a loading overlay, the download in
     * doInBackground, then either opening the file or an error dialog.
     */
    private class downloadFile extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay is shown with its second argument false before the download begins, and
            // every exit path hides it again.
            serviceLoad.showLoading(mContext.getString(R.string.waiting_download), false);
        }

        @Override
        protected String doInBackground(String[] params) {
            // Returns either a local file path or one of the fixed error strings checked in
            // onPostExecute; "documento" and the user name are passed through unchanged.
            return serviceJsoup.getFilePlus(mContext, params[0], params[1], "documento", codicefiscale);
        }

        @Override
        protected void onPostExecute(String result) {
            // Any of these seven strings means the download failed; anything else is treated as
            // the path of the saved file.
            switch (result) {
                case "SocketTimeoutException":
                case "IOException":
                case "Exception":
                case "unsuccessful":
                case "notFound":
                case "noResponse":
                case "nofile":
                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }
                    serviceDialog.showDialog(mContext, "Errore download", "Si è verificato un errore durante il download del file.", 0, 0);
                    break;
                default:
                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }
                    // The overlay is hidden before the viewer is launched so it does not stay over
                    // the chooser.
                    File file = new File(result);
                    // substring(1) drops the first character of the extension string returned by
                    // other.fileExt before the MIME lookup.
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(other.fileExt(file.toString()).substring(1));
                    Intent newIntent = new Intent(Intent.ACTION_VIEW);
                    // The authority is the package name plus ".provider", which must match the
                    // FileProvider declared for the app, or getUriForFile throws.
                    Uri contentUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                    newIntent.setDataAndType(contentUri, mimeType);
                    // NEW_TASK allows starting from a plain context, and the two grant flags let
                    // the chosen viewer app read and write the content URI.
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    newIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(newIntent, "Apri con...");
                    // If no installed app handles the chooser, the exception is caught and a
                    // dialog tells the user no app can open the file.
                    try {
                        mContext.startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        serviceDialog.showDialog(mContext, "No applicazione", "Non hai nessuna applicazione per poter aprire questo file", 0, 0);
                    }
                    break;
            }
            // Final check after both branches; the isShowing guard means an overlay already hidden
            // above is not hidden twice.
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
            serviceDialog.showDialog(mContext, "Errore download", "Si è verificato un errore durante il download del file.", 0, 0);
        }
    }
}
