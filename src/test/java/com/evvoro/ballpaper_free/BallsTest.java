/*
 * Tests the per-frame physics in Balls. newBalls and update are called directly, and the private
 * balls list is read and filled by reflection. This lets each test place balls with chosen
 * velocities and then check their positions and previous positions.
 */
package com.evvoro.ballpaper_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The physics that the wallpaper runs every frame, through Balls with the real Ball. */
@RunWith(RobolectricTestRunner.class)
public class BallsTest {
	private final Balls balls = new Balls();

	private List<Ball> list() {
		return ReflectionHelpers.getField(balls, "balls");
	}

	private Ball add(float x, float y, float velX, float velY) {
		Ball b = new Ball(x, y, 15);
		// The velocity is given through the previous position. For example, add(200, 500, -40, 0)
		// sets px to 240.
		b.setPx(x - velX);
		b.setPy(y - velY);
		list().add(b);
		return b;
	}

	/** One frame with no time passed, so no gravity acts. */
	private void still() {
		// A time step of 0 makes applyForce add nothing, because it scales by delta squared.
		balls.update(0f, 1000, 1000, 0f, 0f, 0, 160f, 160f, -1f, -1f);
	}

	@Test
	public void newBallsFillsTheSurfaceWithRadiiFromMinToBelowMax() {
		Ballpaper.RANDOM.setSeed(1);
		balls.newBalls(480, 800, 60, 15, 30);
		assertEquals(60, list().size());
		for(Ball b : list()) {
			assertTrue(b.getX() >= 0 && b.getX() < 480 && b.getY() >= 0 && b.getY() < 800);
			// A minimum of 15 and a maximum of 30 give radii from 15 to 29, so the maximum is
			// excluded.
			assertTrue(b.getRadius() >= 15 && b.getRadius() <= 29);
			assertEquals(b.getX(), b.getPx(), 0f);
		}
		balls.newBalls(480, 800, 5, 20, 20);
		assertEquals(5, list().size());
		// With the minimum above the maximum, every radius is still the minimum, 20.
		balls.newBalls(480, 800, 5, 20, 10);
		for(Ball b : list()) assertEquals(20, b.getRadius());
	}

	@Test
	public void gravityFollowsTheAccelerometerByRotation() {
		// Accelerometer (1, 2) gives gravity 0.04 times a rotated, sign-changed pair. Rotation 0
		// gives (-1, 2) * 0.04 = (-0.04, 0.08).
		float[][] expected = {{-0.04f, 0.08f}, {0.08f, 0.04f}, {0.04f, -0.08f}, {-0.08f, -0.04f}};
		for(int rotation = 0; rotation < 4; ++rotation) {
			list().clear();
			Ball b = add(500, 500, 0, 0);
			balls.update(0f, 1000, 1000, 1f, 2f, rotation, 160f, 160f, -1f, -1f);
			assertEquals(expected[rotation][0], Balls.GRAVITY_X, 1e-6f);
			assertEquals(expected[rotation][1], Balls.GRAVITY_Y, 1e-6f);
			// A nonzero step then moves the ball from (500, 500) toward the sign of each gravity
			// component.
			balls.update(0.1f, 1000, 1000, 1f, 2f, rotation, 160f, 160f, -1f, -1f);
			assertEquals(Math.signum(Balls.GRAVITY_X), Math.signum(b.getX() - 500), 0f);
			assertEquals(Math.signum(Balls.GRAVITY_Y), Math.signum(b.getY() - 500), 0f);
		}
	}

	@Test
	public void wallsPutBallsBackWithHalfTheSpeedReversed() {
		Ball topLeft = add(-10, -10, -10, -10);
		Ball bottomRight = add(1010, 1010, 10, 10);
		still();
		// A velocity of -10 past the wall comes back as +5: the same direction rule with half the
		// size.
		assertEquals(20f, topLeft.getX(), 0f);
		assertEquals(5f, topLeft.getX() - topLeft.getPx(), 0f);
		assertEquals(5f, topLeft.getY() - topLeft.getPy(), 0f);
		assertEquals(980f, bottomRight.getY(), 0f);
		assertEquals(-5f, bottomRight.getX() - bottomRight.getPx(), 0f);
		assertEquals(-5f, bottomRight.getY() - bottomRight.getPy(), 0f);
	}

	@Test
	public void collisionsSeparateOverlapsAndShareVelocity() {
		// Radii 15 and 15 with centres 20 apart: each is pushed 5 away, which is also its new velocity.
		Ball left = add(100, 100, 0, 0);
		Ball right = add(120, 100, 0, 0);
		still();
		// The previous positions shift outward by the push of 5. The current positions move 5
		// further, which gives each ball a velocity of 5 away from the other.
		assertEquals(95f, left.getPx(), 0f);
		assertEquals(125f, right.getPx(), 0f);
		assertEquals(90f, left.getX(), 0f);
		assertEquals(130f, right.getX(), 0f);

		// A ball at 40 per step reaches a resting one only in the second pass, which leaves both at 20.
		list().clear();
		Ball resting = add(100, 500, 0, 0);
		Ball moving = add(200, 500, -40, 0);
		still();
		assertEquals(-20f, resting.getX() - resting.getPx(), 1e-4f);
		assertEquals(-20f, moving.getX() - moving.getPx(), 1e-4f);
	}
}
