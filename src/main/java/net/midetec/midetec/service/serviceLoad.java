/*
 * Shows a non-cancelable, untitled loading dialog with a rotating image and an optional message,
 * and dismisses it later. showLoading builds a new dialog on each call and stores it in a field;
 * hideLoading dismisses that dialog and nulls the field, so the two calls are meant to alternate.
 * When requested, a 15-second countdown is appended to the message.
 */
package net.midetec.midetec.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import net.midetec.midetec.R;
import net.midetec.midetec.function.animation;

public class serviceLoad {
    private final Context mContext;
    /**
     * Set only after show() returns without exception, and cleared on every hideLoading call.
     */
    private boolean isShowing = false;

    public serviceLoad(Context mContext) { this.mContext = mContext; }

    private Dialog loadingDialog;

    public void showLoading(String messaggione,boolean Countdown){
        loadingDialog = new Dialog(mContext);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setCancelable(false);

        loadingDialog.setContentView(R.layout.dialog_load_activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // A transparent window background leaves only the layout's own content visible.
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        final ImageView duckling = loadingDialog.findViewById(R.id.duckling);
        final TextView messaggio = loadingDialog.findViewById(R.id.messaggio);

        // An empty message hides the text view entirely. messaggione must not be null, because
        // equals is called on it.
        if(messaggione.equals("")){
            messaggio.setVisibility(View.GONE);
        }else {
            if(!Countdown) {
                messaggio.setText(messaggione);
            }else{
                // Ticks once a second for 15 seconds, showing the message with the remaining whole
                // seconds on a new line; 14999 ms left shows 14 sec. On finish the bare message
                // returns.
                new CountDownTimer(15000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        messaggio.setText(messaggione + "\n" + millisUntilFinished / 1000 + " sec.");
                    }
                    public void onFinish() {
                        messaggio.setText(messaggione );
                    }
                }.start();
            }
        }
        animation.rotateDucling(duckling);
        // The context must be an Activity, or this cast throws.
        Activity act = (Activity)mContext;
        // Showing a dialog on a finishing activity would fail, so the show is skipped and
        // isShowing stays false.
        if (!act.isFinishing()) {
            //noinspection ConstantConditions
            try {
                loadingDialog.show();
                isShowing=true;
            } catch(Exception e) {
            }
        }
    }

    public void hideLoading(){
        isShowing=false;
        try {
            loadingDialog.dismiss();
        }  catch (IllegalArgumentException e) {
            loadingDialog = null;
        } catch (Exception e) {
            loadingDialog = null;
        }finally{
            // The field is nulled on every path, so each dialog is dismissed at most once through
            // this object.
            loadingDialog = null;
        }
    }

    public boolean isShowing(){
        return isShowing;
    }

}
