/*
 * Holds one ball's position, its position one step earlier and its radius, and draws it as a
 * circle. applyForce moves only the current position, and the next verlet call carries that change
 * on, because the velocity is always read as position minus previous position.
 */
package com.evvoro.ballpaper_free;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * One ball of the position-based physics in Balls. Its velocity is its current position minus its
 * stored previous position (px, py), so moving the position changes the velocity.
 */
public class Ball {
	private float x;
	private float y;
	private float px;
	private float py;
	/**
	 * Whole pixels, passed to drawCircle as the circle's radius.
	 */
	private int radius;

	public Ball(float x, float y, int radius) {
		this.x = x;
		this.y = y;
		// At rest: the previous position equals the current one.
		this.px = x;
		this.py = y;
		this.radius = radius;
	}
	
	public void render(Canvas c, Paint paint) {
		c.drawCircle(x, y, radius, paint);
	}
	
	/**
	 * Gravity from Balls in inches per second squared, turned into pixels by xdpi and ydpi. Over
	 * delta seconds it adds acceleration times delta squared to the position.
	 */
	public void applyForce(float delta, float xdpi, float ydpi) {
		// Example: with GRAVITY_X 0.04, xdpi 160 and delta 0.1, x grows by 0.04 * 160 * 0.01 =
		// 0.064 pixels.
		x += Balls.GRAVITY_X * xdpi * delta * delta;
		y += Balls.GRAVITY_Y * ydpi * delta * delta;
	}
	
	/**
	 * One Verlet step: the ball moves on by its velocity, and the position it left becomes its
	 * previous position.
	 */
	public void verlet() {
		// Example: x 100 and px 95 give a velocity of 5, so px becomes 100 and x becomes 105.
		float vel_x = x - px;
		float vel_y = y - py;
		px = x;
		py = y;
		x += vel_x;
		y += vel_y;
	}

	public float getX() {
		return x;
	}

	/**
	 * Setting x without px also changes the velocity that the next verlet step uses.
	 */
	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getPx() {
		return px;
	}

	public void setPx(float px) {
		this.px = px;
	}

	public float getPy() {
		return py;
	}

	public void setPy(float py) {
		this.py = py;
	}

	public int getRadius() {
		return radius;
	}
}
