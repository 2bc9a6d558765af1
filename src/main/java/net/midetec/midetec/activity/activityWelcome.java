/*
 * Runs a first-launch walkthrough of eight slide layouts in a ViewPager. The layouts array sets
 * the adapter's page count, the number of indicator dots and the last-page check. The page-change
 * listener redraws the dots, recolors the bottom bar and switches the next button between "AVANTI"
 * and "FINE". Skip, or next on the last page, stores isFirstTimeLaunch=false in the "Login"
 * preferences and replaces this screen with activityStart.
 */
package net.midetec.midetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.midetec.midetec.R;
import net.midetec.midetec.function.main;

public class activityWelcome extends AppCompatActivity {

    Activity mActivity = this;
    Context mContext = this;

    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private LinearLayout bottom;
    private Button btnSkip, btnNext;

    private int[] layouts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout draw behind the status bar. changeStatusBarColor then makes that bar
        // transparent on the same API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        setContentView(R.layout.act_welcome);

        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);
        btnSkip = findViewById(R.id.btn_skip);
        btnNext = findViewById(R.id.btn_next);
        bottom = findViewById(R.id.bottom);

        // layouts of all welcome sliders
        layouts = new int[]{
                R.layout.slide_welcome_1,
                R.layout.slide_welcome_2,
                R.layout.slide_welcome_3,
                R.layout.slide_welcome_4,
                R.layout.slide_welcome_5,
                R.layout.slide_welcome_6,
                R.layout.slide_welcome_7,
                R.layout.slide_welcome_8};

        // adding bottom dots
        addBottomDots(0);

        // making notification bar transparent
        changeStatusBarColor();

        MyViewPagerAdapter myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        btnSkip.setOnClickListener(v -> launchHomeScreen());

        btnNext.setOnClickListener(v -> {
            // checking for last page
            // if last page home screen will be launched
            int current = getItem();
            // getItem already adds one to the current index. On page index 2 it returns 3, and 3 <
            // 8 moves to index 3. On the last page, index 7, it returns 8, which is not below 8,
            // so the home screen opens.
            if (current < layouts.length) {
                // move to next screen
                viewPager.setCurrentItem(current);
            } else {
                launchHomeScreen();
            }
        });
    }

    /**
     * Rebuilds every dot on each call: removes the old views, adds one grey-tinted dot per layout,
     * then tints the current one white. currentPage must lie between 0 and layouts.length - 1.
     */
    private void addBottomDots(int currentPage) {
        ImageView[] dots = new ImageView[layouts.length];

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_dot_18dp, null));
            dots[i].setColorFilter(this.getResources().getColor(R.color.colorGrey), PorterDuff.Mode.MULTIPLY);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0)
            dots[currentPage].setColorFilter(this.getResources().getColor(R.color.colorWhite), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Returns the index of the page after the current one, not the current index.
     */
    private int getItem() {
        return viewPager.getCurrentItem() + 1;
    }

    /**
     * apply() writes the flag asynchronously. finish() removes this screen so back does not return
     * to the walkthrough.
     */
    private void launchHomeScreen() {

        SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("isFirstTimeLaunch", false);
        editor.apply();

        startActivity(new Intent(mActivity, activityStart.class));
        finish();
    }

    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);

            // changing the bottom bar color for each page
            switch (position) {
                case 0:
                    bottom.setBackgroundColor(getResources().getColor(R.color.colorBlue));
                    break;
                case 1:
                    bottom.setBackgroundColor(getResources().getColor(R.color.colorMideTec));
                    break;
                case 2:
                    bottom.setBackgroundColor(getResources().getColor(R.color.colorRed));
                    break;
                case 3:
                    bottom.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                    break;
                case 4:
                    bottom.setBackgroundColor(getResources().getColor(R.color.colorPurple));
                    break;
                case 5:
                    bottom.setBackgroundColor(getResources().getColor(R.color.colorGreenDark));
                    break;
                case 6:
                    bottom.setBackgroundColor(getResources().getColor(R.color.colorGreyDark));
                    break;
                case 7:
                    // The last page reuses the first page's blue.
                    bottom.setBackgroundColor(getResources().getColor(R.color.colorBlue));
                    break;
            }

            // changing the next button text 'AVANTI' / 'FINE'
            if (position == layouts.length - 1) {
                // last page. make button text FINE
                btnNext.setText("FINE");
                // INVISIBLE rather than GONE keeps the skip button's space, so the bottom bar
                // layout does not shift on the last page.
                btnSkip.setVisibility(View.INVISIBLE);
            } else {
                // still pages are left
                btnNext.setText("AVANTI");
                btnSkip.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    private void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Each page is an inflated slide layout added to the container, and the view itself serves as
     * the page key. isViewFromObject therefore compares by identity, and destroyItem removes that
     * same view.
     */
    public class MyViewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            // The view is inflated without attaching, then added by hand, which the PagerAdapter
            // contract requires of instantiateItem.
            View view = layoutInflater.inflate(layouts[position], container, false);
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //check connecting
        if (!main.checkConnettivity(mContext)) {
            // Only checks connectivity; the walkthrough itself loads nothing from the network.
            main.callErrorPage(mContext, mActivity, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not step back through pages and does not call super; it hands off to
        // main.closeApplications.
        main.closeApplications(mContext, mActivity);
    }
}
