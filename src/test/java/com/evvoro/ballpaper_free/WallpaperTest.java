/*
 * Tests each wallpaper behaviour end to end. A fresh WallpaperHost starts with a fixed random seed
 * and an optional image and settings, then the main looper runs. Pixels in the bitmap that differ
 * from the background are counted to judge how much was drawn and where. Hiding the engine before
 * counting keeps the bitmap still, since no frames post while it is invisible, which the first
 * test checks.
 */
package com.evvoro.ballpaper_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The wallpaper's jobs, each through the engine as WallpaperHost attaches it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	private WallpaperHost start(String image, String settings) throws Exception {
		// The seed is set before start, so the starting balls are the same on every run.
		Ballpaper.RANDOM.setSeed(7);
		WallpaperHost host = new WallpaperHost();
		host.start(image);
		if(settings != null) host.settings(settings);
		return host;
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Pixels in the area that differ from the background colour, and the mean x of them. */
	private static float[] balls(WallpaperHost host, int background, int left, int top, int right, int bottom) {
		float count = 0, sumX = 0;
		for(int x = left; x < right; ++x) {
			for(int y = top; y < bottom; ++y) {
				if(host.bitmap.getPixel(x, y) != background) {
					count++;
					sumX += x;
				}
			}
		}
		// When no pixel differs, count is 0 and the mean x is NaN.
		return new float[] {count, sumX / count};
	}

	private static float balls(WallpaperHost host, int background) {
		return balls(host, background, 0, 0, WallpaperHost.WIDTH, WallpaperHost.HEIGHT)[0];
	}

	@Test
	public void framesRunWhileVisibleAndShowBallsOnTheBackground() throws Exception {
		WallpaperHost host = start(null, null);
		host.runFor(null);
		// More than 250 frames in 3 seconds is above about 83 frames per second.
		assertTrue(host.frames > 250);
		float drawn = balls(host, Color.BLACK);
		// The drawn pixels must be more than 1000 and less than a quarter of 384000, which is
		// 96000.
		assertTrue(drawn > 1000 && drawn < WallpaperHost.WIDTH * WallpaperHost.HEIGHT / 4);
		int frames = host.frames;
		host.engine.onVisibilityChanged(false);
		idle(1000);
		assertEquals(frames, host.frames);
	}

	@Test
	public void tiltGathersBallsLow() throws Exception {
		WallpaperHost host = start(null, null);
		host.tilt(0f, 9.8f);
		host.runFor(null);
		// A y reading of 9.8 must leave over three times as many ball pixels in the lower half as
		// in the upper half.
		assertTrue(balls(host, Color.BLACK, 0, 400, 480, 800)[0] > 3 * balls(host, Color.BLACK, 0, 0, 480, 400)[0]);
		host.service.onDestroy();
		// Destroying the service must unregister it from the sensor manager.
		assertFalse(host.sensors.hasListener(host.service));
	}

	@Test
	public void dragClearsBallsOnlyWithTouchOn() throws Exception {
		for(boolean touch : new boolean[] {true, false}) {
			WallpaperHost host = start(null, "touch=" + touch + ",count=60");
			host.tilt(0f, 9.8f);
			host.touch(240f, 720f);
			host.runFor(null);
			host.engine.onVisibilityChanged(false);
			// This is an 80 by 80 square centred on the touch point at (240, 720).
			float near = balls(host, Color.BLACK, 200, 680, 280, 760)[0];
			assertEquals(touch, near == 0);
		}
	}

	@Test
	public void risingOffsetsPushBallsRightWithScrollEffect() throws Exception {
		float[] meanX = new float[2];
		for(int on = 0; on < 2; ++on) {
			WallpaperHost host = start(null, "scroll_effect=" + (on == 1));
			StringBuilder offsets = new StringBuilder("0");
			// The offsets rise evenly from 0 to 1 over 121 steps of 16 ms.
			for(int i = 1; i <= 120; ++i) offsets.append(',').append(i / 120f);
			host.runFor(offsets.toString());
			host.engine.onVisibilityChanged(false);
			meanX[on] = balls(host, Color.BLACK, 0, 0, 480, 800)[1];
		}
		// With the scroll effect on, the mean x of the ball pixels must lie more than 40 pixels
		// further right.
		assertTrue(meanX[1] > meanX[0] + 40);
	}

	@Test
	public void settingsChangeTheNextFrames() throws Exception {
		WallpaperHost host = start(null, null);
		idle(100);
		// After 100 ms the first frames have drawn, giving a baseline for the default stroke.
		float stroked = balls(host, Color.BLACK);
		host.settings("line_width=8");
		idle(20);
		float wide = balls(host, Color.BLACK);
		// A line width of 8 must more than double the non-black pixels.
		assertTrue(wide > 2 * stroked);
		host.settings("fill=true,line_width=2,color=#336699");
		idle(20);
		float filled = balls(host, Color.parseColor("#336699"));
		assertTrue(filled > 3 * stroked);
		host.settings("count=3");
		idle(20);
		// Three balls must cover less than a quarter of what the default count covered.
		assertTrue(balls(host, Color.parseColor("#336699")) < filled / 4);
	}

	@Test
	public void useImageDrawsTheImageOrToastsWithoutOne() throws Exception {
		WallpaperHost host = start(null, "use_image=true");
		// Turning on use_image with no stored image shows this toast.
		assertTrue(ShadowToast.showedToast("No Image selected!"));
		int frames = host.frames;
		idle(100);
		// Frames keep posting after the toast even though no image is stored.
		assertTrue(host.frames > frames);
		host.engine.onVisibilityChanged(false);

		File jpeg = File.createTempFile("wallpaper", ".jpg");
		Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try(FileOutputStream out = new FileOutputStream(jpeg)) {
			red.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		host = start(jpeg.getPath(), null);
		idle(100);
		// An image given to start must leave more than half of the 384000 pixels non-black.
		assertTrue(balls(host, Color.BLACK) > WallpaperHost.WIDTH * WallpaperHost.HEIGHT / 2);
	}
}
