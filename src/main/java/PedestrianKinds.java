/**
 * Per pedestrian kind: the walking frame that is drawn from the first half of the strip.
 */
public class PedestrianKinds {
	public static final int[] baseFrame = {0, 2, 4, 6};
}
