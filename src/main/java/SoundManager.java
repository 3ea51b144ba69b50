/*
 * Plays game audio through one shared instance. Effect players are built once from pack section 1
 * into a slot table indexed by sound id, and a separate intro player is built on demand from pack
 * section 2. During a frame callers queue effects, and only the lowest id is kept; playQueued then
 * starts it unless a lower id is still playing. The value 4096 means nothing pending or nothing
 * playing, and playerUpdate puts currentId back to 4096 when the current player ends, stops,
 * errors or closes.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener {

	private static SoundManager instance = new SoundManager();
	/**
	 * loadPlayers fills ten of these slots, so slots 0, 1, 11 and 12 stay null and queueSound
	 * ignores them.
	 */
	private Player[] players = new Player[14];
	private Player introPlayer;
	private Player currentPlayer;
	private int pendingId;
	private int currentId;
	private boolean introStarted = false;
	
	private SoundManager() {	
	}
	
	public static SoundManager getInstance() {
		return instance;
	}
	
	public void reset() {
		currentId = 4096;
		pendingId = 4096;
		currentPlayer = null;
		introStarted = false;	
	}
		
	
	/**
	 * Loads players.
	 */
	public void loadPlayers() {
		
		currentPlayer = null;
		currentId = 4096;
		pendingId = 4096;
				
		// Pack entry order differs from slot order; for example, entry 0 becomes sound id 5.
		players[5] = createPlayer(0);	
		players[10] = createPlayer(1);
		players[3] = createPlayer(2);
		players[8] = createPlayer(3);
		players[9] = createPlayer(4);
		players[4] = createPlayer(5);
		players[7] = createPlayer(6);
		players[2] = createPlayer(7);
		players[6] = createPlayer(8);
		players[13] = createPlayer(9);
	}

	/**
	 * release sounds 
	 */
	public void releaseAll() {
		for (int i=0; i < players.length; i++) {	
			if (null != players[i]) {
				try {
					players[i].close();
				} catch (Throwable e) {}
			}
			players[i]=null;
		}
	}
	
	/**
	 * Returns null if reading the entry or both MIDI and WAV creation fail, and still calls
	 * advanceFrame in that case.
	 */
	private Player createPlayer(int index) {
		Player player = null;
		try {
			byte[] bytes = BDME2.currentScreen.readPackEntry(1, index);
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);

			// If the device rejects MIDI, the same bytes are retried as WAV from a fresh stream.
			try {
				player = Manager.createPlayer(stream, "audio/midi");
			} catch (Throwable ex) {			
				player = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/x-wav");
			}
			player.addPlayerListener(this);

				player.realize();
				player.prefetch();
			
		} catch (Throwable e) {
		}
		BDME2.advanceFrame();
		return player;
	}
	
	/**
	 * Plays intro.
	 */
	public void playIntro(MainScreen screen) {

		if (false == BDME2.soundEnabled) {
			return;
		}
		if (introStarted) {
			return;
		}
				
		try {
			// A player left prefetched by a call on a paused screen is closed before the new one.
			stopIntro();
			byte[] bytes = BDME2.currentScreen.readPackEntry(2, 0);
		    introPlayer = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/midi");
			
	   	    introPlayer.realize();	   
            introPlayer.prefetch();   	
			introPlayer.setLoopCount(1);   	

			//	Reset position
			try {
				introPlayer.setMediaTime(0L);
			} catch(Exception ex) {
				// NOP
			}
	   	 
	   	 
	   	    // While paused, introStarted stays false, so a later call closes this prefetched
	   	    // player and builds a new one.
	   	    if (false == screen.paused) {
			    introPlayer.start();
			    introStarted = true;
	   	    }
			
	   	} catch (Throwable ex) {
	   	  // NOP
	   	}
	}

	/**
	 * Stops intro.
	 */
	public void stopIntro() {
		if (false == introStarted && null == introPlayer) {
			return;
		}
		if (null != introPlayer) {
			try {
				introPlayer.stop();
				introPlayer.close();
			} catch (Throwable ex) {
				// nop
			}				 
		}
		introStarted = false;
		introPlayer = null;
	}
	
	
	/**
	 * Stops current sound.
	 */
	synchronized public void stopCurrent() {
		if (null != currentPlayer) {
			try {
				currentPlayer.stop();
			} catch (Exception ex) {				
			}
		}
		currentPlayer = null;
		currentId = 4096;
	}

	public void stopIfCurrent(int id) {
		if (currentId == id) {
			stopCurrent();
		}
	}
	
	
	public void playTone(int note) {
		if (false == BDME2.soundEnabled) {
			return;
		}
		try {
			currentId = 0;
			stopCurrent();
			// The pitch is inverted, so note 40 plays MIDI note 60 for 150 ms at volume 80.
			Manager.playTone(100 - note, 150, 80);
		} catch (Throwable ex) {
		}
	}
	
	/**
	 * queues sound with id; a lower id takes priority
	 */
	public void queueSound(int id) {
		if (false == BDME2.soundEnabled) {
			return;
		}
		if (null == players[id]) {
			return;
		}
		// Keeps the lowest id. With 3 pending, queueing 7 is ignored and queueing 2 replaces it.
		if (id > pendingId) {
			return;
		}
		pendingId = id;
	}
	
	/**
	 * plays pending sound
	 */
	synchronized public void playQueued() {
		if (false == BDME2.soundEnabled) {
			return;
		}
		if (4096 == pendingId) {
			return;
		}
		// A pending sound with a higher id than the one playing is dropped rather than kept. With
		// 2 playing, pending 5 is discarded, and with 4096 playing any pending id plays.
		if (pendingId > currentId) {
			pendingId = 4096;
			return;
		}
		
		if (null != currentPlayer) {
			stopIfCurrent(currentId);
		}
		currentPlayer = players[pendingId];
		currentId = pendingId;
		pendingId = 4096;
		
		try {
		    try {
		        currentPlayer.setMediaTime(0L);
		    } catch (Exception ex) {
		    }
		    currentPlayer.start();
		} catch (Throwable ex) {
			// Clearing the slot on failure keeps a broken player from blocking later sounds
			// through the check above.
			currentId = 4096;
			currentPlayer = null;
		}
	}
	
	
	
	/**
	 * implements player listener
	 */
	synchronized public void playerUpdate(Player player, String event, Object arg2) {
		// Events from the intro player, or from a player already replaced, leave the current state
		// alone.
		if (player != currentPlayer) {
			return;
		}

		if ( event == PlayerListener.END_OF_MEDIA || event == PlayerListener.ERROR 
				|| event == PlayerListener.STOPPED || event == PlayerListener.CLOSED) {
			currentPlayer = null;
			currentId = 4096;
		}
	}
}
