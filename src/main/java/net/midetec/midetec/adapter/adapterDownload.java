/*
 * Shows downloadable files in a RecyclerView, with native ad rows mixed in. Items whose type is
 * "banner" get an ad holder that passes its card and template to serviceNative.showNative; every
 * other item is shown as a file row. Tapping a file row with a non-empty link opens a popup to
 * open, share or delete the file. The file is looked up under the app's external Downloads folder,
 * in a subfolder named after the stored login username.
 */
package net.midetec.midetec.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import net.midetec.midetec.R;
import net.midetec.midetec.activity.activityDownload;
import net.midetec.midetec.data.dataDownload;
import net.midetec.midetec.function.link;
import net.midetec.midetec.service.serviceNative;
import net.midetec.midetec.service.serviceTemplateView;

public class adapterDownload extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity mActivity;
    private final Context mContext;
    /**
     * Read once at construction from the "Login" preferences under key "u_username", or empty if
     * unset. It is used as the subfolder name, so this adapter instance does not see a later
     * change of login.
     */
    private final String codicefiscale;
    private final LayoutInflater inflater;
    private final List<dataDownload> data;
    /**
     * View type 1 is never produced; unknown item types fall back to TYPE_FILE.
     */
    private final int TYPE_FILE = 0, TYPE_BANNER = 2;

    public adapterDownload(Activity mActivity, Context mContext, List<dataDownload> data) {
        this.mActivity = mActivity;
        this.mContext = mContext;
        this.codicefiscale = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("u_username", "");
        this.inflater = LayoutInflater.from(mContext);
        this.data = data;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FILE) {
            View view = inflater.inflate(R.layout.container_download, parent, false);
            return new MyHolder(view);
        } else if (viewType == TYPE_BANNER) {
            View view = inflater.inflate(R.layout.container_native, parent, false);
            return new MyAdViewHolder(view);
        }
        // Any other view type also gets a file row, matching the fallback in getItemViewType.
        View view = inflater.inflate(R.layout.container_download, parent, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position) == TYPE_FILE) {
            ((MyHolder) holder).bindData(data.get(position));
        } else if(getItemViewType(position) == TYPE_BANNER) {
            ((MyAdViewHolder) holder).bindData(mContext);
        } else {
            ((MyHolder) holder).bindData(data.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Expects a non-null type on every item; values other than "file" and "banner" display as
        // files.
        if(data.get(position).type.equals("file"))
            return TYPE_FILE;
        else if(data.get(position).type.equals("banner"))
            return TYPE_BANNER;
        return TYPE_FILE;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    // Elementi della UI
    class MyHolder extends RecyclerView.ViewHolder {
        TextView _id, descrRata, pdfLink;
        ImageView icon_pdf;
        RelativeLayout relativeMain;
        /**
         * Saved at creation so a recycled row, made transparent for a link-less item, can get its
         * original background back.
         */
        Drawable background;

        MyHolder(@NonNull final View itemView) {
            super(itemView);
            _id = itemView.findViewById(R.id._id);
            descrRata = itemView.findViewById(R.id.infoContratto);
            icon_pdf = itemView.findViewById(R.id.icon_pdf);
            relativeMain = itemView.findViewById(R.id.relative_main);
            pdfLink = itemView.findViewById(R.id.link);
            background = itemView.getBackground();
        }

        void bindData (dataDownload downloadModel) {
            _id.setText(downloadModel._id);
            descrRata.setText(downloadModel.descrRata);
            pdfLink.setText(downloadModel.pdfLink);

            if(downloadModel.fileIcon.equals("zip")) {
                icon_pdf.setImageResource(R.drawable.ic_zip_orange);
            } else if(downloadModel.fileIcon.equals("pdf")) {
                icon_pdf.setImageResource(R.drawable.ic_pdf_red);
            } else {
                icon_pdf.setImageResource(R.drawable.ic_file);
            }

            // With no link, the icon is cleared, the background made transparent, and a tap opens
            // nothing. A row with a link gets its own background back.
            if(downloadModel.pdfLink.equals("")) {
                icon_pdf.setImageDrawable(null);
                itemView.setBackgroundColor(Color.TRANSPARENT);
            } else itemView.setBackground(background);

            // MENU FILE
            relativeMain.setOnClickListener(v -> {
                // Read from the TextViews at tap time rather than from downloadModel, so the menu
                // matches what the row currently displays.
                String pdfLink = this.pdfLink.getText().toString();
                String descrRata = this.descrRata.getText().toString();

                if(!pdfLink.equals("")) {
                    PopupMenu popup = new PopupMenu(v.getContext(), relativeMain);
                    popup.setGravity(Gravity.END);
                    // Item 0 is a disabled header showing the description; ids 1 to 3 match the
                    // cases in the listener below.
                    popup.getMenu().add(Menu.NONE, 0, 0, descrRata).setEnabled(false);
                    popup.getMenu().add(Menu.NONE, 1, 1, "Apri");
                    popup.getMenu().add(Menu.NONE, 2, 2, "Invia o Condividi");
                    popup.getMenu().add(Menu.NONE, 3, 3, "Elimina");

                    final String fileName = this.pdfLink.getText().toString();
                    // The link text is used as a file name inside
                    // getExternalFilesDir("Download/<codicefiscale>"), e.g. user X and link
                    // "a.pdf" give <app external files>/Download/X/a.pdf.
                    String path = String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + File.separator + codicefiscale));
                    File file = new File(path + File.separator + fileName);

                    popup.setOnMenuItemClickListener(item -> {
                        switch (item.getItemId()) {
                            case 1:
                                link.openFile(mActivity, mContext, file);
                                return true;
                            case 2:
                                link.sendFile(mContext, file);
                                return true;
                            case 3:
                                // Passes itemView and activityDownload.class along with the file;
                                // anything that then happens to the row is handled inside
                                // link.deleteFile.
                                link.deleteFile(mActivity, mContext, activityDownload.class, file, itemView);
                                return true;
                            default:
                                return false;
                        }
                    });

                    popup.show();
                }
            });
        }
    }

    static class MyAdViewHolder extends RecyclerView.ViewHolder {
        CardView CardViewBanner;
        serviceTemplateView adTemplate;

        MyAdViewHolder(@NonNull final View itemView) {
            super(itemView);
            CardViewBanner = itemView.findViewById(R.id.CardViewBanner);
            // The card starts hidden when the holder is created. serviceNative.showNative receives
            // it, together with the template, on every bind.
            CardViewBanner.setVisibility(View.GONE);
            adTemplate = itemView.findViewById(R.id.my_template);
        }

        void bindData(Context mContext) {
            serviceNative.showNative(mContext, CardViewBanner, adTemplate);
        }
    }
}
