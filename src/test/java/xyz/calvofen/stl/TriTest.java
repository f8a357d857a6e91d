/*
 * Checks Tri's normal calculation and vertex lookup on a right triangle in the z = 0 plane.
 */
package xyz.calvofen.stl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import processing.core.PVector;

public class TriTest {
	PVector a = new PVector(0, 0, 0), b = new PVector(2, 0, 0), c = new PVector(0, 2, 0);

	@Test
	public void calcNorGivesUnitNormalAndKeepsStoredDirection() {
		Tri t = new Tri(a, b, c);
		t.calcNor();
		assertEquals(new PVector(0, 0, 1), t.nor);

		PVector down = new PVector(0, 0, -5);
		// A stored normal opposing the winding must be kept as the same object, with a and c
		// swapped to match it.
		t.nor = down;
		t.calcNor();
		assertSame(c, t.a);
		assertSame(a, t.c);
		assertSame(down, t.nor);
	}

	@Test
	public void containsOnlyItsVertices() {
		Tri t = new Tri(a, b, c);
		assertTrue(t.contains(new PVector(0, 0, 0)) && t.contains(b) && t.contains(c));
		// (1, 1, 0) lies on edge b–c, yet only corners count.
		assertFalse(t.contains(new PVector(1, 1, 0)));
	}
}
