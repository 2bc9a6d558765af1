/*
 * Binds dataDataTre items to ListView rows through BaseAdapter. Recycled views are reused through
 * a ViewHolder stored in each view's tag, so the three TextViews are looked up only when a row is
 * first inflated.
 */
package net.midetec.midetec.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.midetec.midetec.R;
import net.midetec.midetec.data.dataDataTre;

/**
 * ListView adapter for voce, periodo and lordo rows. hideLordo hides the lordo column on every row.
 */
public class adapterDataTre extends BaseAdapter {
    private final Activity mActivity;
    private final ArrayList<dataDataTre> data;
    boolean hideLordo;

    static class ViewHolder {
        TextView  contratto;
        TextView lordo;
        TextView periodo;
    }

    public adapterDataTre(Activity mActivity, Context mContext, ArrayList<dataDataTre> data, boolean hideLordo) {
        this.mActivity = mActivity;
        this.data = data;
        this.hideLordo = hideLordo;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they do not stay the same when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater layoutInflater = mActivity.getLayoutInflater();

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.container_data_tre, null);
            holder = new ViewHolder();
            holder.contratto = convertView.findViewById(R.id.contratto);
            holder.periodo = convertView.findViewById(R.id.periodo);
            holder.lordo = convertView.findViewById(R.id.lordo);
            convertView.setTag(holder);
        } else {
            // A recycled view brings back its holder from the tag, which avoids repeating the
            // findViewById lookups.
            holder = (ViewHolder) convertView.getTag();
        }

        dataDataTre current = data.get(position);

        holder.contratto.setText(current.voce);
        holder.periodo.setText(current.periodo);

        // Visibility is set in both branches because a recycled row keeps whatever state its last
        // use left. When the column is hidden, the old lordo text stays in place but is not shown.
        if(hideLordo) {
            holder.lordo.setVisibility(View.GONE);
        } else {
            holder.lordo.setVisibility(View.VISIBLE);
            holder.lordo.setText(current.lordo);
        }

        return convertView;
    }
}
