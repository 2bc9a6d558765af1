/*
 * Shows a banner ad in the screen's adView container or hides the ad area, and replaces a failed
 * ad with a banner served by the app's own backend. getBannerAd reads flags from the Config and
 * Login preferences, then builds an AdView sized by getAdSize and loads it. Its listener starts
 * showMyBanner on a new thread when loading fails, and reloads after the ad is closed.
 * showMyBanner fetches a JSON banner list through serviceJsoup, downloads the image and applies it
 * to that same AdView on the UI thread.
 */
package net.midetec.midetec.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.midetec.midetec.R;
import net.midetec.midetec.data.dataBanner;
import net.midetec.midetec.function.link;

public class serviceBanner {


    /**
     * The ad area is decided in this order: a paid state hides it, then a caller-shown native ad
     * with c_adNative 1 hides it, then c_adBanner 1 shows a banner and any other value hides it.
     * The views are looked up through mContext cast to Activity, so it must be a screen that holds
     * R.id.adView and R.id.adLayout. mActivity is only passed on to the fallback.
     */
    public static void getBannerAd(Activity mActivity, Context mContext, boolean showNative){

        SharedPreferences prefsConfigs = mContext.getSharedPreferences("Config", Context.MODE_PRIVATE);
        SharedPreferences prefsLogin = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);

        // Missing keys default to 0 for the Login values and the native flag, and to 1 for
        // c_adBanner, so with no stored config a banner is shown.
        int adPayed = prefsLogin.getInt("u_adpayed",0);
        int adPrice = prefsLogin.getInt("u_adprice",0);
        int adBanner = prefsConfigs.getInt("c_adBanner",1);
        int adNative = prefsConfigs.getInt("c_adNative",0);
        Activity tmp_activity = (Activity) mContext;

        FrameLayout adViewContainer = tmp_activity.findViewById(R.id.adView);
        RelativeLayout adLayout = tmp_activity.findViewById(R.id.adLayout);
        // u_adpayed 1, or u_adprice 1 or 3, hides both views; for example u_adprice 2 with
        // u_adpayed 0 falls through to the checks below.
        if(adPayed == 1 || adPrice == 1 || adPrice == 3) {
            adViewContainer.setVisibility(View.GONE);
            adLayout.setVisibility(View.GONE);
        }else {
            if(showNative && adNative==1) {
                adViewContainer.setVisibility(View.GONE);
                adLayout.setVisibility(View.GONE);
            }else {
                if (adBanner == 1) {
                    String keyadBanner = mContext.getResources().getString(R.string.ad_Banner);
                    adViewContainer.setVisibility(View.VISIBLE);
                    adLayout.setVisibility(View.VISIBLE);
                    // A new AdView is built and added to the container on each call, with its size
                    // from getAdSize and its unit id from the ad_Banner string resource.
                    AdView adView = new AdView(mContext);
                    adView.setAdSize(getAdSize(mContext));
                    adView.setAdUnitId(keyadBanner);
                    adViewContainer.addView(adView);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                        }
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            // Fall back to the app's own banner when no ad is available, fetched off
                            // the UI thread.
                            new Thread(() -> showMyBanner(mActivity, mContext, adView)).start();
                        }
                        @Override
                        public void onAdOpened() {
                        }
                        @Override
                        public void onAdClicked() {
                        }
                        @Override
                        public void onAdClosed() {
                            // Load a new ad once the user returns from the previous one.
                            AdRequest adRequest = new AdRequest.Builder().build();
                            adView.loadAd(adRequest);
                        }
                    });
                }else {
                    adViewContainer.setVisibility(View.GONE);
                    adLayout.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * The adaptive size call takes a width in dp, so the full display width is converted from
     * pixels: 1080 px at density 3.0 gives 360 dp. The int cast truncates, so 1080 px at density
     * 2.625 gives 411 dp rather than 411.43. The ads library picks the height for the current
     * orientation.
     */
    public static AdSize getAdSize(Context mContext) {
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, adWidth);

    }

    /**
     * Replaces a failed ad with the app's own banner. Only the first entry of the fetched list is
     * used: its image becomes the AdView background at 300x49 dp with a 1 dp top margin, and a
     * click opens its b_url. An empty or null list, or an IOException, hides both views. It runs on
     * a background thread; the views are changed on the UI thread.
     */
    private static void showMyBanner(Activity mActivity, Context mContext, AdView mAdView){
        // Allows network access on the calling (background) thread, since the JSON fetch and the
        // image download below run synchronously here.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Type listType;
        String url;
        String getContent;
        int i_margin_top_lt = 1;
        int i_height_lt = 49;
        int i_width_lt = 300;
        String banner_image;
        String banner_url;
        // The reply is either one of the error markers in the switch below or a JSON body; on a
        // marker nothing on screen is changed.
        getContent = serviceJsoup.getContentPlus(mContext, mContext.getString(R.string.app_getBanner));
        switch (getContent){
            case "notFound":
            case "noResponse":
            case "Exception":
            case "IOException":
            case "SocketTimeoutException":
            break;
            default:
                listType = new TypeToken<List<dataBanner>>(){}.getType();
                List<dataBanner> banners = new Gson().fromJson(getContent, listType);
                RelativeLayout adLayout = ((Activity) mContext).findViewById(R.id.adLayout);
                if(banners !=null){
                    if(banners.size()>0){

                        banner_image = banners.get(0).b_image;
                        banner_url = banners.get(0).b_url;

                        try {
                            // The image name is inserted into the app_getBannerImg format string
                            // to form the download URL.
                            url = String.format(mContext.getString(R.string.app_getBannerImg), banner_image);

                            // dp values become pixels for this screen before the UI-thread lambda
                            // uses them: at density 2.0 the banner is 600 by 98 px with a 2 px top
                            // margin. applyDimension returns a float, which the int cast
                            // truncates.
                            int px_margin_top_lt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i_margin_top_lt, mContext.getResources().getDisplayMetrics());
                            int px_height_lt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i_height_lt, mContext.getResources().getDisplayMetrics());
                            int px_width_lt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i_width_lt, mContext.getResources().getDisplayMetrics());

                            Bitmap bitmap;
                            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                            // try-with-resources closes the stream and the finally block
                            // disconnects whether or not decoding works. An IOException from
                            // opening the connection or the stream reaches the catch below, which
                            // hides the views.
                            try (InputStream in = connection.getInputStream()) {
                                bitmap = BitmapFactory.decodeStream(in);
                            } finally {
                                connection.disconnect();
                            }
                            // View changes are posted to the UI thread because this method runs on
                            // the thread started in onAdFailedToLoad.
                            mActivity.runOnUiThread(() -> {
                                mAdView.setBackground(new BitmapDrawable(mContext.getResources(),bitmap));

                                mAdView.getLayoutParams().height = px_height_lt;
                                mAdView.getLayoutParams().width = px_width_lt;
                                // The AdView's params object is changed in place. The cast holds
                                // because the AdView's parent is the FrameLayout container, whose
                                // LayoutParams extend MarginLayoutParams.
                                ViewGroup.MarginLayoutParams MarginParams = (ViewGroup.MarginLayoutParams) mAdView.getLayoutParams();
                                MarginParams.topMargin = px_margin_top_lt;

                                mAdView.setOnClickListener(v -> link.openWebLink(mActivity, mContext, banner_url, false));
                            });

                        } catch (IOException e) {
                            mActivity.runOnUiThread(() -> {
                                mAdView.setVisibility(View.GONE);
                                adLayout.setVisibility(View.GONE);
                            });
                        }

                    }else{
                        mActivity.runOnUiThread(() -> {
                            mAdView.setVisibility(View.GONE);
                            adLayout.setVisibility(View.GONE);
                        });
                    }
                }else{
                    mActivity.runOnUiThread(() -> {
                        mAdView.setVisibility(View.GONE);
                        adLayout.setVisibility(View.GONE);
                    });
                }

                break;
        }
    }

}
