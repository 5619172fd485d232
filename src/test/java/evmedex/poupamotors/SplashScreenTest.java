/*
 * Checks that SplashScreen, started with the same intent that MainActivity queues on startup,
 * inflates its own layout and finishes only after the main looper's clock moves forward by
 * TEMPO_SPLASH.
 */
package evmedex.poupamotors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void splashMostraSuaTelaEFechaSozinho() {
        MainActivity principal = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(principal).getNextStartedActivity();

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        assertNotNull(splash.findViewById(R.id.txtSplash));
        assertFalse(splash.isFinishing());

        // Advancing the paused main looper by the full 2000 ms runs the posted finish(); before
        // this the delayed runnable has not run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreen.TEMPO_SPLASH));
        assertTrue(splash.isFinishing());
    }
}
