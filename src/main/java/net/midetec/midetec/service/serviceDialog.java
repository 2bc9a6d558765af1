/*
 * Builds modal dialogs from layout resources. showDialog fills dialog_error with a caller-given
 * title, message and optional colors. The two restricted variants fill dialog_request with fixed
 * Italian text and add a second button that opens this app's system details settings. None of the
 * dialogs can be cancelled, so only their buttons close them.
 */
package net.midetec.midetec.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import net.midetec.midetec.R;

public class serviceDialog {

    /**
     * colorTitle is a color resource id and colorBackground a drawable resource id; passing 0 for
     * either keeps the look set in dialog_error. The Context is cast to Activity, and the dialog
     * is built but not shown when that Activity is finishing.
     */
    public static void showDialog(Context mContext, String msgtitle, String msg, int colorTitle, int colorBackground){
        final Dialog d = new Dialog(mContext);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setContentView(R.layout.dialog_error);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView text_title = d.findViewById(R.id.text_title);
        if(colorTitle!=0) text_title.setTextColor(mContext.getResources().getColor(colorTitle));
        text_title.setText(msgtitle);
        TextView text_dialog = d.findViewById(R.id.text_dialog);
        text_dialog.setText(msg);
        Button btn_dialog = d.findViewById(R.id.btn_dialog);
        if(colorBackground!=0) btn_dialog.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), colorBackground, null));
        // The single button only dismisses; nothing is reported back to the caller.
        btn_dialog.setOnClickListener(v -> d.dismiss());
        if (!((Activity) mContext).isFinishing()) {
            //show dialog
            d.show();
        }
    }

    /**
     * Asks the user to allow background execution. No only dismisses, while Si dismisses and opens
     * the system app details screen for this package.
     */
    public static void showDialogRestricted(Context mContext){
        final Dialog d = new Dialog(mContext);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setContentView(R.layout.dialog_request);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView text_title = d.findViewById(R.id.text_title);
        text_title.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        text_title.setText("Attenzione");
        TextView text_dialog = d.findViewById(R.id.text_dialog);
        text_dialog.setText("Sembra che l'applicazione non possa funzionare correttamente per via delle impostazioni del cellulare. Per risolvere il problema devi consentire l'esecuzione dell'applicazione in background. Vuoi accedere alle impostazioni del telefono per impostare correttamente le opzioni?");
        Button btn_dialog_no = d.findViewById(R.id.btn_dialog_no);
        btn_dialog_no.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
        btn_dialog_no.setText("No");
        btn_dialog_no.setOnClickListener(v -> d.dismiss());
        Button btn_dialog_ok = d.findViewById(R.id.btn_dialog_ok);
        btn_dialog_ok.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
        btn_dialog_ok.setText("Si");
        // The dialog is dismissed before the settings activity starts, so it isn't left open
        // behind it.
        btn_dialog_ok.setOnClickListener(v -> {
            d.dismiss();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
            mContext.startActivity(intent);
        });
        //show dialog
        d.show();
    }

    /**
     * Uses the same layout, buttons and settings target as showDialogRestricted. Only the message
     * differs: it asks for notifications to be allowed, yet Si opens the general app details
     * screen, not a notification-specific one.
     */
    public static void showDialogNotifyRestricted(Context mContext){
        final Dialog d = new Dialog(mContext);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setContentView(R.layout.dialog_request);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView text_title = d.findViewById(R.id.text_title);
        text_title.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        text_title.setText("Attenzione");
        TextView text_dialog = d.findViewById(R.id.text_dialog);
        text_dialog.setText("Sembra che l'applicazione non possa funzionare correttamente per via delle impostazioni delle notifiche. Per risolvere il problema devi consentire la ricezione delle notifiche. Vuoi accedere alle impostazioni del telefono per impostare correttamente le notifiche?");
        Button btn_dialog_no = d.findViewById(R.id.btn_dialog_no);
        btn_dialog_no.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
        btn_dialog_no.setText("No");
        btn_dialog_no.setOnClickListener(v -> d.dismiss());
        Button btn_dialog_ok = d.findViewById(R.id.btn_dialog_ok);
        btn_dialog_ok.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
        btn_dialog_ok.setText("Si");
        btn_dialog_ok.setOnClickListener(v -> {
            d.dismiss();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
            mContext.startActivity(intent);
        });
        //show dialog
        d.show();
    }

}
