/**
 * One particle in pixels: kind 0 smoke, 1 dust, 2 debris (a fixed frame); variant and size pick
 * its frames, layer the half of the sheet.
 */
public class Particle {
	public int x;
	public int y;
	public int dx;
	public int dy;
	public int kind;
	public int variant;
	public int size;
	public int layer;
	public int life;
}
