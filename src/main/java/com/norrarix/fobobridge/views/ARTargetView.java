package com.norrarix.fobobridge.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

/**
 * Camera overlay of the AR finder: draws the target and its distance at the place where the
 * bearing from the user to the target falls against the phone's azimuth.
 */
public class ARTargetView extends View {

    // Degrees of heading shown across the view's width.
    private static final float FIELD_OF_VIEW = 80f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double userLatitude, userLongitude, targetLatitude, targetLongitude;
    private float azimuth;
    private String distanceLabel = "";

    public ARTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(48f);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setUserLocation(double latitude, double longitude) {
        userLatitude = latitude;
        userLongitude = longitude;
    }

    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
    }

    public void setTarget(double latitude, double longitude, String distanceLabel) {
        targetLatitude = latitude;
        targetLongitude = longitude;
        this.distanceLabel = distanceLabel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] result = new float[2];
        Location.distanceBetween(userLatitude, userLongitude, targetLatitude, targetLongitude, result);
        // result[1] is the initial bearing in degrees. The difference is folded into -180..180:
        // bearing 10 with azimuth 350 gives ((-340 % 360) + 540) % 360 - 180 = 20, i.e. 20 degrees
        // to the right.
        float angle = ((result[1] - azimuth) % 360 + 540) % 360 - 180;
        // Each degree is width/80 pixels: on an 800 px view, 20 degrees lands at 400 + 200 = 600.
        // Beyond ±40 degrees the target is drawn off screen.
        float x = getWidth() / 2f + angle * getWidth() / FIELD_OF_VIEW;
        float y = getHeight() / 2f;
        paint.setColor(Color.RED);
        canvas.drawCircle(x, y, 40f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(distanceLabel, x, y + 100f, paint);
    }
}
