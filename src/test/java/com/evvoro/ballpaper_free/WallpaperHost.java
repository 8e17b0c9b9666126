/*
 * Plays the system's part in driving Ballpaper's engine. start must run first: it builds the
 * service and engine and points their surface at an in-memory bitmap. After that, settings, tilt
 * and touch feed inputs, and runFor advances the main looper so queued frames draw into the
 * bitmap. frames counts each posted canvas. run chains these steps from system properties and
 * saves the bitmap as a PNG.
 */
package com.evvoro.ballpaper_free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does Android's part as the wallpaper's host, inside Robolectric. Run it with
 * mvn -q test -Dtest=WallpaperHost and the properties in the README; tests call its steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {
	static final int WIDTH = 480;
	static final int HEIGHT = 800;
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow lets tests add a sensor, send readings to every registered listener and ask
	 * whether a listener is still registered.
	 */
	final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
	/**
	 * Every frame draws into this one bitmap, so it always shows the most recent frame.
	 */
	final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	Ballpaper service;
	WallpaperService.Engine engine;
	int frames;

	@Test
	public void run() throws Exception {
		start(System.getProperty("image"));
		if(System.getProperty("settings") != null) settings(System.getProperty("settings"));
		if(System.getProperty("tilt") != null) {
			// The value has the form "x,y", for example "0,9.8"; anything without a comma fails on
			// xy[1].
			String[] xy = System.getProperty("tilt").split(",");
			tilt(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
		}
		if(System.getProperty("touch") != null) {
			String[] xy = System.getProperty("touch").split(",");
			touch(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
		}
		runFor(System.getProperty("scroll"));
		File png = new File("target/wallpaper.png");
		try(FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("frames: " + frames);
		for(Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		}
		System.out.println("png: target/wallpaper.png");
	}

	/** Creates the service with an image (or none), attaches the bitmap's surface and makes it visible. */
	void start(String image) throws Exception {
		// The accelerometer is added before the service is built, so it is already present
		// whenever the service looks for one.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		if(image != null) {
			// The image goes to imageDir/wallpaper.jpg in the app's private storage. WallpaperTest
			// relies on this location when it checks that a given image gets drawn.
			File dir = app.getDir("imageDir", Context.MODE_PRIVATE);
			Files.copy(new File(image).toPath(), new File(dir, "wallpaper.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		service = Robolectric.buildService(Ballpaper.class).create().get();
		engine = service.onCreateEngine();

		// What the system's attach does: allow drawing and give the holder a surface.
		SurfaceHolder holder = engine.getSurfaceHolder();
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		ReflectionHelpers.setField(holder, "mSurface", new Surface() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				// Each lock wraps the same bitmap in a new Canvas, so pixels a frame does not
				// paint keep the previous frame's colours.
				return new Canvas(bitmap);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				frames++;
			}
		});
		// The calls follow the system's order: create, surface created, surface sized, then
		// visible last, so frames start on a surface that already has its size.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		engine.onVisibilityChanged(true);
	}

	/** Saves key=value,... as a settings screen would. */
	void settings(String settings) {
		SharedPreferences.Editor editor = app.getSharedPreferences(Ballpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit();
		for(String setting : settings.split(",")) {
			String[] kv = setting.split("=", 2);
			// For example, "fill=true,color=#336699,count=3" stores a boolean, a parsed colour int
			// and a plain int. A pair without "=" fails on kv[1].
			if(kv[1].equals("true") || kv[1].equals("false")) editor.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
			else if(kv[1].startsWith("#")) editor.putInt(kv[0], Color.parseColor(kv[1]));
			else editor.putInt(kv[0], Integer.parseInt(kv[1]));
		}
		// commit writes the preferences before it returns, so the next frames can already see the
		// new values.
		editor.commit();
	}

	void tilt(float x, float y) {
		// The values are x, y and z in the usual accelerometer order, with z fixed at 0.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, 0f}).build());
	}

	void touch(float x, float y) {
		// Only a single ACTION_MOVE is sent, with no down or up event around it.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
	}

	/** Runs the main looper for 3 seconds, passing the x offsets o1,o2,... 16 ms apart. */
	void runFor(String scroll) {
		// The total is always 3000 ms, and each offset uses 16 of it. For example, 121 offsets
		// take 1936 ms and leave 1064 ms.
		long left = 3000;
		if(scroll != null) {
			for(String offset : scroll.split(",")) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
				engine.onOffsetsChanged(Float.parseFloat(offset), 0f, 0f, 0f, 0, 0);
				left -= 16;
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left));
	}
}
