/*
 * Shows a paged list of pending friend requests in a RecyclerView, each row telling whether the
 * signed-in user or the other person must act. The constructor reads the signed-in user id once
 * from the "Login" preferences, and bindData compares each request's f_one against it to pick the
 * message, its colour and the popup menu entries. Binding the last row calls OnLoadMoreListener,
 * and the isLoading flag stays set until the owner calls notifyDataChanged after appending items;
 * setMoreDataAvailable(false) stops further calls. Approve and delete are not carried out here but
 * sent as local broadcasts with action "activityFriends" carrying the other user's id.
 */
package net.midetec.midetec.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;
import java.util.Objects;

import net.midetec.midetec.R;
import net.midetec.midetec.data.dataFriends;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.other;

public class adapterRequests extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type for request rows; any item whose type is not "friend" gets type 1 and shows the
     * loading row instead.
     */
    final private int TYPE_FRIEND = 0;
    private final LayoutInflater inflater;
    private final List<dataFriends> friends;
    private final Context mContext;
    private final Activity mActivity;
    private final String userId;
    private final RequestOptions requestOptions;
    /**
     * isLoading blocks repeat load-more calls while a page is pending; isMoreDataAvailable stops
     * them once the caller reports there are no further pages.
     */
    private boolean isLoading = false, isMoreDataAvailable = true;
    private OnLoadMoreListener loadMoreListener;

    public adapterRequests(Activity activity, Context ctx, List<dataFriends> requests) {
        this.mActivity = activity;
        this.mContext = ctx;
        this.friends = requests;
        this.inflater = LayoutInflater.from(ctx);
        SharedPreferences prefs = ctx.getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Read once here, so a later change of the stored user is not seen by this adapter; an
        // empty id matches no f_one except an empty one.
        this.userId = prefs.getString("u_id", "");
        // Shared by the full image and its thumbnail, so both are cached on disk, show the default
        // account icon while loading and are cropped to a circle.
        this.requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_user_account)
                .fitCenter()
                .circleCrop();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any viewType other than TYPE_FRIEND gets the loading row layout.
        if (viewType == TYPE_FRIEND) {
            View view = inflater.inflate(R.layout.container_requests, parent, false);
            return new FriendHolder(view);
        } else {
            View view = inflater.inflate(R.layout.row_load, parent, false);
            return new LoadHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Fires when the last position is bound, e.g. with 20 items at position 19 (19 >= 20 - 1).
        // Setting isLoading before the call keeps a rebind of the same row from asking for the
        // page again.
        if (position >= getItemCount() - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true;
            loadMoreListener.onLoadMore();
        }
        // Loading rows carry no data, so only request rows are bound.
        if (getItemViewType(position) == TYPE_FRIEND) {
            ((FriendHolder) holder).bindData(friends.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Decided per item from its type field, not by position, so a loading entry is just
        // another element of the list.
        return friends.get(position).type.equals("friend") ? TYPE_FRIEND : 1;
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    public void setMoreDataAvailable(boolean moreData) {
        isMoreDataAvailable = moreData;
    }

    /**
     * Refreshes every row and then clears isLoading so the next bind of the last row can request
     * another page; if the owner never calls this after a page arrives, loading stays blocked.
     */
    public void notifyDataChanged() {
        notifyDataSetChanged();
        isLoading = false;
    }

    /**
     * Implemented by the owner, which fetches the next page and appends it to the same list passed
     * to the constructor, since the adapter keeps that reference.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    static class LoadHolder extends RecyclerView.ViewHolder {
        LoadHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Not static, because binding and the click handlers read the adapter's mContext, mActivity,
     * userId and requestOptions.
     */
    class FriendHolder extends RecyclerView.ViewHolder {
        RelativeLayout lyt_parent;
        ImageView friend_userimage;
        /**
         * friend_userid and friend_one hold ids as text; the click handlers read them back from
         * these views rather than from the model.
         */
        TextView friend_userid, friend_one, friend_username, request_time, friend_ente, requestMessage;

        FriendHolder(final View itemView) {
            super(itemView);
            lyt_parent = itemView.findViewById(R.id.lyt_parent);
            friend_userimage = itemView.findViewById(R.id.friend_userimage);
            friend_userid = itemView.findViewById(R.id.friend_userid);
            friend_one = itemView.findViewById(R.id.friend_one);
            friend_username = itemView.findViewById(R.id.friend_username);
            request_time = itemView.findViewById(R.id.last_access);
            friend_ente = itemView.findViewById(R.id.friend_ente);
            requestMessage = itemView.findViewById(R.id.requestMessage);
        }

        @SuppressLint("SetTextI18n")
        void bindData(final dataFriends FriendModel) {
            String STRING_FACEBOOK = "facebook";
            String STRING_GOOGLE = "google";
            String name_capitalize;
            // The ids are written into the views because the popup handlers read them from there
            // at click time, after the holder may have been rebound.
            friend_userid.setText(FriendModel.f_id);
            friend_one.setText(FriendModel.f_one);
            // Admin accounts show the app name in place of a personal name.
            if (FriendModel.f_isAdmin.equals("1")) {
                name_capitalize =  mContext.getString(R.string.app_name);
            } else {
                // The lowercased first name goes through other.capitalize, then a space, the
                // surname's first character and a dot; charAt(0) needs a non-empty surname.
                name_capitalize = String.format("%s %s.", other.capitalize(FriendModel.f_nome.toLowerCase()), FriendModel.f_cognome.charAt(0));
            }
            friend_username.setText(name_capitalize);
            // When the current user is f_one, the text says the other person must approve the
            // current user's request (orange); otherwise it says the current user must approve it
            // (green).
            if (FriendModel.f_one.equals(userId)) {
                requestMessage.setTextColor(mContext.getResources().getColor(R.color.colorOrange));
                requestMessage.setText(String.format("%s deve approvare la tua richiesta", name_capitalize));
            } else {
                requestMessage.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                requestMessage.setText(String.format("Devi approvare la richiesta di %s", name_capitalize));
            }
            // An empty f_picture falls through to the default icon below.
            if (!FriendModel.f_picture.equals("")) {
                String imagePath = null;
                String imageThumb = null;
                // URLs containing "facebook" load as given, with the thumbnail being the same URL
                // minus "?width=300"; those with "google" use one URL for both; anything else is a
                // file name put into the app's profile image and thumbnail URL templates.
                if (FriendModel.f_picture.contains(STRING_FACEBOOK)) {
                    imagePath = FriendModel.f_picture;
                    imageThumb = imagePath.replace("?width=300", "");
                } else if (FriendModel.f_picture.contains(STRING_GOOGLE)) {
                    imagePath = imageThumb = FriendModel.f_picture;
                } else {
                    // Integer.valueOf needs a numeric f_id, while the thumbnail template receives
                    // it as a string.
                    imagePath = String.format(mContext.getString(R.string.app_getProfileImg), Integer.valueOf(FriendModel.f_id), FriendModel.f_picture);
                    imageThumb = String.format(mContext.getString(R.string.app_getProfileImgThumbs), FriendModel.f_id, FriendModel.f_picture);
                }
                // The thumbnail request shows first and is replaced when the full image arrives.
                Glide.with(mContext)
                        .load(imagePath)
                        .thumbnail(Glide.with(mContext).load(imageThumb).apply(requestOptions))
                        .dontAnimate()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(requestOptions)
                        .into(friend_userimage);
            } else {
                // Clearing cancels any load started for this recycled holder's previous row, so a
                // late result cannot replace the default icon.
                Glide.with(mContext).clear(friend_userimage);
                friend_userimage.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_user_account, null));
            }
            // the layout's grey again, in case this holder showed an admin's red label before
            friend_ente.setTextColor(Color.parseColor("#757575"));
            // Admins with a non-empty f_ente get a fixed red label; others get f_ente with
            // whitespace runs collapsed, trimmed and the " - EX MPI" or " - EX MUR" suffix
            // removed, e.g. "LICEO  X - EX MPI" becomes "LICEO X".
            if (!FriendModel.f_ente.equals("")) {
                if (FriendModel.f_isAdmin.equals("1")) {
                    friend_ente.setText("AMMINISTRATORE MIDETEC+");
                    friend_ente.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                } else {
                    friend_ente.setText(FriendModel.f_ente.replaceAll("\\s{2,}", " ").trim().replace(" - EX MPI", "").replace(" - EX MUR", ""));
                }
            } else {
                // Stays grey because the colour was reset above.
                friend_ente.setText("Ente non definito");
            }
            // other.getTime formats f_time for display.
            request_time.setText(other.getTime(FriendModel.f_time));
            // The listener is replaced on each bind, so it always reads the views of the row now
            // shown.
            lyt_parent.setOnClickListener(view -> {
                PopupMenu popup = new PopupMenu(view.getContext(), friend_username);
                // A disabled first entry with the name serves as a header and cannot be chosen.
                popup.getMenu().add(0, 0, 0, friend_username.getText()).setEnabled(false);
                popup.getMenu().add(0, 1, 1, "Profilo");
                // A request the user received gets approve as id 2 and delete as id 3; one the
                // user sent gets only delete, as id 2. The click handler repeats the same test so
                // each id maps to the right action.
                if (!(friend_one.getText().toString()).equals(userId)) {
                    popup.getMenu().add(0, 2, 2, "Approva richiesta");
                    popup.getMenu().add(0, 3, 3, "Cancella richiesta");
                } else {
                    popup.getMenu().add(0, 2, 2, "Cancella richiesta");
                }
                popup.setOnMenuItemClickListener(menuItem -> {
                    // One intent per click; approve or confirmed delete adds an "approve" or
                    // "delete" extra with the other user's id, and whatever receiver listens for
                    // "activityFriends" acts on it.
                    Intent intent_friends = new Intent("activityFriends");
                    if (!(friend_one.getText().toString()).equals(userId)) {
                        switch (menuItem.getItemId()) {
                            case 1:
                                link.openProfile(mActivity, mContext, friend_userid.getText().toString());
                                return true;
                            case 2:
                                intent_friends.putExtra("approve", friend_userid.getText().toString());
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent_friends);
                                return true;
                            case 3:
                                String name = friend_username.getText().toString();
                                // Not cancelable, so it closes only through the No or Si buttons.
                                Dialog dialog = new Dialog(mContext);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setCancelable(false);
                                dialog.setContentView(R.layout.dialog_request);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                }
                                TextView text_title = dialog.findViewById(R.id.text_title);
                                text_title.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                text_title.setText("Cancella Richiesta");
                                TextView text_dialog = dialog.findViewById(R.id.text_dialog);
                                text_dialog.setText(String.format("Sei sicuro di voler cancellare la richiesta di amicizia inviata da %s?", name));
                                Button btn_dialog_no = dialog.findViewById(R.id.btn_dialog_no);
                                btn_dialog_no.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                                btn_dialog_no.setText("No");
                                btn_dialog_no.setOnClickListener(v -> dialog.dismiss());
                                Button btn_dialog_yes = dialog.findViewById(R.id.btn_dialog_ok);
                                btn_dialog_yes.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                                btn_dialog_yes.setText("Si");
                                // Only the Si button sends the delete broadcast, after dismissing
                                // the dialog.
                                btn_dialog_yes.setOnClickListener(v -> {
                                    dialog.dismiss();
                                    intent_friends.putExtra("delete", friend_userid.getText().toString());
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent_friends);
                                });
                                // Showing a dialog on an activity that is finishing would fail to
                                // attach its window, so it is skipped then.
                                if (!((Activity) mContext).isFinishing()) {
                                    dialog.show();
                                }
                                return true;
                        }
                    } else {
                        // Requests the user sent: id 2 withdraws the request after confirmation,
                        // and there is no approve action.
                        switch (menuItem.getItemId()) {
                            case 1:
                                link.openProfile(mActivity, mContext, friend_userid.getText().toString());
                                return true;
                            case 2:
                                String name = friend_username.getText().toString();
                                Dialog dialog = new Dialog(mContext);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setCancelable(false);
                                dialog.setContentView(R.layout.dialog_request);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                }
                                TextView text_title = dialog.findViewById(R.id.text_title);
                                text_title.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                text_title.setText("Cancella Richiesta");
                                TextView text_dialog = dialog.findViewById(R.id.text_dialog);
                                // Same confirmation as the received-request delete, worded for a
                                // request the user sent.
                                text_dialog.setText(String.format("Sei sicuro di voler cancellare la richiesta di amicizia che hai inviato a %s?", name));
                                Button btn_dialog_no = dialog.findViewById(R.id.btn_dialog_no);
                                btn_dialog_no.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                                btn_dialog_no.setText("No");
                                btn_dialog_no.setOnClickListener(v -> dialog.dismiss());
                                Button btn_dialog_yes = dialog.findViewById(R.id.btn_dialog_ok);
                                btn_dialog_yes.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                                btn_dialog_yes.setText("Si");
                                btn_dialog_yes.setOnClickListener(v -> {
                                    dialog.dismiss();
                                    intent_friends.putExtra("delete", friend_userid.getText().toString());
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent_friends);
                                });
                                if (!((Activity) mContext).isFinishing()) {
                                    dialog.show();
                                }
                                return true;
                        }
                    }
                    // The disabled header (id 0) and any unmatched id are not consumed.
                    return false;
                });
                popup.show();
            });
        }
    }
}
