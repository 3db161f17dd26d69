// Stands in for the hellocharts chart library, which no package registry serves: a small working
// replacement with only what PlayerProfileActivity uses.
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

/** What a LineChartView draws: its lines and its left axis. */
public class LineChartData {

	public List<Line> lines = new ArrayList<Line>();
	public Axis axisYLeft;

	public LineChartData setLines(List<Line> lines) {
		this.lines = lines != null ? lines : new ArrayList<Line>();
		return this;
	}

	public LineChartData setAxisYLeft(Axis axisYLeft) {
		this.axisYLeft = axisYLeft;
		return this;
	}
}
