/*
 * Decodes a packed byte stream holding one image in several palette variants, and builds one lcdui
 * Image per variant. load parses the header and keeps one of two sources: shared pixel indices
 * with per-frame ARGB palettes, or one PNG with per-frame replacement blocks. prepareFrame builds
 * a frame's Image on first request and marks it current. The read helpers share the cursor pos
 * over data, which is valid only during load. With one image, load builds frame 0 at once and
 * drops its sources.
 */
import javax.microedition.lcdui.Image;

final class AnimationSequence {
	// Big-endian. u8 flags: low 4 bits image count n, bits 4-5 format.
	// Format 0x20: u8 palette size (0 = 256), n palettes of s32 ARGB, s16 w, s16 h, w*h u8 indices.
	// Format 0x00: s32 PNG length, s16 block length, the PNG, then n-1 blocks that replace the PNG
	// bytes from offset 33 (its PLTE slice, right after IHDR) for images 1..n-1.
	final void load(final byte[] data, final int offset) 
	{
		this.data = data;
		this.pos = offset;
		final byte flagsByte;
		// Flags 0x23 give 3 images in format 0x20.
		this.imageCount = (flagsByte = this.readByte()) & 0xF;
		this.format = (byte)(flagsByte & 0x30);
		if (this.format == 32) 
		{
			this.paletteSize = this.readByte() & 0xFF;
			// A u8 cannot hold 256, so 0 stands for it.
			if (this.paletteSize == 0) this.paletteSize = 256;
			this.palettes = new int[this.imageCount][this.paletteSize];
			for (int i = 0; i < this.imageCount; ++i) 
			{
				for (int j = 0; j < this.paletteSize; ++j) this.palettes[i][j] = this.readInt();
			}
			this.width = this.readShort();
			this.height = this.readShort();
			final int pixelCount;
			this.rawData = new byte[pixelCount = this.width * this.height];
			for (int k = 0; k < pixelCount; ++k) this.rawData[k] = this.readByte();
		}
		this.frames = new Image[this.imageCount];
		if (this.format == 0) 
		{
			this.pngLength = this.readInt();
			this.paletteBlockLength = this.readShort();
			this.rawData = this.readBytes(this.pngLength);
			// In the PNG standard's layout, offsets 18-19 and 22-23 are the low 16 bits of IHDR's
			// big-endian width and height.
			this.width = ((this.rawData[18] & 0xFF) << 8 | (this.rawData[19] & 0xFF));
			this.height = ((this.rawData[22] & 0xFF) << 8 | (this.rawData[23] & 0xFF));
			// frames share the image data and differ only in the bytes from offset 33 on
			if (this.imageCount > 1) 
			{
				(this.paletteBlocks = new byte[this.imageCount][])[0] = new byte[this.paletteBlockLength];
				// Block 0 keeps frame 0's original bytes, so it can be restored after other frames
				// overwrite rawData.
				for (int l = 0; l < this.paletteBlockLength; ++l) this.paletteBlocks[0][l] = this.rawData[l + 33];
				for (int imageIndex = 1; imageIndex < this.imageCount; ++imageIndex) this.paletteBlocks[imageIndex] = this.readBytes(this.paletteBlockLength);
			}
		}
		this.data = null;
		// Later prepareFrame(0) calls find this frame cached and only set currentFrame.
		if (this.imageCount == 1) {
			this.prepareFrame(0);
			this.palettes = null;
			this.paletteBlocks = null;
			this.rawData = null;
			System.gc();
		}
	}
	
	private byte readByte() {
		return this.data[this.pos++];
	}
	
	private short readShort() {
		return (short)((this.data[this.pos++] & 0xFF) << 8 | (this.data[this.pos++] & 0xFF));
	}
	
	private int readInt() {
		// Masking the low short stops sign extension: 0x0001 and 0xFFFF give 0x0001FFFF.
		return this.readShort() << 16 | (this.readShort() & 0xFFFF);
	}
	
	private byte[] readBytes(final int byteCount) {
		final byte[] slice = new byte[byteCount];
		System.arraycopy(this.data, this.pos, slice, 0, byteCount);
		this.pos += byteCount;
		return slice;
	}
	
	final void prepareFrame(final int imageIndex) 
	{
		if (imageIndex >= this.imageCount) return;
		if (this.frames[imageIndex] == null && imageIndex < this.imageCount) 
		{
			switch (this.format) 
			{
			case 32: 
			{
				if (this.frames[imageIndex] == null) {
					final int[] argbPixels = new int[this.width * this.height];
					for (int i = 0; i < argbPixels.length; ++i) argbPixels[i] = this.palettes[imageIndex][this.rawData[i] & 0xFF];
					this.frames[imageIndex] = Image.createRGBImage(argbPixels, this.width, this.height, true);
					System.gc();
				}
				break;
			}
			default: 
			{
				if (this.imageCount > 1) {
					// The shared buffer is patched in place, so it holds whichever frame was built
					// last.
					for (int j = 0; j < this.paletteBlockLength; ++j) this.rawData[j + 33] = this.paletteBlocks[imageIndex][j];
				}
				this.frames[imageIndex] = Image.createImage(this.rawData, 0, this.pngLength);
				break;
			}
			}
		}
		// Set even for cached frames; out-of-range indices return before this.
		this.currentFrame = imageIndex;
	}
	
	private byte[] data;
	private int pos;
	private int pngLength;
	private int paletteBlockLength;
	private int imageCount;
	private byte[] rawData;
	private byte[][] paletteBlocks;
	private int[][] palettes;
	private int paletteSize;
	byte format;
	int width;
	int height;
	Image[] frames;
	int currentFrame = -1;
}
