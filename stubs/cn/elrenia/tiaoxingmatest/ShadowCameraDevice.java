// Stand-in for the camera device, which is not here: a Robolectric shadow of android.hardware.Camera
// that focuses when a scene is set and photographs that scene as real JPEG bytes. Only what
// ScanActivity calls; ShadowCamera does the rest.
package cn.elrenia.tiaoxingmatest;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

    /** What the lens sees; null when nothing is in front of it, so focus fails. */
    public static volatile Bitmap scene;

    @RealObject
    private Camera camera;

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        callback.onAutoFocus(scene != null, camera);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(out.toByteArray(), camera);
    }
}
