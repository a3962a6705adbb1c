/*
 * Shows and removes a full-screen black overlay window and reports taps on it back to the power
 * manager service. attachWindow builds the window parameters and adds a TouchView. dettachWindow
 * removes that view and clears both stored fields, so a detach without a prior attach only logs.
 * Touches pass through a GestureDetector, and a confirmed single tap or a double tap each calls
 * onDisplayStateChanged with Display.STATE_UNKNOWN. The OEM type given to the second constructor
 * only affects log output; overlay behavior is the same for every OEM.
 */
package com.drarilix.power.manager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.drarilix.power.DrarilixPowerConstants;
import com.drarilix.power.DrarilixPowerManagerService;

import java.util.concurrent.Executor;

public class OemDisplayControlManager {

    private final static String TAG = OemDisplayControlManager.class.getSimpleName();
    private DrarilixPowerManagerService mService;
    private final Context mContext;

    private Executor mExecutor;

    private int mOEM = -1;

    WindowManager mWindowManager;
    TouchView mTouchView;

    public OemDisplayControlManager(DrarilixPowerManagerService service, Context context) {
        mService = service;
        mContext = context;
    }

    public OemDisplayControlManager(DrarilixPowerManagerService service, Context context, int oem) {
        mService = service;
        mContext = context;

        // OEM Type
        mOEM = oem;

        if (mOEM == DrarilixPowerConstants.MODEL_PBV) {
            Log.d(TAG, "OemDisplayControlManager <PBV> Init Process Start");
            Log.d(TAG, "OemDisplayControlManager <PBV> Init Process End");
        }
    }

    // Covers the screen with a black overlay; a tap on it reports the display state change
    public void attachWindow() {
        // Each call adds a new overlay view and replaces the stored mTouchView and mWindowManager;
        // dettachWindow removes only the view stored last.
        Log.d(TAG, "OemDisplayControlManager attachWindow");
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        // MATCH_PARENT in both directions makes the window cover the full screen.
        // FLAG_NOT_FOCUSABLE keeps key focus away from it while touches inside still reach the
        // view. FLAG_TOUCHABLE_WHEN_WAKING lets a touch that wakes the device be delivered to this
        // window.
        final WindowManager.LayoutParams mLayoutParam = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_STATUS_BAR_SUB_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                        | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                        PixelFormat.TRANSLUCENT);

        // A new Binder object supplies the window token, since this window is not attached to any
        // activity.
        mLayoutParam.token = new Binder();
        mLayoutParam.gravity = Gravity.TOP;
        mLayoutParam.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        mLayoutParam.setTitle("DisplayOffOverlayWindow");
        mLayoutParam.packageName = mContext.getPackageName();
        mLayoutParam.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        // Lets a swipe reveal the system bars temporarily over the overlay.
        mLayoutParam.insetsFlags.behavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;

        mTouchView = new TouchView(mContext);
        // The opaque black fill is what hides the screen content; the TRANSLUCENT pixel format
        // alone would not.
        mTouchView.setBackgroundColor(Color.BLACK);

        mWindowManager.addView(mTouchView, mLayoutParam);
    }

    public void dettachWindow() {
        Log.d(TAG, "OemDisplayControlManager dettachWindow");

        if (mWindowManager != null && mTouchView != null) {
            mTouchView.setVisibility(View.INVISIBLE);
            mWindowManager.removeView(mTouchView);

            // Clearing both fields makes a repeated dettachWindow take the else branch instead of
            // removing the same view twice.
            mTouchView = null;
            mWindowManager = null;

            Log.d(TAG, "OemDisplayControlManager dettachWindow finished");
        }
        else {
            Log.d(TAG, "OemDisplayControlManager no window attached");
        }
    }

    private class TouchView extends View {
        private GestureDetector mgestureDetector;

        public TouchView(Context context) {
            super(context);
            mgestureDetector = new GestureDetector(context, new MyGestureListener());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            Log.d(TAG, "hs_test onTouchEvent check");
            // The detector decides which gesture a touch sequence forms; its return value tells
            // the view system whether the event was consumed.
            return mgestureDetector.onTouchEvent(event);
        }
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d(TAG, "hs_test singleTab check");
            // A specific on or off state is not sent; what STATE_UNKNOWN means here is decided by
            // the service.
            mService.onDisplayStateChanged(Display.STATE_UNKNOWN);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(TAG, "hs_test doubleTab check");
            mService.onDisplayStateChanged(Display.STATE_UNKNOWN);

            return true;
        }
    }
}
