/*
 * Tests three small helpers: TimeFormat's boundaries between minutes and hours, BlinkTimer's
 * ticking and stopping on the main looper, and ThemeUtils' themed text colour.
 */
package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackHelpersTest {
  private int ticks;

  @Test
  public void timeFormatBoundaries() {
    assertEquals("0:00", TimeFormat.format(0));
    // Seconds are truncated, not rounded, so 59999 ms shows as 0:59.
    assertEquals("0:59", TimeFormat.format(59999));
    assertEquals("1:00", TimeFormat.format(60000));
    assertEquals("59:59", TimeFormat.format(3599999));
    assertEquals("1:00:00", TimeFormat.format(3600000));
    // Hours appear from 3600000 ms on. 36065000 ms is 10 h, 1 min and 5 s, which gives 10:01:05.
    assertEquals("10:01:05", TimeFormat.format(36065000));
  }

  @Test
  public void blinkTimerTicksOncePerIntervalUntilStopped() {
    BlinkTimer timer = new BlinkTimer(() -> ticks++);
    timer.start();
    // A second start must not add a second run of ticks: 1000 ms still gives 2 ticks.
    timer.start();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(2, ticks);
    timer.stop();
    // After stop, a further 1000 ms adds no ticks.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(2, ticks);
  }

  @Test
  public void themedContextGivesItsThemesTextColour() {
    Context app = RuntimeEnvironment.getApplication();
    int light = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(app, android.R.style.Theme_Material_Light));
    int dark = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(app, android.R.style.Theme_Material));
    // The light and dark Material themes must give different primary text colours.
    assertNotEquals(light, dark);
  }
}
