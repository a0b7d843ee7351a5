/*
 * Stands in for the map engine's view, which is not rebuilt here. It only draws what the map
 * screen hands it: the watched task's line (latitude, longitude pairs, as GeoJSON.geometryToArray
 * gives them), its centre and the task markers, scaled to fit the view.
 */
package ru.draralor.automap.driver.mapswithme.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.draralor.automap.driver.osmdroid.GeoJSON.GeoPoint;

public class MapView extends View {

    private double[] line;
    private GeoPoint centre;
    private final List<GeoPoint> markers = new ArrayList<>();

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centrePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(6f);
        linePaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        centrePaint.setColor(Color.rgb(0xC6, 0x28, 0x28));
        markerPaint.setColor(Color.rgb(0xFF, 0x8F, 0x00));
    }

    /**
     * Null clears the watched task's drawing.
     */
    public void setTaskGeometry(double[] line, GeoPoint centre) {
        this.line = line;
        this.centre = centre;
        invalidate();
    }

    public void setMarkers(List<GeoPoint> points) {
        markers.clear();
        markers.addAll(points);
        invalidate();
    }

    public double[] getLine() {
        return line;
    }

    public GeoPoint getCentre() {
        return centre;
    }

    public List<GeoPoint> getMarkers() {
        return markers;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        List<double[]> all = new ArrayList<>();
        if (line != null) {
            for (int i = 0; i + 1 < line.length; i += 2) {
                all.add(new double[]{line[i], line[i + 1]});
            }
        }
        for (GeoPoint point : markers) {
            all.add(new double[]{point.getLatitude(), point.getLongitude()});
        }
        if (centre != null) {
            all.add(new double[]{centre.getLatitude(), centre.getLongitude()});
        }
        if (all.isEmpty() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        for (double[] p : all) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLon = Math.min(minLon, p[1]);
            maxLon = Math.max(maxLon, p[1]);
        }
        float pad = 24f;
        double spanLat = Math.max(maxLat - minLat, 1e-6);
        double spanLon = Math.max(maxLon - minLon, 1e-6);
        double scale = Math.min((getWidth() - 2 * pad) / spanLon, (getHeight() - 2 * pad) / spanLat);

        if (line != null && line.length >= 4) {
            Path path = new Path();
            for (int i = 0; i + 1 < line.length; i += 2) {
                float x = (float) (pad + (line[i + 1] - minLon) * scale);
                float y = (float) (getHeight() - pad - (line[i] - minLat) * scale);
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            canvas.drawPath(path, linePaint);
        }
        for (GeoPoint point : markers) {
            canvas.drawCircle((float) (pad + (point.getLongitude() - minLon) * scale),
                    (float) (getHeight() - pad - (point.getLatitude() - minLat) * scale), 12f, markerPaint);
        }
        if (centre != null) {
            canvas.drawCircle((float) (pad + (centre.getLongitude() - minLon) * scale),
                    (float) (getHeight() - pad - (centre.getLatitude() - minLat) * scale), 10f, centrePaint);
        }
    }
}
