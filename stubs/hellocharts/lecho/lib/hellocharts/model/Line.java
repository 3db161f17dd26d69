// Stands in for the hellocharts chart library, which no package registry serves: a small working
// replacement with only what PlayerProfileActivity uses.
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

/** A line through its points; its setters return the line, so they can be chained. */
public class Line {

	public final List<PointValue> values;
	public int color = 0xFF33B5E5;
	public boolean cubic, filled, hasLabels, hasLabelsOnlyForSelected;
	/** In dp. */
	public int pointRadius = 6, strokeWidth = 3;

	public Line(List<PointValue> values) {
		this.values = values != null ? values : new ArrayList<PointValue>();
	}

	public Line setColor(int color) {
		this.color = color;
		return this;
	}

	public Line setCubic(boolean cubic) {
		this.cubic = cubic;
		return this;
	}

	public Line setPointRadius(int pointRadius) {
		this.pointRadius = pointRadius;
		return this;
	}

	public Line setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
		return this;
	}

	public Line setFilled(boolean filled) {
		this.filled = filled;
		return this;
	}

	public Line setHasLabels(boolean hasLabels) {
		this.hasLabels = hasLabels;
		return this;
	}

	/** Labels only for the point the user tapped (with value selection on). */
	public Line setHasLabelsOnlyForSelected(boolean hasLabelsOnlyForSelected) {
		this.hasLabelsOnlyForSelected = hasLabelsOnlyForSelected;
		return this;
	}
}
