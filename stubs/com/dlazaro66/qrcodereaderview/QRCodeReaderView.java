/*
 * Stand-in for the QR reader view's 1.x API that the app calls (the only version served, 2.0.2, lacks it).
 * It decodes the camera's preview frames (NV21) with zxing and tells its listener what it found.
 */
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class QRCodeReaderView extends SurfaceView implements Camera.PreviewCallback {

	public interface OnQRCodeReadListener {
		void onQRCodeRead(String text, PointF[] points);

		void cameraNotFound();

		void QRCodeNotFoundOnCamImage();
	}

	OnQRCodeReadListener listener;
	CameraManager cameraManager = new CameraManager();

	public QRCodeReaderView(Context context) {
		super(context);
	}

	public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
		this.listener = listener;
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			ResultPoint[] resultPoints = result.getResultPoints();
			PointF[] points = new PointF[resultPoints.length];
			for (int i = 0; i < points.length; i++) {
				points[i] = new PointF(resultPoints[i].getX(), resultPoints[i].getY());
			}
			listener.onQRCodeRead(result.getText(), points);
		} catch (ReaderException e) {
			listener.QRCodeNotFoundOnCamImage();
		}
	}

	public class CameraManager {

		Camera camera;

		public void startPreview() {
			try {
				camera = Camera.open();
				camera.setPreviewDisplay(getHolder());
			} catch (Exception e) {
				listener.cameraNotFound();
				return;
			}
			camera.setPreviewCallback(QRCodeReaderView.this);
			camera.startPreview();
		}

		public void stopPreview() {
			if (camera != null) {
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		}
	}
}
