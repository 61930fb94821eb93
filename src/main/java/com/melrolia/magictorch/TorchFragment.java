/*
 * Drives the camera flash as a torch from a single on/off image button. A press vibrates briefly
 * and, if no camera is open, posts a message that the handler turns into opening the camera and
 * switching torch mode on; later presses toggle the flash mode directly. The camera, its open
 * state, the light flag and the button view are static, so the handler and every instance share
 * them. onPause turns the flash off, drops pending open requests and releases the camera, so the
 * next press reopens it.
 */
package com.melrolia.magictorch;

import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melrolia.widget.SmartToast;

import java.lang.ref.WeakReference;

public class TorchFragment extends Fragment
{
    private static final String TAG = "TorchFragment";
    private static final int VIBRATE_DURATION_MS = 25;
    private static final int OPEN_TORCH = 101;
    /**
     * Shared with the static handler, which assigns it when the open message runs; null again once
     * onPause releases it.
     */
    public static Camera mCamera = null;
    /**
     * 0 means no camera is held and a press must request an open; 1 is set by the handler once it
     * has opened the camera.
     */
    private static int mCameraState = 0;
    /**
     * Static, so it outlives a fragment and onResume can redraw the button to match.
     */
    private static boolean isLightOn = false;
    private MyHandler mHandler;
    private LinearLayout mMainLayout = null;
    /**
     * Static so the static setSwitcher and the handler can redraw it without a fragment reference.
     */
    private static ImageView mSwitcherBtn = null;
    private Vibrator vibrator;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        vibrator = (Vibrator) getActivity().getSystemService(Service.VIBRATOR_SERVICE);
        // Built on this thread's looper, so the open message runs on the same thread as touch
        // events.
        mHandler = new MyHandler((TorchActivity) getActivity()); 
        
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {

        mMainLayout = (LinearLayout) inflater.inflate(R.layout.main_layout, null, false);
        mSwitcherBtn = mMainLayout.findViewById(R.id.switcher);
        OnTouchListener touch_listener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                dealwithTouchEvent(event);
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        };
        mSwitcherBtn.setOnTouchListener(touch_listener);

        return mMainLayout;
    }

    /**
     * Only swaps the button image; when no view has been created yet, nothing happens.
     */
    private static void setSwitcher(boolean light) {
        Log.v("1", "setSwitcher"+light);
        if (mSwitcherBtn != null) {
            if (light) {
                mSwitcherBtn.setImageResource(R.drawable.bt_flashlight_on);
            } else {
                mSwitcherBtn.setImageResource(R.drawable.bt_flashlight_off);
            }
        }
    }
    
    
    @Override
    public void onPause()
    {
        super.onPause();
        Log.i(TAG, "onPause");

        // Flash is set off while the camera is still held, since parameters cannot be set after
        // release.
        if (isLightOn && mCamera != null) {
            Parameters mParameters;
            mParameters = mCamera.getParameters();
            mParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(mParameters);
        }
        // Dropping a queued open keeps the handler from reopening the camera after the fragment
        // has paused.
        mHandler.removeMessages(OPEN_TORCH);
        if (mCamera != null) {
            isLightOn = false;
            mCamera.release();
            Log.i(TAG, "onPause camera release");
            // Back to 0 so the next press goes through the handler's open path again.
            mCameraState = 0;
            mCamera = null;
            setSwitcher(isLightOn);
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setSwitcher(isLightOn);
    }
    
    private void dealwithTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Log.i(TAG, "onTouchEvent ACTION_DOWN");
            vibrator.vibrate(VIBRATE_DURATION_MS);
            // First press after start or pause posts the open instead of doing it inline;
            // removeMessages first means repeated presses leave at most one open queued.
            if (mCameraState == 0) {
                mHandler.removeMessages(OPEN_TORCH);
                mHandler.sendEmptyMessageDelayed(OPEN_TORCH, 0);
            } else if (mCamera != null) {
            	Parameters mParameters;
                mParameters = mCamera.getParameters();
                if (isLightOn) {
                    isLightOn = false;
                    Log.i(TAG, "onTouchEvent FLASH_MODE_OFF");
                    mParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(mParameters);
                    setSwitcher(isLightOn);
                } else {
                    isLightOn = true;
                    // If the camera already reports torch mode, no parameters are set and a toast
                    // is shown instead; isLightOn is still true, so the next press turns the flash
                    // off.
                    if (!Parameters.FLASH_MODE_TORCH.equals(mParameters.getFlashMode())) {
                        Log.i(TAG, "onTouchEvent FLASH_MODE_TORCH");
                        mParameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                        mCamera.setParameters(mParameters);
                        setSwitcher(isLightOn);
                    } else {
                        SmartToast.makeText(getActivity(), getString(R.string.light_occuration_reference_string), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    
    private static class MyHandler extends Handler {  
        private final WeakReference<TorchActivity> mActivity;  
  
        public MyHandler(TorchActivity activity) {  
            mActivity = new WeakReference<TorchActivity>(activity);  
        }  
        
        @Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            switch (msg.what) {  
                case OPEN_TORCH:  
                    // Opens only when no camera is currently held.
                    if (TorchFragment.mCamera == null) {
                        try {
                            Log.i(TAG, "handleMessage OPEN_TORCH");
                            TorchFragment.mCamera = Camera.open();
                            Parameters mParameters;
                            mParameters = TorchFragment.mCamera.getParameters();
                            // State becomes 1 before the flash is set, so later presses toggle the
                            // flash directly rather than posting another open.
                            mCameraState = 1;
                            isLightOn = true;
                            Log.i(TAG, "setFlashMode FLASH_MODE_TORCH");
                            mParameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                            mCamera.setParameters(mParameters);
                            Log.i(TAG, "invalidate view");
                            setSwitcher(isLightOn);
                        } catch (Exception e) {
                            // The activity is held weakly, so the toast is skipped once it has
                            // been collected.
                            if (mActivity != null && mActivity.get() != null) {
                                SmartToast.makeText(mActivity.get(), mActivity.get().getString(R.string.light_occuration_reference_string), Toast.LENGTH_LONG).show();
                            }
                            Log.e(TAG, "handleMessage open camera fail:" + e);
                            try {
                                Log.i(TAG, "handleMessage open camera fail and sleep 200");
                                Thread.sleep(200);
                            } catch (InterruptedException e1) {
                                Log.e(TAG, "handleMessage sleep fail:" + e1);
                            }
                        }
                    }
                    break;
                default:  
                    break;  
            }  
        }      
   }
}
