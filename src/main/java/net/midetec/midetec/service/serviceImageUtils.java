/*
 * Turns an HTML string into a Spannable whose images are fetched by serviceImageGetter, and makes
 * each embedded image tappable so that it opens through link.openPicture. It also rescales a
 * bitmap drawable to a size given in dp. Callers first call getSpannableHtmlWithImageGetter, then
 * pass its result to setClickListenerOnHtmlImageGetter, which puts the text into the TextView.
 */
package net.midetec.midetec.service;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import net.midetec.midetec.function.link;

public class serviceImageUtils {
    // decodifico l'HTML con l'immagine getter
    public static Spannable getSpannableHtmlWithImageGetter(TextView textView, String html, Context context) {
        // The getter is built for this TextView, so the returned Spannable is meant to be shown in
        // the same view.
        serviceImageGetter imageGetter = new serviceImageGetter(context, textView);

        // From API 24 the flag-taking overload is used, and legacy mode keeps the same block
        // spacing as the older call below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return (Spannable) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
        } else {
            //noinspection deprecation
            return (Spannable) Html.fromHtml(html, imageGetter, null);
        }
    }
    public static void setClickListenerOnHtmlImageGetter(Activity mActivity,TextView textView, Spannable spannable, Context context) {
        // Collects every ImageSpan over the full text range. With no images the text is still set
        // and link movement is still enabled.
        ImageSpan[] imageSpanArray = spannable.getSpans(0, spannable.length(), ImageSpan.class);
        for (ImageSpan imageSpan : imageSpanArray) {
            makeLinkClickable(mActivity,spannable, imageSpan, context);
        }
        textView.setText(spannable);
        // Without LinkMovementMethod the ClickableSpans added below receive no taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    private static void makeLinkClickable(Activity mActivity, Spannable spannable, final ImageSpan imageSpan, final Context context) {
        int start = spannable.getSpanStart(imageSpan);
        int end = spannable.getSpanEnd(imageSpan);
        // Reusing the image span's start, end and flags lays the click span over exactly the same
        // characters.
        int flags = spannable.getSpanFlags(imageSpan);
        spannable.setSpan(new ClickableSpan() {
            public void onClick(View view) {
                link.openPicture(mActivity, context, imageSpan.getSource());
            }
        }, start, end, flags);
    }

    //Aggiungo un'immagine ridimensionata
    public static Drawable drawableFromDrawable(Drawable input,int targetHeight,int targetWidth) {
        // Target sizes are in dp and are converted with the system display metrics. For example,
        // 100 dp on a 2.0-density screen gives 200 px, truncated by the int cast.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, targetHeight , Resources.getSystem().getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, targetWidth, Resources.getSystem().getDisplayMetrics());
        // The cast needs input to be a BitmapDrawable; any other drawable type throws
        // ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) input).getBitmap();
        Bitmap result;
        // If either converted size is 0, the bitmap is copied at its own size instead of being
        // scaled.
        if (height != 0 &&  width != 0) {
            result = Bitmap.createScaledBitmap(bitmap, width, height, true);
        } else {
            result = Bitmap.createBitmap(bitmap);
        }
        return new BitmapDrawable(Resources.getSystem(), result);
    }
}
