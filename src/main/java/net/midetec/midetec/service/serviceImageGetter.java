package net.midetec.midetec.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

// Carica le immagini <img> di un testo HTML e ridisegna la TextView quando arrivano
public class serviceImageGetter implements Html.ImageGetter {

    private final Context mContext;
    private final TextView mTextView;

    public serviceImageGetter(Context mContext, TextView mTextView) {
        this.mContext = mContext;
        this.mTextView = mTextView;
    }

    @Override
    public Drawable getDrawable(String source) {
        final urlDrawable drawable = new urlDrawable();
        Glide.with(mContext)
                .asBitmap()
                .load(source)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        int width = resource.getWidth();
                        int height = resource.getHeight();
                        // l'immagine non deve uscire dalla TextView
                        int maxWidth = mTextView.getWidth() - mTextView.getPaddingLeft() - mTextView.getPaddingRight();
                        if (maxWidth > 0 && width > maxWidth) {
                            height = height * maxWidth / width;
                            width = maxWidth;
                        }
                        BitmapDrawable image = new BitmapDrawable(mContext.getResources(), resource);
                        image.setBounds(0, 0, width, height);
                        drawable.setBounds(0, 0, width, height);
                        drawable.mDrawable = image;
                        mTextView.setText(mTextView.getText());
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
        return drawable;
    }

    // Segnaposto vuoto finché l'immagine non è caricata
    static class urlDrawable extends BitmapDrawable {
        Drawable mDrawable;

        @Override
        public void draw(Canvas canvas) {
            if (mDrawable != null)
                mDrawable.draw(canvas);
        }
    }
}
