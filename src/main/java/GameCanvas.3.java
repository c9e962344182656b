/*
 * Runs a canvas's sound and key input through static state shared between UI-thread calls and a
 * background loop. Callers post requests into single-slot mailboxes: cursorX/cursorY to play,
 * maxItems to stop, focusIndex to finish. runPlaybackLoop takes them every 20 ms, opening tracks
 * with openTrack and starting them with startPlayback. Code that touches the player directly first
 * parks the loop with pauseUntilIdle and must clear leftHeld afterwards, while levelComplete
 * blocks new requests during keyPressed's restart. Key presses become bit masks over keyMap slots,
 * and digit slots also feed an eight-digit cheat sequence.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {

	/* Music and Sound Control */

	/**
	 * Closes the current player and its resource stream.
	 */
	private static void releasePlayer() {
		// The player is released before the stream it reads from is closed, and every error is
		// swallowed so teardown throws nothing to the caller.
		try {
			if (music != null) {
				music.deallocate();
				music.close();
				music = null;
				musicStream.close();
			}
		} catch (Throwable th) {
		}
	}

	private static void startPlayback() {
		try {
			// Tracks whose type index (lastY) is 0 play at musicVolume and all other types at
			// sfxVolume; a device without a VolumeControl keeps its own level.
			VolumeControl volume = (VolumeControl)((Controllable)music).getControl("VolumeControl");
			if (volume != null) {
				if (lastY == 0)
					volume.setLevel(musicVolume);
				else
					volume.setLevel(sfxVolume);
			}
			music.start();
		} catch (Throwable th) {
		}
	}

	private static void openTrack() {
		try {
			// The resource name comes from the low nine bits, so track 8198 opens "a6"; bits 13–14
			// pick the MIME type, and 8198 gives index 1.
			musicStream = openResource("a" + (currentTrack & 511));
			lastY = (currentTrack >> 13) & 3;
			music = Manager.createPlayer(musicStream, mimeTypes[lastY]);
			music.realize();
			music.prefetch();
			// Busy-waits until the player reports PREFETCHED (300) so it is ready before
			// startPlayback; if an earlier step throws, the wait is skipped.
			while (music.getState() != 300)
				Thread.sleep(1);
		} catch (Throwable th) {}
	}

	private static void stopPlayer() {
		try {
			music.stop();
		}catch (Throwable th) {}
		// Clearing the repeat count keeps the loop from restarting the track, and blinkCount -1
		// drops any saved request.
		flickerTimer = 0;
		blinkCount = -1;
	}

	private static void pauseUntilIdle() {
		// This is a handshake: leftHeld asks runPlaybackLoop to stay parked after its current
		// pass, and fireHeld turns true once it sleeps. The caller then has the player to itself
		// until it sets leftHeld back to false.
		leftHeld = true;
		while (!fireHeld) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {}
		}
	}

	private static int switchTrack(int resourceID) {
		// newHighScore stays raised for the length of the switch and is lowered on every return
		// path.
		newHighScore = true;
		waitWhileStopping();
		// A return of -1 means gameOver is set and nothing was opened.
		if (gameOver) {
			newHighScore = false;
			return -1;
		}
		if (currentTrack == resourceID) {
			newHighScore = false;
			return 0;
		}
		if (currentTrack > 0)
			reset();
		currentTrack = resourceID;
		openTrack();
		newHighScore = false;
		return 0;
	}

	private static void queueKey(int code, int value) {
		waitWhileStopping();
		// While gameOver is set, only requests with bit 15 are kept, one at a time, in
		// blinkCount/animPhase so keyPressed can replay them later; all others are dropped.
		if (gameOver) {
			if ((code & 32768) != 0) {
				blinkCount = code;
				animPhase = value;
			}
			return;
		}
		// Waits until the loop has taken the previous play request, which it marks by setting
		// cursorX to -1.
		while (cursorX >= 0) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {}
		}
		cursorX = code;
		cursorY = value;
	}

	private static void waitWhileStopping() {
		// keyPressed holds levelComplete true while it restarts audio after gameOver, so callers
		// wait here instead of racing that restart.
		while (levelComplete) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {}
		}
	}

	/**
	 * Stops music playback and cancels any queued resume.
	 */
	private static void stopMusic() {
		// The saved request is forgotten before gameOver is checked, so it is never replayed.
		blinkCount = -1;
		waitWhileStopping();
		if (gameOver)
			return;
		// Parks the loop, releases the player through reset(), then lets the loop run again.
		pauseUntilIdle();
		if (music != null)
			reset();
		dirty = false;
		leftHeld = false;
		System.gc();
	}

	private static void queueResume(int resourceID) {
		// Posts resourceID to the maxItems slot, which runPlaybackLoop treats as a stop request
		// for that track; a matching saved request is discarded first.
		if (blinkCount == resourceID)
			blinkCount = -1;
		// While gameOver is set, this goes ahead only if the last started sound had bit 15
		// (dirty).
		if (gameOver && !dirty)
			return;
		// A duplicate of the pending request returns at once instead of waiting.
		if (maxItems == resourceID)
			return;
		while (maxItems >= 0) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {}
		}
		maxItems = resourceID;
	}

	private static void stopIfPlaying() {
		if (!gameOver) {
			pauseUntilIdle();
			// A track that is still playing is stopped; one that already ended only has its repeat
			// count cleared so it does not restart.
			if (currentTrack >= 0)
				if (music != null && music.getState() == 400)
					stopPlayer();
				else
					flickerTimer = 0;
			dirty = false;
			leftHeld = false;
		}
	}

	private static boolean isPlaying() {
		// Returns true only when the player is STARTED (400) with track 8201, which is resource
		// "a9" of type 1.
		if (music != null && music.getState() == 400 && 8201 == currentTrack)
			return true;
		return false;
	}

	public static void runPlaybackLoop() {
		// rightHeld keeps the loop alive; clearing it makes the loop return after its next sleep.
		rightHeld = true;
		while (true) {
			// A stop request halts the track if it is the current one and also cancels a queued
			// play of the same id.
			if (maxItems >= 0) {
				int trackID = maxItems;
				if (currentTrack == trackID)
					if (music != null && music.getState() == 400)
						stopPlayer();
					else
						flickerTimer = 0;
				if (maxItems == cursorX)
					cursorX = -1;
				maxItems = -1;
			}
			// A finish request sets flickerTimer to 1, which lets the current play run to its end.
			// The countdown below then reaches zero and the track is not restarted.
			if (focusIndex >= 0) {
				int trackID = focusIndex;
				if (currentTrack == trackID)
					if (music != null && music.getState() == 400)
						flickerTimer = 1;
					else
						flickerTimer = 0;
				if (focusIndex == cursorX)
					cursorX = -1;
				focusIndex = -1;
			}
			// The play request id is split by bits: the low nine bits select the resource, bits
			// 13–14 the type (only types 0 and 1 play here), and bit 15 marks an overriding sound.
			if (cursorX >= 0) {
				int resourceID = cursorX;
				cursorX = -1;
				int extra = cursorY;
				if (gameOver) {
					if ((resourceID & 32768) != 0) {
						blinkCount = resourceID;
						animPhase = extra;
					}
				} else {
					int bit = (resourceID >> 13) & 3;
					if (bit < 2) {
						// A player that has finished with no repeats left is released before the
						// new sound is considered.
						if (music != null && music.getState() != 400 && flickerTimer == 0)
							reset();
						int override = (resourceID & 32768) != 0 ? 1 : 0;
						// Overriding sounds need musicEnabled, and ordinary ones need
						// musicEnabled2.
						if ((override == 0 || musicEnabled) && (override != 0 || musicEnabled2)) {
							// a running track is only replaced by an overriding one of higher priority
							if (music == null || (override != 0 && !(music.getState() == 400 && itemCosts2[currentTrack & 511] >= itemCosts2[resourceID & 511]))) {
								if (music != null && currentTrack != resourceID)
									reset();
								dirty = override != 0;
								if (currentTrack != resourceID)
									switchTrack(resourceID);
								// extra is the play count: 1 plays once, 2 plays twice, and a
								// negative value keeps restarting because the countdown never
								// reaches zero.
								flickerTimer = extra;
								try {music.setMediaTime(0);}catch (Throwable th) {}
								startPlayback();
							}
						}
					}
				}
			}
			if (music != null) {
				// When the player has stopped and the decremented count is still non-zero, the
				// track is rewound and played again. Example: a count of 2 plays, ends and drops
				// to 1, then restarts; it ends again, drops to 0 and stays stopped.
				if (flickerTimer != 0 && music.getState() != 400 && --flickerTimer != 0) {
					try {music.setMediaTime(0);}catch (Throwable th) {}
					try {music.setMediaTime(0);}catch (Throwable th) {}
					startPlayback();
				}
				if (dirty)
					music.getState();
			}
			// fireHeld tells pauseUntilIdle the loop is parked, and it stays parked while leftHeld
			// is true.
			fireHeld = true;
			do {
				try {
					Thread.sleep(20);
				} catch (Exception e) {}
			}while (leftHeld);
			fireHeld = false;
			if (!rightHeld) {
				return;
			}
		}
	}

	/** Vibrates briefly and queues sound 8198. */
	public static void playFeedback() {
		// 8198 has type bits 1 and no bit 15, so it plays "a6" once if musicEnabled2 allows it.
		vibrate(300);
		queueKey(8198, 1);
	}

	private static void vibrate(int duration) {
		// autoPlay is the vibration switch set by setVibration, and device errors are ignored.
		if (autoPlay)
			try {
				display.vibrate(duration);
			} catch (Throwable th) {}
	}

	private static void setSoundFlags(boolean music, boolean sfx, boolean resume) {
		// The current sound can be stopped before the new flags take effect, so a sound started
		// under the old flags does not play on.
		if (resume)
			stopIfPlaying();
		musicEnabled = music;
		musicEnabled2 = sfx;
	}

	private static void setVibration(boolean enabled) {
		autoPlay = enabled;
		// vibrate(0) cancels a vibration that is already running.
		if (!autoPlay)
			display.vibrate(0);
	}

	/**
	 * Builds the bit mask of all key slots mapped to the given key code.
	 *
	 * @param keyCode Key code from the device
	 * @return Mask with bit i set for every slot i that contains the code
	 */
	private static long keyMask(int keyCode) {
		long mask = 0;
		for (int i = 0; i < keyMap.length; i++) {
			for (int j = 0; j < keyMap[i].length; j++) {
				// One code can appear in several slots, so the mask may have more than one bit
				// set.
				if (keyMap[i][j] == keyCode) {
					mask |= (1L << i);
				}
			}
		}
		return mask;
	}

	/**
	 * Removes the slots of the given key code from the held keys.
	 *
	 * @param keyCode Key code from the device
	 */
	private static void clearKey(int keyCode) {
		long key;

		if ((key = keyMask(keyCode)) == 0) {//invalid key
			return;
		}
		heldKeys &= ~key;
	}

	/**
	 * Records a key press and updates key state.
	 *
	 * @param keyCode Key code from the device
	 */
	public final void keyPressed(int keyCode) {
		long key;
		// Code 0 and codes not found in keyMap are ignored.
		if (keyCode == 0 || (key = keyMask(keyCode)) == 0) {//invalid key
			return;
		}
		// While the 2 bit of difficulty is set, only the slot-14 key (0x4000) is acted on. It
		// clears input, restores audio held since gameOver, and sets difficulty to 5.
		if ((difficulty & 2) == 2) {
			if ((key & 0x4000L) != 0) {
				if ((difficulty & 2) == 2) {
					resetInput();
					System.gc();
					if (gameOver) {
						// levelComplete blocks the request methods while the track is reopened;
						// one pending repeat is spent restarting it.
						levelComplete = true;
						gameOver = false;
						if (flickerTimer != 0) {
							flickerTimer--;
							openTrack();
							startPlayback();
						}
						leftHeld = false;
						levelComplete = false;
						// The request saved while gameOver was set is replayed now that the flag
						// is cleared.
						if (blinkCount >= 0) {
							queueKey(blinkCount, animPhase);
							blinkCount = -1;
						}
					}
					System.gc();
					if (hasSidebar)
						stopIfPlaying();
					if (exitRequested) {
						playSound(32768, -1);
						exitRequested = false;
					}
					// Only the value 5 remains. updateFrameTime restarts frame timing so the
					// halted time is not counted as one frame.
					difficulty = 1;
					difficulty = 5;
					updateFrameTime();
				}
			}
		} else {//cheat code
			if (cheatArmed) {
				// Slots 0–9 (masks 0x1 to 0x200) act as digits: cloudOffset becomes cloudOffset*10
				// + slot modulo jumpPower, keeping the last eight digits. Example: pressing slots
				// 1 then 2 from 0 gives 12.
				if (key >= 0x1 && key <= 0x200) {
					cloudOffset *= 10;
					cloudOffset += (keyIndex(key) - keyIndex(0x1));
					cloudOffset %= jumpPower;
					// Matching either stored value sets a bit in cheatProgress and restarts the
					// sequence.
					switch (cloudOffset) {
						case 84836316:
							cheatProgress |= 0x1;
							cloudOffset = 0;
							break;

						case 61363848:
							cheatProgress |= 0x2;
							cloudOffset = 0;
							break;
					}
				}
			}
			// heldKeys tracks the keys that are down now, while elapsedTime gathers every press
			// until resetInput, so a press released between polls is still seen.
			heldKeys |= key;
			elapsedTime |= key;
		}
	}

	/**
	 * Records a key release and updates key state.
	 *
	 * @param code Key code from the device
	 */
	public final void keyReleased(int code) {
		clearKey(code);
	}

	/**
	 * Resets the cheat code input; the sequence is kept modulo 10^8.
	 */
	private static void initKeyState() {
		// jumpPower ends as 100000000, the modulus that keyPressed uses.
		jumpPower = 1;
		cheatProgress = 0;
		cloudOffset = 0;
		for (int i = 0; i < 8; i++) {
			jumpPower *= 10;
		}
	}

	/**
	 * Clears the previous and chord key masks.
	 */
	private static void resetKeyState() {
		// Only the previous and chord masks are cleared here; heldKeys and elapsedTime keep their
		// values.
		keyBitsPrev = 0;
		chordKeys = 0;
		for (int j = 0; j < 32; j++) {
			if ((0 & (1 << j)) != 0) {
				for (int n = 0; n < keyMap[j].length; n++) {
					clearKey(keyMap[j][n]);
				}
			}
		}
	}

	/**
	 * Clears all key state and restarts the key timer.
	 */
	public static void resetInput() {
		elapsedTime = 0;
		keyBitsPrev = 0;
		heldKeys = 0;
		chordKeys = 0;
		lastKeyTime = System.currentTimeMillis();
	}

	/**
	 * Finds the slot index of a single-bit key mask.
	 *
	 * @param key Key mask with one bit set
	 * @return Slot index, or Integer.MIN_VALUE if none matches
	 */
	private static int keyIndex(long key) {
		// This only matches a single-bit mask; a mask with several bits gives Integer.MIN_VALUE.
		for (int i = 0; i < keyMap.length; i++) {
			if ((1L << i) == key) {
				return i;
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Tests the key against the previous key mask.
	 *
	 * @param key Key mask
	 * @return true if any of the key bits is set
	 */
	private static boolean isReleased(long key) {
		// This reads keyBitsPrev only, never heldKeys.
		if ((keyBitsPrev & key) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Tests the key against the held keys.
	 *
	 * @param key Key mask
	 * @return true if any of the key bits is held
	 */
	private static boolean isHeld(long key) {
		if ((heldKeys & key) != 0) {
			return true;
		}
		return false;
	}

	/* Constructor */

	protected GameCanvas() {}

	/**
	 * Constructs the game canvas and loads the volume settings.
	 *
	 * @param midlet Owning MIDlet
	 * @param display Display used for vibration
	 */
	public GameCanvas(Learn2Fly midlet, Display display) {
		DataInputStream in;

				//Do initialization
			GameCanvas.midlet = midlet;
			instance = this;
			GameCanvas.display = display;
			byte val;
			// A value of -1 means the settings resource supplied no volume.
			defaultVolume = -1;
			// Reads "c.p": a byte for musicVolume, a byte for sfxVolume, one skipped byte, then a
			// short for defaultVolume. Zero values, or a missing or short file, keep the defaults.
			try {
				in = openResource("c.p");
				val = in.readByte();
				if (val != 0)
					musicVolume = val;
				val = in.readByte();
				if (val != 0)
					sfxVolume = val;
				in.readByte();
				short shortVal = in.readShort();
				if (shortVal != 0)
					defaultVolume = shortVal;
				in.close();
			} catch (Throwable th) {}

	   random = new Random();
	   setFullScreenMode(true);
initKeyState();
	   updateFrameTime();
	   // Adds the 4 bit to difficulty and leaves its other bits unchanged.
	   difficulty |= 4;
   }

	private static long updateFrameTime() {
		// Returns the milliseconds since the previous call; the first call measures from a
		// lastFrame of 0.
		frameStart = System.currentTimeMillis();
		long delta = frameStart - lastFrame;
		lastFrame = frameStart;
		return delta;
	}

	/** Exits the application. */
	private static void exitApp() {
		try {
			stopGame();
			midlet.notifyDestroyed();
		} catch (Exception e) {}
	}

	/** Opens a packaged-resource input stream by name. @param resName Resource name @return a
	 * DataInputStream wrapping the resource */
	private static DataInputStream openResource(String resName) throws IOException, ClassNotFoundException {
		// The leading slash makes the name absolute among the application's packaged resources.
		String sname = "/" + resName;
		java.io.InputStream in = Class.forName("Learn2Fly").getResourceAsStream(sname);
		if (in == null)
			throw new java.io.IOException("File not found: " + sname);
		return new DataInputStream(in);
	}

	private static int[] stageOffsets = {0, 6, 7, 12, 31};
	private static String currentText;
	private static String pendingText;
	private static int displayWidth;
	private static int displayHeight;
	private static int[] layoutValues;
	private static boolean initialized;
	private static String statusText;
	private static byte gameMode;
	private static int score;
	private static int highScore;
	private static int level;
	private static int lives;
	private static int posX;
	private static int posY;
	private static int velocityX;
	private static int velocityY;
	private static int selection = -1;
	private static int menuPosition = 0;
	private static int[] itemCosts2;
	private static byte musicVolume;
	private static byte sfxVolume;
	private static boolean musicEnabled;
	private static boolean musicEnabled2;
	private static boolean autoPlay;
	private static boolean gameOver;
	private static boolean levelComplete;
	private static boolean newHighScore;
	/**
	 * The track id holds the resource number in its low nine bits, the MIME type index in bits
	 * 13–14, and the override flag in bit 15.
	 */
	private static int currentTrack;
	private static Player music;
	private static InputStream musicStream;
	/**
	 * lastY is the type index of the open track, used both to look up mimeTypes and to choose the
	 * volume.
	 */
	private static int lastY;
	/**
	 * dirty is true when the current sound was started with bit 15, which lets queueResume act
	 * while gameOver is set.
	 */
	private static boolean dirty;
	/**
	 * flickerTimer is the number of plays left for the current track; a negative value repeats
	 * without end.
	 */
	private static int flickerTimer;
	private static String[] mimeTypes;
	/**
	 * blinkCount holds the request saved while gameOver is set, with animPhase as its count; -1
	 * means none.
	 */
	private static int blinkCount;
	private static int animPhase;
	private static GameData gameData;
	/**
	 * In the park handshake, fireHeld is true while the loop sleeps, leftHeld true keeps it
	 * sleeping, and rightHeld false ends it.
	 */
	private static boolean fireHeld;
	private static boolean leftHeld;
	private static boolean rightHeld;
	/**
	 * cursorX/cursorY form the play request mailbox (id, count), and a negative cursorX means
	 * empty.
	 */
	private static int cursorX;
	private static int cursorY;
	private static int maxItems;
	private static int focusIndex;
	/**
	 * Bit i is set while a key mapped to keyMap slot i is down.
	 */
	private static long heldKeys;
	private static long elapsedTime;
	private static long keyBitsPrev;
	private static long chordKeys;
	private static long lastKeyTime;
	private static int cloudOffset;
	private static int jumpPower;
	private static boolean cheatArmed;
	/**
	 * Slot i lists the device key codes that map to bit i of the key masks.
	 */
	private static final int[][] keyMap;
	private static int cheatProgress;
	private static GameCanvas instance;
	private static Display display;
	private static long frameStart;
	private static long lastFrame;
	private static int difficulty;
	public static Random random;
	public static short defaultVolume;
	private static Learn2Fly midlet;
	private static boolean hasSidebar;
	private static boolean exitRequested;
}
