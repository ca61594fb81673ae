// Stands in for me.dm7.barcodescanner.zbar.ZBarScannerView (barcodescanner zbar 1.9, whose ZBar decoder is native
// code): over the real core BarcodeScannerView, each preview frame's luminance plane is decoded as a QR code by
// zxing; a found code goes to the ResultHandler on the main thread and the preview stops, otherwise the next frame
// is asked for.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import me.dm7.barcodescanner.core.BarcodeScannerView;

public class ZBarScannerView extends BarcodeScannerView {
    private ResultHandler resultHandler;

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (resultHandler == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Preview frames are NV21: the first width * height bytes are the luminance plane. A QR code decodes in any
        // rotation, so the landscape frame is not turned for portrait screens.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
                size.width, size.height, false);
        final Result result = new Result();
        try {
            // Reads QR codes only, while the library's ZBar decoder also reads other barcode
            // formats.
            result.setContents(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        } catch (NotFoundException | ChecksumException | FormatException e) {
            camera.setOneShotPreviewCallback(this);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ResultHandler handler = resultHandler;
                resultHandler = null;
                stopCameraPreview();
                if (handler != null) {
                    handler.handleResult(result);
                }
            }
        });
    }
}
