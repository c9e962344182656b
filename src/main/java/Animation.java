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
		int pos = offset;
		this.layoutFlags = GameCanvas.readShortLE(data, pos);
		pos += 2;
		this.maxSize = GameCanvas.readShortLE(data, pos);
		pos += 2;
		this.pieceXs = new short[this.maxSize];
		this.pieceYs = new short[this.maxSize];
		this.pieceWidths = new short[this.maxSize];
		this.pieceHeights = new short[this.maxSize];
		for (int i = 0; i < this.maxSize; ++i) {
			this.pieceXs[i] = GameCanvas.readShortLE(data, pos);
			this.pieceYs[i] = GameCanvas.readShortLE(data, pos + 2);
			this.pieceWidths[i] = GameCanvas.readShortLE(data, pos + 4);
			this.pieceHeights[i] = GameCanvas.readShortLE(data, pos + 6);
			pos += 8;
		}
		this.count = GameCanvas.readShortLE(data, pos);
		pos += 2;
		if ((this.layoutFlags & 0x1000) == 0x0) {
			this.byteWidths = new byte[this.count];
		}
		else {
			this.altWidths = new short[this.count];
		}
		if ((this.layoutFlags & 0x2000) == 0x0) {
			this.byteHeights = new byte[this.count];
		}
		else {
			this.altHeights = new short[this.count];
		}
		this.frameWidths = new short[this.count];
		this.frameHeights = new short[this.count];
		this.partCount = new byte[this.count];
		this.partStart = new short[this.count];
		int parts = 0;
		for (int i = 0; i < this.count; ++i) {
			this.partCount[i] = (byte)GameCanvas.readUnsignedByte(data, pos++);
			this.partStart[i] = (short)parts;
			parts += this.partCount[i] & 0xFF;
			if ((this.layoutFlags & 0x1000) == 0x0) {
				this.byteWidths[i] = data[pos++];
			}
			else {
				this.altWidths[i] = GameCanvas.readShortLE(data, pos);
				pos += 2;
			}
			if ((this.layoutFlags & 0x2000) == 0x0) {
				this.byteHeights[i] = data[pos++];
			}
			else {
				this.altHeights[i] = GameCanvas.readShortLE(data, pos);
				pos += 2;
			}
			this.frameWidths[i] = GameCanvas.readShortLE(data, pos);
			this.frameHeights[i] = GameCanvas.readShortLE(data, pos + 2);
			pos += 4;
		}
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
		this.frameTotal = GameCanvas.readShortLE(data, pos);
		pos += 2;
		this.frameStart = new short[this.frameTotal];
		this.frameAnimLength = new byte[this.frameTotal];
		int steps = 0;
		for (int i = 0; i < this.frameTotal; ++i) {
			this.frameAnimLength[i] = (byte)GameCanvas.readUnsignedByte(data, pos++);
			this.frameStart[i] = (short)steps;
			steps += this.frameAnimLength[i] & 0xFF;
		}
		this.pieceIndex = new short[steps];
		this.offsetX = new short[steps];
		this.offsetY = new short[steps];
		this.frameDelays = new byte[steps];
		this.pieceTransform = new byte[steps];
		for (int i = 0; i < steps; ++i) {
			this.pieceIndex[i] = GameCanvas.readShortLE(data, pos);
			this.offsetX[i] = GameCanvas.readShortLE(data, pos + 2);
			this.offsetY[i] = GameCanvas.readShortLE(data, pos + 4);
			this.frameDelays[i] = (byte)GameCanvas.readUnsignedByte(data, pos + 6);
			this.pieceTransform[i] = (byte)GameCanvas.readUnsignedByte(data, pos + 7);
			pos += 8;
		}
	}
	
	final int getFrameCount(final int n) {
		return this.frameAnimLength[n] & 0xFF;
	}
	
	final void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
		if (n2 < 0) {
			return;
		}
		final int n6 = this.frameStart[n] + n2;
		this.drawFrameParts(graphics, this.pieceIndex[n6], n3 + this.offsetX[n6], n4 + this.offsetY[n6], n5 ^ this.pieceTransform[n6]);
	}
	
	// bit 0 of the flags mirrors horizontally, bit 1 vertically; part flag bit 2 marks a nested frame
	final void drawFrameParts(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		if (n < 0) {
			return;
		}
		final int n5 = ((n4 & 0x1) == 0x0) ? (n2 - this.getFrameWidth(n)) : (n2 - this.frameWidths[n] + this.getFrameWidth(n));
		final int n6 = n3 - this.getFrameHeight(n);
		final int n7 = ((n4 & 0x2) != 0x0) ? (n3 - this.frameHeights[n] + this.getFrameHeight(n)) : n6;
		for (int i = (this.partCount[n] & 0xFF) - 1; i >= 0; --i) {
			final short n8 = this.partPiece[this.partStart[n] + i];
			final int n9 = ((n4 & 0x1) == 0x0) ? (n5 + this.getPartXs(n, i)) : (n5 + this.frameWidths[n] - this.getPartXs(n, i) - (((this.partFlags[this.partStart[n] + i] & 0x4) == 0x0) ? this.pieceWidths[n8] : 0));
			final int n10 = ((n4 & 0x2) == 0x0) ? (n7 + this.getPartY(n, i)) : (n7 + this.frameHeights[n] - this.getPartY(n, i) - (((this.partFlags[this.partStart[n] + i] & 0x4) == 0x0) ? this.pieceHeights[n8] : 0));
			if ((this.partFlags[this.partStart[n] + i] & 0x4) == 0x0) {
				final int n11 = n4 ^ this.partFlags[this.partStart[n] + i];
				int n12 = 0;
				if ((n11 & 0x1) != 0x0) {
					n12 |= 0x1;
				}
				if ((n11 & 0x2) != 0x0) {
					n12 |= 0x2;
				}
				this.imageBank.prepareFrame(0);
				final AnimationSequence imageBank = this.imageBank;
				final byte b = (byte)n12;
				final int n13 = n10;
				final int n14 = n9;
				int pieceHeight = this.pieceHeights[n8];
				int pieceWidth = this.pieceWidths[n8];
				final short n15 = this.pieceYs[n8];
				final short n16 = this.pieceXs[n8];
				final Graphics graphics2 = graphics;
				final AnimationSequence spriteImages = imageBank;
				final int n17 = n16;
				if (n17 >= spriteImages.width || n15 >= spriteImages.height || n17 + pieceWidth <= 0 || n15 + pieceHeight <= 0) {
					continue;
				}
				short n18 = n16;
				if (n18 < 0) {
					pieceWidth += n18;
					n18 = 0;
				}
				short n20 = n15;
				if (n15 < 0) {
					pieceHeight += n20;
					n20 = 0;
				}
				if (n18 + pieceWidth >= spriteImages.width) {
					pieceWidth = spriteImages.width - n18;
				}
				if (n20 + pieceHeight >= spriteImages.height) {
					pieceHeight = spriteImages.height - n20;
				}
				if (spriteImages.format == 32) {
					final Graphics graphics3 = graphics2;
					final Image image = spriteImages.frames[spriteImages.currentFrame];
					final int n21 = n18;
					final short n22 = n20;
					final int n23 = pieceWidth;
					final int n24 = pieceHeight;
					int n25 = 0;
					if ((b & 0x1) != 0x0) {
						n25 = 2;
					}
					if ((b & 0x2) != 0x0) {
						n25 |= 0x1;
					}
					graphics3.drawRegion(image, n21, n22, n23, n24, n25, n14, n13, 0);
				}
				else {
					graphics2.setClip(n14, n13, pieceWidth, pieceHeight);
					if ((b & 0x1) == 0x0) {
						graphics2.drawImage(spriteImages.frames[spriteImages.currentFrame], n14 - n18, n13 - n20, 0);
					}
				}
			}
			else {
				final int n26 = n4 ^ this.partFlags[this.partStart[n] + i];
				if ((n26 & 0x1) != 0x0) {
					this.drawFrameParts(graphics, n8, n9 - (2 * this.getFrameWidth(n8) - this.frameWidths[n8]), n10, n26);
				}
				else {
					this.drawFrameParts(graphics, n8, n9, n10, n26);
				}
			}
		}
	}
	
	final int getFrameWidth(final int n) {
		if ((this.layoutFlags & 0x1000) == 0x0) {
			return this.byteWidths[n];
		}
		return this.altWidths[n];
	}
	
	final int getFrameHeight(final int n) {
		if ((this.layoutFlags & 0x2000) == 0x0) {
			return this.byteHeights[n];
		}
		return this.altHeights[n];
	}
	
	final int getPieceWidth(final int n) {
		return this.frameWidths[n];
	}
	
	final int getPieceHeight(final int n) {
		return this.frameHeights[n];
	}
	
	final int getPartX(final int n) {
		return this.frameWidths[this.pieceIndex[this.frameStart[0] + n]];
	}
	
	final int getPartWidth(final int n, final int n2) {
		return this.frameHeights[this.pieceIndex[this.frameStart[n] + n2]];
	}
	
	final int getPieceIndex(final int n, final int n2) {
		return this.pieceIndex[this.frameStart[n] + n2];
	}
	
	final int getOffsetX(final int n, final int n2) {
		return this.offsetX[this.frameStart[n] + n2];
	}
	
	final int getOffsetY(final int n, final int n2) {
		return this.offsetY[this.frameStart[n] + n2];
	}
	
	private int getPartXs(final int n, final int n2) {
		if ((this.layoutFlags & 0x4000) == 0x0) {
			return this.partXs[this.partStart[n] + n2];
		}
		return this.partXsWide[this.partStart[n] + n2];
	}
	
	final int getPartY(final int n, final int n2) {
		if ((this.layoutFlags & 0x8000) == 0x0) {
			return this.partYs[this.partStart[n] + n2];
		}
		return this.partYsWide[this.partStart[n] + n2];
	}
	
	short layoutFlags;
	short maxSize;
	short[] pieceXs;
	short[] pieceYs;
	short[] pieceWidths;
	short[] pieceHeights;
	short count;
	short[] altWidths;
	byte[] byteWidths;
	short[] altHeights;
	byte[] byteHeights;
	short[] frameWidths;
	short[] frameHeights;
	byte[] partCount;
	short[] partStart;
	short[] partPiece;
	short[] partXsWide;
	byte[] partXs;
	short[] partYsWide;
	byte[] partYs;
	byte[] partFlags;
	short frameTotal;
	short[] frameStart;
	byte[] frameAnimLength;
	short[] pieceIndex;
	short[] offsetX;
	short[] offsetY;
	byte[] frameDelays;
	byte[] pieceTransform;
	AnimationSequence imageBank;
}
