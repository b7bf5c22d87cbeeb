/*
 * A board position, readable as x and y or compared directly against raw coordinates.
 */
package fi.galtarel.aiarch.game.hierarchy;

public interface Coord {

	public int getX();
	public int getY();

	public boolean equals(int x, int y);

}
