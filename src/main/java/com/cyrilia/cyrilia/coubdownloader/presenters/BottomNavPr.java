/*
 * Drives a three-tab bottom navigation bar over three sibling pages: position 0 is the help page,
 * 1 the download page and 2 the download list. Each tab selection goes through onTabSelected,
 * which cross-fades the old page out and the new one in, animates the status bar from the old tab
 * color to the new one and hides the keyboard. The fields current, currentPosition and color
 * record the shown page, its index and its tint, and they change together. Selecting the list tab,
 * even when it is already shown, asks DownListPr to reload its files.
 */
package com.cyrilia.cyrilia.coubdownloader.presenters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.cyrilia.cyrilia.coubdownloader.R;
import com.cyrilia.cyrilia.coubdownloader.downlist.DownListPr;

public class BottomNavPr {
    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Index of the shown tab; it starts at 1, the download page.
     */
    private int currentPosition;
    private AppCompatActivity context;
    private AHBottomNavigation bottomNavigation;
    private View helpPage;
    private View downList;
    private View downloadPage;
    private DownListPr downListPr;
    private int mShortAnimationDuration;
    private View current;
    /**
     * Tint of the shown tab, used as the start color of the next status bar animation.
     */
    private int color;

    public BottomNavPr(AppCompatActivity a,DownListPr downListPr) {
        this.context=a;
        this.downListPr=downListPr;
        bottomNavigation = a.findViewById(R.id.bottom_navigation);
        AHBottomNavigationItem help = new AHBottomNavigationItem(R.string.tab_1, R.drawable.ic_help_outline_black_24dp, R.color.tab1);
        AHBottomNavigationItem download_page = new AHBottomNavigationItem(R.string.tab_2, R.drawable.ic_arrow_downward_black_24dp, R.color.tab2);
        AHBottomNavigationItem down_list = new AHBottomNavigationItem(R.string.tab_3, R.drawable.ic_list_black_24dp, R.color.tab3);
        bottomNavigation.addItem(help);
        bottomNavigation.addItem(download_page);
        bottomNavigation.addItem(down_list);
        bottomNavigation.setTranslucentNavigationEnabled(true);
        bottomNavigation.setColored(true);

        downloadPage=a.findViewById(R.id.download_page);
        helpPage = a.findViewById(R.id.help_page);
        downList=a.findViewById(R.id.down_list_page);
        // Only the download page starts visible, matching the current item 1 set below.
        helpPage.setVisibility(View.GONE);
        downList.setVisibility(View.GONE);
        bottomNavigation.setCurrentItem(1);
        current=downloadPage;
        currentPosition=1;
        color= ResourcesCompat.getColor(a.getResources(), R.color.tab2, null);
        mShortAnimationDuration = a.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The listener is attached after the initial item is set, so the starting state does not
        // pass through onTabSelected.
        bottomNavigation.setOnTabSelectedListener(this::onTabSelected);
    }
    /**
     * Shows the bar again if it was hidden and moves its highlight to pos, then calls
     * onTabSelected directly so the page and the status bar color follow.
     */
    public void setCurrentTab(int pos){
        bottomNavigation.restoreBottomNavigation();
        bottomNavigation.setCurrentItem(pos,false);
        onTabSelected(pos,true);
    }
    public boolean onTabSelected(int position, boolean wasSelected) {
        int newColor = 0;

        // Reselecting the shown tab skips the transition, so nothing fades, recolors or hides the
        // keyboard.
        if (currentPosition != position) {
            switch (position) {
                case 0:
                    newColor= ResourcesCompat.getColor(context.getResources(), R.color.tab1, null);
                    animateTransition(current,helpPage);
                    current=helpPage;
                    break;
                case 1:
                    newColor= ResourcesCompat.getColor(context.getResources(), R.color.tab2, null);
                    animateTransition(current,downloadPage);
                    current=downloadPage;
                    break;
                case 2:
                    newColor= ResourcesCompat.getColor(context.getResources(), R.color.tab3, null);
                    animateTransition(current,downList);
                    current=downList;
                    break;
            }
            tintStatusBar(color,newColor);
            currentPosition = position;
            color=newColor;
            hideKeyboard(context);
        }
        // This check sits outside the one above, so the list reloads on every selection of tab 2,
        // including repeats.
        if(position==2){
            downListPr.loadFiles();
        }
        return true;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void animateTransition(final View hide, final View shown) {

        // Starting at alpha 0 before making the page visible keeps it from flashing at full
        // opacity.
        shown.setAlpha(0f);
        shown.setVisibility(View.VISIBLE);
        // Clearing the listener removes the one that set this page to GONE when it was last
        // hidden; a ViewPropertyAnimator keeps its listener, so without this the page would hide
        // itself again when the fade-in ends.
        shown.animate().alpha(1f).setDuration(mShortAnimationDuration).setListener(null);

        // The old page becomes GONE only after its fade ends, so both pages overlap during the
        // short animation.
        hide.animate().alpha(0f).setDuration(mShortAnimationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hide.setVisibility(View.GONE);
            }
        });
    }

    private void tintStatusBar(int color1, int color2){
        ValueAnimator colorAnimation = ValueAnimator.ofFloat(0, 1);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float f=animator.getAnimatedFraction();
                int color = blendColors(color1,color2,f);
                // The status bar color can be set only from API 21 onward; on older devices the
                // animation runs with no visible effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    context.getWindow().setStatusBarColor(color);
                }
            }
        });
        colorAnimation.setDuration(mShortAnimationDuration).start();
    }

    /**
     * Mixes each channel linearly and truncates it to int, then drops alpha, so the result is
     * opaque. Example: red going from 200 to 100 at ratio 0.25 gives 100*0.25 + 200*0.75 = 175.
     */
    private int blendColors(int from, int to, float ratio) {
        final float inverseRatio = 1f - ratio;

        final float r = Color.red(to) * ratio + Color.red(from) * inverseRatio;
        final float g = Color.green(to) * ratio + Color.green(from) * inverseRatio;
        final float b = Color.blue(to) * ratio + Color.blue(from) * inverseRatio;

        return Color.rgb((int) r, (int) g, (int) b);
    }
}
