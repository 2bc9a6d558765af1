package net.midetec.midetec.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.midetec.midetec.R;
import net.midetec.midetec.data.dataData;

/**
 * ListView adapter for name and value rows. With header, the first row (VOCE / IMPORTO, added by
 * the caller) is shown in bold.
 */
public class adapterData extends BaseAdapter {
    private final Activity mActivity;
    private final ArrayList<dataData> data;
    boolean header;

    static class ViewHolder {
        TextView name;
        TextView value;
    }

    public adapterData(Activity mActivity, Context mContext, ArrayList<dataData> data, boolean header) {
        this.mActivity = mActivity;
        this.data = data;
        this.header = header;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater layoutInflater = mActivity.getLayoutInflater();

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.container_data, null);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.name);
            holder.value = convertView.findViewById(R.id.value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        dataData current = data.get(position);

        holder.name.setText(current.name);
        holder.value.setText(current.value);

        int style = header && position == 0 ? Typeface.BOLD : Typeface.NORMAL;
        holder.name.setTypeface(null, style);
        holder.value.setTypeface(null, style);

        return convertView;
    }
}
