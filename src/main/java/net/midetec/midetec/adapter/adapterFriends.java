/*
 * Shows a paged list of friends in a RecyclerView, where each item whose type is "friend" becomes
 * a full row and any other item becomes a loading row. Binding the last position asks the
 * registered listener for another page. That request stays blocked until the caller reports the
 * new data through notifyDataChanged. Tapping a row either opens the friend's profile directly or,
 * in "chat" mode, shows a popup to view the profile, start a chat or remove the friend. Removal is
 * confirmed in a dialog and then sent as a local broadcast with the friend's id.
 */
package net.midetec.midetec.adapter;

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

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.activity.activityChatMessages;
import net.midetec.midetec.data.dataFriends;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceOpen;

public class adapterFriends extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    /**
     * The removal dialog casts mContext to Activity, so when tipologia is "chat" the context
     * passed in must itself be an Activity, or that cast throws ClassCastException.
     */
    private final Activity mActivity;
    /**
     * The constructor stores the caller's list reference, so the caller adds pages to this same
     * list and then calls notifyDataChanged.
     */
    private final List<dataFriends> friends;
    private final LayoutInflater inflater;
    /**
     * These options (cache every variant on disk, placeholder, circle crop) are applied to both
     * the thumbnail and the full picture request.
     */
    private final RequestOptions requestOptions;
    /**
     * Only the exact value "chat" enables the popup menu; any other non-null value makes a tap
     * open the profile directly.
     */
    private final String tipologia;

    /**
     * Any view type other than this one is treated as the loading row, type 1 from
     * getItemViewType.
     */
    private final int TYPE_FRIEND = 0;

    /**
     * Set when a page is requested and cleared only in notifyDataChanged, so at most one request
     * is pending at a time.
     */
    private boolean isLoading = false;
    /**
     * The caller sets this to false to stop any further page requests at the end of the list.
     */
    private boolean isMoreDataAvailable = true;

    private OnLoadMoreListener loadMoreListener;

    public adapterFriends(Activity activity, Context context, List<dataFriends> friendsArray, String tipologia) {
        this.mActivity = activity;
        this.mContext = context;
        this.friends = friendsArray;
        this.tipologia = tipologia;
        this.inflater = LayoutInflater.from(context);
        this.requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_user_account)
                .fitCenter()
                .circleCrop();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        if (viewType == TYPE_FRIEND) {
            View view = inflater.inflate(R.layout.container_friends, parent, false);
            return new adapterFriends.FriendHolder(view);
        } else {
            View view = inflater.inflate(R.layout.row_load, parent, false);
            return new adapterFriends.LoadHolder(view);
        }

    }

    /**
     * The click listener reads id, name, affiliation and status back from the views at click time,
     * so it always uses what the last bindData wrote.
     */
    class FriendHolder extends RecyclerView.ViewHolder {

        RelativeLayout lyt_parent;

        ImageView friend_userimage;

        TextView friend_userid, friend_username, friend_ente, friend_status, last_access;

        FriendHolder(final View itemView) {
            super(itemView);

            lyt_parent = itemView.findViewById(R.id.lyt_parent);
            friend_userimage = itemView.findViewById(R.id.friend_userimage);
            friend_userid = itemView.findViewById(R.id.friend_userid);
            friend_username = itemView.findViewById(R.id.friend_username);
            last_access = itemView.findViewById(R.id.last_access);
            friend_ente = itemView.findViewById(R.id.friend_ente);
            friend_status = itemView.findViewById(R.id.friend_status);

        }

        /**
         * Every view is written on each call because holders are reused; a field left unset would
         * show the previous friend's value.
         */
        void bindData(final dataFriends FriendModel) {

            final String f_picture = FriendModel.f_picture;

            friend_userid.setText(FriendModel.f_id);
            if (FriendModel.f_isAdmin.equals("1")) {
                friend_username.setText(mContext.getString(R.string.app_name));
            }
            else {
                // The first name is lowercased and passed to other.capitalize, then followed by
                // the surname's first character and a dot, so an empty surname throws
                // StringIndexOutOfBoundsException.
                friend_username.setText(String.format("%s %s.", other.capitalize(FriendModel.f_nome.toLowerCase()), FriendModel.f_cognome.charAt(0)));
            }

            friend_status.setText(FriendModel.f_status);

            if (!f_picture.equals("")) {

                String url = "", url_thumbs = "";

                // For a picture such as "…/picture?width=300", the full image keeps the URL
                // unchanged, while the thumbnail drops "?width=300" and becomes "…/picture".
                if (f_picture.contains("facebook")) {
                    url = f_picture;
                    url_thumbs = f_picture.replace("?width=300", "");
                }
                else if (f_picture.contains("google")) {
                    url = f_picture;
                    url_thumbs = f_picture;
                }
                else {
                    // Other pictures are built from resource format strings. The full URL converts
                    // the id with Integer.valueOf, so a non-numeric id throws
                    // NumberFormatException, while the thumbnail URL passes the id as text.
                    url = String.format(mContext.getString(R.string.app_getProfileImg), Integer.valueOf(FriendModel.f_id), FriendModel.f_picture);
                    url_thumbs = String.format(mContext.getString(R.string.app_getProfileImgThumbs), FriendModel.f_id, FriendModel.f_picture);
                }

                // The thumbnail request is shown first and is then replaced by the full picture
                // once it loads.
                Glide.with(mContext).load(url).
                        thumbnail(Glide.with(mContext).load(url_thumbs).apply(requestOptions)).
                        dontAnimate().transition(DrawableTransitionOptions.withCrossFade()).
                        apply(requestOptions).into(friend_userimage);
            }
            else {
                // Holders are recycled, so the previous row's pending picture is cleared and the
                // placeholder set explicitly, or that picture would stay visible or arrive later.
                Glide.with(mContext).clear(friend_userimage);
                friend_userimage.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_user_account, null));
            }

            // the layout's grey again, in case this holder showed an admin's red label before
            friend_ente.setTextColor(Color.parseColor("#757575"));
            // An admin with a non-empty affiliation gets the red administrator label; an admin
            // with an empty affiliation falls through to "Ente non definito".
            if (!FriendModel.f_ente.equals("")) {
                if (FriendModel.f_isAdmin.equals("1")) {
                    friend_ente.setText("AMMINISTRATORE MIDETEC+");
                    friend_ente.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                }
                else {
                    // The text is cleaned in order. Runs of two or more whitespace collapse to one
                    // space, the ends are trimmed, then the two suffixes are removed, so "LICEO
                    // SCIENTIFICO - EX MPI" becomes "LICEO SCIENTIFICO".
                    friend_ente.setText((FriendModel.f_ente.replaceAll("\\s{2,}", " ").trim().replace(" - EX MPI", "")).replace(" - EX MUR", ""));
                }
            }
            else {
                friend_ente.setText("Ente non definito");
            }
            // The stored timestamp is parsed with the given pattern, turned into a display time by
            // other.getTime, and lowercased.
            last_access.setText(other.getTime(other.convertDate(FriendModel.f_laccesso, "yyyy-MM-dd HH:mm:ss")).toLowerCase());

            lyt_parent.setOnClickListener(view -> {
                if (tipologia.equals("chat")) {
                    PopupMenu popup = new PopupMenu(view.getContext(), friend_username);
                    // Item 0 is a disabled header that shows the friend's name; only ids 1 to 3
                    // are handled below.
                    popup.getMenu().add(0, 0, 0, friend_username.getText()).setEnabled(false);
                    popup.getMenu().add(0, 1, 1, "Profilo");
                    popup.getMenu().add(0, 2, 2, "Chatta");
                    popup.getMenu().add(0, 3, 3, "Togli dagli amici");
                    popup.setOnMenuItemClickListener(menuItem -> {
                        switch (menuItem.getItemId()) {
                            case 1:
                                link.openProfile(mActivity, mContext, friend_userid.getText().toString());
                                return true;
                            case 2:
                                // The chat screen receives the row's current displayed values,
                                // plus the raw picture path rather than a built URL.
                                Map<String, String> profileValues = new HashMap<>();
                                profileValues.put("friend_userid", friend_userid.getText().toString());
                                profileValues.put("friend_username", friend_username.getText().toString());
                                profileValues.put("friend_image", f_picture);
                                profileValues.put("friend_ente", friend_ente.getText().toString());
                                profileValues.put("friend_status", friend_status.getText().toString());

                                serviceOpen.getInterstialAd(mActivity, mContext, activityChatMessages.class, profileValues, false, false);

                                return true;
                            case 3:
                                // Receivers registered for this action get the friend's id under
                                // "delete" only after "Si" is pressed; "No" sends nothing.
                                Intent intent = new Intent("activityFriends");

                                final Dialog dialog = new Dialog(mContext);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                // The dialog cannot be cancelled, so it closes only through one of
                                // its two buttons.
                                dialog.setCancelable(false);
                                dialog.setContentView(R.layout.dialog_request);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                }

                                final TextView text_title = dialog.findViewById(R.id.text_title);
                                text_title.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                text_title.setText("Cancella Amicizia");
                                final TextView text_dialog = dialog.findViewById(R.id.text_dialog);
                                text_dialog.setText(String.format("Se cancelli l'amicizia con %s non potrai più chattarci. Sei sicuro di voler cancellare l'amicizia con %s?", friend_username.getText().toString(), friend_username.getText().toString()));
                                final Button btn_dialog_no = dialog.findViewById(R.id.btn_dialog_no);
                                btn_dialog_no.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                                btn_dialog_no.setText("No");
                                btn_dialog_no.setOnClickListener(v -> dialog.dismiss());
                                final Button btn_dialog_ok = dialog.findViewById(R.id.btn_dialog_ok);
                                btn_dialog_ok.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                                btn_dialog_ok.setText("Si");
                                btn_dialog_ok.setOnClickListener(v -> {
                                    dialog.dismiss();
                                    intent.putExtra("delete", friend_userid.getText().toString());
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                });

                                // The dialog is shown only while the activity is not finishing,
                                // because showing a window for a closing activity fails.
                                if (!((Activity) mContext).isFinishing()) {
                                    dialog.show();
                                }

                                return true;
                            default:
                                return false;
                        }
                    });
                    popup.show();
                }
                else {
                    link.openProfile(mActivity, mContext, friend_userid.getText().toString());
                }
            });
        }

    }

    /**
     * Holds the loading row, which needs no data binding.
     */
    static class LoadHolder extends RecyclerView.ViewHolder {

        LoadHolder(View itemView) {
            super(itemView);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Reaching the last item asks the listener for the next page
        if (position >= getItemCount() - 1 && isMoreDataAvailable && !isLoading) {
            if (loadMoreListener != null) {
                isLoading = true;
                loadMoreListener.onLoadMore();
            }
        }
        // Loading rows get nothing bound; the cast to FriendHolder relies on the view type
        // matching the holder that onCreateViewHolder made for it.
        if (getItemViewType(position) == TYPE_FRIEND) {
            ((FriendHolder) holder).bindData(friends.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null type throws NullPointerException; any string other than "friend" yields a loading
        // row.
        return friends.get(position).type.equals("friend") ? TYPE_FRIEND : 1;
    }

    @Override
    public int getItemCount(){
        return friends.size();
    }


    /**
     * Passing false stops page requests for good until true is set again.
     */
    public void setMoreDataAvailable(boolean moreDataAvailable) {
        isMoreDataAvailable = moreDataAvailable;
    }

    /* notifyDataSetChanged is final method so we can't override it
             call adapter.notifyDataChanged(); after update the list
             */
    public void notifyDataChanged() {
        notifyDataSetChanged();
        isLoading = false;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Setting null is allowed; binding the last row then requests nothing.
     */
    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

}
