/*
 * Checks Quaternion's Euler decomposition, the order of its product and its inverse, using
 * single-axis turns of 30 degrees. It also checks the range of Vector2f.angleBetween.
 */
package com.evtarel.headtracker.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathTest {
    static final double A = Math.toRadians(30);

    //A turn by angle about one axis (0 x, 1 y, 2 z)
    static Quaternion turn(int axis, double angle) {
        double[] v = new double[3];
        // A unit quaternion cos(a/2) + sin(a/2)·axis. For 30 degrees, w ≈ 0.966 and the axis part
        // ≈ 0.259.
        v[axis] = Math.sin(angle / 2);
        Quaternion q = new Quaternion();
        q.set(Math.cos(angle / 2), v[0], v[1], v[2]);
        return q;
    }

    @Test
    public void eulerAnglesPutEachAxisInItsSlot() {
        // The default Quaternion is the identity and gives all-zero angles.
        assertArrayEquals(new double[]{0, 0, 0}, new Quaternion().toEulerAngles(), 1e-12);
        for (int axis = 0; axis < 3; axis++) {
            double[] expected = new double[3];
            expected[axis] = A;
            assertArrayEquals(expected, turn(axis, A).toEulerAngles(), 1e-12);
        }
    }

    @Test
    public void inverseUndoesAndProductComposesInOrder() {
        Quaternion q = turn(2, A);
        q.multiplyByQuat(turn(0, A)); //turn about x first, then about z
        // The z-turn times the x-turn gives 30 degrees back in slots 0 and 2, with nothing about
        // y.
        assertArrayEquals(new double[]{A, 0, A}, q.toEulerAngles(), 1e-12);
        Quaternion inverse = turn(2, A);
        inverse.multiplyByQuat(turn(0, A));
        inverse.invert();
        // Multiplying by the inverse of the same product gives the identity, so every angle
        // returns to 0.
        q.multiplyByQuat(inverse);
        assertArrayEquals(new double[]{0, 0, 0}, q.toEulerAngles(), 1e-12);
    }

    @Test
    public void angleBetweenIsCounterclockwiseInZeroToTwoPi() {
        Vector2f x = new Vector2f(1, 0);
        assertEquals(Math.PI / 2, Vector2f.angleBetween(x, new Vector2f(0, 1)), 1e-12);
        // (0, −1) lies 270 degrees counterclockwise from x, so the result is 3π/2 rather than
        // −π/2.
        assertEquals(3 * Math.PI / 2, Vector2f.angleBetween(x, new Vector2f(0, -1)), 1e-12);
        // Length does not count: (2, 0) points the same way as x and gives 0.
        assertEquals(0, Vector2f.angleBetween(x, new Vector2f(2, 0)), 1e-12);
    }
}
