/*
 * Game object with a fixed-point position, a sprite animation cursor and a numeric type that picks
 * its per-tick behaviour. setState sets up position, frame and shared Game values for a new state,
 * and update advances the animation before running the type's logic, which reads and writes Game
 * state (camera, waves, phase, player). The draw overload taking offsets flips y so larger posY is
 * higher on screen; the other draws at raw positions.
 */
import javax.microedition.lcdui.Graphics;

final class Actor {
	final void setState(int state) {
		this.state = state;
		switch (this.state) {
		case 0: {
			// Anchors two sprite widths from the right edge and starts animation 11, which
			// update's state-0 branch walks across.
			this.setPosition(Game.screenWidth - (Game.sheets[12].frameWidths[0] << 1), Game.screenHeight);
			this.setFrame(11);
			break;
		}
		case 1: {
			Game.waveIndex = 0;
			this.setFrame(Game.waveSizes[Game.waveIndex]);
			this.setPosition(Game.waveX[Game.waveIndex], Game.getWaterLevel() + Game.waterOffset);
			Game.cameraX = 0;
			Game.cameraY = Game.getWaterLevel() + Game.waterOffset - Game.screenHeight + Game.sheets[12].frameHeights[0];
			// Camera Y is computed in pixels and then turned into fixed point.
			Game.cameraY <<= 10;
			break;
		}
		case 2: {
			Game.finish();
			break;
		}
		case 5:
			break;
		case 6:
			// Writes the phase field directly rather than going through Game.setPhase.
			Game.phase = 45;
			break;
		case 3:
		case 4: {
			if (Game.canRetry()) {
				Game.setDelay(300);
				break;
			}
			break;
		}
		}
	}
	
	final void update() {
		// Flag 0x100 skips the whole update; flag 0x200 only freezes the animation, so type logic
		// still runs.
		if ((this.flags & 0x100) != 0x0) return;
		if ((this.flags & 0x200) == 0x0 && this.sprite != null && this.animIndex != -1) {
			final int frameDelay;
			// A delay of 0 holds the frame: the animation counts as finished and the cursor never
			// moves.
			if ((frameDelay = (this.sprite.frameDelays[this.sprite.frameStart[this.animIndex] + this.cursor] & 0xFF)) == 0) {
				this.elapsed = 0;
				this.animDone = true;
			}
			else {
				++this.elapsed;
				if (++this.tickCounter >= frameDelay) {
					this.tickCounter = 0;
					// Past the last frame the cursor wraps to 0 and animDone stays set, so isIdle
					// reports true from then on.
					if (++this.cursor >= this.sprite.frameAnimLength[this.animIndex]) {
						this.animDone = true;
						this.elapsed = 0;
						this.cursor = 0;
						this.tickCounter = 0;
					}
				}
			}
		}
		switch (this.type) {
		case 0: {
			if (this.dead) break;
			// The constructor makes speed negative (-1024 or -2048), so this grows travel by one
			// or two pixels per tick.
			this.travel -= this.speed;
			if (this.travel < 0) {
				this.dead = true;
				break;
			}
			this.posX = Game.cameraX + this.travel;
			break;
		}
		case 1:
		case 3: {
			switch (this.state) {
			case 1: {
				Game.updateWaves();
				if (Game.waveIndex >= Game.waveX.length) {
					Game.setPhase(2);
					break;
				}
				final int animIndex;
				// Frame is half the wave size, capped at 10; a size of 24 gives 12 and becomes 10.
				if ((animIndex = Game.waveSizes[Game.waveIndex] / 2) > 10) this.setFrame(10);
				else this.setFrame(animIndex);
				this.setPosition(Game.waveX[Game.waveIndex], Game.getWaterLevel() + Game.waterOffset - Game.waveOffsets[Game.waveIndex]);
				break;
			}
			case 2:
			case 3:
			case 4:
			case 5:
			case 6: {
				int animIndex;
				// Maps tilt to a frame from 10 down to 0: tilt -90 gives 10, tilt 0 gives 10 -
				// 90*11/180 = 5, and tilt 90 gives -1, clamped to 0.
				if ((animIndex = 10 - ((Game.tiltAngle + 90 > 0) ? (Game.tiltAngle + 90) : (-(Game.tiltAngle + 90))) * 11 / 180) < 0) animIndex = 0;
				if (animIndex > 10) animIndex = 10;
				Game.effect.setLevel(animIndex);
				this.setFrame(animIndex);
				break;
			}
			case 0: {
				// Animation 12 is the end of the walk; once it finishes the game moves to phase 1.
				if (this.isIdle() && this.animIndex == 12) {
					Game.setPhase(1);
					break;
				}
				if (this.animIndex != 11) break;
				if (this.isIdle()) {
					Game.scrollBy(-1, 1);
					if(Game.lastMoveTime == 0L)
						Game.lastMoveTime = System.currentTimeMillis();	
					// At most one step every 50 ms: posX jumps by the last frame's offset and the
					// animation restarts.
					if(System.currentTimeMillis() - Game.lastMoveTime > 50L)
					{
						this.posX += this.sprite.getOffsetX(this.animIndex, this.sprite.getFrameCount(this.animIndex) - 1) << 10;
						this.resetAnimation();
						Game.lastMoveTime = System.currentTimeMillis();									
					}
				}
				// Once the sprite's edge reaches the limit set by frame 5 of sheet 12, the current
				// frame offset is kept and animation 12 takes over.
				if ((this.posX >> 10) - Game.sheets[12].frameWidths[0] / 2 + this.sprite.getOffsetX(11, this.cursor) >= Game.screenWidth - Game.sheets[12].frameWidths[5]) {
					if (this.cursor > 0) {
						this.posX += this.sprite.getOffsetX(11, this.cursor - 1) << 10;
					}
					else {
						this.posX += this.sprite.getOffsetX(11, this.cursor) << 10;
					}
					Game.scrollBy(-1, 1);
					this.setFrame(12);
					break;
				}
				break;
			}
			}
			break;
		}
		case 2: {
			// While the player is in state 6, on each frame's first tick cursor 0 or 1 raises the
			// player one pixel and 2 or 3 lowers it.
			if (Game.player.state == 6 && this.tickCounter == 0) {
				switch (this.cursor) {
				case 0:
				case 1: {
					Game.player.posY += 1024;
					break;
				}
				case 2:
				case 3: {
					Game.player.posY -= 1024;
					break;
				}
				}
			}
			break;
		}
		case 5: break;
		}
	}
	
	final void draw(final Graphics graphics, int n, int n2) {
		if (this.dead) {
			return;
		}
		if (this.sprite == null || this.animIndex == -1) {
			return;
		}
		final int n3 = this.posX - n;
		// Screen y = screenHeight - posY + n2, all in fixed point until the final shift.
		int y = (Game.screenHeight << 10) - this.posY + n2;
		this.sprite.drawFrame(graphics, this.animIndex, this.cursor, n3 >> 10, y >> 10, this.flags);
		if (this.type == 1) {
			if (Game.shadowSheet != null) {
				Game.shadowSheet.drawFrame(graphics, this.animIndex, this.cursor, n3 >> 10, y >> 10, this.flags);
			}
			if (Game.glowSheet != null) {
				Game.glowSheet.drawFrame(graphics, this.animIndex, this.cursor, n3 >> 10, y >> 10, this.flags);
			}
			if (Game.effect != null && Game.showOverlay) {
				Game.effect.setPosition(n3 >> 10, y >> 10);
				Game.effect.draw(graphics);
			}
		}
	}
	
	final void draw(final Graphics graphics) {
		if (this.dead) {
			return;
		}
		if (this.sprite == null || this.animIndex == -1) {
			return;
		}
		this.sprite.drawFrame(graphics, this.animIndex, this.cursor, this.posX >> 10, this.posY >> 10, this.flags);
		if (this.type == 1 && this.state == 0) {
			final int offsetX = this.sprite.getOffsetX(this.animIndex, this.cursor);
			final int offsetY = this.sprite.getOffsetY(this.animIndex, this.cursor);
			// The piece index is used as the animation index into the shadow and glow sheets,
			// always at their frame 0.
			final int pieceIndex = this.sprite.getPieceIndex(this.animIndex, this.cursor);
			if (Game.shadowSheet != null) {
				Game.shadowSheet.drawFrame(graphics, pieceIndex, 0, (this.posX >> 10) + offsetX, (this.posY >> 10) + offsetY, this.flags);
			}
			if (Game.glowSheet != null) {
				Game.glowSheet.drawFrame(graphics, pieceIndex, 0, (this.posX >> 10) + offsetX, (this.posY >> 10) + offsetY, this.flags);
			}
		}
	}
	
	final void setFrame(final int animIndex) {
		// Setting the current animation again is a no-op, so it keeps playing instead of
		// restarting.
		if (animIndex == this.animIndex) {
			return;
		}
		this.animIndex = animIndex;
		this.resetAnimation();
	}
	
	final void resetAnimation() {
		this.elapsed = (this.cursor = (this.tickCounter = 0));
		this.animDone = false;
	}
	
	final boolean isIdle() {
		// True before any delayed frame has ticked, on a held frame, or after the animation has
		// wrapped.
		return this.elapsed == 0 || this.animDone;
	}
	
	// positions are stored in fixed point with 10 fraction bits
	final void setPosition(final int n, final int n2) {
		this.posX = (n << 10);
		this.posY = (n2 << 10);
	}
	
	Actor() {
		this.animIndex = -1;
	}
	
	Actor(final int type, final SpriteSheet sprite) {
		super();
		this.animIndex = -1;
		this.sprite = sprite;
		this.type = (byte)type;
		switch (this.type) {
		case 0: {
			this.flags = 512;
			// The masked random value mod 2 is 0 or 1, so speed is -(1 << 10) or -(2 << 10).
			this.speed = -(1 + (Game.random.nextInt() & Integer.MAX_VALUE) % 2 << 10);
			break;
		}
		case 5: {
			this.setFrame(0);
			// Centres type 5 horizontally and raises it by frame heights from sheets 2 and 1.
			this.setPosition(Game.screenWidth / 2, Game.screenHeight - (Game.sheets[2].frameHeights[0] + Game.sheets[1].frameHeights[5] - 1));
			break;
		}
		default: {
			this.flags = 512;
			break;
		}
		case 1:
		case 2:
		case 6:
		case 7:
		case 8: {}
		}
	}
	
	SpriteSheet sprite;
	int posX;
	int posY;
	int speed;
	int travel;
	int animIndex;
	int cursor;
	int state;
	private byte type;
	private int tickCounter;
	private int elapsed;
	private int flags;
	private boolean animDone;
	boolean dead;
}
