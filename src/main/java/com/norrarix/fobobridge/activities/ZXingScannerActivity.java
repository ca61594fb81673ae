/*
 * Runs a full-screen ZBar barcode scanner and hands the decoded text to SettingActivity as a new
 * airpair entry. The camera is started in onResume, after this activity is registered as the
 * result handler, and stopped in onPause. A custom view finder set to a square shape replaces the
 * library's default frame.
 */
package com.norrarix.fobobridge.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 *
 * This activity scans an airpair's qrcode with the ZBar scanner view
 * and opens its settings.
 */
public class ZXingScannerActivity extends BaseActivity implements ZBarScannerView.ResultHandler {

    private ZBarScannerView scannerView;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Subclassing the scanner view lets it build the custom view finder defined below.
        scannerView = new ZBarScannerView(this) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new ZXingViewFinderView(context);
            }
        };

        // set scanner view
        setContentView(scannerView);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The handler is set before startCamera so a decoded result has somewhere to go.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releases the camera while the activity is not in front.
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Log.e("Result", rawResult.getContents());

        // The scanned text becomes the airpair extra, while isNew true and type max are the same
        // for every scan.
        Bundle bundle = new Bundle(1);
        bundle.putString("airpair", rawResult.getContents());
        bundle.putBoolean("isNew", true);
        bundle.putString("type", "max");
        // This activity finishes before settings open, so going back from settings does not return
        // to the scanner.
        finish();
        openActivityWithExtras(SettingActivity.class, bundle);
    }

    // scanner view finder customization
    private class ZXingViewFinderView extends ViewFinderView {
        public final Paint paint = new Paint();
        int viewWidth = 0;
        int viewHeight = 0;

        public ZXingViewFinderView(Context context) {
            super(context);

            configureViewFinder();
        }

        private void configureViewFinder() {
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);

            // make square qr view
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            viewWidth = size.x;
            viewHeight = size.y;

            setSquareViewFinder(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // drawOverlay draws nothing, so the finder looks just as the base class draws it.
            drawOverlay(canvas);
        }

        private void drawOverlay(Canvas canvas) {
            // No need drawing for now.
        }
    }
}
