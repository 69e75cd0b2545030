package com.brinotra.ariranglist.android.util;

import android.hardware.Camera;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.List;

public class GraphicsUtil {
	/**
	 * This is the largest allowed gap between aspect ratios. For example, 16:9 (1.78) and 5:3
	 * (1.67) differ by 0.11 and still match.
	 */
	private final static double epsilon = 0.17;

	public static FloatBuffer makeFloatBuffer(float[] arr) {

		// Four bytes per float. The native order is set before the view is taken, because
		// asFloatBuffer keeps the order the buffer has at that moment.
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(arr);
		((Buffer) fb).position(0);
		return fb;

	}

	public static ShortBuffer makeShortBuffer(short[] arr) {

		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 2);
		bb.order(ByteOrder.nativeOrder());
		ShortBuffer ib = bb.asShortBuffer();
		ib.put(arr);
		((Buffer) ib).position(0);
		return ib;

	}

	public static ByteBuffer makeByteBuffer(byte[] arr) {

		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length);
		bb.order(ByteOrder.nativeOrder());
		bb.put(arr);
		((Buffer) bb).position(0);
		return bb;

	}

	public static ByteBuffer makeByteBuffer(int arrl) {

		ByteBuffer bb = ByteBuffer.allocateDirect(arrl);
		((Buffer) bb).position(0);
		return bb;

	}

	// Get Preferred Size(width x height) from List<Size> camera supported
	public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		// If h is 0 the ratio is Infinity or NaN, so nothing matches and the fallback runs. An
		// empty list returns null.
		double targetRatio = (double) w / h;

		Camera.Size optimalSize = null;

		// Try to find the smallest size matching the aspect ratio
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(targetRatio - ratio) < epsilon
					&& (optimalSize == null || optimalSize.height > size.height && optimalSize.width > size.width)) {
				optimalSize = size;
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			for (Camera.Size size : sizes) {
				if (optimalSize == null || (optimalSize.height > size.height && optimalSize.width > size.width)) {
					optimalSize = size;
				}
			}
		}
		return optimalSize;
	}

	// Check if a Size value is in List<Size> camera supported
	public static boolean containsSize(List<Camera.Size> sizes, Camera.Size size) {
		for (Camera.Size s : sizes) {
			if (s.width == size.width && s.height == size.height) {
				return true;
			}
		}
		return false;
	}

	// Get the smallest size from List<Size> camera supported
	public static Camera.Size getSmallestSize(List<Camera.Size> pl) {
		Camera.Size t = null;
		for (Camera.Size p : pl) {
			if (t == null || t.height > p.height && t.width > p.width)
				t = p;
		}

		return t;
	}

}
