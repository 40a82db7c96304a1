package com.zaltevik.manualdistance;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera for the tests that capture: Robolectric's camera hands empty pictures, this
 * one hands a JPEG of the picture size, as a device does.
 */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {
	static byte[] lastPicture;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(90, 140, 60));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		lastPicture = out.toByteArray();
		jpeg.onPictureTaken(lastPicture, null);
	}
}
