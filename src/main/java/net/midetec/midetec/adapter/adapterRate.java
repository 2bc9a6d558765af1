/*
 * Shows instalment rows in a RecyclerView with one layout, filling each from a dataRate entry. A
 * row whose rata, prgEmissione and iscrizione are all non-empty shows a details icon. Tapping such
 * a row passes those three values with provenienza "Rate" to serviceOpen.getInterstialAd for
 * activityStipendialeDettagli. A non-empty statoLavorazione is shown in green when it is exactly
 * "Liquidato" and in red otherwise.
 */
package net.midetec.midetec.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.activity.activityStipendialeDettagli;
import net.midetec.midetec.data.dataRate;
import net.midetec.midetec.service.serviceOpen;

public class adapterRate extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity mActivity;
    private final Context mContext;
    private final LayoutInflater inflater;
    private final List<dataRate> data;

    public adapterRate(Activity activity, Context context, List<dataRate> data) {
        this.mActivity = activity;
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every position uses the same layout, so viewType is ignored.
        View view = inflater.inflate(R.layout.container_rate, parent, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        MyHolder myHolder = (MyHolder) holder;
        dataRate current = data.get(position);
        myHolder.rataemissione.setText(current.rataemissione);
        myHolder.iscrizione.setText(current.iscrizione);
        myHolder.rata.setText(current.rata);
        myHolder.prgEmissione.setText(current.prgEmissione);
        myHolder.importo.setText(current.importo);
        // A row with an empty amount gets a transparent background, any other row its own one.
        if (current.importo.equals("€ ")) {
            // The else branch puts back the background saved when the holder was created, because
            // a reused row may still be transparent from an earlier bind.
            myHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
        } else myHolder.itemView.setBackground(myHolder.background);
        // All three keys must be non-empty; the click listener applies the same test, so the icon
        // marks exactly the rows that respond to taps.
        if (!current.rata.equals("") && !current.prgEmissione.equals("") && !current.iscrizione.equals("")) {
            myHolder.imageDetails.setVisibility(View.VISIBLE);
        } else myHolder.imageDetails.setVisibility(View.GONE);
        // Visibility is set in both branches because holders are reused; an empty status hides the
        // label, while a status such as "In lavorazione" shows in red.
        if (!current.statoLavorazione.equals("")) {
            myHolder.statoLavorazione.setVisibility(View.VISIBLE);
            myHolder.statoLavorazione.setText(current.statoLavorazione);
            if (current.statoLavorazione.equals("Liquidato")) {
                myHolder.statoLavorazione.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            } else {
                myHolder.statoLavorazione.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }
        } else {
            myHolder.statoLavorazione.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder {
        TextView rataemissione, importo, iscrizione, rata, prgEmissione, statoLavorazione;
        RelativeLayout relativeMain;
        ImageView imageDetails;
        Drawable background;

        MyHolder(final View itemView) {
            super(itemView);
            rataemissione = itemView.findViewById(R.id.rataemissione);
            importo = itemView.findViewById(R.id.importo);
            iscrizione = itemView.findViewById(R.id.iscrizione);
            rata = itemView.findViewById(R.id.rata);
            prgEmissione = itemView.findViewById(R.id.prgEmissione);
            relativeMain = itemView.findViewById(R.id.relative_main);
            imageDetails = itemView.findViewById(R.id.imageDetails);
            // Saved before any bind, so onBindViewHolder can restore it after a row has been made
            // transparent.
            background = itemView.getBackground();
            statoLavorazione = itemView.findViewById(R.id.statoLavorazione);

            // Reads its values from the TextViews that onBindViewHolder refreshes on each bind, so
            // the single listener per holder always sends the data of the row currently shown.
            relativeMain.setOnClickListener(view -> {
                if (!rata.getText().toString().equals("") && !prgEmissione.getText().toString().equals("") && !iscrizione.getText().toString().equals("")) {
                    Map<String, String> postDataStipendio = new HashMap<>();
                    postDataStipendio.put("provenienza", "Rate");
                    postDataStipendio.put("iscrizione", iscrizione.getText().toString());
                    postDataStipendio.put("rata", rata.getText().toString());
                    postDataStipendio.put("prgEmissione", prgEmissione.getText().toString());
                    serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeDettagli.class, postDataStipendio, false, false);
                }
            });
        }
    }
}
