package com.veldenia.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.veldenia.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MyImageHelper {

    private static  Bitmap returnImage;
    static private Map<String, SoftReference<Bitmap>> mBitmapMemoryCache = new HashMap<String, SoftReference<Bitmap>>();

    
        /**
     * Adds an bitmap to the memory cache.
     * 
     * @param key
     *            The unique image url from imagesList.
     * @param bitmap
     *            The image to add.
     */
    static private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing live entry is kept; a cleared soft reference counts as missing and is
        // overwritten.
        if (getBitmapFromMemoryCache(key) == null) {
            mBitmapMemoryCache.put(key, new SoftReference<Bitmap>(bitmap));
        }
    }

    /**
     * @param key
     *            The unique image url from imagesList.
     * @return The image was found in the cache, <code>null</code> otherwise.
     */
    static public Bitmap getBitmapFromMemoryCache(String key) {
        Bitmap memValue = null;

        // Null and empty keys always miss, so they are never looked up in the map.
        if (key != null && key.compareTo("") != 0) {
            if (mBitmapMemoryCache.containsKey(key)) {
                if (mBitmapMemoryCache.get(key) != null) {
                    memValue = mBitmapMemoryCache.get(key).get();
                }
            }
        }

        return memValue;
    }
    
    public void removeBitmapFromMemoryCache(String key){
    	mBitmapMemoryCache.remove(key);
    }
    
    private void clearBitmapMemoryCache() {
        mBitmapMemoryCache.clear();
    }

	public static float rotationForImage(Context context, Uri uri) {

		// Assumes the URI has a scheme; a null scheme throws here, and other schemes return 0.
		if (uri.getScheme().equals("content")) {
			String[] projection = { Images.ImageColumns.ORIENTATION };
			Cursor c = context.getContentResolver().query(uri, projection,
					null, null, null);
			try {
				if (c.moveToFirst()) {
					return c.getInt(0);
				}
			} finally {
				c.close();
			}
		} else if (uri.getScheme().equals("file")) {
			try {
				ExifInterface exif = new ExifInterface(uri.getPath());
				int rotation = (int) exifOrientationToDegrees(exif
						.getAttributeInt(
								ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL));
				return rotation;
			} catch (IOException e) {
				Log.e("Orientation", "Error checking exif", e);
			}
		}
		return 0f;
	}

	/**
	 * Only the three pure rotations are mapped; mirrored or unknown orientations give 0.
	 */
	private static float exifOrientationToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	public static Bitmap getMergedBitmap(Context context, Bitmap bitmap,
			float rotation) {
		Bitmap output = null;
		try {
			Drawable bigCircle = context.getResources().getDrawable(
					R.drawable.iconempty);
			Bitmap backGroundBorder = Bitmap.createScaledBitmap(
					((BitmapDrawable) bigCircle).getBitmap(), 58, 58, true);

			// Set the images that you want to overlay the bitmap

			Matrix rotate = new Matrix();
			rotate.postRotate(rotation);

			Bitmap rotated;
			// Images smaller than the frame either way are rotated whole; larger ones take only a
			// 54x54 crop from offset 2,2, which fits the 58x58 frame with a 2-pixel border.
			if (bitmap.getWidth() < 58 || bitmap.getHeight() < 58)
				rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), rotate, true);
			else
				rotated = Bitmap.createBitmap(bitmap, 2, 2, 54, 54, rotate, true);

			output = Bitmap.createBitmap(backGroundBorder.getWidth(),
					backGroundBorder.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();
			paint.setAntiAlias(true);

			// Draw the background bitmap
			canvas.drawBitmap(backGroundBorder, 0, 0, paint);

			// Draw bitmap over the background bitmap
			canvas.drawBitmap(getRoundedCornerBitmap(rotated), 2, 2, paint);
		} catch (Error e) {
			e.printStackTrace();
		}

		return output;
	}

	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = null;
		try {

			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			final RectF rectF = new RectF(rect);
			final float roundPx = 5;

			paint.setAntiAlias(true);
			// Fully transparent fill, then the rounded rectangle as a mask; SRC_IN keeps source
			// pixels only where the mask was drawn.
			canvas.drawARGB(0, 0, 0, 0);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		} catch (Error e) {
			e.printStackTrace();
		}

		return output;
	}

	public static Bitmap scaleCenterCrop(Bitmap source, int newHeight,
			int newWidth) {
		Bitmap dest = null;
		try {
			int sourceWidth = source.getWidth();
			int sourceHeight = source.getHeight();

			// Images under 60x60 are returned unscaled, so callers may get a bitmap smaller than
			// requested.
			if (sourceWidth < 60 && sourceHeight < 60) {
				return source;
			}
			// Compute the scaling factors to fit the new height and width,
			// respectively.
			// To cover the final image, the final scaling will be the bigger
			// of these two.
			float xScale = (float) newWidth / sourceWidth;
			float yScale = (float) newHeight / sourceHeight;
			// The larger factor covers the whole target, e.g. 200x100 into 58x58: scales 0.29 and
			// 0.58 give 116x58, left -29, so the sides are cropped.
			float scale = Math.max(xScale, yScale);

			// Now get the size of the source bitmap when scaled
			float scaledWidth = scale * sourceWidth;
			float scaledHeight = scale * sourceHeight;

			// Let's find out the upper left coordinates if the scaled bitmap
			// should be centered in the new size give by the parameters
			float left = (newWidth - scaledWidth) / 2;
			float top = (newHeight - scaledHeight) / 2;

			// The target rectangle for the new, scaled version of the source
			// bitmap will now
			// be
			RectF targetRect = new RectF(left, top, left + scaledWidth, top
					+ scaledHeight);

			// Finally, we create a new bitmap of the specified size and draw
			// our new,
			// scaled bitmap onto it.
			dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
			Canvas canvas = new Canvas(dest);
			canvas.drawBitmap(source, null, targetRect, null);
		} catch (Error e) {
			e.printStackTrace();
		}
		return dest;
	}

	public static Bitmap getAndCacheHttpBitmap(String photopath) {
		final String newPhotopath;
		final Bitmap	result;
		if (photopath != null && photopath.startsWith("file://")) {
			newPhotopath = photopath.replace("file://", "");
		}else{
			newPhotopath = photopath;
		}
		
		// Shared static state; concurrent calls can overwrite each other's result.
		returnImage = null;

		if (newPhotopath != null
				&& (newPhotopath.startsWith("http://") || newPhotopath
						.startsWith("https://"))) {
			try {
				URL myFileUrl = new URL(newPhotopath);
				InputStream in = myFileUrl.openStream();
				try {
					returnImage = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
			if(returnImage != null){
				addBitmapToMemoryCache(newPhotopath, returnImage);
			}
			result = returnImage;
		} else 
			result = null;
		return result;
	}

	public static Bitmap getAndCacheCustomBitmap(String photopath) {
		Bitmap image = null;

		if (photopath != null && photopath.startsWith("file://")) {
			photopath = photopath.replace("file://", "");
		} 

		if (photopath != null && photopath.compareTo("") != 0) {
			returnImage = null;
			File path = new File(AppData.APP_PHOTO_FOLDER);
			// photopath is resolved relative to the photo folder and cached as that relative name.
			File imageFile  = new File(AppData.APP_PHOTO_FOLDER, photopath);
			if (path.isDirectory() && imageFile.exists()) {
				image = BitmapFactory.decodeFile(AppData.APP_PHOTO_FOLDER+ photopath);
				if(image != null)
					returnImage = MyImageHelper.scaleCenterCrop(image, 58, 58);
			}
			
			if(returnImage != null){
				addBitmapToMemoryCache(photopath, returnImage);
			}
			
			image = returnImage;
		}
		return image;
	}

	public static Bitmap getAndCacheGalleryBitmap(String photopath) {
		Bitmap image = null;
		
		if (photopath != null && photopath.startsWith("file://")) {
			photopath = photopath.replace("file://", "");
		}
		if (photopath != null && photopath.compareTo("") != 0) {
			// Gallery paths are absolute and cached under the full path.
			returnImage = null;
			image = BitmapFactory.decodeFile(photopath);
			if (image != null) {
				returnImage = MyImageHelper.scaleCenterCrop(image, 58, 58);
				if(returnImage != null){
					addBitmapToMemoryCache(photopath, returnImage);
				}
				image = returnImage;
			}
		}
		return image;
	}

}
