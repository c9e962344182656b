import javax.microedition.lcdui.Image;

final class SpriteImages {
	final void load() 
	{
		final byte frameFormat;
		this.frameCount = (byte)((frameFormat = Game.readByte()) & 0xF);
		this.format = (byte)(frameFormat & 0x30);
		if (this.format == 32) 
		{
			this.paletteSize = Game.readPaletteSize();
			if (this.paletteSize == 0) this.paletteSize = 256;
			this.palettes = new int[this.frameCount][this.paletteSize];
			for (int i = 0; i < this.frameCount; ++i) 
			{
				for (int j = 0; j < this.paletteSize; ++j) this.palettes[i][j] = Game.readInt();
			}
			this.width = Game.readShort();
			this.height = Game.readShort();
			final int n;
			this.rawData = new byte[n = this.width * this.height];
			for (int k = 0; k < n; ++k) this.rawData[k] = Game.readByte();
		}
		this.frames = new Image[this.frameCount];
		if (this.format == 0) 
		{
			this.dataOffset = Game.readInt();
			this.frameLength = Game.readShort();
			this.rawData = Game.readBytes(this.dataOffset);
			this.width = ((this.rawData[18] & 0xFF) << 8 | (this.rawData[19] & 0xFF));
			this.height = ((this.rawData[22] & 0xFF) << 8 | (this.rawData[23] & 0xFF));
			// frames share the image data and differ only in the bytes from offset 33 on
			if (this.frameCount > 1) 
			{
				(this.frameData = new byte[this.frameCount][])[0] = new byte[this.frameLength];
				for (int l = 0; l < this.frameLength; ++l) this.frameData[0][l] = this.rawData[l + 33];
				for (int n2 = 1; n2 < this.frameCount; ++n2) this.frameData[n2] = Game.readBytes(this.frameLength);
			}
		}
		if (this.frameCount == 1) {
			this.prepareFrame(0);
			this.palettes = null;
			this.frameData = null;
			this.rawData = null;
			System.gc();
		}
	}
	
	final void prepareFrame(final int n) 
	{
		if (n >= this.frameCount) return;
		if (this.frames[n] == null && n < this.frameCount) 
		{
			switch (this.format) 
			{
			case 32: 
			{
				if (this.frames[n] == null) {
					final int[] array = new int[this.width * this.height];
					for (int i = 0; i < array.length; ++i) array[i] = this.palettes[n][this.rawData[i] & 0xFF];
					this.frames[n] = Image.createRGBImage(array, this.width, this.height, true);
					System.gc();
				}
				break;
			}
			default: 
			{
				if (this.frameCount > 1) {
					for (int j = 0; j < this.frameLength; ++j) this.rawData[j + 33] = this.frameData[n][j];
				}
				this.frames[n] = Image.createImage(this.rawData, 0, this.dataOffset);
				break;
			}
			}
		}
		this.currentFrame = n;
	}
	
	private int dataOffset;
	private int frameLength;
	private int frameCount;
	private byte[] rawData;
	private byte[][] frameData;
	private int[][] palettes;
	private int paletteSize;
	byte format;
	int width;
	int height;
	Image[] frames;
	int currentFrame = -1;
}
