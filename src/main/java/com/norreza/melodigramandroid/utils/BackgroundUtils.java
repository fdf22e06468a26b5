/*
 * Animates a vertical color gradient behind a view by rebuilding it about every 10 ms, each frame
 * shifted one band along a six-step color cycle. startScrolledBackground loads the last color and
 * step from AppPreferences and starts the loop. scrollBackground fills one color per screen pixel
 * row through getColor, which walks mPrevious* and mCurrentSequence from band to band. A posted
 * Runnable then sets the drawable and calls scrollBackground again until stopScrolledBackground
 * runs or a newer start begins.
 */
package com.norreza.melodigramandroid.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.View;

public class BackgroundUtils {

    private Activity mActivity;
    private View mRootView;
    private int mLastR = 0;
    private int mLastG = 0;
    private int mLastB = 0;
    /**
     * Phase of the color cycle while filling bands: 1 raises blue, 2 lowers red, 3 raises green, 4
     * lowers blue, 5 raises red, 6 lowers green, each by one per band.
     */
    private int mCurrentSequence = 1;
    /**
     * Phase of the top band only; getColor changes it just at pixel 0, and each frame restarts
     * mCurrentSequence from it.
     */
    private int mTotalSequence = 1;
    private int mPreviousR = 0;
    private int mPreviousG = 0;
    private int mPreviousB = 0;
    private boolean mIsCancel = false;
    /**
     * Counts the starts; a frame posted before the latest start schedules no more.
     */
    private int mRun = 0;
    private final int DESIRED_LINES = 100;
    private int mScreenHeight = 0;
    private int mEqualsLines = 0;
    /**
     * Pixel rows from mPxTransparentInit up to, but not including, mPxTransparentFinish get alpha
     * 0; with both at 10000 that range is empty.
     */
    private int mPxTransparentInit = 10000;
    private int mPxTransparentFinish = 10000;

    public BackgroundUtils(Activity activity, View rootView) {
        mActivity = activity;
        mRootView = rootView;
        setScreenHeight();
    }

    private void setScreenHeight() {

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenHeight = metrics.heightPixels;

        // Rows per band minus one: a 1920-pixel screen gives 19, so each band spans 20 rows; below
        // 100 pixels it is 0 and every row gets its own color.
        mEqualsLines = mScreenHeight / DESIRED_LINES;

    }

    public void startScrolledBackground() {

        AppPreferences mPreferences = new AppPreferences(mActivity.getApplicationContext());

        // With nothing stored these are 255, 0, 0 at step 1, so the first band becomes 255, 0, 1.
        mPreviousR = mPreferences.getLastRed();
        mPreviousG = mPreferences.getLastGreen();
        mPreviousB = mPreferences.getLastBlue();

        mTotalSequence = mPreferences.getLastSequence();
        mCurrentSequence = mPreferences.getLastSequence();

        mIsCancel = false;
        mRun++;

        scrollBackground();
    }

    public void stopScrolledBackground() {
        mIsCancel = true;
    }

    private void scrollBackground() {
        final int COLORS_LENGTH = mScreenHeight;
        // One entry per screen row; GradientDrawable spreads them evenly over the view's height.
        int[] mColors = new int[COLORS_LENGTH];

        //Initialize colors
        for (int j = 0; j < COLORS_LENGTH; j++)
            mColors[j] = Color.WHITE;

        //Assign the colors
        for (int k = 0; k < COLORS_LENGTH; k++) {
            // White marks a row not yet filled, and the cycle never reaches 255, 255, 255, so only
            // unfilled rows match. The color at row k is copied to the next mEqualsLines rows, so
            // getColor runs once per band and each call moves the color one step.
            if (mColors[k] == Color.WHITE) {
                mColors[k] = getColor(k);
                for (int test = 1; test <= mEqualsLines; test++) {
                    if (k + test < COLORS_LENGTH)
                        mColors[k+test] = mColors[k];
                }
            }

        }

        mLastR = Color.red(mColors[0]);
        mLastG = Color.green(mColors[0]);
        mLastB = Color.blue(mColors[0]);

        // Resetting mPrevious* and, below, mCurrentSequence to the top band undoes the walk down
        // the screen. The next frame's first band is then one step past this one and every band
        // shifts up by one: with 255, 0, 0 stored, frame one's top is 255, 0, 1 and frame two's is
        // 255, 0, 2.
        mPreviousR = mLastR;
        mPreviousG = mLastG;
        mPreviousB = mLastB;

        mCurrentSequence = mTotalSequence;

        final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, mColors);
        final int run = mRun;

        // Reschedules itself about every 10 ms. After stopScrolledBackground, or a new start, a
        // frame already posted still draws once but does not schedule another.
        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRootView.setBackgroundDrawable(gradientDrawable);
                        if (!mIsCancel && run == mRun)
                            scrollBackground();

                    }
                });

            }
        }, 10);
    }

    private int getColor(int currentPx) {

        int color = 0;

        // Each branch checks the channel it moves against that channel's end value. In step 1,
        // blue going from 254 to 255 switches to step 2 for the next band, which starts lowering
        // red.
        if (mCurrentSequence == 1) {
            color = setColor1To2(1);
            if (Color.blue(color) == 255) {
                mCurrentSequence++;
                if (currentPx == 0)
                    mTotalSequence++;
            }

        } else if (mCurrentSequence == 2) {
            color = setColor2To3(1);
            if (Color.red(color) == 0) {
                mCurrentSequence++;
                if (currentPx == 0)
                    mTotalSequence++;
            }

        } else if (mCurrentSequence == 3) {
            color = setColor3To4(1);
            if (Color.green(color) == 255) {
                mCurrentSequence++;
                if (currentPx == 0)
                    mTotalSequence++;
            }

        } else if (mCurrentSequence == 4) {
            color = setColor4To5(1);
            if (Color.blue(color) == 0) {
                mCurrentSequence++;
                if (currentPx == 0)
                    mTotalSequence++;
            }

        } else if (mCurrentSequence == 5) {
            color = setColor5To6(1);
            if (Color.red(color) == 255) {
                mCurrentSequence++;
                if (currentPx == 0)
                    mTotalSequence++;
            }

        } else if (mCurrentSequence == 6) {
            color = setColor6To7(1);
            if (Color.green(color) == 0) {
                // Step 6 ends at 255, 0, 0, the color step 1 starts from, so the cycle wraps to 1.
                mCurrentSequence = 1;
                if (currentPx == 0)
                    mTotalSequence = 1;
            }

        }

        // Stored before the transparency check so the next band continues from the opaque color.
        mPreviousR = Color.red(color);
        mPreviousG = Color.green(color);
        mPreviousB = Color.blue(color);

        if (currentPx >= mPxTransparentInit && currentPx < mPxTransparentFinish)
            color = Color.argb(0, mPreviousR, mPreviousG, mPreviousB);


        return color;

    }

    private int setColor1To2(int increase) {
        // Color.rgb does not clamp; the checks in getColor stop each channel at exactly 0 or 255
        // when it starts inside that range.
        return Color.rgb(mPreviousR, mPreviousG, mPreviousB + increase);
    }

    private int setColor2To3(int decrease) {
        return Color.rgb(mPreviousR - decrease, mPreviousG, mPreviousB);
    }

    private int setColor3To4(int increase) {
        return Color.rgb(mPreviousR, mPreviousG + increase, mPreviousB);
    }

    private int setColor4To5(int decrase) {
        return Color.rgb(mPreviousR, mPreviousG, mPreviousB - decrase);
    }

    private int setColor5To6(int increase) {
        return Color.rgb(mPreviousR + increase, mPreviousG, mPreviousB);
    }

    private int setColor6To7(int decrease) {
        return Color.rgb(mPreviousR, mPreviousG - decrease, mPreviousB);
    }

    /**
     * getLastR, getLastG, getLastB and getTotalSequence return the latest frame's top band in the
     * form that AppPreferences' setLast* methods take and startScrolledBackground reads back.
     */
    public int getLastR() {
        return mLastR;
    }

    public int getLastG() {
        return mLastG;
    }

    public int getLastB() {
        return mLastB;
    }

    public int getTotalSequence() {
        return mTotalSequence;
    }

    /**
     * Takes effect from the next frame; pass equal values to turn transparency off.
     */
    public void setPxTransparents(int pxTransparentInit, int pxTransparentFinish) {
        mPxTransparentInit = pxTransparentInit;
        mPxTransparentFinish = pxTransparentFinish;
    }
}
