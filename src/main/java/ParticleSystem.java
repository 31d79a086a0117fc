/**
 * Short-lived particles in pixels: smoke from skids and debris from crashes.
 */
public class ParticleSystem {
	public static final int MAX_PARTICLES = 15;

	public static Particle[] particles = new Particle[MAX_PARTICLES];
	public static int count;

	/** Adds a particle of the given kind unless all are in use. */
	public static void spawn(int x, int y, int dx, int dy, int kind, int life) {
		if (count == MAX_PARTICLES) {
			return;
		}
		if (particles[count] == null) {
			particles[count] = new Particle();
		}
		Particle p = particles[count++];
		p.x = x;
		p.y = y;
		p.dx = dx;
		p.dy = dy;
		p.kind = kind;
		p.variant = kind;
		p.size = life > 10 ? 1 : 0;
		p.layer = kind == 2 ? 1 : 0;
		p.life = life;
	}

	/** Moves each particle one frame and drops those whose life has run out. */
	public static void update() {
		for (int i = 0; i < count; i++) {
			Particle p = particles[i];
			p.x += p.dx;
			p.y += p.dy;
			if (--p.life <= 0) {
				particles[i] = particles[--count];
				particles[count] = p;
				i--;
			}
		}
	}
}
