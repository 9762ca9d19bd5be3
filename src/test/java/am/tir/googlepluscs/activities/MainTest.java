/*
 * Checks the app's entry point. The package's launch intent names Main, and Main shows both
 * buttons. buttonGP starts GPShooter without sending any width, while btnLQ starts it with the
 * smaller widths 2000 and 1000, the pair the other tests pass.
 */
package am.tir.googlepluscs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void startsFromTheLauncherAndOpensTheCameraScreenWithOrWithoutSmallerWidths() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest's launcher entry, so this also checks
        // the manifest.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        assertTrue(main.findViewById(R.id.buttonGP).isShown() && main.findViewById(R.id.btnLQ).isShown());

        main.findViewById(R.id.buttonGP).performClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(GPShooter.class.getName(), full.getComponent().getClassName());
        // Neither width is sent at all, rather than sent as zero.
        assertFalse(full.hasExtra("maxWidth") || full.hasExtra("minWidth"));

        main.findViewById(R.id.btnLQ).performClick();
        Intent small = shadowOf(main).getNextStartedActivity();
        assertEquals(GPShooter.class.getName(), small.getComponent().getClassName());
        assertEquals(2000, small.getIntExtra("maxWidth", 0));
        assertEquals(1000, small.getIntExtra("minWidth", 0));
    }
}
