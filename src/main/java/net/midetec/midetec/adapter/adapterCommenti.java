/*
 * Feeds a RecyclerView of comments, picking for each entry either a loading row or one of six
 * bubble layouts. The layout depends on the content kind (text, image, document) and on whether
 * the sender matches the user id read from the "Login" preferences. Binding the last row calls the
 * load-more listener once, and notifyDataChanged must clear the isLoading flag before it can fire
 * again. Each bound comment gets its sender name, date, avatar and body; taps open images,
 * download documents through the downloadFile task, or follow "[#...]" tags through the load task,
 * which fetches the item and opens its screen. A tap on the row opens a menu whose reply and
 * delete actions go out as local broadcasts with action "activityCommenty".
 */
package net.midetec.midetec.adapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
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
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vanniktech.emoji.EmojiInformation;
import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.EmojiUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;
import lolodev.permissionswrapper.wrapper.PermissionWrapper;

import net.midetec.midetec.R;
import net.midetec.midetec.activity.activityNotizia;
import net.midetec.midetec.activity.activityTopic;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.data.dataCommenti;
import net.midetec.midetec.data.dataNotizie;
import net.midetec.midetec.data.dataTopics;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceDialog;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceLoad;
import net.midetec.midetec.service.serviceOpen;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Holds the caller's list itself rather than a copy, so the caller appends new pages to that same
 * list and then calls notifyDataChanged; every position-based lookup below reads straight from it.
 */
public class adapterCommenti extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    private final Activity mActivity;
    private final List<dataCommenti> commenti;
    /**
     * Set by the owning screen and invoked from onBindViewHolder when the last row is bound.
     */
    private OnLoadMoreListener loadMoreListener;
    /**
     * isLoading blocks repeated load requests while one is pending; isMoreDataAvailable, cleared
     * through setMoreDataAvailable(false), stops them until it is set true again.
     */
    private boolean isLoading = false, isMoreDataAvailable = true;
    /**
     * Path segment placed into comment image and document addresses, together with the item id and
     * the file name.
     */
    private final String tipoCommento;
    /**
     * One loading indicator shared by the load and downloadFile tasks; each task hides it when it
     * finishes or fails.
     */
    private final serviceLoad serviceLoad;
    private final LayoutInflater inflater;

    /**
     * Compared with each comment's fromUserId to choose sent or received layouts, and with the
     * row's shown user id to allow self-deletion.
     */
    private final String userId;
    /**
     * Read from the "u_username" preference; it names the per-user download folder and is passed
     * to the file download.
     */
    private final String codicefiscale;
    private final int isBanned;
    /**
     * Only the value 1 in isAdmin grants the admin menu, and isBanned must be 0 for a comment's
     * owner to see the delete entry.
     */
    private final int isAdmin;

    /**
     * Avatar options: disk-cached, circle-cropped, with the generic account icon as placeholder;
     * built once and reused for every row.
     */
    private final RequestOptions requestOptions;
    /**
     * Comment-picture options: same caching without the crop, with an image placeholder.
     */
    private final RequestOptions requestOptionsImg;

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; each of
     * the three content kinds has a sent and a received variant.
     */
    private final int TYPE_LOAD = 1;
    private final int SENDED_TEXT_MSG = 2;
    private final int RECEIVED_TEXT_MSG = 3;
    private final int SENDED_IMG_MSG = 4;
    private final int RECEIVED_IMG_MSG = 5;
    private final int SENDED_DOC_MSG = 6;
    private final int RECEIVED_DOC_MSG = 7;

    /**
     * Reads the logged-in user's data from the private "Login" preferences once. Missing keys fall
     * back to "" and 0, so without a login isAdmin is 0 and only comments whose sender id is ""
     * would count as sent.
     */
    public adapterCommenti(Activity mActivity, Context context, List<dataCommenti> commenti, String tipocommento) {
        this.mActivity = mActivity;
        this.mContext = context;
        this.commenti = commenti;
        this.tipoCommento = tipocommento;
        this.serviceLoad = new serviceLoad(context);
        this.inflater = LayoutInflater.from(context);

        SharedPreferences sharedPreferences = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
        this.userId = sharedPreferences.getString("u_id", "");
        this.codicefiscale = sharedPreferences.getString("u_username", "");
        this.isBanned = sharedPreferences.getInt("u_isBanned", 0);
        this.isAdmin = sharedPreferences.getInt("u_isadmin", 0);

        this.requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_user_account)
                .fitCenter()
                .circleCrop();

        this.requestOptionsImg = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholder_image)
                .fitCenter();
    }

    /**
     * Maps each view type to its row layout; TYPE_LOAD and any unknown code get the loading row,
     * so every code yields a holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case SENDED_TEXT_MSG:
                return new adapterCommenti.CommentoHolder(inflater.inflate(R.layout.row_commenti_sended, parent, false));

            case RECEIVED_TEXT_MSG:
                return new adapterCommenti.CommentoHolder(inflater.inflate(R.layout.row_commenti_received, parent, false));

            case SENDED_IMG_MSG:
                return new adapterCommenti.CommentoHolder(inflater.inflate(R.layout.row_commenti_sended_img, parent, false));

            case RECEIVED_IMG_MSG:
                return new adapterCommenti.CommentoHolder(inflater.inflate(R.layout.row_commenti_received_img, parent, false));

            case SENDED_DOC_MSG:
                return new adapterCommenti.CommentoHolder(inflater.inflate(R.layout.row_commenti_sended_doc, parent, false));

            case RECEIVED_DOC_MSG:
                return new adapterCommenti.CommentoHolder(inflater.inflate(R.layout.row_commenti_received_doc, parent, false));

            case TYPE_LOAD:
            default:
                return new LoadHolder(inflater.inflate(R.layout.row_load, parent, false));

        }
    }

    /**
     * Requests the next page when the last row is bound, then fills content rows; loading rows
     * need no binding.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The request fires once per page: isLoading is set before onLoadMore runs and only
        // notifyDataChanged clears it. Example: with 20 items, binding position 19 sends a
        // request, and binding 19 again before the reply does nothing.
        if ((position >= getItemCount() - 1) && isMoreDataAvailable && !isLoading)
            if (loadMoreListener != null) {
                isLoading = true;
                loadMoreListener.onLoadMore();
            }
        // NORMAL DATA
        if (getItemViewType(position) == SENDED_TEXT_MSG || getItemViewType(position) == RECEIVED_TEXT_MSG || getItemViewType(position) == SENDED_IMG_MSG || getItemViewType(position) == RECEIVED_IMG_MSG || getItemViewType(position) == SENDED_DOC_MSG || getItemViewType(position) == RECEIVED_DOC_MSG) {
            ((CommentoHolder) holder).bindData(commenti.get(position), position);
        }
    }

    /**
     * Any item whose type is not "commento" is a loading row. Otherwise comment_type_id "1" is
     * text, "2" is image and every other value is a document, and a sender match with userId picks
     * the sent variant. Example: with userId "15", fromUserId "15" and comment_type_id "2" this
     * returns SENDED_IMG_MSG (4); with fromUserId "9" it returns RECEIVED_IMG_MSG (5).
     */
    @Override
    public int getItemViewType(int position) {
        // LOAD
        if (!commenti.get(position).type.equals("commento")) {
            return TYPE_LOAD;
        }
        // TIPO MESSAGGIO TESTO
        else if (commenti.get(position).comment_type_id.equals("1")) {
            // SENDED MESSAGE
            if (commenti.get(position).fromUserId.equals(userId))
                return SENDED_TEXT_MSG;
                // RECEIVED MESSAGE
            else
                return RECEIVED_TEXT_MSG;
        }
        // TIPO MESSAGGIO IMMAGINE
        else if (commenti.get(position).comment_type_id.equals("2")) {
            // SENDED MESSAGE
            if (commenti.get(position).fromUserId.equals(userId))
                return SENDED_IMG_MSG;
                // RECEIVED MESSAGE
            else
                return RECEIVED_IMG_MSG;
        }
        // ALTRO
        else {
            // SENDED MESSAGE
            if (commenti.get(position).fromUserId.equals(userId))
                return SENDED_DOC_MSG;
                // RECEIVED MESSAGE
            else
                return RECEIVED_DOC_MSG;
        }
    }

    @Override
    public int getItemCount() {
        // Counts loading entries too, since they live in the same list as the comments.
        return commenti.size();
    }

    /**
     * Passing false stops all further onLoadMore calls from onBindViewHolder until true is passed
     * again.
     */
    public void setMoreDataAvailable(boolean moreDataAvailable) {
        isMoreDataAvailable = moreDataAvailable;
    }

    /**
     * Must be called after the caller changes the list: besides redrawing, it is the only place
     * that clears isLoading, so skipping it leaves load-more blocked.
     */
    public void notifyDataChanged() {
        notifyDataSetChanged();
        isLoading = false;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Implemented by the owning screen to fetch and append the next page.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Holder for the loading row; it carries no data and bindData never runs on it.
     */
    static class LoadHolder extends RecyclerView.ViewHolder {
        LoadHolder(View v) {
            super(v);
        }
    }

    /**
     * Holder shared by all six comment layouts. The constructor looks up only the views every
     * layout has; the body view R.id.comment_message is an EmojiTextView, an ImageView or a
     * TextView depending on layout, so bindData looks it up by message type.
     */
    class CommentoHolder extends RecyclerView.ViewHolder {

        RelativeLayout lyt_parent;
        /**
         * comment_id and comment_userid keep the bound comment's ids inside the row so the menu
         * reads the current values when tapped.
         */
        TextView comment_id, comment_userid, comment_username, comment_date, document_name;
        EmojiTextView comment_message;
        ImageView comment_userimage;
        ImageView comment_image;
        ImageView img_msg;

        CommentoHolder(final View itemView) {
            super(itemView);
            lyt_parent = itemView.findViewById(R.id.lyt_parent);
            comment_id = itemView.findViewById(R.id.comment_id);
            comment_userimage = itemView.findViewById(R.id.comment_userimage);
            comment_userid = itemView.findViewById(R.id.comment_userid);
            comment_username = itemView.findViewById(R.id.comment_username);
            comment_date = itemView.findViewById(R.id.comment_date);
        }

        /**
         * Fills one row with name, date, body by message type and avatar, and sets fresh click
         * listeners on each bind, so a recycled holder acts on its newly bound comment.
         */
        void bindData(final dataCommenti commento, final int position) {

            comment_id.setText(commento.id);
            // Sender id "2" is shown as the app's own name; any other sender is shown as the
            // lowercased first name passed through other.capitalize, then the surname's first
            // letter and a dot.
            comment_userid.setText(commento.fromUserId);

            // ACCOUNT DELL'APP
            if (commento.fromUserId.equals("2"))
                comment_username.setText(mContext.getString(R.string.app_name));
                // ACCOUNT UTENTE
            else
                comment_username.setText(String.format("%s %s.", other.capitalize(commento.fromUserName.toLowerCase()), commento.fromUserCognome.charAt(0)));

            // Date text comes from other.getTime applied to the raw createAt value.
            comment_date.setText(other.getTime(commento.createAt));

            // MESSAGE TYPE TEXT
            int type = getItemMessageType(position);
            // getItemMessageType returns 1 for text, 2 for image and 3 for document, using the
            // same comment_type_id rule as getItemViewType, so the looked-up view matches the
            // inflated layout.
            if (type == 1) {
                comment_message = itemView.findViewById(R.id.comment_message);
                // IMPOSTO LA DIMENSIONE DELLE EMOJI
                int emojiSize = R.dimen.emoji_size_default;
                String text = StringEscapeUtils.unescapeJava(commento.comment);
                EmojiInformation emojiInformation = EmojiUtils.emojiInformation(text);
                // Emoji-only messages are enlarged: one emoji uses the single-emoji size and more
                // than one the only-emojis size; text with any other character keeps the default
                // size.
                if (emojiInformation.isOnlyEmojis) {
                    if (emojiInformation.emojis.size() == 1)
                        emojiSize = R.dimen.emoji_size_single_emoji;
                    else if (emojiInformation.emojis.size() > 1)
                        emojiSize = R.dimen.emoji_size_only_emojis;
                }
                comment_message.setEmojiSizeRes(emojiSize, false);
                // LinkMovementMethod routes taps to the ClickableSpans added by addClickablePart;
                // without it the tags would show bold but not react.
                comment_message.setMovementMethod(LinkMovementMethod.getInstance());
                // Runs of two or more whitespace characters become one space, then any remaining
                // single line breaks are deleted outright. Example: "ciao\n\nmondo" becomes "ciao
                // mondo", while "ciao\nmondo" becomes "ciaomondo".
                text = StringEscapeUtils.unescapeJava(commento.comment)
                        .replaceAll("\\s{2,}", " ") // rimuove gli spazi doppi
                        .replace("\n", "").replace("\r", "").trim(); // rimuove gli a capo
                // Turns each "[#...]" tag in the cleaned text into a bold, tappable span.
                SpannableStringBuilder builder = addClickablePart(text);
                comment_message.setText(builder, TextView.BufferType.SPANNABLE);
            } else if (type == 2) {
                comment_image = itemView.findViewById(R.id.comment_message);

                // For images the stored comment text is the file name, placed into the
                // comment-image address with tipoCommento and the item id.
                String url = String.format(mContext.getString(R.string.app_getCommentImg), tipoCommento, commento.itemId, commento.comment);
                // Removing "thumb_" from the thumbnail address gives the full-size one; Glide
                // shows the thumbnail request first and replaces it with the full image.
                String original = url.replace("thumb_", "");
                Glide.with(mContext).load(original).thumbnail(Glide.with(mContext).load(url).apply(requestOptionsImg)).dontAnimate()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(requestOptionsImg)
                        .into(comment_image);
                // Tapping opens the full-size address, not the thumbnail.
                comment_image.setOnClickListener(view -> link.openPicture(mActivity, mContext, original));
            } else {
                // For documents the comment text is the file name, shown as the tappable label.
                document_name = itemView.findViewById(R.id.comment_message);
                document_name.setText(commento.comment);
                img_msg = itemView.findViewById(R.id.img_msg);

                // A tap asks for confirmation in a non-cancelable dialog, so only the No or Si
                // button closes it.
                document_name.setOnClickListener(view -> {
                    // inizializzo la finestra dialog
                    final Dialog dialog = new Dialog(mContext);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.dialog_request);
                    // Clears the window's default background so only the layout's own drawing
                    // shows around the dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }

                    // imposto il titolo
                    TextView text_title = dialog.findViewById(R.id.text_title);
                    text_title.setTextColor(mContext.getResources().getColor(R.color.colorBlueLight));
                    text_title.setText("Download");

                    // imposto la testo
                    TextView text_dialog = dialog.findViewById(R.id.text_dialog);
                    text_dialog.setText("Vuoi scaricare il file?");

                    // imposto il bottone NO
                    Button btndialog_no = dialog.findViewById(R.id.btn_dialog_no);
                    btndialog_no.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_bluelight, null));
                    btndialog_no.setText("No");
                    btndialog_no.setOnClickListener(view1 -> dialog.dismiss());

                    // imposto il bottone SI
                    Button btndialog_ok = dialog.findViewById(R.id.btn_dialog_ok);
                    btndialog_ok.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_bluelight, null));
                    btndialog_ok.setText("Si");
                    // Si closes the dialog and requests storage read and write permissions;
                    // nothing happens if they are denied.
                    btndialog_ok.setOnClickListener(view1 -> {
                        dialog.dismiss();

                        // chiedo i permessi se necessario
                        PermissionWrapper permissionWrapper = new PermissionWrapper.Builder(mContext)
                                .addPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
                                .addPermissionsGoSettings(false)
                                .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                                    // Runs once the permissions are granted: it makes sure the
                                    // folder named by codicefiscale exists, then builds the
                                    // document address from tipoCommento, the item id and the file
                                    // name.
                                    @Override
                                    public void onGrant() {
                                        // crea la cartella dell'utente con il codice fiscale
                                        main.createFolder(mContext, codicefiscale);

                                        String url = String.format("https://files.example/plus/images/comments/%s/%s/%s", tipoCommento, commento.itemId, commento.comment);

                                        // downloadFile takes the address and the file name, in
                                        // that order, as its two parameters.
                                        String[] urlArray = new String[]{url, commento.comment};
                                        new adapterCommenti.downloadFile().execute(urlArray);
                                    }

                                    @Override
                                    public void onDenied(String permission) {
                                    }
                                }).build();
                        permissionWrapper.request();
                    });

                    // Mostro la finestra dialog
                    if (!((Activity) mContext).isFinishing()) {
                        // Shown only while the hosting activity is not finishing; the cast above
                        // requires the adapter's Context to be an Activity.
                        dialog.show();
                    }

                });
            }

            // USER IMAGE
            if (!commento.fromUserPicture.equals("")) {
                // Facebook and Google pictures are full addresses used as stored, with
                // "?width=300" removed from a Facebook address for the thumbnail request. Other
                // pictures are file names put into the app's profile and thumbnail addresses, and
                // the full one needs a numeric fromUserId for Integer.valueOf. An empty picture
                // sets the default icon explicitly so a recycled row does not keep the previous
                // avatar.
                String original;
                String url;
                if (commento.fromUserPicture.contains("facebook")) {
                    original = commento.fromUserPicture;
                    url = original.replace(("?width=" + 300), "");
                } else if (commento.fromUserPicture.contains("google")) {
                    original = commento.fromUserPicture;
                    url = original;
                } else {
                    original = String.format(mContext.getString(R.string.app_getProfileImg), Integer.valueOf(commento.fromUserId), commento.fromUserPicture);
                    url = String.format(mContext.getString(R.string.app_getProfileImgThumbs), commento.fromUserId, commento.fromUserPicture);
                }
                Glide.with(mContext).load(original).thumbnail(Glide.with(mContext).load(url).apply(requestOptions)).dontAnimate()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(requestOptions)
                        .into(comment_userimage);
            } else
                comment_userimage.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_user_account, null));

            // PARENT LAYOUT
            lyt_parent.setOnClickListener(view -> {
                // The menu is built anew on each tap and anchored on the name view; item ids 1 to
                // 3 drive the click switch, and id 0 is a disabled header showing the name.
                PopupMenu popupMenu = new PopupMenu(view.getContext(), comment_username);

                // MENU ADMIN
                if (isAdmin == 1) {
                    // Admins get header, profile, reply and delete on every comment, their own
                    // included.
                    popupMenu.getMenu().add(0, 0, 0, comment_username.getText()).setEnabled(false);
                    popupMenu.getMenu().add(0, 1, 1, "Profilo");
                    popupMenu.getMenu().add(0, 2, 2, "Rispondi");
                    popupMenu.getMenu().add(0, 3, 3, "Elimina");
                }
                // UTENTE PUO' CANCELLARE I PROPRI COMMENTI
                else if (comment_userid.getText().toString().equals(userId) && isBanned == 0) {
                    // A comment's owner who is not banned, matched by the row's shown user id,
                    // gets only the delete entry.
                    popupMenu.getMenu().add(0, 3, 3, "Elimina");
                }
                // ALTRIMENTI SOLO MENU BASE
                else {
                    // Everyone else gets header, profile and reply, with no delete.
                    popupMenu.getMenu().add(0, 0, 0, comment_username.getText()).setEnabled(false);
                    popupMenu.getMenu().add(0, 1, 1, "Profilo");
                    popupMenu.getMenu().add(0, 2, 2, "Rispondi");
                }

                popupMenu.setOnMenuItemClickListener(item -> {
                    // One local broadcast intent with action "activityCommenty" serves both reply
                    // and delete; a receiver registered for that action applies the "quote" or
                    // "delete" extra.
                    Intent intent = new Intent("activityCommenty");
                    switch (item.getItemId()) {
                        case 1:
                            link.openProfile(mActivity, mContext, comment_userid.getText().toString());
                            return true;
                        case 2:
                            // Reply sends "@", the displayed name and ", " so the receiver can
                            // insert it as a quote.
                            intent.putExtra("quote", "@" + comment_username.getText() + ", ");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            return true;
                        // Delete reads the id from the row's comment_id view at tap time, asks for
                        // confirmation in a non-cancelable red dialog, and broadcasts that id
                        // under "delete" only when Si is pressed.
                        case 3:
                            // CANCELLAZIONE COMMENTO
                            final String delete = comment_id.getText().toString();
                            // inizializzo la finestra dialog
                            final Dialog dialog = new Dialog(mContext);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setCancelable(false);
                            dialog.setContentView(R.layout.dialog_request);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            }

                            // imposto il titolo
                            TextView text_title = dialog.findViewById(R.id.text_title);
                            text_title.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                            text_title.setText("Cancella commento");

                            // imposto la testo
                            TextView text_dialog = dialog.findViewById(R.id.text_dialog);
                            text_dialog.setText("Sei sicuro di voler cancellare il commento?");

                            // imposto il bottone NO
                            Button btndialog_no = dialog.findViewById(R.id.btn_dialog_no);
                            btndialog_no.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                            btndialog_no.setText("No");
                            btndialog_no.setOnClickListener(view1 -> dialog.dismiss());

                            // imposto il bottone SI
                            Button btndialog_ok = dialog.findViewById(R.id.btn_dialog_ok);
                            btndialog_ok.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                            btndialog_ok.setText("Si");
                            btndialog_ok.setOnClickListener(view1 -> {
                                dialog.dismiss();
                                intent.putExtra("delete", delete);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            });

                            // Mostro la finestra dialog
                            if (!((Activity) mContext).isFinishing()) {
                                dialog.show();
                            }
                            return true;
                    }
                    // Unknown ids fall through as unhandled; the disabled header cannot be
                    // clicked.
                    return false;
                });
                popupMenu.show();
            });
        }

        /**
         * Returns 1 for comment_type_id "1", 2 for "2" and 3 for any other value, the same text,
         * image and document split used by getItemViewType.
         */
        private int getItemMessageType(int position) {
            if (commenti.get(position).comment_type_id.equals("1"))
                return 1;
            else if (commenti.get(position).comment_type_id.equals("2"))
                return 2;
            else
                return 3;
        }
    }

    /**
     * Wraps each "[#...]" tag in a bold ClickableSpan, scanning left to right. Example: in "vedi
     * [#Notizia42] qui", "[#" is found at 5 and "]" at 16, so the spans cover 5 up to 17, exactly
     * "[#Notizia42]".
     */
    private SpannableStringBuilder addClickablePart(String str) {
        final SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        int idx1 = str.indexOf("[#");
        while (idx1 != -1) {
            int end = str.indexOf("]", idx1);
            // tag non chiuso: nessun altro link
            if (end == -1)
                break;
            // idx2 is the exclusive end just past "]", as the span and substring calls expect.
            int idx2 = end + 1;
            // Captured separately for each tag, so each span's click handler knows its own text.
            final String clickString = str.substring(idx1, idx2);
            StyleSpan bold = new StyleSpan(Typeface.BOLD);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Strips the brackets and checks the kind word: "Notizia42" starts load with
                    // ["notizia", "42"] and "Topic7" with ["topic", "7"]; a tag containing neither
                    // word is styled but does nothing when tapped.
                    String id = clickString.replace("[#", "");
                    id = id.replace("]", "");

                    if (id.contains("Notizia")) {
                        id = id.replace("Notizia", "");
                        String[] loadParams = new String[]{"notizia", id};
                        adapterCommenti.load l = new adapterCommenti.load();
                        l.execute(loadParams);
                    } else if (id.contains("Topic")) {
                        id = id.replace("Topic", "");
                        String[] loadParams = new String[]{"topic", id};
                        adapterCommenti.load l = new adapterCommenti.load();
                        l.execute(loadParams);
                    }
                }
            };
            ssb.setSpan(clickableSpan, idx1, idx2, 0);
            ssb.setSpan(bold, idx1, idx2, 0);
            // The search resumes past this tag's "]", so tags never overlap, and the loop ends
            // when no "[#" remains or a tag is left unclosed.
            idx1 = str.indexOf("[#", idx2);
        }

        return ssb;
    }

    /**
     * Looks up a tagged news item or topic: doInBackground posts its kind and id to the
     * internal-link endpoint, and onPostExecute parses the JSON reply and opens the matching
     * screen.
     */
    @SuppressLint("StaticFieldLeak")
    private class load extends AsyncTask<String[], String, String> {

        String tipologia, id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared loading indicator before the request starts.
            serviceLoad.showLoading(mContext.getString(R.string.waiting), false);
        }

        @Override
        protected String doInBackground(String[] strings) {
            // The parameters are kind then id, as built in addClickablePart; they are kept in
            // fields so onPostExecute knows which type to parse.
            tipologia = strings[0];
            id = strings[1];

            // chiamo il server
            Map<String, String> postdata = new HashMap<>();
            postdata.put("tipologia", tipologia);
            postdata.put("id", id);
            return serviceJsoup.postContentPlus(mContext, mContext.getString(R.string.app_getInternalLink), postdata, "");
        }

        @Override
        protected void onPostExecute(String result) {
            // serviceJsoup reports failures as fixed words; any of these five shows the
            // servers-unreachable dialog, and anything else is parsed as JSON.
            switch (result) {
                // ERRORE
                case "noResponse":
                case "Exception":
                case "IOException":
                case "SocketTimeoutException":
                case "notFound":
                    if (serviceLoad.isShowing())
                        serviceLoad.hideLoading();
                    serviceDialog.showDialog(mContext, "Server non raggiungibili", "I server non sono raggiungibili. Riprova più tardi.", 0, 0);
                    break;
                // OK
                default:
                    if (serviceLoad.isShowing())
                        serviceLoad.hideLoading();
                    if (tipologia.equals("notizia")) {
                        Type type = new TypeToken<List<dataNotizie>>() {
                        }.getType();
                        // A null parse result or an empty list shows the not-found dialog instead
                        // of opening a screen.
                        List<dataNotizie> array = new Gson().fromJson(result, type);
                        // CHECK SE HO ARRAY
                        if (array != null) {
                            // CHECK SE ARRAY E' VUOTO
                            if (array.size() > 0) {
                                // datona is split on "/" into day, month and year; the month part
                                // goes through other.getmonthname and then other.getmonthnamelong,
                                // is lowercased, and the three parts are rejoined with spaces.
                                String[] data = array.get(0).datona.split("/");
                                String mese = other.getmonthname(data[1]);
                                mese = other.getmonthnamelong(mese);
                                mese = mese.toLowerCase();
                                String fulldata = data[0] + " " + mese + " " + data[2];
                                // Only the first item of the reply is used; its fields reach
                                // activityNotizia as string extras through
                                // serviceOpen.getInterstialAd.
                                Map<String, String> postdataNews = new HashMap<>();
                                postdataNews.put("nid", array.get(0).id);
                                postdataNews.put("ndata", fulldata);
                                postdataNews.put("ntitle", array.get(0).title);
                                postdataNews.put("ntext", array.get(0).text);
                                postdataNews.put("nlink", array.get(0).nlink);
                                postdataNews.put("nimage", array.get(0).nimage);
                                postdataNews.put("ntype", array.get(0).ntype);
                                postdataNews.put("ncomments", array.get(0).comments);
                                serviceOpen.getInterstialAd(mActivity, mContext, activityNotizia.class, postdataNews, false, false);
                            } else
                                serviceDialog.showDialog(mContext, "Notizia non trovata", "La notizia non è stata trovata, potrebbe essere stata cancellata.", 0, 0);
                        } else
                            serviceDialog.showDialog(mContext, "Notizia non trovata", "La notizia non è stata trovata, potrebbe essere stata cancellata.", 0, 0);

                    } else if (tipologia.equals("topic")) {
                        Type type = new TypeToken<List<dataTopics>>() {
                        }.getType();
                        List<dataTopics> array = new Gson().fromJson(result, type);
                        // CHECK SE HO ARRAY
                        if (array != null) {
                            // CHECK SE ARRAY E' VUOTO
                            if (array.size() > 0) {
                                // Image precedence: the topic's own image at full size ("thumb_"
                                // removed), else the author's Facebook or Google picture as
                                // stored, else the author's profile thumbnail, and "" when both
                                // are empty.
                                String profImg = "";
                                if (!array.get(0).t_image.equals(""))
                                    profImg = String.format(mContext.getString(R.string.app_getTopicImgThumb), array.get(0).t_categoriaId, array.get(0).t_image).replace("thumb_", "");
                                else if (!array.get(0).u_picture.equals("")) {
                                    if (array.get(0).u_picture.contains("facebook"))
                                        profImg = array.get(0).u_picture;
                                    else if (array.get(0).u_picture.contains("google"))
                                        profImg = array.get(0).u_picture;
                                    else
                                        profImg = String.format(mContext.getString(R.string.app_getProfileImgThumbs), array.get(0).t_fromUserId, array.get(0).u_picture);
                                }

                                // Setto l'username da visualizzare
                                String nome;
                                // The display name uses the same rule as comment rows.
                                if (array.get(0).t_fromUserId.equals("2"))
                                    nome = mContext.getString(R.string.app_name);
                                else
                                    nome = String.format("%s %s.", other.capitalize(array.get(0).u_nome.toLowerCase()), array.get(0).u_cognome.charAt(0));

                                Map<String, String> postdataTopics = new HashMap<>();
                                postdataTopics.put("t_id", array.get(0).t_id);
                                postdataTopics.put("t_data", other.getTime(array.get(0).t_data));
                                // The topic text is cleaned the same way as comment text before
                                // being passed on.
                                String text = StringEscapeUtils.unescapeJava(array.get(0).t_text)
                                        .replaceAll("\\s{2,}", " ") // rimuove gli spazi doppi
                                        .replace("\n", "").replace("\r", "").trim(); // rimuove gli a capo
                                postdataTopics.put("t_testo", text);
                                postdataTopics.put("t_userId", array.get(0).t_fromUserId);
                                postdataTopics.put("t_userName", nome);
                                postdataTopics.put("t_categoryId", array.get(0).t_categoriaId);
                                postdataTopics.put("t_categoryName", array.get(0).t_catNome);
                                postdataTopics.put("t_categoryColor", array.get(0).t_catColor);
                                postdataTopics.put("t_image", profImg);
                                postdataTopics.put("t_comments", array.get(0).comments);
                                serviceOpen.getInterstialAd(mActivity, mContext, activityTopic.class, postdataTopics, false, false);
                            } else
                                serviceDialog.showDialog(mContext, "Topic non trovato", "Il topic non è stata trovato, potrebbe essere stato cancellato.", 0, 0);
                        } else
                            serviceDialog.showDialog(mContext, "Topic non trovato", "Il topic non è stata trovato, potrebbe essere stato cancellato.", 0, 0);
                    }
            }

            // Hides the indicator whichever branch ran; the isShowing checks skip hiding when it
            // is already hidden.
            if (serviceLoad.isShowing())
                serviceLoad.hideLoading();

        }

        /**
         * Called when the background work throws: hides the indicator and shows the
         * servers-unreachable dialog.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing())
                serviceLoad.hideLoading();
            serviceDialog.showDialog(mContext, "Server non raggiungibili", "I server non sono raggiungibili. Riprova più tardi.", 0, 0);
        }
    }

    /**
     * Downloads a comment's document and offers to open it: doInBackground passes the address,
     * file name, the "documento" kind and codicefiscale to serviceJsoup.getFilePlus, which returns
     * the saved path or an error word.
     */
    @SuppressLint("StaticFieldLeak")
    private class downloadFile extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            serviceLoad.showLoading(mContext.getString(R.string.waiting_download), false);
        }

        @Override
        protected String doInBackground(String[] strings) {
            return serviceJsoup.getFilePlus(mContext, strings[0], strings[1], "documento", codicefiscale);
        }

        @Override
        protected void onPostExecute(String filePath) {
            // Seven error words, including "unsuccessful" and "nofile", show the download-error
            // dialog instead of opening anything.
            switch (filePath) {
                // ERRORE
                case "noResponse":
                case "Exception":
                case "IOException":
                case "SocketTimeoutException":
                case "notFound":
                case "unsuccessful":
                case "nofile":
                    if (serviceLoad.isShowing())
                        serviceLoad.hideLoading();
                    serviceDialog.showDialog(mContext, "Errore download", "Si è verificato un errore durante il download del file.", 0, 0);
                    break;
                // OK
                default:
                    if (serviceLoad.isShowing())
                        serviceLoad.hideLoading();
                    File file = new File(filePath);
                    // GET MIME TYPE
                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    // The first character of other.fileExt's result is dropped because MimeTypeMap
                    // expects an extension without a leading dot; an unknown extension leaves
                    // mimeType null.
                    String extension = other.fileExt(file.toString());
                    String mimeType = myMime.getMimeTypeFromExtension(extension.substring(1));
                    // CREO IL FILE INTENT PER APRIRE IL DOCUMENTO
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The content URI comes from the FileProvider whose authority is the package
                    // name plus ".provider"; getUriForFile fails unless the app declares a
                    // provider with that authority covering this file.
                    Uri fileURI = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                    intent.setDataAndType(fileURI, mimeType);
                    // NEW_TASK lets startActivity run from a non-activity Context, and the grant
                    // flags give the chosen app access to the file URI.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // CREO IL CHOOSER PER LE APP INSTALLATE
                    Intent chooser = Intent.createChooser(intent, "Apri con...");
                    // The chooser lists every installed app that can view the type; if none can,
                    // ActivityNotFoundException is caught and a dialog tells the user.
                    try {
                        mContext.startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        serviceDialog.showDialog(mContext, "No applicazione", "Non hai nessuna applicazione per poter aprire questo file", 0, 0);
                    }
            }

            if (serviceLoad.isShowing())
                serviceLoad.hideLoading();
        }

        /**
         * Called when the download throws: hides the indicator and shows the servers-unreachable
         * dialog.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing())
                serviceLoad.hideLoading();
            serviceDialog.showDialog(mContext, "Server non raggiungibili", "I server non sono raggiungibili. Riprova più tardi.", 0, 0);
        }
    }
}
