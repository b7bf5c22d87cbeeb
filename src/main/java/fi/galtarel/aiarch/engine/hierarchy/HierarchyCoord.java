package fi.galtarel.aiarch.engine.hierarchy;

import fi.galtarel.aiarch.game.hierarchy.Coord;

class HierarchyCoord implements Coord {
	private int x;
	private int y;

	HierarchyCoord(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public boolean equals(int x, int y) {
		return this.x == x && this.y == y;
	}

	/**
	 * Any Coord implementation with the same position is equal, so moves built by bots compare
	 * equal to the engine's own.
	 */
	public boolean equals(Object o) {
		if (! (o instanceof Coord))
			return false;
		Coord c = (Coord)o;
		return equals(c.getX(), c.getY());
	}

	public int hashCode() {
		return x * 31 + y;
	}

	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
