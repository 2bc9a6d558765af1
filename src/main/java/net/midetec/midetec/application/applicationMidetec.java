/*
 * Sets up app-wide services when the process starts: MultiDex first, then a relaxed StrictMode
 * thread policy, mobile ads only for users not marked as paying in the stored login preferences,
 * an ad volume taken from stored config, and an emoji provider. It also holds a current-activity
 * reference that stays null until setCurrentActivity is called.
 */
package net.midetec.midetec.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.StrictMode;

import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;

public class applicationMidetec extends Application {

    private Activity mCurrentActivity = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run in attachBaseContext so classes from secondary dex files can
        // load before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // permitAll switches off thread-policy detection, so disk or network work on the main
        // thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences Prefs_login = getSharedPreferences("Login", MODE_PRIVATE);
        int u_adpayed = Prefs_login.getInt("u_adpayed", 0);
        int u_adprice = Prefs_login.getInt("u_adprice", 0);

        // Ads are skipped if u_adpayed is 1 or if u_adprice is 3. Keys that are missing read as 0,
        // so ads are initialized.
        if (u_adpayed != 1 && u_adprice != 3) {
            MobileAds.initialize(this, initializationStatus -> { });

            SharedPreferences Prefs_config = getSharedPreferences("Config", MODE_PRIVATE);
            // A value of 0 mutes ads and 1 leaves the ads SDK's default volume. Any other value,
            // including the default 5, is divided by 10.
            int c_adVolume = Prefs_config.getInt("c_adVolume", 5);

            if(c_adVolume == 0)
                MobileAds.setAppMuted(true);
            else if(c_adVolume != 1) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Without an audio service the volume is treated as not muted
                int volume = audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 1;
                // For example, c_adVolume 5 gives an app volume of 0.5. Nothing is set while the
                // device's music stream is at 0.
                if(volume != 0)
                    MobileAds.setAppVolume(Float.parseFloat(String.valueOf(c_adVolume / 10.0)));
            }
        }

        EmojiManager.install(new IosEmojiProvider());
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

}
