// Stands in for the hellocharts chart library, which no package registry serves: a small working
// replacement with only what PlayerProfileActivity uses.
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;

/**
 * Draws the lines of a LineChartData (points, optional fill and labels) over its left value axis
 * (round values, grid lines, separation line, name). With zoom on, a pinch zooms the x axis and a
 * drag pans it; with value selection on, a tap shows the label of the nearest point.
 */
public class LineChartView extends View {

	private LineChartData data = new LineChartData();
	private boolean zoomEnabled = true, valueSelectionEnabled;
	/** zoom: how many times the x range is magnified; pan: the hidden part left of the view, 0..1. */
	private float zoom = 1f, pan = 0f;
	private PointValue selected;
	private final RectF area = new RectF();
	private float minX, maxX, minY, maxY, step, textH;
	/** The margin around the plot area, in dp. */
	private static final float PAD = 8;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float dp, sp;
	private final ScaleGestureDetector scaler;
	private final GestureDetector gestures;

	public LineChartView(Context context) {
		this(context, null);
	}

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dp = context.getResources().getDisplayMetrics().density;
		sp = context.getResources().getDisplayMetrics().scaledDensity;
		scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				float focus = pan + (d.getFocusX() - area.left) / Math.max(1f, area.width()) / zoom;
				// Only the x range zooms here, clamped to 1..20 times; hellocharts by default
				// zooms both axes, x and y.
				zoom = Math.max(1f, Math.min(20f, zoom * d.getScaleFactor()));
				setPan(focus - (d.getFocusX() - area.left) / Math.max(1f, area.width()) / zoom);
				return true;
			}
		});
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (zoomEnabled)
					setPan(pan + dx / Math.max(1f, area.width()) / zoom);
				return zoomEnabled;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (valueSelectionEnabled) {
					selected = nearest(e.getX(), e.getY());
					invalidate();
				}
				return valueSelectionEnabled;
			}
		});
	}

	public void setLineChartData(LineChartData data) {
		// Null data gives an empty chart in this stub, which then draws nothing; hellocharts
		// instead puts in its generated dummy data.
		this.data = data != null ? data : new LineChartData();
		selected = null;
		zoom = 1f;
		pan = 0f;
		invalidate();
	}

	public void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
		if (!zoomEnabled) {
			zoom = 1f;
			pan = 0f;
		}
		invalidate();
	}

	public void setValueSelectionEnabled(boolean valueSelectionEnabled) {
		this.valueSelectionEnabled = valueSelectionEnabled;
		if (!valueSelectionEnabled)
			selected = null;
		invalidate();
	}

	private void setPan(float p) {
		pan = Math.max(0f, Math.min(1f - 1f / zoom, p));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!zoomEnabled && !valueSelectionEnabled)
			return super.onTouchEvent(event);
		if (zoomEnabled)
			scaler.onTouchEvent(event);
		gestures.onTouchEvent(event);
		return true;
	}

	private float px(float x) {
		float range = maxX > minX ? maxX - minX : 1f;
		return area.left + ((x - minX) / range - pan) * zoom * area.width();
	}

	private float py(float y) {
		return area.bottom - (y - minY) / (maxY - minY) * area.height();
	}

	private PointValue nearest(float x, float y) {
		PointValue best = null;
		if (!bounds())
			return null;
		float bestD = 24 * dp;
		for (Line line : data.lines)
			for (PointValue p : line.values) {
				float d = (float) Math.hypot(px(p.getX()) - x, py(p.getY()) - y);
				if (d < bestD) {
					bestD = d;
					best = p;
				}
			}
		return best;
	}

	/** A round step (1, 2 or 5 times a power of ten) near range / 4. */
	private static float step(float range) {
		double raw = range / 4, pow = Math.pow(10, Math.floor(Math.log10(raw))), f = raw / pow;
		return (float) ((f < 1.5 ? 1 : f < 3.5 ? 2 : f < 7.5 ? 5 : 10) * pow);
	}

	/** The value ranges and the plot area, from the data and the view's size; false if nothing to draw. */
	private boolean bounds() {
		boolean any = false;
		for (Line line : data.lines)
			for (PointValue p : line.values) {
				minX = any ? Math.min(minX, p.getX()) : p.getX();
				maxX = any ? Math.max(maxX, p.getX()) : p.getX();
				minY = any ? Math.min(minY, p.getY()) : p.getY();
				maxY = any ? Math.max(maxY, p.getY()) : p.getY();
				any = true;
			}
		if (!any)
			return false;
		if (maxY - minY < 1f) {
			minY -= 10;
			maxY += 10;
		}
		step = step(maxY - minY);
		minY = (float) Math.floor(minY / step) * step;
		maxY = (float) Math.ceil(maxY / step) * step;

		Axis axis = data.axisYLeft;
		float left = getPaddingLeft() + PAD * dp;
		paint.setTextSize((axis != null ? axis.textSize : 12) * sp);
		textH = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
		if (axis != null && axis.name != null)
			left += textH + PAD * dp / 2;
		if (axis != null && !axis.inside)
			left += paint.measureText(String.valueOf(Math.round(maxY))) + PAD * dp / 2;
		area.set(left, getPaddingTop() + PAD * dp + textH, getWidth() - getPaddingRight() - PAD * dp,
				getHeight() - getPaddingBottom() - PAD * dp);
		return area.width() > 0 && area.height() > 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!bounds())
			return;
		Axis axis = data.axisYLeft;
		float pad = PAD * dp;

		if (axis != null) {
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(dp);
			for (float v = minY; v <= maxY + step / 2; v += step) {
				float y = py(v);
				if (axis.hasLines) {
					paint.setColor(axis.lineColor);
					canvas.drawLine(area.left, y, area.right, y, paint);
				}
				String label = String.valueOf(Math.round(v));
				paint.setColor(axis.textColor);
				paint.setTextAlign(axis.inside ? Paint.Align.LEFT : Paint.Align.RIGHT);
				float x = axis.inside ? area.left + pad / 2 : area.left - pad / 2;
				canvas.save();
				if (axis.hasTiltedLabels)
					canvas.rotate(-45, x, y);
				canvas.drawText(label, x, y + textH / 3, paint);
				canvas.restore();
			}
			if (axis.hasSeparationLine) {
				paint.setColor(axis.lineColor);
				canvas.drawLine(area.left, area.top, area.left, area.bottom, paint);
			}
			if (axis.name != null) {
				paint.setColor(axis.textColor);
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.save();
				canvas.rotate(-90, getPaddingLeft() + pad + textH / 2, area.centerY());
				canvas.drawText(axis.name, getPaddingLeft() + pad + textH / 2, area.centerY() + textH / 3, paint);
				canvas.restore();
			}
		}

		canvas.save();
		canvas.clipRect(area.left, 0, getWidth(), getHeight());
		for (Line line : data.lines) {
			if (line.values.isEmpty())
				continue;
			Path path = new Path();
			for (int i = 0; i < line.values.size(); i++) {
				float x = px(line.values.get(i).getX()), y = py(line.values.get(i).getY());
				if (i == 0)
					path.moveTo(x, y);
				else if (line.cubic) {
					float x0 = px(line.values.get(i - 1).getX()), y0 = py(line.values.get(i - 1).getY());
					path.cubicTo(x0 + (x - x0) / 3, y0, x - (x - x0) / 3, y, x, y);
				} else
					path.lineTo(x, y);
			}
			if (line.filled) {
				Path fill = new Path(path);
				fill.lineTo(px(line.values.get(line.values.size() - 1).getX()), area.bottom);
				fill.lineTo(px(line.values.get(0).getX()), area.bottom);
				fill.close();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor((line.color & 0x00FFFFFF) | 0x40000000);
				canvas.drawPath(fill, paint);
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(line.strokeWidth * dp);
			paint.setColor(line.color);
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.FILL);
			for (PointValue p : line.values) {
				float x = px(p.getX()), y = py(p.getY());
				canvas.drawCircle(x, y, line.pointRadius * dp, paint);
				if ((line.hasLabels && !line.hasLabelsOnlyForSelected) || (line.hasLabelsOnlyForSelected && p == selected))
					drawLabel(canvas, p.getLabel(), x, y - line.pointRadius * dp - pad / 2, line.color, textH);
			}
		}
		canvas.restore();
	}

	private void drawLabel(Canvas canvas, String label, float x, float bottom, int color, float textH) {
		float w = paint.measureText(label) + 8 * dp;
		float l = Math.max(area.left, Math.min(getWidth() - w, x - w / 2));
		float top = Math.max(0, bottom - textH - 4 * dp);
		paint.setColor(color);
		canvas.drawRect(l, top, l + w, top + textH + 4 * dp, paint);
		int light = ((color >> 16 & 0xFF) * 299 + (color >> 8 & 0xFF) * 587 + (color & 0xFF) * 114) / 1000;
		paint.setColor(light > 150 ? 0xFF000000 : 0xFFFFFFFF);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(label, l + w / 2, top + 2 * dp - paint.getFontMetrics().ascent, paint);
	}
}
