/*
 * An animated game object whose position is kept in fixed point with 10 fractional bits, so 1024
 * units equal one pixel. The constructor sets up per-type defaults, then each update() advances
 * the frame timers and runs the per-type logic, which reads and writes shared static Game fields
 * such as the camera, wave tables, aim angle and player. draw() maps the position through the
 * camera and flips y, while drawSprite() uses raw pixel coordinates. setState() performs the
 * one-time entry work of a state, and updateBehavior() then runs that state every tick.
 */
import javax.microedition.lcdui.Graphics;

public final class Entity {

    /**
     * Horizontal position in fixed point; setPosition(3, y) stores 3072.
     */
    public int posX;

    /**
     * Vertical position in fixed point, measured upward: draw() subtracts it from the screen
     * height, so a larger value appears higher.
     */
    public int posY;

    /* behaviour state, used by the update of types 1 and 3 */
    public int state;

    /* current animation id, first index into the sprite set's frame tables */
    public int animId = -1;

    /* frame index within the current animation */
    public int frameIndex;

    /* ticks spent on the current frame */
    public int frameTicks;

    /* ticks spent on the current animation */
    public int ticks;

    /* whether the current animation has finished */
    public boolean animDone;

    /* draw flags; 0x100 freezes the update, 0x200 stops frame advancing */
    public int flags;

    /* countdown that drives the horizontal position of type 0 */
    public int lifeTimer;

    /**
     * Subtracted from lifeTimer on each type 0 update; the constructor always sets it to -1024 or
     * -2048, so lifeTimer grows by one or two pixels per tick.
     */
    public int decayRate;

    /**
     * Once true, updateTimer(), draw() and drawSprite() all return early; nothing in this class
     * clears it again.
     */
    public boolean dead;

    /* entity kind */
    public byte type;

    /**
     * Frame tables and drawing for this entity; when null, advanceFrame() and both draw methods do
     * nothing.
     */
    public SpriteSet sprites;

    public Entity() {
    }

    public Entity(int type, SpriteSet sprites) {
        this.sprites = sprites;
        this.type = (byte) type;
        switch (this.type) {
            case 0:
                this.flags = 512;
                // Precedence gives -((1 + r % 2) << 10); masking with Integer.MAX_VALUE keeps r
                // non-negative, so r % 2 is 0 or 1.
                this.decayRate = -(1 + (Game.random.nextInt() & Integer.MAX_VALUE) % 2 << 10);
                break;

            case 1:
                break;

            case 2:
            case 7:
            case 8:
                break;

            case 6:
                break;

            case 5:
                setAnimation(0);
                // Centres the entity horizontally and lifts it off the bottom by the heights of
                // two other sprite sets plus one pixel; setPosition converts these pixel values to
                // fixed point.
                setPosition(Game.screenWidth / 2, Game.screenHeight - (Game.spriteSets[2].getHeight(0) + Game.spriteSets[1].getHeight(5) + 1));
                break;

            case 3:
            case 4:
            default:
                this.flags = 512;
                break;
        }
    }

    /**
     * Performs the one-time entry step for a state; updateBehavior() then handles that state on
     * every tick.
     */
    public final void setState(int state) {
        this.state = state;
        switch (this.state) {
            case 0:
                setPosition(Game.screenWidth - (Game.spriteSets[12].getWidth(0) << 1), Game.screenHeight - (Game.spriteSets[17].getFrameHeight(10) >> 1));
                setAnimation(24);
                break;
            case 1:
                Game.waveIndex = 0;
                setAnimation(Game.waveAnims[Game.waveIndex]);
                setPosition(Game.waveX[Game.waveIndex], Game.getBaseY() + Game.baseYOffset);

                Game.cameraX = 0; //camera wall - scene pos x
                Game.cameraY = Game.getBaseY() + Game.baseYOffset - Game.screenHeight + Game.spriteSets[12].getHeight(0);
                // cameraY is computed in pixels and then shifted into the same fixed point as
                // posY, because draw() adds it to fixed-point values.
                Game.cameraY <<= 10;
                break;
            case 2:
                Game.initPhaseTwo();
                break;
            case 3:
                Game.startSound(8198, 1, 300);
                break;
            case 4:
                Game.startSound(8198, 1, 300);
                break;
            case 5:
                break;
            case 6:
                Game.stateDelay = 45;
                break;
        }
    }

    /**
     * Flag 256 skips everything, flag 512 keeps the current frame but still runs the type logic,
     * and type 5 does nothing beyond the frame advance.
     */
    public final void update() {
        if ((this.flags & 256) != 0) {
            return;
        }

        if ((this.flags & 512) == 0) {
            advanceFrame();
        }

        switch (this.type) {
            case 0:
                updateTimer();
                break;
            case 3:
            case 1:
                updateBehavior();
                break;
            case 2:
                // frameTicks is 0 only on the tick that advanceFrame() moves to a new frame, so
                // the player moves once per frame: up one pixel on frames 0 and 1, down one on
                // frames 2 and 3.
                if (Game.player.state == 6 && this.frameTicks == 0) {
                    switch (this.frameIndex) {
                        case 0:
                        case 1:
                            Game.player.posY += 1024;
                            break;

                        case 2:
                        case 3:
                            Game.player.posY -= 1024;
                            break;
                    }
                }
                break;
            case 5:
                return;

        }
    }

    private void updateTimer() {
        if (this.dead) {
            return;
        }

        // decayRate is negative, so this subtraction increases lifeTimer.
        this.lifeTimer -= this.decayRate;
        if (this.lifeTimer < 0) {
            this.dead = true;
        } else {
            // The position follows the camera, offset by the accumulated timer.
            this.posX = Game.cameraX + this.lifeTimer;
        }
    }

    private void updateBehavior() {
        switch (state) {
            case 0:
                // In state 0, anim 24 is a walk that repeats step by step until the entity reaches
                // the right edge, and anim 25 is the end pose that triggers state 1 once it
                // reports idle.
                if (this.isIdle() && getAnimId() == 25) {
                    Game.changeState(1);
                } else {
                    if (getAnimId() == 24) {
                        if (this.isIdle()) {
                            Game.playSound(8195, 1);
                            if (Game.lastStepTime == 0L) {
                                Game.lastStepTime = System.currentTimeMillis();
                            }
                            // The step is applied at most once per 50 ms of wall-clock time,
                            // whatever the tick rate. Moving posX by the last frame's x offset
                            // carries the walk forward before the animation restarts.
                            if (System.currentTimeMillis() - Game.lastStepTime > 50L) {
                                this.posX = this.posX + (this.sprites.getOffsetX(this.animId, this.sprites.getFrameCount(this.animId) - 1) << 10);
                                resetAnimation();
                                Game.lastStepTime = System.currentTimeMillis();
                            }
                        }
                        // Screen x in pixels: half the sprite width to the left of posX, plus the
                        // current frame's offset.
                        int x = this.posX >> 10;
                        x = x - Game.spriteSets[12].getWidth(0) / 2;
                        x += this.sprites.getOffsetX(24, this.frameIndex);
                        if (x >= Game.screenWidth - Game.spriteSets[12].getWidth(11)) {
                            if (this.frameIndex > 0) {
                                // The extra shift uses the previous frame's offset when there is
                                // one.
                                this.posX += this.sprites.getOffsetX(24, this.frameIndex - 1) << 10;
                            } else {
                                this.posX += this.sprites.getOffsetX(24, this.frameIndex) << 10;
                            }
                            Game.playSound(8195, 1);
                            setAnimation(25);
                        }
                    }
                }
                break;
            case 1:
                // Once advanceWave() moves waveIndex past the end of the tables, the entity
                // changes to state 2 before the arrays are indexed.
                Game.advanceWave();
                if (Game.waveIndex >= Game.waveX.length) {
                    Game.changeState(2);
                    break;
                }
                setAnimation(Game.waveAnims[Game.waveIndex]);
                setPosition(Game.waveX[Game.waveIndex], Game.getBaseY() + Game.baseYOffset - Game.waveYOffsets[Game.waveIndex]);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // The animation is chosen from the aim angle: 22 - |aimAngle + 90| * 23 / 180. For
                // example, aimAngle 0 gives 22 - 2070/180 = 22 - 11 = 11, aimAngle -90 gives 22,
                // and aimAngle 90 gives -1, which is clamped to 0.
                int anim = 22 - (Game.aimAngle + 90 > 0 ? Game.aimAngle + 90 : -(Game.aimAngle + 90)) * 23 / 180;
                if (anim < 0) {
                    anim = 0;
                } else if (anim > 22) {
                    anim = 22;
                }
                Game.aimIndicator.setFrame(anim);
                setAnimation(anim);
                break;
        }
    }

    public final void draw(Graphics g, int cameraX, int cameraY) {
        if (this.dead) {
            return;
        }
        if (this.sprites == null || this.animId == -1) {
            return;
        }

        int x = this.posX - cameraX;
        // Flips y so that posY counts up from the bottom of the screen, then applies the camera
        // offset.
        int y = (Game.screenHeight << 10) - this.posY + cameraY;

        this.sprites.draw(g, this.animId, this.frameIndex, x >> 10, y >> 10, this.flags);

        // Type 1 also draws two optional layers with the same animation and frame, and places the
        // aim indicator at the entity's screen position.
        if (type == 1) {
            if (Game.overlaySprites != null) {
                Game.overlaySprites.draw(g, this.animId, this.frameIndex, x >> 10, y >> 10, this.flags);
            }
            if (Game.extraSprites != null) {
                Game.extraSprites.draw(g, this.animId, this.frameIndex, x >> 10, y >> 10, this.flags);
            }
            if (Game.aimIndicator != null && Game.showAimIndicator) {
                Game.aimIndicator.setPosition(x >> 10, y >> 10);
                Game.aimIndicator.draw(g);
            }
        }
    }

    /**
     * Draws at the raw pixel position, with no camera offset and no y flip.
     */
    public final void drawSprite(Graphics g) {
        if (this.dead) {
            return;
        }
        if (this.sprites == null || this.animId == -1) {
            return;
        }
        sprites.draw(g, animId, frameIndex, this.posX >> 10, this.posY >> 10, this.flags);
        if (this.type == 1 && state == 0) {
            int d = this.sprites.getOffsetX(this.animId, this.frameIndex);
            int e = this.sprites.getOffsetY(this.animId, this.frameIndex);
            // Looks up the animation id linked to this frame; frame 0 of that animation is drawn
            // at the frame's x and y offset.
            int c = this.sprites.getLinkedAnim(this.animId, this.frameIndex);
            if (Game.overlaySprites != null) {
                Game.overlaySprites.draw(g, c, 0, (posX >> 10) + d, (posY >> 10) + e, this.flags);
            }
            if (Game.extraSprites != null) {
                Game.extraSprites.draw(g, c, 0, (posX >> 10) + d, (posY >> 10) + e, this.flags);
            }
        }
    }

    public final void setAnimation(int id) {
        // Setting the same id again does not restart the animation.
        if (id == this.animId) {
            return;
        }
        this.animId = id;
        resetAnimation();
    }

    public final short getAnimId() {
        return (short) this.animId;
    }

    public final void resetAnimation() {
        ticks = 0;
        frameIndex = 0;
        frameTicks = 0;
        animDone = false;
    }

    /**
     * A duration of 0 holds the frame indefinitely and marks the animation done. After the last
     * frame, the animation wraps to frame 0 with animDone set, and animDone stays set until
     * resetAnimation() clears it.
     */
    private void advanceFrame() {
        if (this.sprites == null || this.animId == -1) {
            return;
        }
        int dur = this.sprites.frameDurations[this.animId][this.frameIndex];
        if (dur == 0) {
            ticks = 0;
            animDone = true;
            return;
        }
        ticks++;
        frameTicks++;
        if (frameTicks >= dur) {
            frameTicks = 0;
            frameIndex++;
            if (frameIndex >= this.sprites.frameCounts[this.animId]) {
                animDone = true;

                ticks = 0;
                frameIndex = 0;
                frameTicks = 0;
            }
        }
    }

    /**
     * True right after a reset, at a wrap or a held frame, or once the animation has finished;
     * updateBehavior() uses it to detect the end of a walk step.
     */
    public final boolean isIdle() {
        return ticks == 0 || animDone;
    }

    public final void setPosition(int x, int y) {
        posX = x << 10;
        posY = y << 10;
    }
}
