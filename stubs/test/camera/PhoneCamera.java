/*
 * Stand-in for the phone's camera device, which these machines lack: a Robolectric shadow of
 * android.hardware.Camera, named in src/test/resources/robolectric.properties so that every
 * Robolectric run uses it. It lists sizes and modes as a phone camera does, focuses at once, takes
 * a real JPEG of the picture size that is set, and refuses an effect or mode it does not list.
 */
package camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    private static final String PHONE = "preview-size-values=1920x1080,1280x720,800x600,640x480,320x240"
            + ";picture-size-values=4000x3000,3840x2160,2560x1920,2560x1440,2048x1536,1920x1080,1280x960,1280x720,640x480"
            + ";picture-format-values=jpeg;effect-values=none,mono,negative,sepia,aqua"
            + ";flash-mode-values=off,auto,on;focus-mode-values=auto,continuous-picture"
            + ";whitebalance-values=auto,daylight,cloudy-daylight;scene-mode-values=auto,night,portrait";

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("effect-values") == null) {
            parameters.unflatten(parameters.flatten() + ";" + PHONE);
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        for (String key : new String[] {"effect", "flash-mode", "focus-mode", "whitebalance", "scene-mode"}) {
            String value = parameters.get(key);
            String values = parameters.get(key + "-values");
            if (value != null && (values == null || !Arrays.asList(values.split(",")).contains(value))) {
                throw new RuntimeException("setParameters failed: " + key + " " + value + " is not supported");
            }
        }
        super.setParameters(parameters);
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        // Reports success at once, on the caller's thread, whereas a real camera calls back later,
        // once focusing ends.
        callback.onAutoFocus(true, camera);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Ignores the shutter and raw callbacks and calls the JPEG callback within this call, and
        // a null JPEG callback would throw. Android allows null callbacks, delivers them later and
        // stops the preview after the picture.
        Camera.Size size = getParameters().getPictureSize();
        int[] pixels = new int[size.width * size.height];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                pixels[y * size.width + x] = 0xff000000 | (x * 255 / size.width) << 16 | (y * 255 / size.height) << 8 | 0x80;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(out.toByteArray(), camera);
    }
}
