/*
 * Feeds a RecyclerView with user entries, each shown as a name, a circular profile picture, the
 * u_ente text and the last access, and shows a loading row for any entry whose type is not "user".
 * Binding the last row asks the OnLoadMoreListener for another page once, and isLoading blocks
 * further requests until the owner appends to the shared list and calls notifyDataChanged. Tapping
 * a row opens that user's profile through link.openProfile with the id shown in the row.
 */
package net.midetec.midetec.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import net.midetec.midetec.R;
import net.midetec.midetec.data.dataUsers;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.other;

import org.jetbrains.annotations.NotNull;

public class adapterUsers extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private final Activity mActivity;

    /**
     * The caller's own list, read live; the caller appends pages to it and then calls
     * notifyDataChanged.
     */
    private final List<dataUsers> users;

    @Nullable
    private adapterUsers.OnLoadMoreListener loadMoreListener;

    /**
     * Set when a page is requested and cleared only by notifyDataChanged, so the listener runs
     * once per page.
     */
    private boolean isLoading;
    private boolean isMoreDataAvailable;

    private final LayoutInflater inflater;
    private final int TYPE_USER = 0;
    /**
     * Built once and shared by every bind, for both the main picture and its thumbnail request.
     */
    private final RequestOptions requestOptions;

    public adapterUsers(Activity mActivity, Context mContext, List<dataUsers> data) {
        this.isLoading = false;
        this.isMoreDataAvailable = true;
        this.mActivity = mActivity;
        this.mContext = mContext;
        this.users = data;
        inflater = LayoutInflater.from(mContext);

        // Crea opzione per immagine profilo di default
        requestOptions = new RequestOptions()
                .fitCenter()        // Centra immagine evitando la distorsione (ridimensiona mantenendo le proporzioni)
                .circleCrop()       // Bordo rotondo
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_user_account);
    }

    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_USER) {
            View view = inflater.inflate(R.layout.container_users, parent, false);
            return new UserHolder(view);
        }
        View view = inflater.inflate(R.layout.row_load, parent, false);
        return new LoadHolder(view);
    }

    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
        // With 15 users, binding position 14 requests the next page; the flag keeps later binds of
        // 14 from repeating the request.
        if (position >= getItemCount() - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true;
            loadMoreListener.onLoadMore();
        }

        if (getItemViewType(position) == TYPE_USER) {
            ((UserHolder) holder).bindData(users.get(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // type must not be null; only an exact "user" gives a user row, and everything else gets
        // the loading layout.
        if (users.get(position).type.equals("user"))
            return TYPE_USER;
        else
            return 1;
    }

    static class LoadHolder extends RecyclerView.ViewHolder {
        LoadHolder(View v) {
            super(v);
        }
    }

    class UserHolder extends RecyclerView.ViewHolder {
        RelativeLayout lyt_parent;
        TextView user_username;
        TextView user_userid;
        ImageView user_userimage;
        TextView user_ente;
        TextView last_access;

        UserHolder(final View v) {
            super(v);
            lyt_parent = v.findViewById(R.id.lyt_parent);
            user_userimage = v.findViewById(R.id.user_userimage);
            user_userid = v.findViewById(R.id.user_userid);
            user_username = v.findViewById(R.id.user_username);
            last_access = v.findViewById(R.id.last_access);
            user_ente = v.findViewById(R.id.user_ente);
        }

        void bindData(final dataUsers UserModel, int position) {
            user_userid.setText(UserModel.u_id);
            // Admins are shown as the app name; others as the capitalized, lower-cased first name
            // plus the surname's first letter and a period, which requires a non-empty u_cognome.
            if (UserModel.u_isAdmin.equals("1"))
                user_username.setText(mContext.getString(R.string.app_name));
            else
                user_username.setText(String.format("%s %s.", other.capitalize(UserModel.u_nome.toLowerCase()), UserModel.u_cognome.charAt(0)));

            if (!UserModel.u_picture.equals("")) {
                String logoProfile;
                String logoProfileThumb;
                // Facebook pictures load the stored URL, with "?width=300" removed for the
                // thumbnail; Google pictures use the stored URL for both.
                if (UserModel.u_picture.contains("facebook")) {
                    logoProfile = UserModel.u_picture;
                    logoProfileThumb = UserModel.u_picture.replace("?width=300", "");
                } else if (UserModel.u_picture.contains("google")) {
                    logoProfile = UserModel.u_picture;
                    logoProfileThumb = UserModel.u_picture;
                } else {
                    logoProfile = mContext.getString(R.string.app_getProfileImg);
                    logoProfileThumb = mContext.getString(R.string.app_getProfileImgThumbs);
                    // The full-size URL gets u_id as an Integer, so the id must be numeric text or
                    // Integer.valueOf throws NumberFormatException.
                    logoProfile = String.format(logoProfile, Integer.valueOf(UserModel.u_id), UserModel.u_picture);
                    logoProfileThumb = String.format(logoProfileThumb, UserModel.u_id, UserModel.u_picture);
                }

                Glide.with(mContext)
                        .load(logoProfile)
                        .thumbnail(
                                Glide.with(mContext).load(logoProfileThumb).apply(requestOptions)
                        )
                        .dontAnimate()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(requestOptions)
                        .into(user_userimage);
            } else {
                // Cancels any pending load on this recycled view so an earlier user's picture
                // can't replace the default icon set next.
                Glide.with(mContext).clear(user_userimage);
                user_userimage.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_user_account, null));
            }

            // the layout's grey again, in case this holder showed an admin's red label before
            user_ente.setTextColor(Color.parseColor("#757575"));
            if (!UserModel.u_ente.equals("")) {
                // Admins with a non-empty u_ente get a fixed label in red instead of their u_ente
                // text; with an empty one they fall to "Ente non definito".
                if (UserModel.u_isAdmin.equals("1")) {
                    user_ente.setText("AMMINISTRATORE MIDETEC+");
                    user_ente.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                } else {
                    // Runs of whitespace collapse and the two suffixes are dropped: "Scuola  Alfa
                    // - EX MPI" becomes "Scuola Alfa".
                    user_ente.setText(UserModel.u_ente.replaceAll("\\s{2,}", " ").trim().replace(" - EX MPI","").replace(" - EX MUR",""));
                }
            } else {
                user_ente.setText("Ente non definito");
            }

            // u_laccesso must follow the "yyyy-MM-dd HH:mm:ss" pattern; the converted date is
            // formatted by other.getTime and lower-cased.
            last_access.setText(other.getTime(other.convertDate(UserModel.u_laccesso, "yyyy-MM-dd HH:mm:ss")).toLowerCase());

            // Reads the id back from the view, so the tap always opens the profile of the user
            // this holder currently shows.
            lyt_parent.setOnClickListener(v -> link.openProfile(mActivity, mContext, user_userid.getText().toString()));
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * With false, binding the last row stops calling the listener.
     */
    public void setMoreDataAvailable(boolean moreDataAvailable) {
        isMoreDataAvailable = moreDataAvailable;
    }

    /* notifyDataChanged - Call this method whenever there is a change in data */
    public void notifyDataChanged() {
        // isLoading is cleared afterwards so the next bind of the final row can request another
        // page.
        notifyDataSetChanged();
        isLoading = false;
    }

    /**
     * Implemented by the owner to fetch the next page; it is called from inside onBindViewHolder.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }
}
