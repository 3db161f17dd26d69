// Stands in for the hellocharts chart library, which no package registry serves: a small working
// replacement with only what PlayerProfileActivity uses.
package lecho.lib.hellocharts.model;

/** A value axis: labels at round values, grid lines, a separation line and a name. */
public class Axis {

	public boolean hasLines, hasTiltedLabels, hasSeparationLine = true, inside;
	public int textColor = 0xFF888888, lineColor = 0xFFDDDDDD;
	/** In sp. */
	public int textSize = 12;
	public String name;

	public Axis setHasLines(boolean hasLines) {
		this.hasLines = hasLines;
		return this;
	}

	public Axis setTextColor(int textColor) {
		this.textColor = textColor;
		return this;
	}

	public Axis setLineColor(int lineColor) {
		this.lineColor = lineColor;
		return this;
	}

	public Axis setTextSize(int textSize) {
		this.textSize = textSize;
		return this;
	}

	public Axis setHasTiltedLabels(boolean hasTiltedLabels) {
		this.hasTiltedLabels = hasTiltedLabels;
		return this;
	}

	public Axis setHasSeparationLine(boolean hasSeparationLine) {
		this.hasSeparationLine = hasSeparationLine;
		return this;
	}

	/** Labels inside the chart area instead of beside it. */
	public Axis setInside(boolean inside) {
		this.inside = inside;
		return this;
	}

	public Axis setName(String name) {
		this.name = name;
		return this;
	}
}
