package net.midetec.midetec.service;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

// Contenitore dell'annuncio nativo (R.id.my_template nel layout container_native)
public class serviceTemplateView extends FrameLayout {

    private NativeAd mNativeAd;

    public serviceTemplateView(Context context) {
        super(context);
    }

    public serviceTemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public serviceTemplateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setNativeAd(NativeAd nativeAd) {
        mNativeAd = nativeAd;
    }
}
