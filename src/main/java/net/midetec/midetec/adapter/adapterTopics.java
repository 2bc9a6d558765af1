/*
 * Feeds a RecyclerView with topic entries mixed with native ad slots and loading rows, choosing
 * each row's kind from the entry's t_type. Binding the last row asks the registered
 * OnLoadMoreListener for more data once, and the isLoading flag stays set until the owner appends
 * to the shared list and calls notifyDataChanged. Login values read once from preferences decide,
 * on tap, whether a row opens the topic directly or first offers a view/delete menu. Opening
 * passes the values the holder's views currently show to serviceOpen.getInterstialAd, and a
 * confirmed delete is sent out as a local broadcast instead of being applied here.
 */
package net.midetec.midetec.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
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
import net.midetec.midetec.activity.activityTopic;
import net.midetec.midetec.data.dataTopics;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceDialog;
import net.midetec.midetec.service.serviceNative;
import net.midetec.midetec.service.serviceOpen;
import net.midetec.midetec.service.serviceTemplateView;

import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class adapterTopics extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used for inflation, resources, Glide and the delete dialog; the delete path casts it to
     * Activity, so it must be one whenever that menu can appear.
     */
    private final Context mContext;
    private final Activity mActivity;

    /**
     * The caller's own list, stored without copying: the caller adds new pages to it and then
     * calls notifyDataChanged, and every lookup here reads it live.
     */
    private final List<dataTopics> topics;

    @Nullable
    private OnLoadMoreListener loadMoreListener;

    /**
     * Set when onLoadMore is requested and cleared only by notifyDataChanged, so repeated binds of
     * the end row while a page is pending request it just once.
     */
    private boolean isLoading;
    /**
     * Starts true; once the owner passes false to setMoreDataAvailable, reaching the end no longer
     * calls the listener.
     */
    private boolean isMoreDataAvailable;

    private final LayoutInflater inflater;
    /**
     * View type values; getItemViewType returns 1 for any other t_type, and onCreateViewHolder
     * turns that into a loading row.
     */
    private final int TYPE_TOPIC = 0, TYPE_BANNER = 2;
    /**
     * Compared with the author id shown on a row to decide who gets the view/delete menu.
     */
    private final String userId;
    private final int isBanned;
    private final int isAdmin;

    public adapterTopics(Activity mActivity, Context mContext, List<dataTopics> data) {
        this.isLoading = false;
        this.isMoreDataAvailable = true;
        this.mActivity = mActivity;
        this.mContext = mContext;
        this.topics = data;
        // The stored login is read only here, so later changes to these preferences are not seen
        // by this adapter instance; missing keys give an empty id and 0 for both flags.
        SharedPreferences sharedPref = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);
        userId = sharedPref.getString("u_id","");
        isBanned = sharedPref.getInt("u_isBanned", 0);
        isAdmin = sharedPref.getInt("u_isadmin", 0);
        inflater = LayoutInflater.from(mContext);
    }

    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        // Any view type other than the two known ones falls through to the loading row layout
        // below.
        if (viewType == TYPE_TOPIC) {
            View view = inflater.inflate(R.layout.container_topics, parent, false);
            return new TopicHolder(view);
        } else if (viewType == TYPE_BANNER) {
            View view = inflater.inflate(R.layout.container_native, parent, false);
            return new MyAdViewHolder(view);
        }
        View view = inflater.inflate(R.layout.row_load, parent, false);
        return new LoadHolder(view);
    }

    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
        // Triggers when the final position is bound: with 20 entries, binding position 19 calls
        // onLoadMore, and setting the flag first stops a rebind of 19 from calling it again before
        // notifyDataChanged.
        if (position >= getItemCount() - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true;
            loadMoreListener.onLoadMore();
        }

        // The cast holds because onCreateViewHolder built a TopicHolder for this same view type.
        if (getItemViewType(position) == TYPE_TOPIC) {
            ((TopicHolder) holder).bindData(topics.get(position));
        }

        // Every bind of an ad slot calls serviceNative.showNative again with this holder's card
        // and template.
        if (getItemViewType(position) == TYPE_BANNER) {
            MyAdViewHolder bannerHolder = (MyAdViewHolder) holder;
            bannerHolder.bindData(mContext);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // t_type must not be null, since equals is called on it; "topic" and "banner" must match
        // exactly, case included.
        if (topics.get(position).t_type.equals("topic"))
            return TYPE_TOPIC;
        else if (topics.get(position).t_type.equals("banner"))
            return TYPE_BANNER;
        else
            return 1;
    }

    static class LoadHolder extends RecyclerView.ViewHolder {
        LoadHolder(View v) {
            super(v);
        }
    }

    static class MyAdViewHolder extends RecyclerView.ViewHolder {
        CardView CardViewBanner;
        serviceTemplateView adTemplate;

        MyAdViewHolder(View itemView) {
            super(itemView);
            CardViewBanner = itemView.findViewById(R.id.CardViewBanner);
            // The card starts hidden here; whether it is shown later is left to
            // serviceNative.showNative.
            CardViewBanner.setVisibility(View.GONE);
            adTemplate = itemView.findViewById(R.id.my_template);
        }

        void bindData(final Context context) {
            serviceNative.showNative(context, CardViewBanner, adTemplate);
        }
    }

    /**
     * Inner, not static, so binding and the click handler can use the adapter's context and login
     * values; several TextViews only carry ids, the category color and the image URL for the click
     * handler to read back.
     */
    class TopicHolder extends RecyclerView.ViewHolder {
        RelativeLayout thumb;
        RelativeLayout RelativeTopic;
        TextView id, datona, comments;
        EmojiTextView testo;
        TextView username, user_id;
        TextView category_id, category_name, category_color;
        ImageView image;
        TextView topic_image;

        TopicHolder(final View v) {
            super(v);

            thumb = v.findViewById(R.id.thumb);

            RelativeTopic = v.findViewById(R.id.RelativeTopic);

            id = v.findViewById(R.id.id);
            datona = v.findViewById(R.id.datona);
            testo = v.findViewById(R.id.testo);

            image = v.findViewById(R.id.image);

            username = v.findViewById(R.id.username);
            user_id = v.findViewById(R.id.user_id);

            category_id = v.findViewById(R.id.category_id);
            category_name = v.findViewById(R.id.category_name);
            category_color = v.findViewById(R.id.category_color);

            topic_image = v.findViewById(R.id.topic_image);

            comments = v.findViewById(R.id.comments);
        }

        void bindData(final dataTopics topic) {
            id.setText(topic.t_id);
            // Escape sequences become real characters, runs of two or more whitespace become one
            // space, single line breaks are dropped: "Ciao\\n\\nmondo" becomes "Ciao mondo", while
            // "a\nb" becomes "ab".
            testo.setText(StringEscapeUtils.unescapeJava(topic.t_text).replaceAll("\\s{2,}"," ").replace("\n","").replace("\r","").trim());
            datona.setText(other.getTime(topic.t_data));
            comments.setText(topic.comments);

            category_id.setText(topic.t_categoriaId);
            category_name.setText(topic.t_catNome);
            // The color is stored without '#': "FF0000" is parsed as "#FF0000", and an empty value
            // falls back to 0080FF; text that is not valid hex makes Color.parseColor throw.
            if (!topic.t_catColor.equals("")) {
                category_name.setBackgroundColor(Color.parseColor("#" + topic.t_catColor));
                category_color.setText(topic.t_catColor);
            } else {
                category_name.setBackgroundColor(Color.parseColor("#0080FF"));
                category_color.setText("0080FF");
            }

            // Holders are recycled, so visibility is reset here in case an earlier topic without
            // an image hid it.
            thumb.setVisibility(View.VISIBLE);

            // Image priority: the topic's own image, then the author's picture, else none.
            // imageUrl is the main request and thumbUrl the thumbnail request.
            String imageUrl = "", thumbUrl;
            // The formatted resource gives the thumbnail URL, and the full-size URL is that string
            // with every "thumb_" removed.
            if (!topic.t_image.equals("")) {
                imageUrl = mContext.getString(R.string.app_getTopicImgThumb);
                thumbUrl = String.format(imageUrl, topic.t_categoriaId, topic.t_image);
                imageUrl = thumbUrl.replace("thumb_", "");
            } else if (!topic.u_picture.equals("")) {
                // Facebook pictures use the stored URL as the main image and the same URL minus
                // "?width=300" as the thumbnail; Google ones use the stored URL for both.
                if (topic.u_picture.contains("facebook")) {
                    imageUrl = topic.u_picture;
                    thumbUrl = topic.u_picture.replace("?width=300", "");
                } else if (topic.u_picture.contains("google")) {
                    imageUrl = topic.u_picture;
                    thumbUrl = topic.u_picture;
                } else {
                    // The full-size URL gets the author id as an Integer, so t_fromUserId must be
                    // numeric text here or Integer.valueOf throws NumberFormatException.
                    imageUrl = mContext.getString(R.string.app_getProfileImg);
                    thumbUrl = mContext.getString(R.string.app_getProfileImgThumbs);
                    thumbUrl = String.format(thumbUrl, topic.t_fromUserId, topic.u_picture);
                    imageUrl = String.format(imageUrl, Integer.valueOf(topic.t_fromUserId), topic.u_picture);
                }
            } else  {
                thumbUrl = "";
                imageUrl = "";
            }

            // Only the main URL is tested; it is empty just in the branch where both URLs were
            // cleared.
            if (imageUrl.equals("")) {
                thumb.setVisibility(View.GONE);
            } else {
                // The thumbnail request loads alongside the main one and shows until the full
                // image arrives; both use the same disk caching and placeholder.
                RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.placeholder_image);

                Glide.with(mContext)
                        .load(imageUrl)
                        .thumbnail(
                                Glide.with(mContext).load(thumbUrl).apply(requestOptions)
                        )
                        .dontAnimate()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(requestOptions)
                        .into(image);
            }

            // Keeps the resolved full-size URL, or an empty string, for the click handler to
            // forward as t_image.
            topic_image.setText(imageUrl);

            // Author id "2" is shown as the app name; others as the first name, lower-cased then
            // passed through other.capitalize, plus the surname's first letter and a period, so
            // u_cognome must not be empty.
            if (topic.t_fromUserId.equals("2"))
                username.setText(mContext.getString(R.string.app_name));
            else
                username.setText(String.format("%s %s.", other.capitalize(topic.u_nome.toLowerCase()), topic.u_cognome.charAt(0)));

            user_id.setText(topic.t_fromUserId);

            // The handler reads values back from the views rather than from topic, so it always
            // uses what this holder currently shows, even after rebinding.
            RelativeTopic.setOnClickListener(v -> {

                // Owners who are not banned get the menu only while the topic has 0 comments;
                // admins always get it. The comment count is parsed only when the first two tests
                // pass.
                if ((user_id.getText().toString().equals(userId) && isBanned == 0 && Integer.parseInt(comments.getText().toString()) == 0) || isAdmin == 1) {
                    // Anchored to the text view so the menu opens over the topic's body.
                    PopupMenu popupMenu = new PopupMenu(v.getContext(), testo);
                    popupMenu.getMenu().add(Menu.NONE, 1, 1, "Visualizza");
                    popupMenu.getMenu().add(Menu.NONE, 2, 2, "Elimina");

                    popupMenu.setOnMenuItemClickListener(item -> {
                        Intent intent = new Intent("activityTopics");
                        Map<String, String> topicData;
                        String message;

                        // Ids 1 and 2 match the two items added above.
                        switch (item.getItemId()) {
                            case 1:
                                // Builds the same map as the direct-open branch below.
                                topicData = new HashMap<>();
                                topicData.put("t_id", id.getText().toString());
                                topicData.put("t_data", datona.getText().toString());
                                topicData.put("t_testo", testo.getText().toString());
                                topicData.put("t_userId", user_id.getText().toString());
                                topicData.put("t_userName", username.getText().toString());
                                topicData.put("t_categoryId", category_id.getText().toString());
                                topicData.put("t_categoryName", category_name.getText().toString());
                                topicData.put("t_categoryColor", category_color.getText().toString());
                                topicData.put("t_image", topic_image.getText().toString());
                                topicData.put("t_comments", comments.getText().toString());
                                serviceOpen.getInterstialAd(mActivity, mContext, activityTopic.class, topicData, false, false);
                                break;
                            case 2:

                                // Admins reach this menu even on commented topics, so the count is
                                // checked again; admins pass either way.
                                if (comments.getText().toString().equals("0") || isAdmin == 1) {

                                    Dialog myDialog = new Dialog(mContext);
                                    myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    // Not cancelable, so the dialog closes only through its two
                                    // buttons.
                                    myDialog.setCancelable(false);
                                    myDialog.setContentView(R.layout.dialog_request);
                                    // A transparent window background lets the dialog layout's own
                                    // shape show.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    }

                                    final TextView text_title = myDialog.findViewById(R.id.text_title);
                                    text_title.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                    text_title.setText("Cancella topic");

                                    final TextView text_dialog = myDialog.findViewById(R.id.text_dialog);
                                    text_dialog.setText("Sei sicuro di voler cancellare il topic?");

                                    // Costruisce bottone NO
                                    final Button btn_dialog_no = myDialog.findViewById(R.id.btn_dialog_no);
                                    btn_dialog_no.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                                    btn_dialog_no.setText("No");
                                    btn_dialog_no.setOnClickListener(v1 -> {
                                        myDialog.dismiss();
                                    });

                                    // Costruisce bottone OK
                                    final Button btn_dialog_ok = myDialog.findViewById(R.id.btn_dialog_ok);
                                    btn_dialog_ok.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
                                    btn_dialog_ok.setText("Si");

                                    btn_dialog_ok.setOnClickListener(v1 -> {
                                        myDialog.dismiss();

                                        // Nothing here removes the row from topics; the topic id
                                        // goes out under the "delete" extra of an "activityTopics"
                                        // broadcast for a receiver to act on.
                                        intent.putExtra("delete", id.getText().toString());
                                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                    });

                                    // Skips showing a window for an activity that is already
                                    // closing.
                                    if (!((Activity) mContext).isFinishing()) {
                                        myDialog.show();
                                    }

                                } else {
                                    // Reached when a non-admin tries to delete a topic whose
                                    // comment text is not "0".
                                    message = "Non puoi cancellare un topic che è stato commentato";
                                    serviceDialog.showDialog(mContext, "Cancellazione", message, 0, 0);
                                }
                                break;
                            default:
                                return false;
                        }

                        return true;
                    });

                    popupMenu.show();
                } else {
                    // Direct open for everyone who does not get the menu: the ten values shown in
                    // the row are passed with activityTopic as the target class.
                    Map<String, String> topicData = new HashMap<>();
                    topicData.put("t_id", id.getText().toString());
                    topicData.put("t_data", datona.getText().toString());
                    topicData.put("t_testo", testo.getText().toString());
                    topicData.put("t_userId", user_id.getText().toString());
                    topicData.put("t_userName", username.getText().toString());
                    topicData.put("t_categoryId", category_id.getText().toString());
                    topicData.put("t_categoryName", category_name.getText().toString());
                    topicData.put("t_categoryColor", category_color.getText().toString());
                    topicData.put("t_image", topic_image.getText().toString());
                    topicData.put("t_comments", comments.getText().toString());
                    serviceOpen.getInterstialAd(mActivity, mContext, activityTopic.class, topicData, false, false);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    /**
     * With false, binding the last row stops calling the listener.
     */
    public void setMoreDataAvailable(boolean moreDataAvailable) {
        isMoreDataAvailable = moreDataAvailable;
    }

    /* notifyDataChanged - Call this method whenever there is a change in data */
    public void notifyDataChanged() {
        notifyDataSetChanged();
        // Cleared after the refresh so the next bind of the final row may request another page; if
        // the owner never calls this, onLoadMore is not called again.
        isLoading = false;
    }

    /**
     * Implemented by the owner to fetch the next page; it is called from inside onBindViewHolder
     * while RecyclerView is laying out rows.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }
}
