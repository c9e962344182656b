/*
 * Reads a sprite definition from a little-endian byte array into parallel arrays, then draws its
 * frames by cutting rectangular pieces out of the image bank in imageBank. Data runs in three
 * levels: pieces are rectangles in the bank, frames place parts (pieces or other frames) around an
 * anchor, and animation steps name a frame plus an offset, delay and transform. drawFrame turns an
 * anim step into a frame and calls drawFrameParts, which handles mirroring and recurses into
 * nested frames. load must run, and imageBank must be assigned, before any drawing or getter call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Animation {
	// Little-endian; s8|s16 = one signed byte, or s16 when the layoutFlags bit is set.
	// s16 layoutFlags (0x1000 anchor x, 0x2000 anchor y, 0x4000 part x, 0x8000 part y are s16)
	// s16 pieceCount, per piece: s16 x, s16 y, s16 w, s16 h (rectangle in the image bank)
	// s16 frameCount, per frame: u8 partCount, s8|s16 anchorX, s8|s16 anchorY, s16 w, s16 h
	// per part (all frames' parts in frame order): s16 piece (a frame if flags bit 2),
	//   s8|s16 x, s8|s16 y, u8 flags (bit 0 mirror x, bit 1 mirror y, bit 2 nested frame)
	// s16 animCount, per anim: u8 stepCount
	// per step (all anims' steps in anim order): s16 frame, s16 x, s16 y, u8 delay, u8 transform
	final void load(final byte[] data, final int offset) {
		// No section carries its own length, so pos must advance past every field in exactly this
		// order.
		int pos = offset;
		this.layoutFlags = GameCanvas.readShortLE(data, pos);
		pos += 2;
		this.pieceCount = GameCanvas.readShortLE(data, pos);
		pos += 2;
		this.pieceXs = new short[this.pieceCount];
		this.pieceYs = new short[this.pieceCount];
		this.pieceWidths = new short[this.pieceCount];
		this.pieceHeights = new short[this.pieceCount];
		for (int i = 0; i < this.pieceCount; ++i) {
			this.pieceXs[i] = GameCanvas.readShortLE(data, pos);
			this.pieceYs[i] = GameCanvas.readShortLE(data, pos + 2);
			this.pieceWidths[i] = GameCanvas.readShortLE(data, pos + 4);
			this.pieceHeights[i] = GameCanvas.readShortLE(data, pos + 6);
			pos += 8;
		}
		this.frameCount = GameCanvas.readShortLE(data, pos);
		pos += 2;
		// Only one of each byte/short array pair is allocated. The getters test the same flag bit,
		// so they always read the array that exists.
		if ((this.layoutFlags & 0x1000) == 0x0) {
			this.anchorXs = new byte[this.frameCount];
		}
		else {
			this.anchorXsWide = new short[this.frameCount];
		}
		if ((this.layoutFlags & 0x2000) == 0x0) {
			this.anchorYs = new byte[this.frameCount];
		}
		else {
			this.anchorYsWide = new short[this.frameCount];
		}
		this.frameWidths = new short[this.frameCount];
		this.frameHeights = new short[this.frameCount];
		this.partCount = new byte[this.frameCount];
		this.partStart = new short[this.frameCount];
		// Running total of parts, so partStart[i] indexes frame i's first part in the flat part
		// arrays. For example, part counts 2 and 3 give starts 0 and 2, and 5 parts in all.
		int parts = 0;
		for (int i = 0; i < this.frameCount; ++i) {
			this.partCount[i] = (byte)GameCanvas.readUnsignedByte(data, pos++);
			this.partStart[i] = (short)parts;
			// Counts are stored as signed bytes, so the mask is needed. A count of 200 is held as
			// -56 and is restored to 200 here.
			parts += this.partCount[i] & 0xFF;
			if ((this.layoutFlags & 0x1000) == 0x0) {
				// Narrow anchors are signed bytes, which limits them to -128..127. Wider values
				// need the 0x1000 or 0x2000 layout bit.
				this.anchorXs[i] = data[pos++];
			}
			else {
				this.anchorXsWide[i] = GameCanvas.readShortLE(data, pos);
				pos += 2;
			}
			if ((this.layoutFlags & 0x2000) == 0x0) {
				this.anchorYs[i] = data[pos++];
			}
			else {
				this.anchorYsWide[i] = GameCanvas.readShortLE(data, pos);
				pos += 2;
			}
			this.frameWidths[i] = GameCanvas.readShortLE(data, pos);
			this.frameHeights[i] = GameCanvas.readShortLE(data, pos + 2);
			pos += 4;
		}
		// These arrays are sized from the total summed above, so every frame record must be read
		// before any part.
		this.partPiece = new short[parts];
		if ((this.layoutFlags & 0x4000) == 0x0) {
			this.partXs = new byte[parts];
		}
		else {
			this.partXsWide = new short[parts];
		}
		if ((this.layoutFlags & 0x8000) == 0x0) {
			this.partYs = new byte[parts];
		}
		else {
			this.partYsWide = new short[parts];
		}
		this.partFlags = new byte[parts];
		for (int i = 0; i < parts; ++i) {
			this.partPiece[i] = GameCanvas.readShortLE(data, pos);
			pos += 2;
			if ((this.layoutFlags & 0x4000) == 0x0) {
				this.partXs[i] = data[pos++];
			}
			else {
				this.partXsWide[i] = GameCanvas.readShortLE(data, pos);
				pos += 2;
			}
			if ((this.layoutFlags & 0x8000) == 0x0) {
				this.partYs[i] = data[pos++];
			}
			else {
				this.partYsWide[i] = GameCanvas.readShortLE(data, pos);
				pos += 2;
			}
			this.partFlags[i] = (byte)GameCanvas.readUnsignedByte(data, pos++);
		}
		this.animCount = GameCanvas.readShortLE(data, pos);
		pos += 2;
		this.animFirstStep = new short[this.animCount];
		this.animStepCounts = new byte[this.animCount];
		// Steps use the same running-total scheme as parts: animFirstStep[i] is the flat index of
		// anim i's first step.
		int steps = 0;
		for (int i = 0; i < this.animCount; ++i) {
			this.animStepCounts[i] = (byte)GameCanvas.readUnsignedByte(data, pos++);
			this.animFirstStep[i] = (short)steps;
			steps += this.animStepCounts[i] & 0xFF;
		}
		this.stepFrames = new short[steps];
		this.offsetX = new short[steps];
		this.offsetY = new short[steps];
		this.stepDelays = new byte[steps];
		this.stepTransforms = new byte[steps];
		for (int i = 0; i < steps; ++i) {
			this.stepFrames[i] = GameCanvas.readShortLE(data, pos);
			this.offsetX[i] = GameCanvas.readShortLE(data, pos + 2);
			this.offsetY[i] = GameCanvas.readShortLE(data, pos + 4);
			this.stepDelays[i] = (byte)GameCanvas.readUnsignedByte(data, pos + 6);
			this.stepTransforms[i] = (byte)GameCanvas.readUnsignedByte(data, pos + 7);
			pos += 8;
		}
	}
	
	/**
	 * Masks the signed byte so counts 128..255 come back positive.
	 */
	final int getStepCount(final int animIndex) {
		return this.animStepCounts[animIndex] & 0xFF;
	}
	
	final void drawFrame(final Graphics graphics, final int animIndex, final int stepNo, final int originX, final int originY, final int drawFlags) {
		// A negative step number draws nothing.
		if (stepNo < 0) {
			return;
		}
		// stepNo must be below getStepCount(animIndex). A larger value reads the following anim's
		// steps or runs past the array.
		final int stepPos = this.animFirstStep[animIndex] + stepNo;
		// The step's transform is XORed with the caller's flags, so a step marked mirrored flips
		// back when the caller mirrors too.
		this.drawFrameParts(graphics, this.stepFrames[stepPos], originX + this.offsetX[stepPos], originY + this.offsetY[stepPos], drawFlags ^ this.stepTransforms[stepPos]);
	}
	
	// bit 0 of the flags mirrors horizontally, bit 1 vertically; part flag bit 2 marks a nested frame
	final void drawFrameParts(final Graphics graphics, final int frameId, final int originX, final int originY, final int drawFlags) {
		if (frameId < 0) {
			return;
		}
		// The anchor stays at originX either way. With origin 100, width 24 and anchor 4, the
		// unmirrored left edge is 96 and the mirrored one is 80, which puts the anchor 20 px from
		// the left.
		final int frameLeft = ((drawFlags & 0x1) == 0x0) ? (originX - this.getAnchorX(frameId)) : (originX - this.frameWidths[frameId] + this.getAnchorX(frameId));
		final int anchoredTop = originY - this.getAnchorY(frameId);
		final int frameTop = ((drawFlags & 0x2) != 0x0) ? (originY - this.frameHeights[frameId] + this.getAnchorY(frameId)) : anchoredTop;
		// Parts are drawn last to first, so part 0 ends up on top.
		for (int i = (this.partCount[frameId] & 0xFF) - 1; i >= 0; --i) {
			final short pieceId = this.partPiece[this.partStart[frameId] + i];
			// When mirrored, the part offset is reflected across the frame width and the piece
			// width is subtracted. For frame width 24, part x 2 and piece width 20, this gives
			// left + 2. Nested frames subtract nothing because their recursive call mirrors them.
			final int partX = ((drawFlags & 0x1) == 0x0) ? (frameLeft + this.getPartXs(frameId, i)) : (frameLeft + this.frameWidths[frameId] - this.getPartXs(frameId, i) - (((this.partFlags[this.partStart[frameId] + i] & 0x4) == 0x0) ? this.pieceWidths[pieceId] : 0));
			final int partY = ((drawFlags & 0x2) == 0x0) ? (frameTop + this.getPartY(frameId, i)) : (frameTop + this.frameHeights[frameId] - this.getPartY(frameId, i) - (((this.partFlags[this.partStart[frameId] + i] & 0x4) == 0x0) ? this.pieceHeights[pieceId] : 0));
			if ((this.partFlags[this.partStart[frameId] + i] & 0x4) == 0x0) {
				// XOR lets a part already flipped in the data flip back when the whole frame is
				// mirrored.
				final int partTransform = drawFlags ^ this.partFlags[this.partStart[frameId] + i];
				int mirrorBits = 0;
				if ((partTransform & 0x1) != 0x0) {
					mirrorBits |= 0x1;
				}
				if ((partTransform & 0x2) != 0x0) {
					mirrorBits |= 0x2;
				}
				// Called before imageBank's frames and currentFrame are read below.
				this.imageBank.prepareFrame(0);
				int pieceHeight = this.pieceHeights[pieceId];
				int pieceWidth = this.pieceWidths[pieceId];
				final short pieceY = this.pieceYs[pieceId];
				final short pieceX = this.pieceXs[pieceId];
				// Pieces lying wholly outside the bank image are skipped.
				if (pieceX >= imageBank.width || pieceY >= imageBank.height || pieceX + pieceWidth <= 0 || pieceY + pieceHeight <= 0) {
					continue;
				}
				// Clips the source rectangle to the bank. A negative origin shrinks the size by
				// the overhang, so x -3 with width 10 gives srcX 0 and width 7. partX is not
				// shifted.
				short srcX = pieceX;
				if (srcX < 0) {
					pieceWidth += srcX;
					srcX = 0;
				}
				short srcY = pieceY;
				if (pieceY < 0) {
					pieceHeight += srcY;
					srcY = 0;
				}
				// Trims any overhang past the right or bottom edge of the bank.
				if (srcX + pieceWidth >= imageBank.width) {
					pieceWidth = imageBank.width - srcX;
				}
				if (srcY + pieceHeight >= imageBank.height) {
					pieceHeight = imageBank.height - srcY;
				}
				// For format 32, MIDP drawRegion transform 2 is TRANS_MIRROR (horizontal) and 1 is
				// TRANS_MIRROR_ROT180 (vertical). Both together give 3, TRANS_ROT180, which equals
				// mirroring on both axes.
				if (imageBank.format == 32) {
					final Image image = imageBank.frames[imageBank.currentFrame];
					int regionTransform = 0;
					if ((mirrorBits & 0x1) != 0x0) {
						regionTransform = 2;
					}
					if ((mirrorBits & 0x2) != 0x0) {
						regionTransform |= 0x1;
					}
					graphics.drawRegion(image, srcX, srcY, pieceWidth, pieceHeight, regionTransform, partX, partY, 0);
				}
				else {
					// Other formats clip to the destination rectangle and draw the whole bank
					// image shifted so the piece lands at partX, partY. Only pieces with no
					// horizontal mirror are drawn this way.
					graphics.setClip(partX, partY, pieceWidth, pieceHeight);
					if ((mirrorBits & 0x1) == 0x0) {
						graphics.drawImage(imageBank.frames[imageBank.currentFrame], partX - srcX, partY - srcY, 0);
					}
				}
			}
			else {
				final int nestedFlags = drawFlags ^ this.partFlags[this.partStart[frameId] + i];
				if ((nestedFlags & 0x1) != 0x0) {
					// Shifting the origin by 2*anchorX - width makes the child's mirrored left
					// edge come out at partX - anchorX. That is the same place an unmirrored call
					// with origin partX would give.
					this.drawFrameParts(graphics, pieceId, partX - (2 * this.getAnchorX(pieceId) - this.frameWidths[pieceId]), partY, nestedFlags);
				}
				else {
					this.drawFrameParts(graphics, pieceId, partX, partY, nestedFlags);
				}
			}
		}
	}
	
	/**
	 * Reads from whichever anchor array load allocated for the 0x1000 bit.
	 */
	final int getAnchorX(final int frameId) {
		if ((this.layoutFlags & 0x1000) == 0x0) {
			return this.anchorXs[frameId];
		}
		return this.anchorXsWide[frameId];
	}
	
	final int getAnchorY(final int frameId) {
		if ((this.layoutFlags & 0x2000) == 0x0) {
			return this.anchorYs[frameId];
		}
		return this.anchorYsWide[frameId];
	}
	
	final int getFrameWidth(final int frameId) {
		return this.frameWidths[frameId];
	}
	
	final int getFrameHeight(final int frameId) {
		return this.frameHeights[frameId];
	}
	
	/**
	 * Always looks up anim 0, whatever anim is playing.
	 */
	final int getStepWidth(final int stepNo) {
		return this.frameWidths[this.stepFrames[this.animFirstStep[0] + stepNo]];
	}
	
	final int getStepHeight(final int animIndex, final int stepNo) {
		return this.frameHeights[this.stepFrames[this.animFirstStep[animIndex] + stepNo]];
	}
	
	final int getStepFrame(final int animIndex, final int stepNo) {
		return this.stepFrames[this.animFirstStep[animIndex] + stepNo];
	}
	
	final int getOffsetX(final int animIndex, final int stepNo) {
		return this.offsetX[this.animFirstStep[animIndex] + stepNo];
	}
	
	final int getOffsetY(final int animIndex, final int stepNo) {
		return this.offsetY[this.animFirstStep[animIndex] + stepNo];
	}
	
	/**
	 * Uses the 0x4000 bit to choose between the byte and short part-x arrays.
	 */
	private int getPartXs(final int frameId, final int partNo) {
		if ((this.layoutFlags & 0x4000) == 0x0) {
			return this.partXs[this.partStart[frameId] + partNo];
		}
		return this.partXsWide[this.partStart[frameId] + partNo];
	}
	
	final int getPartY(final int frameId, final int partNo) {
		if ((this.layoutFlags & 0x8000) == 0x0) {
			return this.partYs[this.partStart[frameId] + partNo];
		}
		return this.partYsWide[this.partStart[frameId] + partNo];
	}
	
	/**
	 * Bits 0x1000, 0x2000, 0x4000 and 0x8000 switch anchor x, anchor y, part x and part y from
	 * signed bytes to s16.
	 */
	short layoutFlags;
	short pieceCount;
	short[] pieceXs;
	short[] pieceYs;
	short[] pieceWidths;
	short[] pieceHeights;
	short frameCount;
	short[] anchorXsWide;
	byte[] anchorXs;
	short[] anchorYsWide;
	byte[] anchorYs;
	short[] frameWidths;
	short[] frameHeights;
	byte[] partCount;
	/**
	 * Index of each frame's first entry in the part arrays.
	 */
	short[] partStart;
	short[] partPiece;
	short[] partXsWide;
	byte[] partXs;
	short[] partYsWide;
	byte[] partYs;
	byte[] partFlags;
	short animCount;
	/**
	 * Index of each anim's first entry in the step arrays.
	 */
	short[] animFirstStep;
	byte[] animStepCounts;
	short[] stepFrames;
	short[] offsetX;
	short[] offsetY;
	byte[] stepDelays;
	byte[] stepTransforms;
	/**
	 * Source of all piece pixels. drawFrameParts reads its width, height, format, frames and
	 * currentFrame.
	 */
	AnimationSequence imageBank;
}
