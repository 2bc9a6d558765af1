/*
 * Closes the app on request. When it is launched with the extra EXITALL equal to "EXITALL", it
 * finishes this activity and every activity below it in the task. If DESTRUCT also equals
 * "DESTRUCT", it then kills its own process.
 */
package net.midetec.midetec.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.midetec.midetec.R;

public class activityEnd extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the window is created; this
        // activity never sets a layout.
        setTheme(R.style.AppTheme_splashScreenLauncher);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        String exitAll = intent.getStringExtra("EXITALL");
        String destruct = intent.getStringExtra("DESTRUCT");
        if (exitAll != null) {
            if (exitAll.equals("EXITALL")) {

                finishAffinity();
                finish();

                if (destruct != null) {
                    if(destruct.equals("DESTRUCT")) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                        super.finish();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
