/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps, which needs Google Play
 * services and cannot show a map here). It keeps the markers it is given and draws them on a
 * plain world grid (longitude left to right, latitude top to bottom), each as a dot with its title.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {

    private final List<MarkerOptions> markers = new ArrayList<>();
    private final MarkerView view;

    GoogleMap(Context context) {
        view = new MarkerView(context);
    }

    View getView() {
        return view;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }

    /**
     * The markers added so far, in order (stand-in only: lets a test read what the map shows).
     */
    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    private class MarkerView extends View {
        private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float dotRadius;

        MarkerView(Context context) {
            super(context);
            setBackgroundColor(Color.parseColor("#E3EFD9"));
            grid.setColor(Color.parseColor("#A5BF94"));
            dot.setColor(Color.parseColor("#D32F2F"));
            text.setColor(Color.parseColor("#212121"));
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
            dotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // A line every 30 degrees.
            for (int i = 1; i < 12; i++) {
                canvas.drawLine(width * i / 12, 0, width * i / 12, height, grid);
            }
            for (int i = 1; i < 6; i++) {
                canvas.drawLine(0, height * i / 6, width, height * i / 6, grid);
            }
            for (MarkerOptions marker : markers) {
                if (marker.getPosition() == null) {
                    continue;
                }
                float x = (float) ((marker.getPosition().longitude + 180) / 360 * width);
                float y = (float) ((90 - marker.getPosition().latitude) / 180 * height);
                canvas.drawCircle(x, y, dotRadius, dot);
                if (marker.getTitle() != null) {
                    drawLabel(canvas, marker.getTitle(), x, y - dotRadius * 1.6f);
                }
                drawLabel(canvas, String.format(Locale.US, "%.5f, %.5f",
                        marker.getPosition().latitude, marker.getPosition().longitude),
                        x, y + dotRadius + text.getTextSize() * 1.2f);
            }
        }

        /**
         * Centred on x, but kept inside the view.
         */
        private void drawLabel(Canvas canvas, String label, float x, float y) {
            float half = text.measureText(label) / 2;
            x = Math.max(half, Math.min(getWidth() - half, x));
            y = Math.max(text.getTextSize(), Math.min(getHeight(), y));
            canvas.drawText(label, x, y, text);
        }
    }
}
