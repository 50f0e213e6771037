package com.pelvirex.mobile.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

/**
 * Base of the contact photo loaders: a subclass turns the data it is given into a bitmap no larger
 * than the image size (processBitmap runs off the UI thread).
 */
public abstract class ImageLoader {

    private final int mImageSize;
    private boolean mFadeInBitmap = true;

    public ImageLoader(Context context, int imageSize) {
        mImageSize = imageSize;
    }

    protected abstract Bitmap processBitmap(Object data);

    public int getImageSize() {
        return mImageSize;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /**
     * Decodes the image in the descriptor, sampled down by powers of two until it is no larger
     * than reqWidth x reqHeight (e.g. 2000x1000 for 600x600 decodes at 500x250).
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        int inSampleSize = 1;
        while (options.outWidth / inSampleSize > reqWidth || options.outHeight / inSampleSize > reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }
}
