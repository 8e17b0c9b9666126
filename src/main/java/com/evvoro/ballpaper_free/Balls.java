/*
 * Simulates the balls as circles whose velocity is the gap between their current and previous
 * positions. Each update runs two passes of stepping, overlap removal and wall clamping. Only the
 * second pass also exchanges velocity between colliding balls. Gravity lives in static fields
 * shared by all instances, written here from the accelerometer and by the wallpaper's scroll
 * effect.
 */
package com.evvoro.ballpaper_free;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Random;

public class Balls {
	public static final float DAMPING = 0.5f;
	public static float GRAVITY_X = 0.0f;
	public static float GRAVITY_Y = 0.0f;
	private ArrayList<Ball> balls;

	public Balls() {
		balls = new ArrayList<Ball>();
	}
	
	public void render(Canvas c, Paint paint) {
		for(Ball b : balls) b.render(c, paint);
	}
	
	public void update(float delta, int width, int height, float accX, float accY, int orientation, float xdpi, float ydpi, float touchX, float touchY) {
		for(Ball b : balls) {
			b.applyForce(delta, xdpi, ydpi);
			b.verlet();
		}
		// The first pass only separates overlaps; velocities are corrected in the second.
		resolveCollisions(false, touchX, touchY, xdpi, delta);
		checkWalls(width, height);
		
		for(Ball b : balls) {
			b.verlet();
		}
		resolveCollisions(true, touchX, touchY, xdpi, delta);
		checkWalls(width, height);

		// Gravity follows the accelerometer, mapped to the screen orientation
		switch(orientation) {
		case 0:
			GRAVITY_X = (-accX)*0.04f;
			GRAVITY_Y = (accY)*0.04f;
			break;
		case 1:
			GRAVITY_X = (accY)*0.04f;
			GRAVITY_Y = (accX)*0.04f;
			break;
		case 2:
			GRAVITY_X = (accX)*0.04f;
			GRAVITY_Y = (-accY)*0.04f;
			break;
		case 3:
			GRAVITY_X = (-accY)*0.04f;
			GRAVITY_Y = (-accX)*0.04f;
			break;
		}
	}
	
	private void resolveCollisions(boolean secondTime, float touchX, float touchY, float xdpi, float delta) {
		float diff_x, diff_y,length, dist, real_dist, depth_x, depth_y, vel_x1, vel_y1, vel_x2, vel_y2, pr1, pr2;
		for(Ball b1 : balls) {
			if(touchX >= 0 && touchY >= 0) {
				diff_x = b1.getX() - touchX;
				diff_y = b1.getY() - touchY;
				dist = (float) Math.sqrt(diff_x*diff_x + diff_y*diff_y);
				// The finger is a disc of radius xdpi/2, half an inch: with xdpi 320 and ball
				// radius 20, a ball whose center is within 180 px is pushed out by twice the
				// overlap times delta.
				real_dist = dist - (b1.getRadius() + xdpi/2.0f);
				
				if(real_dist < 0) {
					depth_x = diff_x * (real_dist/dist);
					depth_y = diff_y * (real_dist/dist);
					b1.setX(b1.getX() - depth_x*delta*2);
					b1.setY(b1.getY() - depth_y*delta*2);
				}
			}
			// Every pair is visited in both orders; the first visit removes the overlap, so the
			// second usually finds none.
			for(Ball b2 : balls) {
				if(b1 != b2) {
					diff_x = b1.getX() - b2.getX();
					diff_y = b1.getY() - b2.getY();
					length = (diff_x*diff_x + diff_y*diff_y);
					dist = (float) Math.sqrt(length);
					real_dist = dist - (b1.getRadius() + b2.getRadius());
					
					if(real_dist < 0.0f) {
						vel_x1 = b1.getX() - b1.getPx();
						vel_y1 = b1.getY() - b1.getPy();
						vel_x2 = b2.getX() - b2.getPx();
						vel_y2 = b2.getY() - b2.getPy();
						// depth points toward b2 with the overlap's length: b1 at x 0 and b2 at x
						// 30 with radii 20 give depth_x 10, moving them to -5 and 35, exactly 40
						// apart.
						depth_x = diff_x * (real_dist/dist);
						depth_y = diff_y * (real_dist/dist);
						
						 b1.setX(b1.getX() - 0.5f*depth_x);
						 b1.setY(b1.getY() - 0.5f*depth_y);

	                     b2.setX(b2.getX() + 0.5f*depth_x);
	                     b2.setY(b2.getY() + 0.5f*depth_y);
	                     
	                     if(secondTime) {
							 // Momentum transfer between the two balls along the collision normal
							 pr1 = 0.5f * (diff_x * vel_x1 + diff_y * vel_y1) / length;
							 pr2 = 0.5f * (diff_x * vel_x2 + diff_y * vel_y2) / length;
							 vel_x1 +=   pr2 * diff_x - pr1 * diff_x;
							 vel_x2 +=   pr1 * diff_x - pr2 * diff_x;
							 vel_y1 +=   pr2 * diff_y - pr1 * diff_y;
							 vel_y2 +=   pr1 * diff_y - pr2 * diff_y;
						   		            
							 // Velocity is stored only as the gap to the previous position, so
							 // this is how the new velocity is kept.
							 b1.setPx(b1.getX() - vel_x1);
							 b1.setPy(b1.getY() - vel_y1);

							 b2.setPx(b2.getX() - vel_x2);
							 b2.setPy(b2.getY() - vel_y2);
	                     }
					}
				}
			}
		}
	}
	
	private void checkWalls(int width, int height) {
		float vel_x, vel_y;
		for(Ball b : balls) {
			//Check the x coordinates by set of if else
			if(b.getX() < b.getRadius()) {
				// With radius 10, a ball moving left from 9 to 5 is clamped to 10 and gets a
				// previous x of 8, so it now moves right by 2: reversed and halved by DAMPING.
				vel_x = b.getPx() - b.getX(); //Calc the speed before the "bounce"
				b.setX(b.getRadius());
				b.setPx(b.getX() - vel_x * DAMPING);
			} else if(b.getX() + b.getRadius() > width) {
				vel_x = b.getPx() - b.getX();
				b.setX(width - b.getRadius());
			    b.setPx(b.getX() - vel_x * DAMPING);
			}
			//Check the y coordinates by set of if else
			if(b.getY() < b.getRadius()) {
				vel_y = b.getPy() - b.getY();
				b.setY(b.getRadius());
			    b.setPy(b.getY() - vel_y * DAMPING);
			} else if(b.getY() + b.getRadius() > height) {
				vel_y = b.getPy() - b.getY();
				b.setY(height - b.getRadius());
			    b.setPy(b.getY() - vel_y * DAMPING);
			}
		}
	}
	
	public void newBalls(int width, int height, int ballCount, int minRadius, int maxRadius) {
		balls.clear();
		Random r = Ballpaper.RANDOM;
		for(int i = 0 ; i < ballCount ; ++i) {
			// Radius is min plus nextInt(max - min), with the range at least 1: min 15 and max 30
			// give 15 to 29, and min at or above max always gives min.
			balls.add(new Ball(width * r.nextFloat(), height * r.nextFloat(), r.nextInt(maxRadius-minRadius>0 ? maxRadius-minRadius: 1)+minRadius));
		}
	}
}
