/**
 * A traffic car. id is -1 for a free slot; posX and posY are 24.8 fixed point pixels; direction
 * is in eighths of a turn; junction is the junction (EntityTable entity) the car is crossing, or -1.
 */
public class TrafficCar {
	public int id = -1;
	public int posX;
	public int posY;
	public int type;
	public int direction;
	public int junction = -1;
	/** The lane (CellData) the car drives along, and how far along it, in pixels. */
	public int lane;
	public int distance;
	/** Travel not yet taken, in thousandths of a pixel. */
	public int travel;
}
