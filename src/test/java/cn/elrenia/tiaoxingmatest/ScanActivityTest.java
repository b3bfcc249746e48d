/*
 * Runs ScanActivity against ShadowCameraDevice, a shadow of Camera. Its static scene is what
 * autofocus and every photo see, and its previewFails flag makes the preview surface fail. Each
 * test opens the activity and fires the surface callbacks by hand. It then polls isFinishing for
 * the scan to end and reads the "result" extra, which holds "FORMAT:text". Because both flags are
 * static, clearScene resets them after each test so a scene cannot carry into the next one.
 */
package cn.elrenia.tiaoxingmatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @After
    public void clearScene() {
        // Static fields outlive the test instance, so a scene left set would let a later test
        // focus and decode.
        ShadowCameraDevice.scene = null;
        ShadowCameraDevice.previewFails = false;
    }

    @Test
    public void scanFromMainScreenShowsTheCodeItPhotographed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnScan).performClick();
        // The intent MainActivity started is kept so that its result can be delivered back to it
        // below.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        // The scene is set before the surface exists, so the first autofocus succeeds and
        // takePicture has a bitmap to compress.
        ShadowCameraDevice.scene = BarCode.toBarCode("scanned", 300, 300, 2);
        ScanActivity scan = open(request);
        awaitFinish(scan);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // Passing the scan's result intent to MainActivity must fill its type and content views
        // from the "result" extra.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        MainActivityTest.assertTexts(main, "QR_CODE", "scanned");
    }

    @Test
    public void sceneWithoutCodeScansOnUntilTheSurfaceIsDestroyedAndAgainWhenItReturns()
            throws Exception {
        ShadowCameraDevice.scene = BarCodeTest.blank();
        ScanActivity scan = open(new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class));
        // The camera is read by reflection from the activity's "camera" field.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        // Two toggles leave the flash on as torch, as the last test shows, so the destroy below
        // must switch it off itself.
        scan.light();
        scan.light();
        // Four seconds of a blank scene must not end the activity.
        Thread.sleep(4000);
        assertFalse(scan.isFinishing());
        destroySurface(scan);
        // Destroying the surface turns the flash off and releases the camera.
        assertEquals("off", camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());

        ShadowCameraDevice.scene = BarCode.toBarCode("back", 300, 300, 2);
        // A new surface restarts scanning, now with a QR in view.
        createSurface(scan);
        awaitFinish(scan);
        assertEquals("QR_CODE:back", shadowOf(scan).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void failedPreviewLeavesTheReleasedCameraAlone() {
        // setPreviewDisplay now throws IOException, and the shadow's setParameters throws on a
        // released camera, so the destroy below must not touch the camera's parameters.
        ShadowCameraDevice.previewFails = true;
        ScanActivity scan = open(new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class));
        destroySurface(scan);
        assertFalse(scan.isFinishing());
    }

    @Test
    public void lightTogglesFlashAndDecodescanReturnsTheFrameCode() throws Exception {
        ScanActivity scan = open(new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class));
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        scan.light();
        assertEquals("off", camera.getParameters().getFlashMode());
        scan.light();
        assertEquals("torch", camera.getParameters().getFlashMode());

        // A null frame is ignored, and only a frame holding a code ends the activity.
        scan.decodescan(null);
        assertFalse(scan.isFinishing());
        // The 300x300 QR sits at the top left of a 1280x960 frame.
        scan.decodescan(BarCodeTest.yuv(BarCode.toBarCode("yuvtext", 300, 300, 2), 1280, 960));
        assertTrue(scan.isFinishing());
        assertEquals("QR_CODE:yuvtext", shadowOf(scan).getResultIntent().getStringExtra("result"));
        destroySurface(scan);
    }

    private static ScanActivity open(Intent intent) {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        createSurface(scan);
        return scan;
    }

    private static void createSurface(ScanActivity scan) {
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(scan);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private static void awaitFinish(ScanActivity scan) throws InterruptedException {
        // Polls for up to 150 times 100 ms, which is 15 seconds, before the final assert fails.
        for (int i = 0; i < 150 && !scan.isFinishing(); i++) {
            Thread.sleep(100);
        }
        assertTrue(scan.isFinishing());
    }

    private static void destroySurface(ScanActivity scan) {
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(scan);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(ScanActivity scan) {
        // The fake holder keeps the callbacks the activity registered on its SurfaceView, which
        // createSurface and destroySurface call in turn.
        return shadowOf((SurfaceView) scan.findViewById(R.id.surfaceview)).getFakeSurfaceHolder();
    }
}
