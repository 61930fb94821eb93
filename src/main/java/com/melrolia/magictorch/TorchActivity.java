/*
 * Hosts the torch fragment as the whole screen and keeps a full wake lock so the screen stays on
 * while the activity is in the foreground. The lock is acquired in onResume, released and dropped
 * in onPause, and rebuilt on the next resume.
 */
package com.melrolia.magictorch;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

public class TorchActivity extends Activity
{
    private static final String LOGTAG = "MagicTorchAcitvity";

    public FragmentManager mFragmentManager = null;
    public TorchFragment mTorchFragment = null;
    /**
     * Null between onPause and the next onResume, when onResume rebuilds it from the power
     * service.
     */
    public PowerManager.WakeLock mLanternWakeLock;
    private long lastPressTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Passing null means no saved state is restored, so a new fragment is always put in place
        // below.
        super.onCreate(null);

        mFragmentManager = getFragmentManager();
        mTorchFragment = new TorchFragment();
        
        PowerManager pm = (PowerManager) getSystemService(this.POWER_SERVICE);
        mLanternWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MagicTorch WakeLock");

        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // replace over the root content view swaps out any fragment already there instead of
        // stacking a second one.
        ft.replace(android.R.id.content, mTorchFragment);
        ft.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mLanternWakeLock != null) {
            mLanternWakeLock.acquire();
        } else {
            PowerManager pm = (PowerManager) getSystemService(this.POWER_SERVICE);
            mLanternWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Lantern WakeLock");
            mLanternWakeLock.acquire();

        }        
        
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases only a held lock, then nulls it so the else branch of onResume creates a fresh
        // one.
        if (mLanternWakeLock != null && mLanternWakeLock.isHeld()) {
            mLanternWakeLock.release();
            mLanternWakeLock = null;
        }        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(LOGTAG, "+ onConfigurationChanged");
    }
    
}
