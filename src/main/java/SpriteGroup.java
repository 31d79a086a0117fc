/**
 * One cell of the level's cell grid (GameData.tileSize pixels square): the ranges of the
 * entities (EntityTable), pedestrians (ScriptData) and waypoints (PathData) that lie in it.
 */
public class SpriteGroup {
	public int entityStart;
	public int entityCount;
	public int scriptStart;
	public int scriptCount;
	public int waypointStart;
	public int waypointCount;
}
