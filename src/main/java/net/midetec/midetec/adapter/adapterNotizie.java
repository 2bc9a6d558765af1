/*
 * Feeds a RecyclerView with a list of news entries mixed with native-ad rows and loader rows,
 * picking each row's kind from the entry's type string. Binding fills a news card with its text, a
 * reformatted date and an image loaded through Glide, or hands an ad card to serviceNative. When
 * the last position is bound, the adapter calls the registered OnLoadMoreListener and stays locked
 * until notifyDataChanged clears isLoading, so the caller must add the next page to the shared
 * list and then call notifyDataChanged. Tapping a news card passes its shown values to
 * serviceOpen.getInterstialAd together with activityNotizia.
 */
package net.midetec.midetec.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.activity.activityNotizia;
import net.midetec.midetec.data.dataNotizie;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceNative;
import net.midetec.midetec.service.serviceOpen;
import net.midetec.midetec.service.serviceTemplateView;

public class adapterNotizie extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept alongside mContext because serviceOpen.getInterstialAd is given both the Activity and
     * the Context.
     */
    private final Activity mActivity;
    private final Context mContext;
    private final LayoutInflater inflater;
    /**
     * The list is held by reference, not copied: the caller appends pages to it and the adapter
     * reads sizes and items from it directly, so each change must be followed by
     * notifyDataChanged.
     */
    private final List<dataNotizie> notizie;

    /**
     * View type codes; 1 is the unnamed code that getItemViewType returns for any entry whose type
     * is neither "notizia" nor "banner", and onCreateViewHolder maps it to the loader row.
     */
    private final int TYPE_NOTIZIA = 0;
    private final int TYPE_BANNER = 2;

    private OnLoadMoreListener loadMoreListener;
    /**
     * isLoading blocks repeated load requests while a page is pending; isMoreDataAvailable set to
     * false stops them until it is set back to true.
     */
    private boolean isLoading = false, isMoreDataAvailable = true;

    public adapterNotizie(Activity activity, Context context, List<dataNotizie> notizie) {
        this.mActivity = activity;
        this.mContext = context;
        this.notizie = notizie;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any code other than TYPE_NOTIZIA and TYPE_BANNER, which here can only be 1, falls
        // through to the row_load layout.
        if (viewType == TYPE_NOTIZIA) {
            View view = inflater.inflate(R.layout.container_notizie, parent, false);
            return new NotiziaHolder(view);
        } else if (viewType == TYPE_BANNER) {
            View view = inflater.inflate(R.layout.container_native, parent, false);
            return new MyAdViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.row_load, parent, false);
            return new LoadHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Request the next page once the last item is bound
        if (position >= getItemCount() - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            // Set before calling the listener so that binding the last row again, for example
            // after scrolling back and forth, does not fire a second request; only
            // notifyDataChanged resets it.
            isLoading = true;
            loadMoreListener.onLoadMore();
        }
        // Loader rows match neither branch and keep their plain row_load view.
        if (getItemViewType(position) == TYPE_NOTIZIA) {
            ((NotiziaHolder) holder).bindData(notizie.get(position));
        }
        if (getItemViewType(position) == TYPE_BANNER) {
            ((MyAdViewHolder) holder).bindData(mContext);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Matching is exact and case-sensitive, so a type such as "Notizia" or "" is shown as a
        // loader row.
        if (notizie.get(position).type.equals("notizia")) {
            return TYPE_NOTIZIA;
        } else if (notizie.get(position).type.equals("banner")) {
            return TYPE_BANNER;
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        return notizie.size();
    }

    @SuppressWarnings("SameParameterValue")
    public void setMoreDataAvailable(boolean moreDataAvailable) {
        isMoreDataAvailable = moreDataAvailable;
    }

    /**
     * Refreshes every row and then clears isLoading, which re-arms the load-more check for the
     * next time the last row is bound.
     */
    public void notifyDataChanged() {
        notifyDataSetChanged();
        isLoading = false;
    }

    /**
     * Implemented by the owner of the list; it is called at most once per page, until
     * notifyDataChanged is called again.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    class NotiziaHolder extends RecyclerView.ViewHolder {
        TextView ntitle, ntext, id, ntype, ndata, comments;
        CardView CardViewNotizia;
        ImageView image;

        NotiziaHolder(final View itemView) {
            super(itemView);
            CardViewNotizia = itemView.findViewById(R.id.CardViewNotizia);
            id = itemView.findViewById(R.id.pid);
            ndata = itemView.findViewById(R.id.datona);
            ntitle = itemView.findViewById(R.id.name);
            ntext = itemView.findViewById(R.id.testo);
            image = itemView.findViewById(R.id.image);
            ntype = itemView.findViewById(R.id.ntype);
            comments = itemView.findViewById(R.id.comments);
        }

        @SuppressLint({"SetTextI18n", "NonConstantResourceId"})
        void bindData(final dataNotizie NotiziaModel) {
            // Expects datona as three slash-separated parts, day/month/year; for "05/03/2021" the
            // part "03" goes through the two helpers in other, and the text is rebuilt as "05 "
            // plus the lower-cased helper result plus " 2021".
            String[] datona = NotiziaModel.datona.split("/");
            String datona_val = other.getmonthnamelong(other.getmonthname(datona[1]));
            datona_val = datona[0] + " " + datona_val.toLowerCase() + " " + datona[2];

            id.setText(NotiziaModel.id);
            ntype.setText(NotiziaModel.ntype);
            ntitle.setText(NotiziaModel.title);
            ntext.setText(NotiziaModel.text);
            ndata.setText(datona_val);
            comments.setText(NotiziaModel.comments);
            Drawable placeholder;
            // An ntype of "2" or "3" picks its own logo; any other value, including an empty
            // string, uses the default news logo.
            switch (NotiziaModel.ntype) {
                case "2":
                    placeholder = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.logo_approf_news, null);
                    break;
                case "3":
                    placeholder = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.logo_offers_news, null);
                    break;
                default:
                    placeholder = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.logo_midetec_news, null);
                    break;
            }
            // Without an image file name the type logo is shown centred inside the view; the scale
            // type is set in both branches because the ImageView is reused across rows.
            if (NotiziaModel.nimage == null || NotiziaModel.nimage.equals("")) {
                image.setImageDrawable(placeholder);
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                // Both the full image and its thumbnail use full disk caching and show
                // placeholder_image until they load.
                RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.placeholder_image);
                // app_NotiziaImg is a format string with one slot for the file name; the thumbnail
                // request fills it with "thumb_" plus the same name, so for "a.jpg" it fetches
                // "thumb_a.jpg" alongside the full "a.jpg".
                Glide.with(mContext)
                        .load(String.format(mContext.getString(R.string.app_NotiziaImg), NotiziaModel.nimage))
                        .thumbnail(Glide.with(mContext).load(String.format(mContext.getString(R.string.app_NotiziaImg), "thumb_" + NotiziaModel.nimage)).apply(requestOptions))
                        .dontAnimate()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(requestOptions)
                        .into(image);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            // The listener is replaced on each bind so that it captures the current model for
            // nlink and nimage; the other values are read back from this row's TextViews, which
            // hold what this bind just set, with the date already reformatted.
            CardViewNotizia.setOnClickListener(view -> {
                String nid = ((TextView) itemView.findViewById(R.id.pid)).getText().toString();
                String ndata = ((TextView) itemView.findViewById(R.id.datona)).getText().toString();
                String ntitle = ((TextView) itemView.findViewById(R.id.name)).getText().toString();
                String ntext = ((TextView) itemView.findViewById(R.id.testo)).getText().toString();
                String ntype = ((TextView) itemView.findViewById(R.id.ntype)).getText().toString();
                String ncomments = ((TextView) itemView.findViewById(R.id.comments)).getText().toString();
                Map<String, String> postDataNotizia = new HashMap<>();
                postDataNotizia.put("nid", nid);
                postDataNotizia.put("ndata", ndata);
                postDataNotizia.put("ntitle", ntitle);
                postDataNotizia.put("ntext", ntext);
                postDataNotizia.put("nlink", NotiziaModel.nlink);
                postDataNotizia.put("nimage", NotiziaModel.nimage);
                postDataNotizia.put("ntype", ntype);
                postDataNotizia.put("ncomments", ncomments);
                // The collected values and the target activityNotizia are handed to
                // serviceOpen.getInterstialAd, with both flags set to false.
                serviceOpen.getInterstialAd(mActivity, mContext, activityNotizia.class, postDataNotizia, false, false);
            });
        }
    }

    /**
     * Native ad row: the banner card is hidden when the holder is created, and bindData passes the
     * card and the template view to serviceNative.showNative on every bind.
     */
    static class MyAdViewHolder extends RecyclerView.ViewHolder {
        CardView CardViewBanner;
        serviceTemplateView adTemplate;

        MyAdViewHolder(View itemView) {
            super(itemView);
            CardViewBanner = itemView.findViewById(R.id.CardViewBanner);
            CardViewBanner.setVisibility(View.GONE);
            adTemplate = itemView.findViewById(R.id.my_template);
        }

        void bindData(Context mContext) {
            serviceNative.showNative(mContext, CardViewBanner, adTemplate);
        }
    }

    /**
     * Holder for row_load rows; it binds nothing.
     */
    static class LoadHolder extends RecyclerView.ViewHolder {
        LoadHolder(View itemView) {
            super(itemView);
        }
    }
}
