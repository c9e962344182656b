/*
 * Holds one object's fixed-point position, kept as pixels shifted left by 10, together with its
 * animation playback state, and runs its per-tick behaviour. update() first advances the animation
 * timer, then branches on type: type 0 drifts with the scroll, types 1 and 3 follow the mode set
 * by setMode (stepping, a ramp path, or a tilt-chosen frame), type 2 bobs the player and type 4
 * plays a sound. paintAt() maps world coordinates through a camera and flips y against 208, while
 * paint() draws posX/posY directly. Much of the shared state lives in GameCanvas statics.
 */
import javax.microedition.lcdui.Graphics;

final class GameObject {

    // 坐标均为左移 10 位的定点数
    int posX;      // 横坐标
    int posY;      // 纵坐标
    int speed;     // 速度
    int offset;    // 移动偏移量
    /**
     * Behaviour phase set by setMode; update reads it for types 1 and 3, and paint reads it for
     * type 1.
     */
    int mode;
    private byte type;  // 对象类型
    Animation animation;   // 动画效果

    // 状态变量
    int animIndex = -1;              // 当前帧（-1表示未设置）
    int stepIndex;                   // 动画序列中的索引
    private int tick;              // 帧持续时间计数器
    private int frameTime;            // 当前帧已显示的总时间
    /**
     * Bit 0x100 skips update entirely and bit 0x200 stops animation stepping; the whole value is
     * passed to every drawFrame call.
     */
    private int flags;             // 渲染标志
    private boolean finished;      // 动画是否播放完毕
    boolean dead;          // 对象是否已销毁

    GameObject() {
    }

    /**
     * Type 0 gets a speed of -1024 or -2048: the random value masked to non-negative, mod 2, gives
     * 0 or 1, plus 1 gives 1 or 2, and the shift makes it 1 or 2 pixels in fixed point.
     */
    GameObject(int type, Animation animation) {
        this.animation = animation;
        this.type = (byte) type;
        switch (this.type) {
            case 0:
                flags = 512;
                speed = -(1 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2 << 10);
                break;
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
                break;
            case 4:
                setPosition(88, 104);
                setAnim(0);
                break;
            case 5:
                setAnim(0);
                // y is 208 minus two stacked sprite frame heights, plus 2.
                setPosition(88, 208 - (GameCanvas.sprites[2].frameHeights[0] + GameCanvas.sprites[1].frameHeights[5] - 2));
                break;
            default:
                flags = 512;
                break;
        }
    }

    /**
     * 设置模式
     */
    final void setMode(int mode) {
        this.mode = mode;
        switch (mode) {
            case 0:
                // x is 176 less twice the width of sprite 12 frame 0, and y is 208 less half the
                // height of sprite 17 frame 10.
                setPosition(176 - (GameCanvas.sprites[12].frameWidths[0] << 1), 208 - (GameCanvas.sprites[17].frameHeights[10] >> 1));
                setAnim(24);
                break;
            case 1:
                // The step is reset before it is used to index rampPathFrame and rampPathX, so the
                // object starts at entry 0 of the path.
                GameCanvas.rampStep = 0;
                setAnim(GameCanvas.rampPathFrame[GameCanvas.rampStep]);
                setPosition(GameCanvas.rampPathX[GameCanvas.rampStep], GameCanvas.getRampBaseHeight() + GameCanvas.rampHeight);
                GameCanvas.scrollX = 0;
                // cameraY ends up as the pixel value shifted into fixed point.
                GameCanvas.cameraY = (GameCanvas.cameraY = GameCanvas.getRampBaseHeight() + GameCanvas.rampHeight - 208 + GameCanvas.sprites[12].frameHeights[0]) << 10;
                break;
            case 2:
                GameCanvas.resetInput();
                break;
            case 3:
                GameCanvas.playFeedback();
                break;
            case 4:
                GameCanvas.playFeedback();
                break;
            case 5:
                break;
            case 6:
                // Falls through into default, which does nothing more.
                GameCanvas.landingTicks = 45;
            default:
                break;
        }
    }

    final void update() {
        int tiltFrame;
        short stepDelay;

        // While 0x100 is set, the animation is frozen and no type behaviour runs.
        if ((flags & 0x100) != 0) {
            return;
        }
        if ((flags & 0x200) == 0 && animation != null && animIndex != -1) {
            // stepDelays is one flat array indexed by animFirstStep plus the step. A delay of 0
            // holds the step, marks it finished and keeps frameTime at 0.
            if ((stepDelay = animation.stepDelays[animation.animFirstStep[animIndex] + stepIndex]) == 0) {
                frameTime = 0;
                finished = true;
            } else {
                frameTime++;
                tick++;

                // With a delay of 3, the step advances on the third update. After the last step it
                // wraps to 0, and finished stays true until resetAnimation.
                if (tick >= stepDelay) {
                    tick = 0;
                    stepIndex++;
                    if (stepIndex >= animation.getStepCount(animIndex)) {
                        finished = true;
                        frameTime = 0;
                        stepIndex = 0;
                        tick = 0;
                    }
                }
            }
        }
        switch (this.type) {
            case 0:
                if (!dead) {
                    // Because speed is negative, offset grows by 1 or 2 pixels per update; a
                    // negative offset marks the object dead before posX is written.
                    offset -= speed;
                    if (offset < 0) {
                        dead = true;
                        return;
                    }
                    // Subtracting a negated offset makes posX equal scrollX plus offset.
                    posX = GameCanvas.scrollX - -offset;
                }
                return;
            case 1:
            case 3:
                switch (this.mode) {
                    case 0:
                        // Fires once animation 25 has finished and gridX lies at least half of
                        // gridWidth away from 176 in either direction. For example, with gridWidth
                        // 200, a gridX of 276 or of 76 qualifies.
                        if (isAnimationDone() && animIndex == 25
                                && (GameCanvas.gridX - 176 > 0 ? GameCanvas.gridX - 176 : -(GameCanvas.gridX - 176)) >= GameCanvas.gridWidth / 2) {
                            GameCanvas.setFlightPhase(1);
                            GameCanvas.gridX = -GameCanvas.gridWidth / 2;
                            return;
                        }
                        if (animIndex == 24) {
                            if (isAnimationDone()) {
                                GameCanvas.playSound(8195, 1);
                                // A lastStepTime of 0 means no step has been timed yet, so the
                                // timer starts on the first finished pass.
                                if (GameCanvas.lastStepTime == 0) {
                                    GameCanvas.lastStepTime = System.currentTimeMillis();
                                }
                                // 每 50 毫秒前进一步
                                if ((System.currentTimeMillis() - GameCanvas.lastStepTime) > 50L) {
                                    // Moves by the x offset of the last step, then restarts
                                    // animation 24 so the next step can play.
                                    posX += animation.getOffsetX(animIndex, animation.getStepCount(animIndex) - 1) << 10;
                                    resetAnimation();
                                    GameCanvas.lastStepTime = System.currentTimeMillis();
                                }
                            }
                            // Checks whether the object's left edge plus the current step's offset
                            // has reached 176 less the width of sprite 12 frame 11. If it has, it
                            // nudges by the previous step's offset and switches to animation 25,
                            // which restarts playback.
                            if ((posX >> 10) - GameCanvas.sprites[12].frameWidths[0] / 2 + animation.getOffsetX(24, stepIndex) >= 176 - GameCanvas.sprites[12].frameWidths[11]) {
                                if (stepIndex > 0) {
                                    posX += animation.getOffsetX(24, stepIndex - 1) << 10;
                                } else {
                                    posX += animation.getOffsetX(24, stepIndex) << 10;
                                }
                                GameCanvas.playSound(8195, 1);
                                GameCanvas.startGridSlide();
                                setAnim(25);
                            }
                        }
                        return;
                    case 1:
                        GameCanvas.advancePathStep();
                        // The bounds test comes before the path arrays are indexed, so running
                        // past the end switches the flight phase instead of reading out of range.
                        if (GameCanvas.rampStep >= GameCanvas.rampPathX.length) {
                            GameCanvas.setFlightPhase(2);
                            return;
                        }
                        setAnim(GameCanvas.rampPathFrame[GameCanvas.rampStep]);
                        setPosition(GameCanvas.rampPathX[GameCanvas.rampStep], (GameCanvas.getRampBaseHeight() + GameCanvas.rampHeight) - GameCanvas.rampPathY[GameCanvas.rampStep]);
                        return;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // 根据角度选择 0..22 帧
                        tiltFrame = 22 - (GameCanvas.tilt + 90 > 0 ? GameCanvas.tilt + 90 : -(GameCanvas.tilt + 90)) * 23 / 180;
                        if (tiltFrame < 0) {
                            tiltFrame = 0;
                        }
                        if (tiltFrame > 22) {
                            tiltFrame = 22;
                        }
                        GameCanvas.boosterFlame.setAnim(tiltFrame);
                        // The booster flame and the object share the frame; setAnim keeps playback
                        // running while the frame is unchanged.
                        setAnim(tiltFrame);
                        return;
                }
                return;
            case 2:
                // tick is 0 right after a step change, so each step moves the player once. paintAt
                // draws a larger posY higher, so steps 0-1 lift the player by one pixel and steps
                // 2-3 lower it.
                if (GameCanvas.player.mode == 6 && this.tick == 0) {
                    switch (this.stepIndex) {
                        case 0:
                        case 1:
                            GameCanvas.player.posY += 1024;
                            break;
                        case 2:
                        case 3:
                            GameCanvas.player.posY -= 1024;
                    }
                    return;
                }
                return;
            case 4:
                // Runs on every update spent on step 18, so the sound call repeats for as long as
                // that step lasts.
                if (this.stepIndex == 18) {
                    GameCanvas.playSound(8202, 1);
                    return;
                }
                return;
            case 5:
                return;
            default:
        }
    }

    final void paintAt(Graphics graphics, int cameraX, int cameraY) {
        if (dead) {
            return;
        }
        if (animation == null || animIndex == -1) {
            return;
        }
        int left = this.posX - cameraX;
        // Flips y: the result is 208 pixels in fixed point minus posY plus cameraY, so a larger
        // posY is drawn higher on screen.
        int top = (208 << 10) - this.posY + cameraY;
        this.animation.drawFrame(graphics, this.animIndex, this.stepIndex, left >> 10, top >> 10, this.flags);
        if (this.type == 1) {
            if (GameCanvas.wingOverlay != null) {
                GameCanvas.wingOverlay.drawFrame(graphics, this.animIndex, this.stepIndex, left >> 10, top >> 10, this.flags);
            }
            if (GameCanvas.boosterOverlay != null) {
                GameCanvas.boosterOverlay.drawFrame(graphics, this.animIndex, this.stepIndex, left >> 10, top >> 10, this.flags);
            }
            // The flame is moved to the object's screen point only when a boost is active.
            if (GameCanvas.boosterFlame != null && GameCanvas.boostActive) {
                GameCanvas.boosterFlame.setPosition(left >> 10, top >> 10); // 指针移动
                GameCanvas.boosterFlame.paint(graphics);
            }
        }
    }

    final void paint(Graphics graphics) {
        if (dead) {
            return;
        }
        if (animation == null || animIndex == -1) {
            return;
        }
        animation.drawFrame(graphics, animIndex, stepIndex, posX >> 10, posY >> 10, flags);
        // Overlays are drawn only for type 1 in mode 0.
        if (type != 1 || mode != 0) {
            return;
        }
        int overlayX = animation.getOffsetX(animIndex, stepIndex);
        int overlayY = animation.getOffsetY(animIndex, stepIndex);
        // Each overlay draws the frame named by the current step, at its step 0, shifted by that
        // step's x and y offsets.
        int overlayFrame = animation.getStepFrame(animIndex, stepIndex);
        if (GameCanvas.wingOverlay != null) {
            GameCanvas.wingOverlay.drawFrame(graphics, overlayFrame, 0, (posX >> 10) + overlayX, (posY >> 10) + overlayY, flags);
        }
        if (GameCanvas.boosterOverlay != null) {
            GameCanvas.boosterOverlay.drawFrame(graphics, overlayFrame, 0, (posX >> 10) + overlayX, (posY >> 10) + overlayY, flags);
        }
    }

    /**
     * Re-setting the current index is ignored so that playback is not restarted every tick.
     */
    final void setAnim(int animIndex) {
        if (animIndex == this.animIndex) {
            return;
        }
        this.animIndex = animIndex;
        resetAnimation();
    }

    final void resetAnimation() {
        frameTime = 0;
        stepIndex = 0;
        tick = 0;
        finished = false;
    }

    final boolean isAnimationDone() {
        // Also true straight after resetAnimation and during zero-delay steps, because frameTime
        // is 0 in both cases.
        return frameTime == 0 || finished;
    }

    /**
     * Takes pixels and stores fixed point; for example, 88 becomes 90112.
     */
    final void setPosition(int x, int y) {
        posX = x << 10;
        posY = y << 10;
    }
}
