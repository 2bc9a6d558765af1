// Stand-in for Google Sign-In's SignInButton (com.google.android.gms.common.SignInButton): a frame holding one
// button whose text and colours follow the size and colour scheme set.
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

public class SignInButton extends FrameLayout {

    public static final int SIZE_WIDE = 1;
    public static final int COLOR_DARK = 0;
    public static final int COLOR_LIGHT = 1;

    private final Button mButton;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mButton = new Button(context);
        // Touches go through to this frame, where the app puts its click listener.
        mButton.setClickable(false);
        addView(mButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setSize(int buttonSize) {
        mButton.setText(buttonSize == SIZE_WIDE ? "Accedi con Google" : "Accedi");
    }

    public void setColorScheme(int colorScheme) {
        if (colorScheme == COLOR_LIGHT) {
            mButton.setBackgroundColor(Color.WHITE);
            mButton.setTextColor(Color.DKGRAY);
        } else {
            mButton.setBackgroundColor(Color.rgb(66, 133, 244));
            mButton.setTextColor(Color.WHITE);
        }
    }
}
