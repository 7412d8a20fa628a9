/*
 * Bitmap helpers for scaling, cropping to rounded or circular shapes, greying out button icons,
 * reading photo orientation from EXIF data or the MediaStore, decoding photos at a bounded size
 * and saving them as JPEG. Several methods take their Context from the MainActivity singleton, so
 * that activity must exist when they run. saveBitmap uses the application component's context
 * instead.
 */
package com.pellevik.android.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageButton;

import com.pellevik.android.MainActivity;
import com.pellevik.android.MainApplication;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil
{
    /**
     * Scales to cover the target while keeping the aspect ratio, centred, so any overflow is
     * cropped. Example: 200x100 into 100x100 gives scaleX 0.5 and scaleY 1; scale 1 is kept, so
     * the height fills and 50 px are cut from each side.
     */
    public static Bitmap resample(Bitmap bitmap, int dstWidth, int dstHeight)
    {
        Bitmap resized = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);

        float scaleX = dstWidth / (float) bitmap.getWidth();
        float scaleY = dstHeight / (float) bitmap.getHeight();
        float pivotPointX = dstWidth / 2.0f;
        float pivotPointY = dstHeight / 2.0f;

        float scale = scaleX > scaleY ? scaleX : scaleY;

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale, pivotPointX, pivotPointY);

        Canvas canvas = new Canvas(resized);
        canvas.setMatrix(matrix);
        // The bitmap is placed centred on the pivot in unscaled coordinates, and the matrix scales
        // about that same pivot so it stays centred.
        canvas.drawBitmap(bitmap, pivotPointX - bitmap.getWidth() / 2, pivotPointY
                - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return resized;
    }

    /**
     * Crops the centred square of the bitmap, sized by its shorter side, and rounds its corners
     * with radius roundPx. Example: 300x200 gives a 200x200 output copied from source x 50 to 250.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, float roundPx)
    {
        Bitmap output;
        Rect srcRect;
        if (bitmap.getWidth() > bitmap.getHeight())
        {
            output = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            int left = bitmap.getWidth() / 2 - bitmap.getHeight() / 2;
            srcRect = new Rect(left, 0,
                    left + output.getWidth(), output.getHeight());
        }
        else
        {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(),
                    Bitmap.Config.ARGB_8888);
            int top = bitmap.getHeight() / 2 - bitmap.getWidth() / 2;
            srcRect = new Rect(0, top,
                    output.getWidth(), top + output.getHeight());
        }

        Rect dstRect = new Rect(0, 0, output.getWidth(), output.getHeight());
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);
        // The white rounded rectangle acts as a mask. SRC_IN then keeps bitmap pixels only where
        // the mask was drawn, leaving the corners transparent.
        canvas.drawRoundRect(new RectF(dstRect), roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

        return output;
    }

    /**
     * Uses the same centred-square crop as getRoundedBitmap, masked by the inscribed circle
     * instead of a rounded rectangle.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap)
    {
        Bitmap output;
        Rect srcRect;
        if (bitmap.getWidth() > bitmap.getHeight())
        {
            output = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            int left = bitmap.getWidth() / 2 - bitmap.getHeight() / 2;
            srcRect = new Rect(left, 0,
                    left + output.getWidth(), output.getHeight());
        }
        else
        {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(),
                    Bitmap.Config.ARGB_8888);
            int top = bitmap.getHeight() / 2 - bitmap.getWidth() / 2;
            srcRect = new Rect(0, top,
                    output.getWidth(), top + output.getHeight());
        }

        Rect dstRect = new Rect(0, 0, output.getWidth(), output.getHeight());
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        // The division is done in integers, so a width of 101 gives a radius and centre of 50.0.
        final float roundPx = output.getWidth() / 2;

        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

        return output;
    }

    public static void setImageButtonEnabled(ImageButton btn, boolean enabled, int resourceId)
    {
        btn.setEnabled(enabled);
        // The drawable is reloaded from resources on each call rather than reusing the button's
        // current one.
        Drawable newDrawable = MainActivity.getInstance().getResources().getDrawable(resourceId);
        if (!enabled)
        {
            newDrawable = convertDrawableToGrayScale(newDrawable);
        }
        btn.setImageDrawable(newDrawable);
    }

    public static Drawable convertDrawableToGrayScale(Drawable drawable)
    {
        if (drawable == null)
        {
            return null;
        }
        // mutate gives this drawable its own state, so the gray filter does not tint other
        // drawables loaded from the same resource.
        Drawable res = drawable.mutate();
        // SRC_IN with gray replaces the colour of every visible pixel while keeping its alpha,
        // giving a flat grey silhouette.
        res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return res;
    }

    /**
     * Returns 90, 180 or 270 for those rotation tags, 0 for any other tag value, and -1 when the
     * file cannot be read or has no orientation tag.
     */
    public static int getExifOrientation(String filepath)
    {
        int degree = -1;
        ExifInterface exif = null;
        try
        {
            exif = new ExifInterface(filepath);
        }
        catch (IOException e)
        {
            DebugUtil.logError(e);
        }

        if (exif != null)
        {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1)
            {
                // We only recognize a subset of orientation tag values.
                switch (orientation)
                {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;

                    default:
                        degree = 0;
                        break;
                }
            }
        }

        return degree;
    }


    public static String mediaUriToFilePath(Uri contentUri)
    {
        DebugUtil.log("photo uri : " + contentUri.toString());
        Context context = MainActivity.getInstance();
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);

        if (cursor != null && cursor.getCount() == 1)
        {
            cursor.moveToFirst();
            String path = cursor.getString(0);
            // The cursor is closed on both branches before returning.
            cursor.close();
            return path;
        }
        else
        {
            if (cursor != null)
                cursor.close();
            return contentUri.getEncodedPath();
        }
    }

    /**
     * Decodes the photo, downsampled when either side exceeds requestedSize. The pixels are
     * returned as stored, and no rotation is applied here.
     */
    public static Bitmap getCorrectlyOrientedImage(Uri photoUri, int requestedSize) throws IOException
    {
        Bitmap src = null;
        Context context = MainActivity.getInstance();

        if (photoUri != null)
        {
            // First decode with inJustDecodeBounds=true to check dimensions
            InputStream input = context.getContentResolver().openInputStream(photoUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The first pass reads only the dimensions. The stream is then reopened because that
            // decode consumed it.
            BitmapFactory.decodeStream(input, null, options);
            input.close();
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            input = context.getContentResolver().openInputStream(photoUri);
            if (originalWidth > requestedSize || originalHeight > requestedSize)
            {
                float scaleX = 1, scaleY = 1;

                scaleX = originalWidth / (float) requestedSize;
                scaleY = originalHeight / (float) requestedSize;

                // Decode bitmap with inSampleSize set
                options = new BitmapFactory.Options();
                // The sample size is the larger ratio, truncated. Example: 4000x3000 with
                // requestedSize 1000 gives ratios 4 and 3, so inSampleSize 4 and about 1000x750. A
                // ratio of 1.5 truncates to 1, so the result can stay larger than requestedSize;
                // the decoder also rounds values down to a power of two.
                int finalSampleSize = (int) Math.max(scaleX, scaleY);
                options.inSampleSize = finalSampleSize;
                src = BitmapFactory.decodeStream(input, null, options);
            }
            else
            {
                // Decode bitmap with no resize set
                src = BitmapFactory.decodeStream(input);
            }
            input.close();
        }
        else
        {
            ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(photoUri, "r");
            FileDescriptor fd = fileDescriptor.getFileDescriptor();
            src = BitmapFactory.decodeFileDescriptor(fd);
        }

        return src;
    }

    /**
     * Reads a file's orientation from its matching MediaStore row. It looks at images added no
     * earlier than one second before the file's last-modified time, newest first, and returns the
     * orientation of the first row with the same byte size. It returns -1 when no row matches,
     * when the file time is 0, or when the query returns null.
     */
    public static int findBetterRotation(String imageFilePath)
    {
        File file = new File(imageFilePath);
        long file_LastModified = file.lastModified();
        long fileLen = file.length();  //in bytes.

        final String[] columns = {MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.SIZE};
        final String orderBy = MediaStore.Images.Media.DATE_ADDED + " desc";

        final String selection = MediaStore.Images.Media.DATE_ADDED + ">=?";
        // DATE_ADDED is in seconds and lastModified in milliseconds, hence the /1000; the -1 gives
        // one second of slack. Example: 12345678 ms gives the threshold 12344.
        final String[] selectionArgs = {String.valueOf(file_LastModified / 1000 - 1)};
        Cursor cursor = MainActivity.getInstance().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs, orderBy);
        if (cursor == null)
            return -1;
        try
        {
            if (file_LastModified == 0 || cursor.getCount() == 0)
                return -1;

            while (cursor.moveToNext())
            {
                long size = cursor.getLong(1);
                if (size == fileLen)
                    return cursor.getInt(0);
            }

            return -1;
        }
        finally
        {
            // Closes the cursor on every return path, including the early -1.
            cursor.close();
        }
    }

    /**
     * Saves a bitmap as JPEG to the given uri.
     *
     * @param bitmap the bitmap.
     * @param uri    the target uri.
     */
    public static void saveBitmap(Bitmap bitmap, Uri uri)
    {
        Context context = MainApplication.getAppComponent().context();
        OutputStream outputStream = null;
        try
        {
            outputStream = context.getContentResolver().openOutputStream(uri);
            // JPEG quality is 90 out of 100. Errors are logged, not thrown, so the caller gets no
            // signal that the save failed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        }
        catch (Exception e) {
            DebugUtil.logError(e);
        } finally {
            try {
                // The stream is closed in finally, even when opening or compressing throws.
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                DebugUtil.logError(e);
            }
        }
    }
}
