/*
 * Keeps the latest toast in one static field, so each makeText call cancels the previous toast
 * before building and storing the next.
 */
package com.melrolia.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Makes toasts as Toast does, cancelling the one it made before, so repeated messages don't queue.
 */
public class SmartToast
{
    /**
     * Shared by all callers and contexts; it is null only before the first call.
     */
    private static Toast mLastToast = null;

    /**
     * Returns the new toast unshown.
     */
    public static Toast makeText(Context context, CharSequence text, int duration)
    {
        if (mLastToast != null) {
            mLastToast.cancel();
        }
        mLastToast = Toast.makeText(context, text, duration);
        return mLastToast;
    }
}
