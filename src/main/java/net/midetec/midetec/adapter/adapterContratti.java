/*
 * Lists contracts in a RecyclerView, one row per dataContratti item showing code, detail, type,
 * validity range and status. Tapping a row whose detail text is non-empty hands that detail to
 * serviceOpen.getInterstialAd with activityStipendialeDettagli as the target. Rows with an empty
 * detail do nothing when tapped.
 */
package net.midetec.midetec.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.activity.activityStipendialeDettagli;
import net.midetec.midetec.data.dataContratti;
import net.midetec.midetec.service.serviceOpen;

public class adapterContratti extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity mActivity;
    private final LayoutInflater inflater;
    private final Context mContext;
    /**
     * List owned by the caller and read by position; the caller must send a notify call after
     * changing it.
     */
    private final List<dataContratti> data;

    public adapterContratti(Activity mActivity, Context mContext, List<dataContratti> data) {
        this.mActivity = mActivity;
        this.mContext = mContext;
        this.inflater = LayoutInflater.from(mContext);
        this.data=data;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.container_contratti, parent, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MyHolder myHolder = (MyHolder) holder;
        dataContratti current = data.get(position);
        myHolder.codiceContratto.setText(current.codiceContratto);
        myHolder.contrattoDettaglio.setText(current.contrattoDettaglio);
        myHolder.infoContratto.setText(current.tipoContratto);
        // Shows start and end joined by a dash, e.g. start "A" and end "B" give "A - B".
        myHolder.contrattoDate.setText(String.format("%s - %s", current.contrattoDecorrenza, current.contrattoScadenza));
        myHolder.contrattoStato.setText(current.contrattoStato);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder {
        TextView codiceContratto, contrattoDettaglio, infoContratto, contrattoDate, contrattoStato;
        RelativeLayout relativeMain;

        /**
         * The click listener is set once per holder, not on each bind. It reads the detail from
         * the TextView at tap time, so it always follows whichever contract is currently bound to
         * the recycled row.
         */
        MyHolder(@NonNull final View itemView) {
            super(itemView);
            codiceContratto = itemView.findViewById(R.id.codiceContratto);
            contrattoDettaglio = itemView.findViewById(R.id.contrattoDettaglio);
            infoContratto = itemView.findViewById(R.id.infoContratto);
            contrattoDate = itemView.findViewById(R.id.contrattoDate);
            contrattoStato = itemView.findViewById(R.id.contrattoStato);
            relativeMain = itemView.findViewById(R.id.relative_main);

            relativeMain.setOnClickListener(view -> {
                if(!contrattoDettaglio.getText().toString().equals("")) {
                    /* INIZIO - INTERSTIALAD */
                    Map<String, String> extras = new HashMap<>();
                    // Extras are passed as string pairs: a fixed "Contratti" origin tag and the
                    // row's detail text.
                    extras.put("provenienza", "Contratti");
                    extras.put("contrattoDettaglio", contrattoDettaglio.getText().toString());
                    serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeDettagli.class, extras, false, false);
                    /* FINE - INTERSTIALAD */
                }
            });
        }
    }

}
