/*
 * Robolectric tests that drive TorchActivity through its lifecycle with an ActivityController and
 * press the switcher image by dispatching a touch. They check the camera flash mode, the shown
 * drawable, the wake lock, the vibrator and the toasts. The camera lives in the static
 * TorchFragment.mCamera, so one test's state carries into the next unless it is closed. Helpers
 * such as flashMode read it directly and need a press to have opened it first.
 */
package com.melrolia.magictorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TorchActivityTest
{
    private ActivityController<TorchActivity> controller;
    private TorchActivity activity;

    /** A camera that another app holds: every open fails. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera
    {
        /**
         * Static, so start resets it before every test; the busy-camera test expects exactly 2
         * after two presses, proving each press retries the open.
         */
        static int opens = 0;

        @Implementation
        protected static Camera open()
        {
            opens++;
            // Every open throws, so the fragment never gets a camera and mCamera stays null, as
            // the busy-camera test asserts.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Before
    public void start()
    {
        ShadowBusyCamera.opens = 0;
        // setup runs create, start and resume, so each test begins in front with the wake lock
        // already held.
        controller = Robolectric.buildActivity(TorchActivity.class).setup();
        activity = controller.get();
    }

    /** Every test ends resumed; pausing closes the camera that TorchFragment keeps in static fields. */
    @After
    public void leave()
    {
        controller.pause();
    }

    private ImageView switcher()
    {
        return activity.findViewById(R.id.switcher);
    }

    private void touch()
    {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at (10, 10) inside the view; the tests show this alone toggles
        // the torch.
        switcher().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private void press()
    {
        touch();
        // Draining the main looper runs work the touch posted; pausingDropsAQueuedOpen calls touch
        // alone to keep that work pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shownImage()
    {
        // Yields the resource id the drawable was loaded from, compared with
        // R.drawable.bt_flashlight_on or bt_flashlight_off.
        return shadowOf(switcher().getDrawable()).getCreatedFromResId();
    }

    private String flashMode()
    {
        // Throws a NullPointerException when no camera is open, so use it only after a press has
        // lit the torch.
        return TorchFragment.mCamera.getParameters().getFlashMode();
    }

    private String message()
    {
        // The same string serves both failures: a torch lit elsewhere and a camera that cannot be
        // opened.
        return activity.getString(R.string.light_occuration_reference_string);
    }

    @Test
    public void startsWithTheTorchFragmentAndTheSwitcherOff()
    {
        assertSame(activity.mTorchFragment, activity.getFragmentManager().findFragmentById(android.R.id.content));
        assertEquals(R.drawable.bt_flashlight_off, shownImage());
        assertNull(TorchFragment.mCamera);
    }

    @Test
    public void keepsTheScreenOnOnlyWhileInFront()
    {
        // Each resume creates a fresh lock, so after pause and resume the latest lock differs from
        // the first and only the new one is held.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertSame(activity.mLanternWakeLock, first);
        assertTrue(first.isHeld());

        controller.pause();
        assertFalse(first.isHeld());

        controller.resume();
        PowerManager.WakeLock next = ShadowPowerManager.getLatestWakeLock();
        assertNotSame(first, next);
        assertTrue(next.isHeld());
    }

    @Test
    public void rotationKeepsTheActivityAndALitTorch()
    {
        press();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);

        assertSame(activity, controller.get());
        // The activity is not recreated, and the first log line under this tag shows
        // onConfigurationChanged ran instead.
        assertEquals("+ onConfigurationChanged", ShadowLog.getLogsForTag("MagicTorchAcitvity").get(0).msg);
        assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(R.drawable.bt_flashlight_on, shownImage());
    }

    @Test
    public void firstPressVibratesAndLightsTheTorch()
    {
        press();

        // The shadow records the length of the last vibration, 25 ms here.
        assertEquals(25, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        assertNotNull(TorchFragment.mCamera);
        assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(R.drawable.bt_flashlight_on, shownImage());
    }

    @Test
    public void laterPressesSwitchTheFlashOffAndOn()
    {
        press();
        // Kept to show that later presses reuse this camera rather than opening a new one.
        Camera camera = TorchFragment.mCamera;

        press();
        assertEquals(Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals(R.drawable.bt_flashlight_off, shownImage());

        press();
        assertSame(camera, TorchFragment.mCamera);
        assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(R.drawable.bt_flashlight_on, shownImage());
    }

    @Test
    public void torchLitElsewhereShowsTheMessage()
    {
        press();
        press();
        Parameters parameters = TorchFragment.mCamera.getParameters();
        // A real camera reports the mode as a string of its own, not the constant.
        parameters.setFlashMode(new String(Parameters.FLASH_MODE_TORCH));
        // The flash is off but now reports torch mode, so the test expects the next press to show
        // the message and keep the off image.
        TorchFragment.mCamera.setParameters(parameters);

        press();
        assertTrue(ShadowToast.showedToast(message()));
        assertEquals(R.drawable.bt_flashlight_off, shownImage());
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void busyCameraShowsTheMessageAndTheNextPressTriesAgain()
    {
        press();
        Toast first = ShadowToast.getLatestToast();
        // Two failed presses show two toasts, and the first ends cancelled, as SmartToast.makeText
        // does with its predecessor.
        assertEquals(message(), ShadowToast.getTextOfLatestToast());
        assertNull(TorchFragment.mCamera);
        assertEquals(R.drawable.bt_flashlight_off, shownImage());

        press();
        assertEquals(2, ShadowBusyCamera.opens);
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(shadowOf(first).isCancelled());
    }

    @Test
    public void leavingSwitchesOffAndClosesTheCamera()
    {
        press();
        Camera camera = TorchFragment.mCamera;

        controller.pause();
        // Checked on the saved camera, since pause sets mCamera to null.
        assertEquals(Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(TorchFragment.mCamera);
        assertEquals(R.drawable.bt_flashlight_off, shownImage());
        // Pausing also cancels the vibrator.
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isCancelled());

        controller.resume();
        press();
        // The released camera is not reused; the press after resume opens a new one.
        assertNotSame(camera, TorchFragment.mCamera);
        assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
    }

    @Test
    public void pausingDropsAQueuedOpen()
    {
        touch();
        // Pausing before the looper runs the queued open means that open never sets mCamera.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TorchFragment.mCamera);
        // Resumed again so the pause in leave runs from the state it expects.
        controller.resume();
    }
}
