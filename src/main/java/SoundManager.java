/*
 * Holds up to 32 realized MIDP Players in each of three tables and hands out their int slot as a
 * handle; -1 means failure, and every play and stop method ignores it. Handles from loadTone index
 * effectPlayers and go with playEffect and stopEffect. Handles from loadEffect index tonePlayers
 * and go with playTone and stopTone. playTone and playEffect share the nextEffectTime gate and
 * start nothing before it passes. playMusic ignores the gate and stops everything first.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager {
	private static boolean soundEnabled = true;
	private static Player currentTonePlayer;
	/**
	 * Set by both playMusic and playEffect, so starting either deallocates whatever the other last
	 * started if it is still prefetched or running.
	 */
	private static Player currentMusicPlayer;
	
	/**
	 * The count is a high-water mark. Store methods first reuse a null slot below it, then append.
	 */
	private static Player[]	effectPlayers = new Player[32];
	private static int effectCount = 0;
	
	private static Player[] tonePlayers	= new Player[32];
	private static int toneCount = 0;
	
	private static Player[] musicPlayers = new Player[32];
	private static int musicCount = 0;
	
	private static long nextEffectTime = 0;
	/**
	 * Set when playEffect arrives before the gate and cleared when playEffect starts a player.
	 * playTone starts nothing while it is not -1.
	 */
	public static int pendingEffect = -1;
	
	public static boolean isSoundEnabled(){
		return soundEnabled;
	}
	
	public static void setSoundEnabled(boolean enabled){
		if (enabled){
			soundEnabled = true;
		}else{
			soundEnabled = false;
			// Disabling stops every player at once. Enabling restarts nothing.
			SoundManager.stopAll();
		}
	}
	
	public static int loadTone(String filename){
		try {
			// The player is realized before it is stored, so its handle points at a player ready
			// to start. Failure shows a blocking alert; a full table returns -1.
			Player player = Manager.createPlayer(effectPlayers.getClass().getResourceAsStream(filename),"audio/midi");
			player.realize();
			return storeEffectPlayer(player);
		}catch (Exception ex) {
			Midtown.showAlert("Sound","loadTone failed: " + ex);
			return -1;
		}
	}
	
	public static int loadEffect(String filename){
		try {
			Player player = Manager.createPlayer(tonePlayers.getClass().getResourceAsStream(filename),"audio/amr");
			player.realize();
			return storeTonePlayer(player);
		}catch (Exception ex) {
			return -1;
		}
	}

	public static int loadMusic(String filename){
		try {
			Player player = Manager.createPlayer(musicPlayers.getClass().getResourceAsStream(filename),"audio/midi");
			player.realize();
			return storeMusicPlayer(player);
		}catch (Exception ex) {
			Midtown.showAlert("Sound","loadMusic failed: " + ex);
			return -1;
		}
	}
	
	/**
	 * getDuration is in microseconds. For example, 500000 µs with multiplier 2 gives 2*500000/1000
	 * + 100 = 1100 ms of gate. An unknown duration (-1) gives 0 + 100 = 100 ms.
	 */
	public static void playTone(int toneIndex, int durationMultiplier){
		long now = System.currentTimeMillis();
		if (soundEnabled && toneIndex != -1){
			if (pendingEffect == -1 && System.currentTimeMillis() > nextEffectTime){
				try {
					Player player = tonePlayers[toneIndex];
					// The previous player is deallocated only if it is past REALIZED and is not
					// the one being started.
					if (currentTonePlayer != null && currentTonePlayer != player && currentTonePlayer.getState() > Player.REALIZED){
						currentTonePlayer.deallocate();
					}
					currentTonePlayer = player;
					player.start();
					// when are we allowed to play the next effect?
					nextEffectTime = System.currentTimeMillis() + (durationMultiplier * player.getDuration() / 1000L) + 100;
				}catch (Exception ex){
				}
			}
		}
	}
	
	public static void playEffect(int effectIndex, int delay){
		if (soundEnabled && effectIndex != -1){
			long now = System.currentTimeMillis();
			if (System.currentTimeMillis() > nextEffectTime){
				try {
					Player player = effectPlayers[effectIndex];
					if (currentMusicPlayer != null && currentMusicPlayer != player && currentMusicPlayer.getState() > Player.REALIZED){
						currentMusicPlayer.deallocate();
					}
					currentMusicPlayer = player;
					player.start();
					// when are we allowed to play the next effect?
					nextEffectTime = System.currentTimeMillis() + 1000;
					pendingEffect = -1;
				}catch (Exception ex){
				}
			}else{
				// If more than 100 ms of gate remains, other sounds are stopped and the gate is
				// cut to 100 ms. With 800 ms left the gate becomes now+100; with 50 ms left it is
				// kept.
				long j = nextEffectTime - System.currentTimeMillis();
				if (j > 100){
					// stop any other sound that may interfere
					SoundManager.stopAll();
					nextEffectTime = System.currentTimeMillis() + 100;
				}
				pendingEffect = effectIndex;
			}
		}
	}
	
	public static void playMusic(int musicIndex, int loops){
		if (soundEnabled && musicIndex != -1){
			try {
				SoundManager.stopAll();
				Player player = musicPlayers[musicIndex];
				if (currentMusicPlayer != null && currentMusicPlayer != player && currentMusicPlayer.getState() > Player.REALIZED){
					currentMusicPlayer.deallocate();
				}
				currentMusicPlayer = player;
				// loops goes straight to setLoopCount; under JSR-135, -1 means loop forever.
				player.setLoopCount(loops);
				player.start();
			}catch (Exception ex) {
			}
		}
	}
	
	public static void stopTone(int toneIndex){
		if (toneIndex != -1){
			try {
				Player player = tonePlayers[toneIndex];
				// Stopping a running player still holds back the next effect for 100 ms.
				if (player.getState() == Player.STARTED){
					nextEffectTime = System.currentTimeMillis() + 100;
				}
				if (player.getState() > Player.REALIZED){
					player.deallocate();
				}
			}catch (Exception ex) {
				// Any failure is rethrown with only its message, including a null slot at a valid
				// index.
				throw new RuntimeException(ex.getMessage());
			}
		}
	}
	public static void stopEffect(int effectIndex){
		if (effectIndex != -1){
			try {
				Player player = effectPlayers[effectIndex];
				if (player.getState() > Player.REALIZED){
					player.deallocate();
				}
			}catch (Exception ex) {
				throw new RuntimeException(ex.getMessage());
			}
		}
	}

	public static void stopMusic(int musicIndex){
		if (musicIndex != -1){
			try {
				Player player = musicPlayers[musicIndex];
				if (player.getState() > Player.REALIZED){
					player.deallocate();
				}
			}catch (Exception ex) {
				throw new RuntimeException(ex.getMessage());
			}
		}
	}
	
	/**
	 * Only slots below each high-water mark are visited, and null slots are skipped.
	 */
	public static void stopAll(){
		for (int i = 0; i < musicCount; i++){
			if (musicPlayers[i] != null){
				stopMusic(i);
			}
		}
		for (int i = 0; i < toneCount; i++){
			if (tonePlayers[i] != null){
				stopTone(i);
			}
		}
		for (int i = 0; i < effectCount; i++){
			if (effectPlayers[i] != null){
				stopEffect(i);
			}
		}
	}
    
    private static int storeEffectPlayer(Player player){
    	for (int i = 0; i < effectCount; i++){
			if (effectPlayers[i] == null){
				effectPlayers[i] = player;
				return i;
			}
    	}
    	// When all 32 slots are in use, the player is not stored and -1 is returned.
    	if (effectCount < effectPlayers.length){
    		effectPlayers[effectCount] = player;
    		return effectCount++;
    	}
    	return -1;
    }
    
    private static int storeTonePlayer(Player player){
    	for (int i = 0; i < toneCount; i++){
			if (tonePlayers[i] == null){
				tonePlayers[i] = player;
				return i;
			}
    	}
    	if (toneCount < tonePlayers.length){
    		tonePlayers[toneCount] = player;
    		return toneCount++;
    	}
    	return -1;
    }
    
    private static int storeMusicPlayer(Player player){
    	for (int i = 0; i < musicCount; i++){
			if (musicPlayers[i] == null){
				musicPlayers[i] = player;
				return i;
			}
    	}
    	if (musicCount < musicPlayers.length){
    		musicPlayers[musicCount] = player;
    		return musicCount++;
    	}
    	return -1;
    }
}
