/*
 * Shows a list of categories as colored, clickable cards in a RecyclerView and opens a category's
 * topics when its card is tapped. The adapter inflates container_categorie for each row,
 * CategoriaHolder looks up its views once, and bindData fills them from the dataCategorie at that
 * position. The adapter keeps the list passed to its constructor, so callers change that list and
 * then call notifyDataChanged to redraw.
 */
package net.midetec.midetec.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.midetec.midetec.R;
import net.midetec.midetec.data.dataCategorie;
import net.midetec.midetec.function.link;

public class adapterCategorie extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private final LayoutInflater inflater;
    private final List<dataCategorie> categorie;
    private final Context mContext;
    private final Activity mActivity;

    public adapterCategorie(Activity activity, Context context, List<dataCategorie> categorie) {
        mActivity = activity;
        mContext = context;
        this.categorie = categorie;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = inflater.inflate(R.layout.container_categorie, parent, false);
        return new CategoriaHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CategoriaHolder) holder).bindData(categorie.get(position));
    }

    @Override
    public int getItemCount() {
        return categorie.size();
    }

    /**
     * Lets callers that changed the shared list rebind every visible row at once.
     */
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    class CategoriaHolder extends RecyclerView.ViewHolder{

        CardView cardViewCategoria;
        TextView name, categoriaId, post_count;
        LinearLayout lyt_parent;

        CategoriaHolder(final View itemView) {
            super(itemView);

            cardViewCategoria = itemView.findViewById(R.id.cardViewCategoria);
            name = itemView.findViewById(R.id.name);
            categoriaId = itemView.findViewById(R.id.categoriaId);
            post_count = itemView.findViewById(R.id.post_count);
            lyt_parent = itemView.findViewById(R.id.lyt_parent);
        }

        void bindData(dataCategorie categoria) {

            categoriaId.setText(categoria.c_id);
            name.setText(categoria.c_nome);
            post_count.setText(categoria.c_topics);
            // c_color is expected as hex digits without the leading '#', so "1E88E5" becomes
            // "#1E88E5". A value Color.parseColor cannot read throws IllegalArgumentException
            // while the row binds.
            cardViewCategoria.setCardBackgroundColor(Color.parseColor("#" + categoria.c_color));

            // The listener is set again on each bind. It reads back the id and name that bindData
            // has just put into the row's TextViews and passes them, with both the activity and
            // the context, to link.openTopicsInCategory.
            cardViewCategoria.setOnClickListener(view -> {
                String categoryId = ((TextView) itemView.findViewById(R.id.categoriaId)).getText().toString();
                String categoryName = ((TextView) itemView.findViewById(R.id.name)).getText().toString();
                link.openTopicsInCategory(mActivity, mContext, categoryId, categoryName);
            });
        }
    }
}
