/*
 * Runs a live wallpaper of bouncing balls that roll with device tilt. The service keeps one
 * accelerometer listener for its whole life. It stores the latest x and y readings and the screen
 * densities in fields that every engine reads. Each BallEngine loads its settings from shared
 * preferences and rebuilds a Balls simulation when the surface size or a ball setting changes.
 * While visible, it redraws by reposting drawFrame to its handler every 10 ms, and touch drags and
 * home-screen scrolling feed into each physics update.
 */
package com.evvoro.ballpaper_free;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

public class Ballpaper extends WallpaperService implements SensorEventListener {
	public static final String SHARED_PREFS_NAME = "ballpaperSettings";
	/**
	 * Shared generator, also used by Balls.newBalls to place and size balls.
	 */
	public static final Random RANDOM = new Random();
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private float accX = 0.0f;
	private float accY = 0.0f;
	/**
	 * Pixels per inch, read once at service creation; Balls uses xdpi to size the touch push
	 * radius and both are passed into each ball's force step.
	 */
	private float xdpi;
	private float ydpi;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The accelerometer stays registered from service creation until its destruction, so accX
		// and accY keep updating even while no wallpaper is visible.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		
	    DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(metrics);

        xdpi = metrics.xdpi;
        ydpi = metrics.ydpi;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		sensorManager.unregisterListener(this);
	}

	@Override
	public Engine onCreateEngine() {
		return new BallEngine();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] and values[1] are the device x and y axes; Balls.update maps them to screen
		// axes using the display rotation.
		accX = event.values[0];
		accY = event.values[1];
	}

	class BallEngine extends WallpaperService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		private final Handler handler = new Handler();
		private final Paint paint = new Paint();
		private int width = 0;
		private int height = 0;
		/**
		 * -1 marks no active drag; Balls only pushes balls away from the touch point when both
		 * coordinates are non-negative.
		 */
		private float touchX = -1.0f;
		private float touchY = -1.0f;
		/**
		 * Stays -1 until the first offset callback, so the first scroll position is only recorded
		 * and gravity is left alone.
		 */
		private float offset = -1.0f;
		private boolean touchEnabled;
		private boolean scrollEffect;
		private int ballCount;
		private int maxRadius;
		private int minRadius;
		private int bgColor;
		private int orientation;
		private boolean fillBalls;
		private boolean visible;
		private boolean useImage;
	    private long startTime;
		private Bitmap bgImage;
		private SharedPreferences prefs;

		private final Runnable drawBalls = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		private Balls balls = new Balls();
		
		private BallEngine() {
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(2.0f);
			// fillBalls is still false here, so the paint starts as stroke until preferences are
			// read.
			paint.setStyle(fillBalls ? Paint.Style.FILL : Paint.Style.STROKE);

            startTime = SystemClock.elapsedRealtime();
            prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            prefs.registerOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if(key != null) {
				if(key.equals("touch")) { 
					touchEnabled = prefs.getBoolean("touch", false);
				} else if(key.equals("scroll_effect")) {
					scrollEffect = prefs.getBoolean("scroll_effect", false);
				} else if(key.equals("fill")) {
					fillBalls = prefs.getBoolean("fill", false);
					paint.setStyle(fillBalls ? Paint.Style.FILL : Paint.Style.STROKE);
				} else if(key.equals("count")) {
					ballCount = prefs.getInt("count", 25);
					balls.newBalls(width, height, ballCount, minRadius, maxRadius);
				} else if(key.equals("min_radius")) {
					minRadius = prefs.getInt("min_radius", 15);
					balls.newBalls(width, height, ballCount, minRadius, maxRadius);
				} else if(key.equals("max_radius")) {
					maxRadius = prefs.getInt("max_radius", 30);
					balls.newBalls(width, height, ballCount, minRadius, maxRadius);
				} else if(key.equals("line_width")) {
					paint.setStrokeWidth(prefs.getInt("line_width",2));
				} else if(key.equals("color")) {
					bgColor = prefs.getInt("color", Color.BLACK);
				} else if(key.equals("use_image")) {
					useImage = prefs.getBoolean("use_image", false);
					if(useImage) {
						loadImage();
					}
				} else if(key.equals("image")) {
					loadImage();
				}
			}
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacks(drawBalls);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if(visible) {
				drawFrame();
			} else {
				handler.removeCallbacks(drawBalls);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			this.width = width;
			this.height = height;
			// Rereads every setting and regenerates the balls for the new surface size, so a
			// rotation or resize resets the scene.
			createBalls(prefs);
			// Rotation index 0 to 3, which Balls.update uses to turn accelerometer axes into
			// screen gravity.
			orientation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
			drawFrame();
		}
		
		private void createBalls(SharedPreferences prefs) {
			touchEnabled = prefs.getBoolean("touch", false);
			scrollEffect = prefs.getBoolean("scroll_effect", false);
			fillBalls = prefs.getBoolean("fill", false);
			ballCount = prefs.getInt("count", 25);
			minRadius = prefs.getInt("min_radius", 15);
			maxRadius = prefs.getInt("max_radius", 30);
			bgColor = prefs.getInt("color", Color.BLACK);
			useImage = prefs.getBoolean("use_image", false);
			if(useImage) {
				loadImage();
			}
			paint.setStyle(fillBalls ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setStrokeWidth(prefs.getInt("line_width",2));
			
			balls.newBalls(width, height, ballCount, minRadius, maxRadius);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
	        onSharedPreferenceChanged(prefs, null);
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			visible = false;
			handler.removeCallbacks(drawBalls);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			// A larger x offset than last time sets gravity to the right, otherwise to the left,
			// at a fixed 0.5. GRAVITY_X is shared static state and is replaced by the
			// accelerometer mapping at the end of the next Balls.update.
			if(scrollEffect && offset != -1.0f) {
				if(xOffset > offset) Balls.GRAVITY_X = 0.5f;
				else Balls.GRAVITY_X = -0.5f;
			}
			offset = xOffset;
			drawFrame();
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			// Only move events set the touch point; down, up and any other action clear it, so
			// balls are pushed only during a drag.
			if(touchEnabled && event.getAction() == MotionEvent.ACTION_MOVE) {
				touchX = event.getX();
				touchY = event.getY();
			} else {
				touchX = -1.0f;
				touchY = -1.0f;
			}
			super.onTouchEvent(event);
		}
		
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					c.save();
					c.drawColor(bgColor);
					long now = SystemClock.elapsedRealtime();
					float delta = (now - startTime)/1000.0f;
					startTime = now;
					if(useImage && bgImage != null) c.drawBitmap(bgImage, null, new Rect(0,0, width, height), paint);
					// Balls are drawn before the update, so each frame shows the positions
					// computed by the previous frame.
					balls.render(c, paint);
					// A gap of 0.15 s or more, such as after the wallpaper was hidden for three
					// seconds, skips the physics step so balls do not jump; startTime was already
					// reset, so the next frame gets a normal delta.
					if(delta < 0.15f) {
						balls.update(delta, width, height, accX, accY, orientation, xdpi, ydpi, touchX, touchY);
					}
					c.restore();
				}
			} finally {
				if (c != null) holder.unlockCanvasAndPost(c);
			}
			// drawFrame is also called from visibility, surface and offset callbacks, so removing
			// the pending post first keeps a single 10 ms redraw chain.
			handler.removeCallbacks(drawBalls);
			if(visible) handler.postDelayed(drawBalls, 10);
		}
		
		private void loadImage() {
			try {
				ContextWrapper cw = new ContextWrapper(getApplicationContext());
				// The image is read as wallpaper.jpg from the app's private imageDir directory; a
				// missing file shows a toast and leaves the previous bitmap in place.
				File directory = cw.getDir("imageDir",Context.MODE_PRIVATE);
				File file = new File(directory, "wallpaper.jpg");
				FileInputStream stream = new FileInputStream(file);
				// decodeStream returns null for data it cannot decode, and drawFrame then skips
				// the image.
				bgImage = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (FileNotFoundException e) {
				Toast.makeText(getBaseContext(), "No Image selected!", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
