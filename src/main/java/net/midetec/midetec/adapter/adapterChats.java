/*
 * Shows a paged list of chat conversations in a RecyclerView and asks for more rows when the last
 * one is bound. Rows whose type is "chat" get a ChatHolder that fills in the peer's name, picture,
 * organisation, status and last-message preview; every other row becomes an empty loading row.
 * onBindViewHolder sets isLoading and calls the OnLoadMoreListener; the caller appends rows and
 * calls notifyDataChanged, which clears isLoading so the next end-of-list bind can fire again. A
 * tap opens the conversation through serviceOpen, and a long press asks for confirmation and then
 * broadcasts a delete request.
 */
package net.midetec.midetec.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.vanniktech.emoji.EmojiTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.activity.activityChatMessages;
import net.midetec.midetec.data.dataChats;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceOpen;

import org.apache.commons.text.StringEscapeUtils;

public class adapterChats extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity mActivity;
    private final Context mContext;
    /**
     * Backing list, read by position on every bind and type lookup; the adapter never changes it
     * itself.
     */
    private final List<dataChats> chats;
    private final LayoutInflater inflater;
    /**
     * Built once and applied to both the full image and its thumbnail request: caching at every
     * disk level, the generic account icon while loading, and a circular crop.
     */
    private final RequestOptions requestOptions;
    /**
     * View type for rows whose type is "chat"; any other row uses view type 1 and shows the
     * loading layout.
     */
    private final int TYPE_CHAT = 0;
    private OnLoadMoreListener loadMoreListener;
    /**
     * isLoading blocks repeat load requests until notifyDataChanged clears it;
     * isMoreDataAvailable, set by the caller, stops requests once the source has no more rows.
     */
    private boolean isLoading = false, isMoreDataAvailable = true;

    public adapterChats(Activity mActivity, Context mContext, List<dataChats> data) {
        this.mActivity = mActivity;
        this.mContext = mContext;
        this.chats = data;
        this.inflater = LayoutInflater.from(mContext);
        requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_user_account)
                .fitCenter()
                .circleCrop();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_CHAT) {
            View view = inflater.inflate(R.layout.container_chats, parent, false);
            return new ChatHolder(view);
        } else {
            View view = inflater.inflate(R.layout.row_load, parent, false);
            return new LoadHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Fires when the last row is bound, e.g. position 19 of 20 items, but only once per page,
        // because isLoading stays true until notifyDataChanged. A null listener or
        // setMoreDataAvailable(false) turns paging off.
        if (position >= getItemCount() - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true;
            loadMoreListener.onLoadMore();
        }
        // Loading rows have nothing to bind, so only chat rows are filled.
        if (getItemViewType(position) == TYPE_CHAT) {
            ((ChatHolder) holder).bindData(chats.get(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Expects every item to have a non-null type.
        if(chats.get(position).type.equals("chat")) {
            return TYPE_CHAT;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    public void setMoreDataAvailable(boolean moreData) {
        isMoreDataAvailable = moreData;
    }

    /**
     * Rebinds every row, then clears isLoading so the next bind of the last row can request
     * another page. Calling notifyDataSetChanged directly would leave paging stuck.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void notifyDataChanged() {
        notifyDataSetChanged();
        isLoading = false;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    // Elementi della UI
    class ChatHolder extends RecyclerView.ViewHolder {
        RelativeLayout lyt_parent;
        ImageView friend_userimage;
        TextView friend_userid, friend_username, friend_ente, friend_status, message_date;
        EmojiTextView message;

        ChatHolder(@NonNull final View itemView) {
            super(itemView);

            lyt_parent = itemView.findViewById(R.id.lyt_parent);
            friend_userimage = itemView.findViewById(R.id.friend_userimage);
            friend_userid = itemView.findViewById(R.id.friend_userid);
            friend_username = itemView.findViewById(R.id.friend_username);
            friend_ente = itemView.findViewById(R.id.friend_ente);
            friend_status = itemView.findViewById(R.id.friend_status);
            message_date = itemView.findViewById(R.id.message_date);
            message = itemView.findViewById(R.id.last_message);
        }

        /**
         * Fills the row from ChatModel and wires the click handlers. The long-press handler
         * captures position and sends it with the delete broadcast.
         */
        void bindData(dataChats ChatModel, final int position) {
            // Kept as a local so the tap handler passes the raw picture value rather than the
            // resolved URL.
            String u_picture = ChatModel.u_picture;

            friend_status.setText(ChatModel.f_status);

            friend_userid.setText(ChatModel.u_id);
            // When u_isAdmin is "1", the app name is shown in place of the person's name.
            if(ChatModel.u_isAdmin.equals("1")) {
                friend_username.setText(mContext.getString(R.string.app_name));
            } else {
                // The first name is lowercased and passed through other.capitalize, then followed
                // by the surname's first character and a dot, e.g. a surname starting with B ends
                // in " B.". This needs a non-empty surname.
                friend_username.setText(String.format("%s %s.", other.capitalize(ChatModel.u_nome.toLowerCase()), ChatModel.u_cognome.charAt(0)));
            }
            if(!ChatModel.u_picture.equals("")) {
                String path_to_search, path_to_search_resize;
                // Picture values that are already external URLs are used as given. For the first
                // host, the thumbnail URL drops "?width=300", e.g. ".../picture?width=300" becomes
                // ".../picture". Any other value is a file name formatted into the app's
                // profile-image and thumbnail URL templates together with the user id, which the
                // full-size template needs as an integer.
                if (ChatModel.u_picture.contains("facebook")) {
                    path_to_search = ChatModel.u_picture;
                    path_to_search_resize = path_to_search.replace("?width=300", "");
                } else if (ChatModel.u_picture.contains("google")) {
                    path_to_search = ChatModel.u_picture;
                    path_to_search_resize = ChatModel.u_picture;
                } else {
                    path_to_search = String.format(mContext.getString(R.string.app_getProfileImg), Integer.valueOf(ChatModel.u_id), ChatModel.u_picture);
                    path_to_search_resize = String.format(mContext.getString(R.string.app_getProfileImgThumbs), ChatModel.u_id, ChatModel.u_picture);
                }

                // The thumbnail request loads first and is then replaced by the full image; both
                // use the same circular options.
                Glide.with(mContext).load(path_to_search).thumbnail(Glide.with(mContext).load(path_to_search_resize).apply(requestOptions)).dontAnimate().transition(DrawableTransitionOptions.withCrossFade()).apply(requestOptions).into(friend_userimage);
            } else {
                // Cancels any load still pending for this recycled ImageView, so an image from a
                // previous row cannot arrive after the placeholder is set.
                Glide.with(mContext).clear(friend_userimage);
                friend_userimage.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_user_account, null));
            }

            if(!ChatModel.u_ente.equals("")) {
                if(ChatModel.u_isAdmin.equals("1")) {
                    friend_ente.setText("AMMINISTRATORE MIDETEC+");
                } else {
                    // Collapses runs of two or more whitespace characters into one space and trims
                    // before stripping the two suffixes, so "X  - EX MPI " becomes "X".
                    friend_ente.setText(ChatModel.u_ente.replaceAll("\\s{2,}", " ").trim().replace(" - EX MPI", "").replace(" - EX MUR", ""));
                }
            } else {
                friend_ente.setText("ENTE NON DEFINITO");
            }

            message_date.setText(other.getTime(ChatModel.m_message_date));

            if(ChatModel.message_type_id.equals("1")) {
                message.setText(StringEscapeUtils.unescapeJava(ChatModel.m_message));
            } else if(ChatModel.message_type_id.equals("2")) {
                message.setText(StringEscapeUtils.unescapeJava("\ud83d\udcf7 Immagine"));
            } else {
                message.setText(StringEscapeUtils.unescapeJava("\ud83d\udcce File"));
            }

            // APRI MESSAGGI
            lyt_parent.setOnClickListener(v -> {
                // Values are read from the row's views at tap time, so they reflect the chat most
                // recently bound to this holder. The picture is the exception: it comes from this
                // bind.
                Map<String, String> profileValues = new HashMap<>();
                profileValues.put("friend_userid", friend_userid.getText().toString());
                profileValues.put("friend_username", friend_username.getText().toString());
                profileValues.put("friend_image", u_picture);
                profileValues.put("friend_ente", friend_ente.getText().toString());
                profileValues.put("friend_status", friend_status.getText().toString());
                serviceOpen.getInterstialAd(mActivity, mContext, activityChatMessages.class, profileValues, false, false);
            });

            // MENU CHAT LUNGO
            lyt_parent.setOnLongClickListener(view -> {
                // Created before the dialog so the OK handler can send it. A LocalBroadcastManager
                // receiver must register for the action "activityChats" to get it.
                Intent intent = new Intent("activityChats");

                Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Not cancelable, so the dialog closes only through its two buttons.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_request);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }

                TextView text_title = dialog.findViewById(R.id.text_title);
                text_title.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                text_title.setText("Cancella Chat");
                TextView text_dialog = dialog.findViewById(R.id.text_dialog);
                text_dialog.setText(String.format("Eliminare la chat con %s?", friend_username.getText().toString()));

                Button btn_dialog_no = dialog.findViewById(R.id.btn_dialog_no);
                btn_dialog_no.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                btn_dialog_no.setText("No");
                btn_dialog_no.setOnClickListener(v -> dialog.dismiss());
                Button btn_dialog_ok = dialog.findViewById(R.id.btn_dialog_ok);
                btn_dialog_ok.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                btn_dialog_ok.setText("Si");
                btn_dialog_ok.setOnClickListener(v -> {
                    dialog.dismiss();

                    // The receiver gets the peer's user id under "delete" and the row index under
                    // "position". The adapter itself removes nothing from its list.
                    intent.putExtra("delete", friend_userid.getText().toString());
                    intent.putExtra("position", position);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                });

                // Skips showing the dialog while the hosting activity is finishing, because its
                // window could not be attached then. This requires mContext to be an Activity.
                if(!((Activity) mContext).isFinishing()) {
                    dialog.show();
                }

                // Returning true consumes the long press, so the tap handler does not also run.
                return true;
            });
        }
    }

    static class LoadHolder extends RecyclerView.ViewHolder {
        LoadHolder(@NonNull View itemView) {
            super(itemView);

        }
    }
}
