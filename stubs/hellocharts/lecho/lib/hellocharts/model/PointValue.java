// Stands in for the hellocharts chart library, which no package registry serves: a small working
// replacement with only what PlayerProfileActivity uses.
package lecho.lib.hellocharts.model;

/** One point of a line: x, y and the label shown beside it. */
public class PointValue {

	private final float x, y;
	private String label;

	public PointValue(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public PointValue setLabel(String label) {
		this.label = label;
		return this;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	/** The label, or the y value when none was set. */
	public String getLabel() {
		return label != null ? label : String.valueOf(Math.round(y));
	}
}
