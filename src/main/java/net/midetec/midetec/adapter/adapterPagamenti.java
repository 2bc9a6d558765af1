/*
 * Shows payment rows in a RecyclerView using one layout, filling each row from a dataPagamenti
 * entry. A row whose getCono is "1" and whose iscrizione is not empty shows a details icon, and
 * tapping it opens a popup with a disabled header and two choices. Both choices pass iscrizione,
 * rata and prgEmissione to serviceOpen.getInterstialAd for activityStipendialeDettagli, each with
 * its own provenienza value. The tap handler reads these values back from the row's TextViews, so
 * the binding step is what supplies them.
 */
package net.midetec.midetec.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.activity.activityStipendialeDettagli;
import net.midetec.midetec.data.dataPagamenti;
import net.midetec.midetec.service.serviceOpen;

public class adapterPagamenti extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity mActivity;
    private final Context mContext;
    private final LayoutInflater inflater;
    /**
     * Held by reference; changes to it must be followed by the usual RecyclerView notify calls.
     */
    private final List<dataPagamenti> data;

    public adapterPagamenti(Activity activity, Context context, List<dataPagamenti> data) {
        this.mActivity = activity;
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every position uses the same layout, so viewType is ignored.
        View view = inflater.inflate(R.layout.container_pagamenti, parent, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        MyHolder myHolder = (MyHolder) holder;
        dataPagamenti current = data.get(position);
        // Only rataemissione is lower-cased; this text also becomes the popup header.
        myHolder.rataemissione.setText(current.rataemissione.toLowerCase());
        myHolder.ratacompetenza.setText(current.ratacompetenza);
        myHolder.emissione.setText(current.emissione);
        myHolder.statoassegno.setText(current.statoassegno);
        myHolder.iscrizione.setText(current.iscrizione);
        myHolder.rata.setText(current.rata);
        myHolder.prgEmissione.setText(current.prgEmissione);
        // getCono, iscrizione, rata and prgEmissione are also written to TextViews so that the
        // click listener, created once per holder, can read the values of whichever row is bound
        // now.
        myHolder.getCono.setText(current.getCono);
        myHolder.importo.setText(current.importo);
        // A row with an empty amount gets a transparent background, any other row its own one.
        if (current.importo.equals("€ ")) {
            // The else branch restores the background saved when the holder was created, because a
            // reused holder may still be transparent from an earlier row.
            myHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
        } else myHolder.itemView.setBackground(myHolder.background);
        // This is the same test the click listener applies, so the icon shows on exactly the rows
        // whose tap opens the popup.
        if (current.getCono.equals("1") && !current.iscrizione.equals("")) {
            myHolder.imageDetails.setVisibility(View.VISIBLE);
        } else myHolder.imageDetails.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder {
        TextView rataemissione, ratacompetenza, emissione, statoassegno, importo, iscrizione, rata, prgEmissione, getCono;
        RelativeLayout relativeMain;
        ImageView imageDetails;
        /**
         * Captured from the freshly inflated layout before any bind, so it is the layout's own
         * background.
         */
        Drawable background;

        @SuppressLint("NonConstantResourceId")
        MyHolder(final View itemView) {
            super(itemView);
            rataemissione = itemView.findViewById(R.id.rataemissione);
            ratacompetenza = itemView.findViewById(R.id.ratacompetenza);
            emissione = itemView.findViewById(R.id.emissione);
            statoassegno = itemView.findViewById(R.id.statoassegno);
            importo = itemView.findViewById(R.id.importo);
            iscrizione = itemView.findViewById(R.id.iscrizione);
            getCono = itemView.findViewById(R.id.getCono);
            rata = itemView.findViewById(R.id.rata);
            prgEmissione = itemView.findViewById(R.id.prgEmissione);
            relativeMain = itemView.findViewById(R.id.relative_main);
            imageDetails = itemView.findViewById(R.id.imageDetails);
            background = itemView.getBackground();

            // Set once per holder; the test uses TextView text instead of the model so it follows
            // the row that is currently bound, and rows that fail it ignore taps.
            relativeMain.setOnClickListener(view -> {
                if (getCono.getText().toString().equals("1") && !iscrizione.getText().toString().equals("")) {
                    final PopupMenu popup = new PopupMenu(view.getContext(), relativeMain);
                    popup.setGravity(Gravity.END);
                    // Item 0 is a disabled header showing the row's date text and cannot be
                    // chosen; items 1 and 2 are the actions.
                    popup.getMenu().add(Menu.NONE, 0, 0, rataemissione.getText().toString()).setEnabled(false);
                    popup.getMenu().add(Menu.NONE, 1, 1, "Dettaglio Pagamento");
                    popup.getMenu().add(Menu.NONE, 2, 2, "Modalit\u00e0 Pagamento");
                    popup.setOnMenuItemClickListener(item -> {
                        Map<String, String> postDataStipendio = new HashMap<>();
                        // Items 1 and 2 put the same three keys and differ only in provenienza,
                        // "Pagamenti" or "IBAN"; any other id returns false and leaves the click
                        // unhandled.
                        switch (item.getItemId()) {
                            case 1:
                                postDataStipendio.put("provenienza", "Pagamenti");
                                postDataStipendio.put("iscrizione", iscrizione.getText().toString());
                                postDataStipendio.put("rata", rata.getText().toString());
                                postDataStipendio.put("prgEmissione", prgEmissione.getText().toString());
                                break;
                            case 2:
                                postDataStipendio.put("provenienza", "IBAN");
                                postDataStipendio.put("iscrizione", iscrizione.getText().toString());
                                postDataStipendio.put("rata", rata.getText().toString());
                                postDataStipendio.put("prgEmissione", prgEmissione.getText().toString());
                                break;
                            default:
                                return false;
                        }
                        serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeDettagli.class, postDataStipendio, false, false);
                        return true;
                    });
                    popup.show();
                }
            });
        }
    }
}
