/*
 * A mutable pair of int coordinates with public fields; it does not override equals or hashCode.
 */
package com.sylara.handwx.stormmap;

/**
 * A pixel or tile position on the map grid.
 */
public class SimplePoint {
	public int x;
	public int y;

	public SimplePoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
