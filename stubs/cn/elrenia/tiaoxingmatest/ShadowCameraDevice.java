// Stand-in for the camera device, which is not here: a Robolectric shadow of android.hardware.Camera
// that focuses when a scene is set and photographs that scene as real JPEG bytes. Like a device, it
// refuses parameters once released, and a test can make it refuse the preview surface. Only what
// ScanActivity calls; ShadowCamera does the rest.
package cn.elrenia.tiaoxingmatest;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

    /** What the lens sees; null when nothing is in front of it, so focus fails. */
    public static volatile Bitmap scene;

    /** Set by a test to make setPreviewDisplay fail with an IOException. */
    public static volatile boolean previewFails;

    @RealObject
    private Camera camera;

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        callback.onAutoFocus(scene != null, camera);
    }

    @Implementation
    protected void setPreviewDisplay(SurfaceHolder holder) {
        if (previewFails) {
            ShadowCameraDevice.<RuntimeException>raise(new IOException("setPreviewDisplay failed"));
        }
        super.setPreviewDisplay(holder);
    }

    @Implementation
    protected void setParameters(Camera.Parameters params) {
        if (isReleased()) {
            throw new RuntimeException("Camera is being used after Camera.release() was called");
        }
        super.setParameters(params);
    }

    /** Camera.setPreviewDisplay throws IOException, which a shadow method can't declare. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable e) throws T {
        throw (T) e;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(out.toByteArray(), camera);
    }
}
