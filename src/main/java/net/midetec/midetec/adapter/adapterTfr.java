/*
 * Fills a RecyclerView with read-only rows from a list of dataTfr records, inflating one
 * container_tfr layout per item. onCreateViewHolder always builds a MyHolder, and onBindViewHolder
 * copies the record's fields straight into its text views, joining decorrenza and scadenza into
 * one period line. The adapter keeps the caller's list reference rather than a copy, so changes to
 * that list appear only after the caller notifies the adapter.
 */
package net.midetec.midetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.midetec.midetec.R;
import net.midetec.midetec.data.dataTfr;

public class adapterTfr extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<dataTfr> data;
    private final LayoutInflater inflater;

    public adapterTfr(Context ctx, List<dataTfr> listTfr) {
        inflater = LayoutInflater.from(ctx);
        this.data = listTfr ;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
         // There is a single view type, so every holder is a MyHolder and the cast in
         // onBindViewHolder holds.
         View view = inflater.inflate(R.layout.container_tfr, parent, false);
         return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MyHolder myHolder = (MyHolder) holder;
        dataTfr current = data.get(position);
        myHolder.tfrDettaglio.setText(current.tfrDettaglio);
        myHolder.idTfr.setText(current.idTfr);
        myHolder.codiceContratto.setText(current.codiceContratto);
        // Decorrenza "A" and scadenza "B" show as "A - B".
        myHolder.tfrPeriodo.setText(String.format("%s - %s", current.tfrDecorrenza, current.tfrScadenza));
        myHolder.tfrModello.setText(current.tfrModello);
        myHolder.tfrCausa.setText(current.tfrCausa);
        myHolder.tfrStato.setText(current.tfrStato);
        myHolder.tfrPratica.setText(current.tfrPratica);
        myHolder.tfrStatoPratica.setText(current.tfrStatoPratica);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Static because it needs nothing from the adapter; it looks up each view once per inflated
     * row so rebinding skips findViewById.
     */
    static class MyHolder extends RecyclerView.ViewHolder {
        TextView tfrDettaglio, idTfr, codiceContratto, tfrPeriodo, tfrModello, tfrCausa, tfrStato, tfrPratica, tfrStatoPratica;
        RelativeLayout relativeMain;
        MyHolder(final View itemView) {
            super(itemView);
            tfrDettaglio = itemView.findViewById(R.id.tfrDettaglio);
            idTfr = itemView.findViewById(R.id.idTfr);
            codiceContratto = itemView.findViewById(R.id.codiceContratto);
            tfrPeriodo = itemView.findViewById(R.id.tfrPeriodo);
            tfrModello = itemView.findViewById(R.id.tfrModello);
            tfrCausa = itemView.findViewById(R.id.tfrCausa);
            tfrStato = itemView.findViewById(R.id.tfrStato);
            tfrPratica = itemView.findViewById(R.id.tfrPratica);
            tfrStatoPratica = itemView.findViewById(R.id.tfrStatoPratica);
            relativeMain = itemView.findViewById(R.id.relative_main);
        }
    }
}
