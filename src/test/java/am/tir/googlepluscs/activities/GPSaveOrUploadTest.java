/*
 * Robolectric tests of GPSaveOrUpload, the screen reached after a shot. Before each test a real
 * GPShooter run writes the two temp photos. The screen is then built from the intent GPShooter
 * itself started, so it gets the same extras as in the app. The helpers shown and placed turn an
 * ImageView's bitmap and its layout params into short strings that the tests compare. save drives
 * the name field and the button, then runs the main looper until the wait dialog is gone, after
 * which the tests read files, toasts and the next started intent.
 */
package am.tir.googlepluscs.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GPSaveOrUploadTest {
    /**
     * The folder where the shot wrote "Profile Photo.jpg" and "Cover Photo.jpg"; the tests compare
     * against those files or delete them to force a failure.
     */
    File temp;
    GPSaveOrUpload screen;

    /** A shot fills the temp folder and opens the save screen, as in the app. */
    @Before
    public void shoot() throws InterruptedException {
        // Only 640x480 is listed and the surface is 640x480, so the shot is 640x480 and the photos
        // still come out at 940x180 and 250x250.
        GPShooter shooter = GPShooterTest.shoot(GPShooterTest.widths(2000, 1000), "640x480", 640, 480);
        temp = shooter.imageFileFolder;
        // getNextStartedActivity hands back the intent GPShooter started, extras included, which
        // is why the shoot-again test sees 2000 and 1000.
        screen = Robolectric.buildActivity(GPSaveOrUpload.class, shadowOf(shooter).getNextStartedActivity()).setup().get();
    }

    static String shown(ImageView view) {
        // Throws ClassCastException if the view holds anything other than a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    static String placed(ImageView view) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // Gives "width x height + left + top"; a width or height of -1 is MATCH_PARENT.
        return params.width + "x" + params.height + "+" + params.leftMargin + "+" + params.topMargin;
    }

    /** Types the name, saves and waits until the wait dialog closes. */
    void save(String name) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.editFN)).setText(name);
        screen.findViewById(R.id.btnSave).performClick();
        // Polls up to 200 times at 50 ms, about 10 seconds. Each round idles the main looper so
        // that work posted to it, such as closing the dialog or showing the toast, gets to run.
        for (int i = 0; i < 200 && screen.dialog.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the dialog is still up once the wait runs out.
        assertFalse(screen.dialog.isShowing());
    }

    @Test
    public void showsBothPhotosOverTheFramePlacedByTheScreenWidth() {
        // 320 is Robolectric's default screen width, and the placements below depend on it.
        assertEquals(320, screen.screenwdh);
        assertEquals("940x180", shown((ImageView) screen.findViewById(R.id.imageCP)));
        assertEquals("250x250", shown((ImageView) screen.findViewById(R.id.imagePP)));
        // The cover keeps its 940:180 shape: 316 * 180 / 940 is 60.5, which becomes 60 in integer
        // arithmetic.
        assertEquals("316x60+2+26", placed((ImageView) screen.findViewById(R.id.imageCP)));
        assertEquals("84x84+215+13", placed((ImageView) screen.findViewById(R.id.imagePP)));
        // The frame's width of -1 means it matches its parent's width.
        assertEquals("-1x100+0+6", placed((ImageView) screen.findViewById(R.id.imageFrame)));
    }

    @Test
    public void saveCopiesBothPhotosUnderTheName() throws Exception {
        save("me");
        // Byte-for-byte equal files show that the temp photos are copied unchanged, under the
        // typed name followed by " Profile.jpg" and " Cover.jpg".
        assertArrayEquals(Files.readAllBytes(new File(temp, "Profile Photo.jpg").toPath()),
                Files.readAllBytes(new File(screen.imageFileFolder, "me Profile.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(temp, "Cover Photo.jpg").toPath()),
                Files.readAllBytes(new File(screen.imageFileFolder, "me Cover.jpg").toPath()));
        assertEquals(screen.getString(R.string.dialog_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTakenNameGetsTheNextNumber() throws InterruptedException {
        // The same activity saves three times, so the second and third saves find the name taken
        // and get _1 and _2.
        save("me");
        save("me");
        save("me");
        for (String name : new String[] {"me", "me_1", "me_2"}) {
            assertTrue(name, new File(screen.imageFileFolder, name + " Profile.jpg").exists());
            assertTrue(name, new File(screen.imageFileFolder, name + " Cover.jpg").exists());
        }
    }

    @Test
    public void withoutTempPhotosNothingIsCopiedAndTheFailureIsShown() throws InterruptedException {
        // With both temp photos gone, saving has nothing to copy.
        new File(temp, "Profile Photo.jpg").delete();
        new File(temp, "Cover Photo.jpg").delete();
        save("me");
        // The target folder stays empty, so a failed save leaves no file of its own behind.
        assertEquals(0, screen.imageFileFolder.list().length);
        assertEquals(screen.getString(R.string.dialog_save_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shootAgainPassesTheWidthsOnOrTheDefaults() {
        // Shoot again must start GPShooter with the widths this screen received, 2000 and 1000
        // from the setup shot, and must finish this screen.
        screen.findViewById(R.id.btnShootAgain).performClick();
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(GPShooter.class.getName(), again.getComponent().getClassName());
        assertEquals(2000, again.getIntExtra("maxWidth", 0));
        assertEquals(1000, again.getIntExtra("minWidth", 0));
        assertTrue(screen.isFinishing());

        // Built without an intent, so no widths are received; 2560 and 1600 are passed on instead.
        GPSaveOrUpload plain = Robolectric.buildActivity(GPSaveOrUpload.class).setup().get();
        plain.findViewById(R.id.btnShootAgain).performClick();
        again = shadowOf(plain).getNextStartedActivity();
        assertEquals(2560, again.getIntExtra("maxWidth", 0));
        assertEquals(1600, again.getIntExtra("minWidth", 0));
    }

    @Test
    public void tappingAPhotoShowsItAlone() {
        screen.findViewById(R.id.imageCP).performClick();
        assertEquals("940x180", editorShows(shadowOf(screen).getNextStartedActivity()));
        screen.findViewById(R.id.imagePP).performClick();
        assertEquals("250x250", editorShows(shadowOf(screen).getNextStartedActivity()));
        // An Editor intent with no extra shows the profile photo.
        assertEquals("250x250", editorShows(new Intent(RuntimeEnvironment.getApplication(), Editor.class)));

        // With the profile photo gone, the Editor still sets a BitmapDrawable, but it holds no
        // bitmap.
        new File(temp, "Profile Photo.jpg").delete();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decodes a missing file to null, as Android does
        Editor editor = Robolectric.buildActivity(Editor.class).setup().get();
        assertNull(((BitmapDrawable) ((ImageView) editor.findViewById(R.id.ivImage)).getDrawable()).getBitmap());
    }

    static String editorShows(Intent intent) {
        // Checks that the intent targets Editor before building the Editor from it.
        assertEquals(Editor.class.getName(), intent.getComponent().getClassName());
        return shown((ImageView) Robolectric.buildActivity(Editor.class, intent).setup().get().findViewById(R.id.ivImage));
    }
}
