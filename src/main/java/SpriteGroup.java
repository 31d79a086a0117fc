/**
 * One cell of the level's cell grid (GameData.tileSize pixels square): the ranges of the
 * entities (EntityTable), pedestrians (Pedestrians) and waypoints (PathData) that lie in it.
 */
public class SpriteGroup {
	public int entityStart;
	public int entityCount;
	public int pedestrianStart;
	public int pedestrianCount;
	public int waypointStart;
	public int waypointCount;
}
