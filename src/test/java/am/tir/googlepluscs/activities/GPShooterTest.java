/*
 * Robolectric tests of GPShooter, the camera screen, run against the PhoneCamera shadow. The
 * static helpers are shared with GPSaveOrUploadTest. widths builds the start intent. shoot builds
 * the activity, can override the listed picture sizes, and then sizes the surface, which is when
 * the preview size, picture size and modes get chosen; after that it clicks shoot and waits. The
 * JPEGs are written on a worker thread into imageFileFolder, and GPShooter finishes only after
 * that. So awaitShot polls isFinishing before the tests read the files' sizes or the next started
 * intent.
 */
package am.tir.googlepluscs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GPShooterTest {
    /**
     * maxWidth and minWidth are the extras that decide the picture size, and GPShooter passes them
     * on to the screen it starts.
     */
    static Intent widths(int maxWidth, int minWidth) {
        return new Intent(RuntimeEnvironment.getApplication(), GPShooter.class)
                .putExtra("maxWidth", maxWidth).putExtra("minWidth", minWidth);
    }

    static Camera camera(GPShooter shooter) {
        // The camera is a private field read by reflection, so renaming it breaks these helpers at
        // run time, not at compile time.
        return ReflectionHelpers.getField(shooter, "camera");
    }

    /** Plays the window's part: the surface is created, then sized. */
    static void sizeSurface(GPShooter shooter, int width, int height) {
        SurfaceView surface = (SurfaceView) shooter.findViewById(R.id.surface);
        // Each callback registered on the fake holder gets surfaceCreated before surfaceChanged,
        // the order in which a window delivers them.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceChanged(surface.getHolder(), PixelFormat.OPAQUE, width, height);
        }
    }

    /** Waits for the worker thread that writes the photos; it finishes the screen last. */
    static GPShooter awaitShot(GPShooter shooter) throws InterruptedException {
        // Polls up to 600 times at 50 ms, about 30 seconds. The looper is idled once afterwards so
        // that anything posted to the main thread meanwhile runs before the test looks.
        for (int i = 0; i < 600 && !shooter.isFinishing(); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shooter.isFinishing());
        return shooter;
    }

    /** Starts GPShooter, lists the given picture sizes (or the camera's own), sizes its surface and shoots. */
    static GPShooter shoot(Intent intent, String pictureSizes, int width, int height) throws InterruptedException {
        GPShooter shooter = Robolectric.buildActivity(GPShooter.class, intent).setup().get();
        // A null list keeps PhoneCamera's own picture sizes.
        if (pictureSizes != null) {
            // The change is made on the returned Parameters without calling setParameters. It
            // reaches GPShooter only because the shadow hands out one shared Parameters object.
            camera(shooter).getParameters().set("picture-size-values", pictureSizes);
        }
        sizeSurface(shooter, width, height);
        shooter.findViewById(R.id.buttonShoot).performClick();
        return awaitShot(shooter);
    }

    /** Width and height of a photo that the shot wrote into the temp folder. */
    static String size(GPShooter shooter, String name) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image header is read, so the size comes back without decoding any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(shooter.imageFileFolder, name).getPath(), options);
        return options.outWidth + "x" + options.outHeight;
    }

    @Test
    public void previewTakesTheSizesAndModesAndEndsOnPause() {
        ActivityController<GPShooter> controller = Robolectric.buildActivity(GPShooter.class, widths(2560, 1600)).setup();
        Camera camera = camera(controller.get());
        // JPEG is taken over an uncompressed format, which the decoder could not read.
        camera.getParameters().set("picture-format-values", "rgb565,jpeg");
        // The surface is 16:9. The 16:9 picture 2560x1440 lies between minWidth 1600 and maxWidth
        // 2560, so no crop is needed.
        sizeSurface(controller.get(), 1280, 720);

        Camera.Parameters parameters = camera.getParameters();
        assertEquals("1280x720", parameters.getPreviewSize().width + "x" + parameters.getPreviewSize().height);
        assertEquals("2560x1440", parameters.getPictureSize().width + "x" + parameters.getPictureSize().height);
        assertFalse(controller.get().mustCrop);
        // Each mode ends up auto because PhoneCamera lists auto for each of them.
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, parameters.getFlashMode());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        assertEquals(Camera.Parameters.WHITE_BALANCE_AUTO, parameters.getWhiteBalance());
        assertEquals(Camera.Parameters.SCENE_MODE_AUTO, parameters.getSceneMode());
        assertEquals(ImageFormat.JPEG, parameters.getPictureFormat());
        assertTrue(shadowOf(camera).isPreviewing());

        // Pausing must release the camera so that it can be opened again later.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void aCameraWithoutAutoModesKeepsItsOwnAndPreviews() {
        GPShooter fixed = Robolectric.buildActivity(GPShooter.class).setup().get();
        Camera.Parameters parameters = camera(fixed).getParameters();
        // None of these lists contains auto. Setting an unlisted mode makes PhoneCamera's
        // setParameters throw, so this test passes only if GPShooter keeps the camera's own modes.
        parameters.set("flash-mode-values", "off");
        parameters.set("flash-mode", "off");
        parameters.set("focus-mode-values", "fixed");
        parameters.set("focus-mode", "fixed");
        parameters.set("whitebalance-values", "daylight");
        parameters.set("scene-mode-values", "night");
        sizeSurface(fixed, 1280, 720);
        // The screen is not finishing, so setting up the preview did not fail.
        assertFalse(fixed.isFinishing());
        assertTrue(shadowOf(camera(fixed)).isPreviewing());
    }

    @Test
    public void sizeChoicesFallBackAsTheCameraAllows() {
        // No extras are given, so GPShooter's defaults for the widths apply.
        GPShooter shooter = Robolectric.buildActivity(GPShooter.class).setup().get();
        Camera camera = camera(shooter);
        // The 16:9 match is narrower than minWidth while a wider size exists: the largest within maxWidth, cropped.
        camera.getParameters().set("picture-size-values", "1280x720,2048x1536,4000x3000");
        sizeSurface(shooter, 1280, 720);
        assertEquals(2048, camera.getParameters().getPictureSize().width);
        assertTrue(shooter.mustCrop);
        // Every size is wider than maxWidth: the first listed, cropped. No preview size fits: the smallest.
        camera.getParameters().set("picture-size-values", "4000x3000,3840x2160");
        sizeSurface(shooter, 200, 100);
        assertEquals(4000, camera.getParameters().getPictureSize().width);
        assertTrue(shooter.mustCrop);
        // 320 is the smallest preview width PhoneCamera lists, since none fits a 200x100 surface.
        assertEquals(320, camera.getParameters().getPreviewSize().width);
    }

    @Test
    public void effectButtonsShowWhatTheCameraListsAndSetIt() {
        GPShooter shooter = Robolectric.buildActivity(GPShooter.class).setup().get();
        // These buttons match PhoneCamera's effect list: mono, negative, sepia and aqua, with none
        // behind the Normal button.
        for (int id : new int[] {R.id.btnEffectMono, R.id.btnEffectNegative, R.id.btnEffectSepia, R.id.btnEffectAqua, R.id.btnEffectNormal}) {
            assertEquals(View.VISIBLE, shooter.findViewById(id).getVisibility());
        }
        // Effects the camera does not list stay hidden.
        for (int id : new int[] {R.id.btnEffectSolarize, R.id.btnEffectPosterize, R.id.btnEffectWBoard, R.id.btnEffectBBoard}) {
            assertEquals(View.GONE, shooter.findViewById(id).getVisibility());
        }

        shooter.findViewById(R.id.btnEffectSepia).performClick();
        assertEquals(Camera.Parameters.EFFECT_SEPIA, camera(shooter).getParameters().getColorEffect());
        // A supported effect shows no toast.
        assertEquals(null, ShadowToast.getLatestToast());

        // The button is hidden, but performClick still runs its listener. PhoneCamera rejects
        // solarize, and GPShooter shows the effect error.
        shooter.findViewById(R.id.btnEffectSolarize).performClick();
        assertEquals(shooter.getString(R.string.effect_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shootWritesBothPhotosAndOpensTheSaveScreenWithTheSameWidths() throws InterruptedException {
        // There is no size override, the surface is 1280x720 and the widths are 2000 and 1000, so
        // 1920x1080 is the 16:9 size in range.
        GPShooter shooter = shoot(widths(2000, 1000), null, 1280, 720);
        // 1920x1080 is taken whole: the profile is cut at its own size, 1920 * 250 / 950.
        assertEquals("940x180", size(shooter, "Cover Photo.jpg"));
        // 1920 * 250 / 950 is 505.26, truncated to 505.
        assertEquals("505x505", size(shooter, "Profile Photo.jpg"));
        // The save screen gets the same widths.
        Intent next = shadowOf(shooter).getNextStartedActivity();
        assertEquals(GPSaveOrUpload.class.getName(), next.getComponent().getClassName());
        assertEquals(2000, next.getIntExtra("maxWidth", 0));
        assertEquals(1000, next.getIntExtra("minWidth", 0));
    }

    @Test
    public void cropsToThePreviewsAspect() throws InterruptedException {
        // 1920x1080 under a 4:3 preview keeps its height: 1440x1080 from the middle.
        GPShooter shooter = shoot(widths(2000, 1000), null, 320, 470);
        assertEquals("940x180", size(shooter, "Cover Photo.jpg"));
        // 1440 * 250 / 950 is 378.9, truncated to 378.
        assertEquals("378x378", size(shooter, "Profile Photo.jpg"));
        // 2048x1536 under a 16:9 preview keeps its width: a 2048x1152 band.
        assertEquals("538x538", size(shoot(widths(2560, 1600), "1280x720,2048x1536", 1280, 720), "Profile Photo.jpg"));
    }

    @Test
    public void menuKeyShootsAndSmallCutsAreStretched() throws InterruptedException {
        GPShooter shooter = Robolectric.buildActivity(GPShooter.class).setup().get();
        // Only 640x480 is listed, so the cuts are smaller than the photo sizes. The profile cut,
        // 640 * 250 / 950 = 168, is stretched up to 250.
        camera(shooter).getParameters().set("picture-size-values", "640x480");
        sizeSurface(shooter, 640, 480);
        // The menu key shoots, and onKeyDown reports the key as handled.
        assertTrue(shooter.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        // A second press while the shot is written, with the camera released, starts nothing.
        assertTrue(shooter.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        awaitShot(shooter);
        assertEquals("940x180", size(shooter, "Cover Photo.jpg"));
        assertEquals("250x250", size(shooter, "Profile Photo.jpg"));
    }
}
