/**
 * Holds an animation plus layout sizes and text spacing for a popup.
 */
final class Popup {
	Popup(final Animation animation) {
		this.animation = animation;
	}
	
	int textSpacing;
	Animation animation;
	int width;
	int height;
	int titleLines;
	int footerLines;
	int contentX;
	int contentY;
}
