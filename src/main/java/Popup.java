final class Popup {
	Popup(final Animation animation) {
		this.animation = animation;
	}
	
	int track;
	Animation animation;
	int width;
	int height;
	int lineCount;
	int rowCount;
	int x;
	int y;
}
