/*
 * Draws a loaded machining path as lines on an X/Z grid, with the current tool position shown as a
 * marker on top. setData fills the segment list from JSON and fixes the visible window, or derives
 * the window from the points when no bounds are given. setCurrent only moves the marker, except
 * before any program is loaded, when it also centres a 20-unit window on the tool. onDraw turns
 * model coordinates into pixels from that shared window on every redraw, and both setters call
 * invalidate to request one.
 */
package ru.renvavan.console;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Лёгкая 2D-визуализация текущей программы: траектория в плоскости X/Z.
 *
 * Рабочие подачи, дуги и быстрые холостые ходы рисуются разными цветами.
 */
public class PathView extends View {
    /**
     * Visible window in model units, already padded. onDraw maps it onto the view minus a 14 px
     * margin.
     */
    private float xMin, xMax, zMin, zMax;
    private final List<Segment> segments = new ArrayList<>();
    /**
     * True only when at least one segment with one or more points was kept, which lets onDraw read
     * the first and last points without checks.
     */
    private boolean hasData = false;
    private float currentX, currentZ;
    private boolean hasCurrent = false;

    private final Paint paintGrid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintAxis = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintRapid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintFeed = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintArc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintDot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintCurrent = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * One polyline of [x, z] pairs. onDraw matches type against "rapid" and "arc", and any other
     * value, null included, is drawn as a feed move.
     */
    public static class Segment {
        public String type;
        public final List<float[]> points = new ArrayList<>();
    }

    public PathView(Context c) { super(c); init(); }
    public PathView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        setBackgroundColor(Color.WHITE);
        paintGrid.setColor(Color.parseColor("#E0E0E0"));
        paintGrid.setStrokeWidth(1f);
        paintAxis.setColor(Color.parseColor("#9E9E9E"));
        paintAxis.setStrokeWidth(1.5f);
        paintRapid.setColor(Color.parseColor("#D84315"));
        paintRapid.setStrokeWidth(3f);
        // 8 px dashes with 5 px gaps set rapid moves apart from the solid feed and arc lines.
        paintRapid.setPathEffect(new DashPathEffect(new float[]{8, 5}, 0));
        paintFeed.setColor(Color.parseColor("#1565C0"));
        paintFeed.setStrokeWidth(4f);
        paintArc.setColor(Color.parseColor("#2E7D32"));
        paintArc.setStrokeWidth(4f);
        paintText.setColor(Color.parseColor("#616161"));
        paintText.setTextSize(26f);
        paintDot.setColor(Color.parseColor("#C62828"));
        paintDot.setStyle(Paint.Style.FILL);
        paintCurrent.setColor(Color.parseColor("#FF6F00"));
        paintCurrent.setStyle(Paint.Style.FILL);
    }

    /**
     * Обновляет положение инструмента на схеме и перерисовывает вид.
     */
    public void setCurrent(double x, double z) {
        // Example: the tool at (50, -20) with no program gives a window of X 40..60 and Z
        // -30..-10. Once data is loaded the window stays fixed, so the marker may fall outside it
        // and gets clamped in onDraw.
        currentX = (float) x; currentZ = (float) z; hasCurrent = true;
        // Если программа ещё не загружена, текущая точка задаёт хотя бы базовый масштаб.
        if (!hasData) { xMin = currentX - 10; xMax = currentX + 10; zMin = currentZ - 10; zMax = currentZ + 10; }
        invalidate();
    }

    public void clearCurrent() { hasCurrent = false; invalidate(); }

    /**
     * Replaces all previous segments. Expects objects shaped like {"t": type, "pts": [[x, z],
     * ...]}. Entries that are not objects, points that are not arrays or have fewer than two
     * values, and segments left with no points are all skipped.
     */
    public void setData(JSONArray segs, JSONObject bounds) {
        segments.clear();
        hasData = false;

        if (segs != null) {
            for (int i = 0; i < segs.length(); i++) {
                JSONObject so = segs.optJSONObject(i);
                if (so == null) continue;
                Segment s = new Segment();
                s.type = so.optString("t", "feed");
                JSONArray pts = so.optJSONArray("pts");
                if (pts != null) {
                    for (int j = 0; j < pts.length(); j++) {
                        JSONArray p = pts.optJSONArray(j);
                        if (p == null || p.length() < 2) continue;
                        // Coordinates that are missing or not numeric become 0 through the
                        // optDouble default.
                        s.points.add(new float[]{(float) p.optDouble(0, 0), (float) p.optDouble(1, 0)});
                    }
                }
                if (!s.points.isEmpty()) { segments.add(s); hasData = true; }
            }
        }

        // The computed bounds start at 0, so a window derived from points always contains the
        // origin; for example, points with X from 20 to 80 give xMin 0. A bounds object that lacks
        // a key reads it as 0.
        xMin = xMax = zMin = zMax = 0;
        if (bounds != null) {
            xMin = (float) bounds.optDouble("xmin", 0); xMax = (float) bounds.optDouble("xmax", 0);
            zMin = (float) bounds.optDouble("zmin", 0); zMax = (float) bounds.optDouble("zmax", 0);
        } else {
            // Без явных границ они вычисляются по точкам сегментов.
            for (Segment s : segments) for (float[] p : s.points) {
                xMin = Math.min(xMin, p[0]); xMax = Math.max(xMax, p[0]);
                zMin = Math.min(zMin, p[1]); zMax = Math.max(zMax, p[1]);
            }
        }

        // 12% пустоты вокруг траектории.
        float dx = Math.max(1f, xMax - xMin);
        float dz = Math.max(1f, zMax - zMin);
        float padX = dx * 0.12f, padZ = dz * 0.12f;
        xMin -= padX; xMax += padX; zMin -= padZ; zMax += padZ;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        // Skips drawing while the view is not yet laid out or is too small to hold the margins.
        if (w < 10 || h < 10) return;
        float pad = 14;
        // The floor prevents division by zero. sx and sz are computed separately, so the aspect
        // ratio is not kept. Example: w = 1000 and X -12..112 give (1000 - 28) / 124 ≈ 7.84 px per
        // unit.
        float vw = Math.max(0.001f, xMax - xMin), vh = Math.max(0.001f, zMax - zMin);
        float sx = (w - pad * 2) / vw, sz = (h - pad * 2) / vh;

        // Five lines each way split the inner rectangle into quarters whatever the data is.
        for (int i = 0; i <= 4; i++) {
            float y = pad + (h - pad * 2) * i / 4f; canvas.drawLine(pad, y, w - pad, y, paintGrid);
            float x = pad + (w - pad * 2) * i / 4f; canvas.drawLine(x, pad, x, h - pad, paintGrid);
        }
        // An axis is drawn only when zero lies inside the window, and x0 is the pixel position of
        // X = 0.
        if (xMin <= 0 && xMax >= 0) {
            float x0 = pad + (0 - xMin) * sx; canvas.drawLine(x0, pad, x0, h - pad, paintAxis);
        }
        if (zMin <= 0 && zMax >= 0) {
            // Z is flipped so that zMax maps to the top margin and zMin to the bottom.
            float z0 = pad + (zMax - 0) * sz; canvas.drawLine(pad, z0, w - pad, z0, paintAxis);
        }

        if (hasData) {
            for (Segment s : segments) {
                Paint p = "rapid".equals(s.type) ? paintRapid : "arc".equals(s.type) ? paintArc : paintFeed;
                // Consecutive points are joined. A segment with a single point draws no line but
                // can still supply the start or end marker.
                for (int i = 1; i < s.points.size(); i++) {
                    float[] a = s.points.get(i - 1), b = s.points.get(i);
                    canvas.drawLine(pad + (a[0] - xMin) * sx, pad + (zMax - a[1]) * sz,
                            pad + (b[0] - xMin) * sx, pad + (zMax - b[1]) * sz, p);
                }
            }
            // A dot marks the first point of the first segment, and a dot in the arc colour marks
            // the last point of the last segment.
            float[] s0 = segments.get(0).points.get(0);
            canvas.drawCircle(pad + (s0[0] - xMin) * sx, pad + (zMax - s0[1]) * sz, 7, paintDot);
            Segment last = segments.get(segments.size() - 1);
            float[] e = last.points.get(last.points.size() - 1);
            canvas.drawCircle(pad + (e[0] - xMin) * sx, pad + (zMax - e[1]) * sz, 7, paintArc);
        } else {
            canvas.drawText("Траектории нет — проверьте программу", pad + 10, h / 2f, paintText);
        }

        if (hasCurrent) {
            // The marker is clamped to the inner rectangle, so a tool outside the window still
            // shows at the nearest edge.
            float cx = Math.max(pad, Math.min(w - pad, pad + (currentX - xMin) * sx));
            float cz = Math.max(pad, Math.min(h - pad, pad + (zMax - currentZ) * sz));
            canvas.drawLine(cx - 14, cz, cx + 14, cz, paintAxis);
            canvas.drawLine(cx, cz - 14, cx, cz + 14, paintAxis);
            canvas.drawCircle(cx, cz, 8, paintCurrent);
        }

        // paintText is shared, so from the second frame on the no-data message is also drawn at
        // this smaller size.
        paintText.setTextSize(22f);
        canvas.drawText("X →", w - pad - 60, h - pad - 6, paintText);
        canvas.drawText("Z ↓", pad + 4, pad + 24, paintText);
    }
}
