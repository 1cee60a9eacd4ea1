/*
 * Keeps decoded bitmaps in two layers, an in-memory LruCache sized from the heap limit and a
 * DiskLruCache opened on a background thread, and also builds the bitmaps it caches: sampled and
 * rounded image files, letter avatars for contacts and groups, and cropped or scaled previews.
 * Callers take the single instance, then either call the synchronous getters or create one of the
 * AsyncTask inner classes, which decode off the main thread and hand the result to a weakly held
 * ImageView. Lookups try memory first, then disk, and only then decode the file, writing the
 * result back through addBitmapToCache. Disk reads wait on mDiskCacheLock until InitDiskCacheTask
 * has finished opening the cache. The remove methods rebuild the same keys to evict entries from
 * both layers.
 */
package com.cymevia.securecomm.ui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ImageCache {
    private final static String TAG = "ImageCache";
    private static final String DISK_CACHE_SUBDIR = "cache";
    private static final int IMAGE_WIDTH = 180;
    private static final int IMAGE_HEIGHT = 120;
    private static final int THUMB_SIZE = 120;
    private static final int VIDEO_HEIGHT = 202;
    private static final int VIDEO_WIDTH = 194;

    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5;

    /**
     * Upper bound in bytes passed to DiskLruCache.open: 50 * 1024 * 1024 = 52,428,800.
     */
    private static final long DISK_CACHE_SIZE = 50 * 1024 * 1024; // 50MB
    /**
     * The disk cache is opened with one value per entry, so that value's only stream is at index
     * 0.
     */
    private static final int DISK_CACHE_INDEX = 0;

    /**
     * Null until InitDiskCacheTask opens it, and still null if opening fails; every access in this
     * class holds mDiskCacheLock.
     */
    private DiskLruCache mDiskLruCache;
    /**
     * Keyed by cache-key strings; entry sizes are counted in kilobytes through sizeOf, the same
     * unit as the budget set in the constructor.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * Monitor that guards mDiskLruCache and mDiskCacheStarting and carries the wait/notifyAll
     * handshake between disk readers and InitDiskCacheTask.
     */
    private final Object mDiskCacheLock = new Object();
    /**
     * Stays true until InitDiskCacheTask finishes, whether the open succeeds or fails; disk
     * readers wait while it is true.
     */
    private boolean mDiskCacheStarting = true;
    /**
     * Checked by initCache before it starts the disk-cache open.
     */
    private boolean hasInit = false;
    private Context mContext;
    private static ImageCache instance = null;
    /**
     * Separate map for sticker bitmaps, keyed by file path and outside the LRU budget; nothing in
     * this class removes its entries.
     */
    private HashMap<String, Bitmap> stickerBmpList = null;

    private ImageCache()
    {
        mContext = SecureCommApplication.getContext();
        // maxMemory is in bytes, so memClass is the heap limit in kilobytes; a 256 MB limit gives
        // 262,144 KB and a 32,768 KB memory cache.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memClass / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Reports each bitmap in kilobytes to match the budget; a 180x120 ARGB_8888 bitmap
                // is 86,400 bytes and counts as 84.
                return bitmap.getByteCount() / 1024;
            }
        };

        // getDir supplies an app-private directory; the open runs on a background executor, so the
        // constructor returns before the disk cache is ready.
        final File diskCacheDir = mContext.getDir(DISK_CACHE_SUBDIR,Context.MODE_PRIVATE);
        initCache(diskCacheDir);
        stickerBmpList = new HashMap<>();
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /**
     * Returns a new ARGB_8888 bitmap the size of srcBitmap with its corners cut to a 6 dp radius,
     * e.g. 12 px at density 2. Because output has the source's exact size, x and y both come out
     * as 0, new_bitmap spans the whole source and dst covers the whole output.
     */
    public static Bitmap getRoundedCornerImage(Context context, Bitmap srcBitmap, int round_top, int round_bottom) {
        int w = srcBitmap.getWidth();
        int h = srcBitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // These offsets would centre a crop if output were smaller than the source; with equal
        // sizes both are 0 and the clamps below change nothing.
        int x = (srcBitmap.getWidth() - output.getWidth()) / 2;
        if (x < 0) {
            x = 0;
        }
        int y = (srcBitmap.getHeight() - output.getHeight()) / 2;
        if (y < 0) {
            y = 0;
        }
        Bitmap new_bitmap = Bitmap.createBitmap(srcBitmap, x, y, (x == 0) ? srcBitmap.getWidth() : w, (y == 0) ? srcBitmap.getHeight() : h);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, output.getWidth(), output.getHeight());
        RectF rectf = new RectF(rect);
        final float roundPx = 6 * context.getResources().getDisplayMetrics().density;

        int b_width = new_bitmap.getWidth();
        int b_height = new_bitmap.getHeight();
        Rect src = new Rect(0, 0, b_width, b_height);
        int left = (x == 0) ? (output.getWidth() - new_bitmap.getWidth()) / 2 : 0;
        int top = (y == 0) ? (output.getHeight() - new_bitmap.getHeight()) / 2 : 0;
        int right = (x == 0) ? left + new_bitmap.getWidth() : output.getWidth();
        int bottom = (y == 0) ? top + new_bitmap.getHeight() : output.getHeight();
        Rect dst = new Rect(left, top, right, bottom);
        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent so everything outside the rounded rectangle stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);

        // The grey fill only acts as a mask: with SRC_IN set next, the bitmap draw keeps pixels
        // only where this rectangle was painted, so the corners end up transparent.
        canvas.drawRoundRect(rectf, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(new_bitmap, src, dst, paint);
        return output;
    }

    /**
     * Centre-crops bmp to the target aspect ratio, then scales the crop to exactly maxWidth x
     * maxHeight. For a 1000x500 source and a 200x200 target the ratios are 0.2 and 0.4, so ratio
     * is 0.4, the crop is 500x500 at (250, 0), and it is scaled down to 200x200.
     */
    private Bitmap getScaledImage(Bitmap bmp, int maxWidth, int maxHeight) {

        int w = bmp.getWidth();
        int h = bmp.getHeight();

        // Takes the larger scale factor so the cropped region fits inside the source on both axes.
        float ratio = (((float) maxWidth / (float) w) > ((float) maxHeight / (float) h)) ? ((float) maxWidth / (float) w) : ((float) maxHeight / (float) h);
        int realWidth = Math.round((float) maxWidth / ratio);
        int realHeight = Math.round((float) maxHeight / ratio);

        int x = (w - realWidth) / 2;
        int y = (h - realHeight) / 2;
        Bitmap new_bitmap = Bitmap.createBitmap(bmp, x, y, realWidth, realHeight);
        return Bitmap.createScaledBitmap(new_bitmap, maxWidth, maxHeight, false);
    }

    /**
     * Decodes the cached image behind a file descriptor in two passes: a bounds-only pass that
     * fills outWidth and outHeight, then a real decode with the computed inSampleSize.
     */
    private Bitmap decodeSampledBitmapFromDescriptor(
        FileDescriptor fileDescriptor) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, Integer.MAX_VALUE, Integer.MAX_VALUE);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    /**
     * Doubles inSampleSize while half of each side is still above the request, then keeps doubling
     * while the pixel estimate exceeds twice the requested count. For 1600x1200 with a 100x100
     * request, the first loop stops at 8 (75 is not above 100), totalPixels starts at 240,000
     * against a cap of 20,000, and halving runs to 128 where it reaches 15,000.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            while ((heightRatio / inSampleSize) > reqHeight && (widthRatio / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory. So we should be more
            // aggressive with sample down the image (=larger inSampleSize).

            long totalPixels = width * height / inSampleSize;

            // Anything more than 2x the requested pixels we'll sample down
            // further
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Starts InitDiskCacheTask on the shared executor unless hasInit is set; the disk cache is not
     * yet open when this returns.
     */
    private void initCache(File cacheDir) {
        // Set up disk cache
        if (!hasInit) {
            new InitDiskCacheTask().executeOnExecutor(Executors.getInstance(), new File[]{cacheDir});
        }
    }

    /**
     * Each factory only wraps the view in a new task; the caller starts it and passes the string
     * parameters that task's doInBackground reads.
     */
    public BitmapWorkerOriginalTask newOriginalTask(ImageView imageView) {

        return new BitmapWorkerOriginalTask(imageView);
    }

    public BitmapWorkerTask newTask(Activity act, ImageView imageView) {
        return new BitmapWorkerTask(act, imageView);
    }

    public BitmapQuoteTask newQuoteTask(Activity act, ImageView imageView) {
        return new BitmapQuoteTask(act, imageView);
    }

    public BitmapPostCardTask newPostCardViewTask(ImageView imageView, ProgressBar pb) {
        return new BitmapPostCardTask(imageView, pb);
    }

    /**
     * Stores bmp under path in memory, then as PNG on disk when the disk cache is open. It does
     * not wait for the open: before InitDiskCacheTask finishes, or if it failed, only the memory
     * copy is kept. A null path or bitmap is ignored.
     */
    public void addBitmapToCache(String path, Bitmap bmp) {
        if (path != null && bmp != null) {
            addBitmapToMemoryCache(path, bmp);
            // Write out cache
            synchronized (mDiskCacheLock) {
                if (mDiskLruCache == null)
                    return;
                OutputStream out = null;
                try {
                    // An existing disk entry is left in place, so the first bitmap written for a
                    // key is the one kept on disk.
                    DiskLruCache.Snapshot snap = mDiskLruCache.get(path);
                    if (snap == null) {
                        // When edit returns null, nothing is written for this key.
                        final DiskLruCache.Editor editor = mDiskLruCache.edit(path);
                        if (editor != null) {
                            try {
                                out = editor.newOutputStream(DISK_CACHE_INDEX);
                                // PNG is lossless, so 100 only fills the quality argument; a false
                                // return becomes an IOException so the edit is aborted.
                                if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                                    throw new IOException("bitmap not written");
                                }
                            } catch (IOException e) {
                                // Releases the edit, so a later call can write this key again.
                                editor.abort();
                                throw e;
                            }
                            // Committing publishes the entry so later get calls can read it.
                            editor.commit();
                            out.close();
                        }
                    } else {
                        // The hit only confirms the entry exists; its stream is closed at once.
                        snap.getInputStream(DISK_CACHE_INDEX).close();
                    }
                } catch (final IOException e) {
                    // Disk failures are logged and not thrown; the memory copy added above
                    // remains.
                    Log.e(TAG, "addBitmapToCache - " + e);
                } catch (Exception e) {
                    Log.e(TAG, "addBitmapToCache - " + e);
                } finally {
                    // Closes the stream on paths that threw before the close above.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }
    }

    /**
     * Memory first, then disk; the disk step can block until the disk cache has been opened. A
     * disk hit is returned but not copied into memory.
     */
    public Bitmap getBitmapFromCache(String filePath) {

        Bitmap bmp = getBitmapFromMemCache(filePath);
        if (null == bmp) {
            bmp = getBitmapFromDiskCache(filePath);
        }
        return bmp;
    }

    private Bitmap getBitmapFromDiskCache(String filePath) {

        // Blocks the caller until InitDiskCacheTask has opened the disk cache and called
        // notifyAll. The flag is cleared whether or not the open succeeds. An interrupt is recorded and
        // the wait resumes.
        synchronized (mDiskCacheLock) {
            // Wait while disk cache is started from background thread
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // A failed open leaves mDiskLruCache null, so every key misses on disk and null is
            // returned.
            if (mDiskLruCache != null) {
                Bitmap bmp = null;
                InputStream in = null;
                try {
                    DiskLruCache.Snapshot snap = mDiskLruCache.get(filePath);
                    if (snap != null) {
                        in = snap.getInputStream(DISK_CACHE_INDEX);
                        if (in != null) {
                            // Treats the snapshot stream as a FileInputStream to get its
                            // descriptor; any other stream type raises a ClassCastException, which
                            // the general catch logs, and null is returned.
                            bmp = decodeSampledBitmapFromDescriptor(((FileInputStream) in).getFD());
                        }
                    }

                } catch (IOException e) {
                    Log.e(TAG, "getBitmapFromDiskCache - " + e);
                } catch (Exception e) {
                    Log.e(TAG, "getBitmapFromDiskCache - " + e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                    }
                }
                return bmp;
            }
        }
        return null;
    }

    /**
     * Keeps an existing memory entry, so a second bitmap for the same path is dropped rather than
     * swapped in.
     */
    private void addBitmapToMemoryCache(String path, Bitmap bmp) {

        if (getBitmapFromMemCache(path) == null) {
            mMemoryCache.put(path, bmp);
        }
    }

    /**
     * Memory-only lookup that never touches the disk cache, so it returns at once; null on a miss.
     */
    public Bitmap getBitmapFromMemCache(String filePath) {

        Bitmap bmp = mMemoryCache.get(filePath);

        return bmp;

    }

    /**
     * Returns the file at path sampled down to about sz dp and rounded, using the cache when it
     * can. Returns null when the file does not exist or the bounds pass throws.
     */
    public Bitmap getBitmap(String path, String sz) {
        // Key is the Base64 of the path, "_" and the size text; removeFromCache rebuilds this form
        // for its listed sizes, and BitmapWorkerOriginalTask uses the same form, so the two share
        // entries.
        final String cacheKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(path).getBytes()) + "_" + sz;
        Bitmap bmp = getBitmapFromCache(cacheKey);
        if (bmp == null) {
            File f = new File(path);
            if (!f.exists()) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try {
                // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
                BitmapFactory.decodeFile(path, options);
            } catch (Exception e) {
                return null;
            }

            int h = options.outWidth;
            int w = options.outHeight;

            // sz must be an integer string; parseInt throws NumberFormatException otherwise, and
            // nothing here catches it.
            final float scale = Integer.parseInt(sz);
            // Target side in pixels is the size in dp times density, e.g. "40" at density 2 gives
            // 80.
            int widthPix = (int) (scale * mContext.getResources().getDisplayMetrics().density);
            int heightPix = (int) (scale * mContext.getResources().getDisplayMetrics().density);

            if (h < w) {
                widthPix = (int) (scale * mContext.getResources().getDisplayMetrics().density);
                heightPix = (int) (scale * mContext.getResources().getDisplayMetrics().density);
            }

            // With outWidth 800, outHeight 600 and an 80 px target this is min(800 / 80, 600 / 80)
            // = min(10, 7) = 7. An image smaller than the target gives 0, which BitmapFactory
            // handles like 1.
            int inSampleSize = Math.min(h / widthPix, w / heightPix);
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            options.inPurgeable = true;

            try {
                bmp = BitmapFactory.decodeFile(path, options);
                // If decodeFile returned null, getRoundedCornerImage throws on it; the catch
                // prints the error and null is returned with nothing cached.
                bmp = getRoundedCornerImage(mContext, bmp, 0, 0);
                addBitmapToCache(cacheKey, bmp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bmp;
    }

    /**
     * Synchronized on the instance so concurrent callers share one map safely. Decodes at full
     * size and stores every result, including a null from a failed decode, so later calls for that
     * path return the stored value without decoding again.
     */
    public synchronized Bitmap getStickerBitmap(String path) {

        if (stickerBmpList.containsKey(path)) {
            return stickerBmpList.get(path);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        options.inPurgeable = true;
        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeFile(path, options);
            stickerBmpList.put(path, bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bmp;
    }

    /**
     * Builds a round-cornered letter avatar for a contact and caches it; an empty number gives
     * null and an empty name falls back to the number.
     */
    public Bitmap getPhoto(String number, String name) {
        if (number.length() == 0) {
            return null;
        }
        if (name.length() == 0) {
            name = number;
        }
        // Key is the Base64 of number, "_" and name plus "_thumb", so a different name for the
        // same number gets its own avatar.
        final String cacheKey = SecureKeyUtil.getInstance().encodeMessageToBase64((number + "_" + name).getBytes()) + "_thumb";
        Bitmap bmp = getBitmapFromCache(cacheKey);
        if (bmp == null) {

            bmp = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, android.graphics.Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Background colour comes from getAvatarBGColor applied to the value Tools.getTxtNum
            // derives from the number, so the same number always maps to the same colour.
            paint.setColor(getAvatarBGColor(Tools.getTxtNum(number)));
            canvas.drawRect(0, 0, THUMB_SIZE, THUMB_SIZE, paint);
            Paint textPaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

            textPaint.setColor(Color.WHITE);
            // Text size is a fixed 48 px on a 120 px square, not scaled by density.
            textPaint.setTextSize(Math.round(48));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);
            int x = canvas.getWidth() / 2;
            // Adding minus half of (descent + ascent) moves the baseline so the glyphs sit
            // centred; with ascent -44 and descent 12 the shift is 16 and y becomes 76.
            int y = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));
            // Draws only the first character of the name.
            canvas.drawText(name.substring(0, 1), x, y, textPaint);
            bmp = getRoundedCornerImage(mContext, bmp, 0, 0);
            addBitmapToCache(cacheKey, bmp);

        }
        return bmp;
    }

    /**
     * Builds a letter avatar for a group the same way as getPhoto; groupId 0 gives null and an
     * empty name falls back to the id in text.
     */
    public Bitmap getGroupPhoto(long groupId, String groupName) {
        if (groupId == 0) {
            return null;
        }
        if (groupName.length() == 0) {
            groupName = String.valueOf(groupId);
        }
        final String cacheKey = SecureKeyUtil.getInstance().encodeMessageToBase64((String.valueOf(groupId) + "_" + groupName).getBytes()) + "_thumb";
        Bitmap bmp = getBitmapFromCache(cacheKey);
        if (bmp == null) {
            bmp = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, android.graphics.Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Colour is chosen directly from groupId.
            paint.setColor(getAvatarBGColor(groupId));
            canvas.drawRect(0, 0, THUMB_SIZE, THUMB_SIZE, paint);

            Paint textPaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(Math.round(48));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);
            int x = canvas.getWidth() / 2;
            int y = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));
            // One character when the name has one, otherwise the first two.
            canvas.drawText(groupName.substring(0, groupName.length() <= 1 ? 1 : 2), x, y, textPaint);
            bmp = getRoundedCornerImage(mContext, bmp, 0, 0);
            addBitmapToCache(cacheKey, bmp);
        }
        return bmp;
    }

    /**
     * Picks one of seven colours from id % 7, e.g. id 10 gives remainder 3 and the fourth case. A
     * negative id gives a negative remainder that matches no case, so the colour set before the
     * switch is kept.
     */
    private int getAvatarBGColor(long id) {
        int color = Color.parseColor("#4286F5");
        switch ((int) (id % 7)) {
            case 0:
                color = Color.parseColor("#4286F5");
                break;
            case 1:
                color = Color.parseColor("#E95376");
                break;
            case 2:
                color = Color.parseColor("#FFC400");
                break;
            case 3:
                color = Color.parseColor("#31AC73");
                break;
            case 4:
                color = Color.parseColor("#AC7DC1");
                break;
            case 5:
                color = Color.parseColor("#0BAFEE");
                break;
            case 6:
                color = Color.parseColor("#5CCB15");
                break;
        }
        return color;
    }

    /**
     * Loads params[0] scaled to params[1] dp through the same key and sampling as getBitmap, then
     * sizes the target view to match.
     */
    public class BitmapWorkerOriginalTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;
        /**
         * Set from params[1] in doInBackground and read again in onPostExecute to size the view.
         */
        private int imgSize = 40;

        BitmapWorkerOriginalTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bmp = getBitmapFromCache(SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(params[0]).getBytes()) + "_" + params[1]);
            // A non-numeric params[1] throws here, after the cache lookup, and the exception
            // leaves doInBackground.
            imgSize = Integer.parseInt(params[1]);
            if (bmp == null) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try {
                    BitmapFactory.decodeFile(params[0], options);
                } catch (Exception e) {
                    return null;
                }

                int h = options.outWidth;
                int w = options.outHeight;

                int widthPix = (int) (imgSize * SecureCommApplication.getContext().getResources().getDisplayMetrics().density);
                int heightPix = (int) (imgSize * SecureCommApplication.getContext().getResources().getDisplayMetrics().density);

                if (h < w) {
                    widthPix = (int) (imgSize * SecureCommApplication.getContext().getResources().getDisplayMetrics().density);
                    heightPix = (int) (imgSize * SecureCommApplication.getContext().getResources().getDisplayMetrics().density);
                }

                // Same sampling rule as getBitmap: the smaller of the two side-to-target
                // quotients.
                int inSampleSize = Math.min(h / widthPix, w / heightPix);
                options.inJustDecodeBounds = false;
                options.inSampleSize = inSampleSize;
                options.inPurgeable = true;

                try {
                    bmp = BitmapFactory.decodeFile(params[0], options);
                    bmp = getRoundedCornerImage(SecureCommApplication.getContext(), bmp, 0, 0);
                    addBitmapToCache(SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(params[0]).getBytes()) + "_" + params[1], bmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {

                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    // Both sides use the same value, so either branch makes the view a square
                    // imgSize dp wide in pixels.
                    final int widthPix = (int) (imgSize * SecureCommApplication.getContext().getResources().getDisplayMetrics().density);
                    final int heightPix = (int) (imgSize * SecureCommApplication.getContext().getResources().getDisplayMetrics().density);

                    if (bitmap.getWidth() < bitmap.getHeight()) {
                        imageView.getLayoutParams().width = widthPix;
                        imageView.getLayoutParams().height = heightPix;
                    } else {
                        imageView.getLayoutParams().width = heightPix;
                        imageView.getLayoutParams().height = widthPix;
                    }
                    imageView.setImageBitmap(bitmap);
                    imageView.requestLayout();
                }
            }
        }
    }

    /**
     * Loads params[0] scaled to params[1] x params[2] pixels, with optional params[3] and
     * params[4] choosing which corners to round, and shows it fit-centred.
     */
    public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;
        /**
         * A size of 0 means it is derived from the image's aspect ratio; a round type of 1 rounds
         * that edge, anything else leaves it square.
         */
        private int imageShowWidth = 0;
        private int imageShowHeight = 0;
        private int imageTopRoundType = 1;
        private int imageBottomRoundType = 1;

        BitmapWorkerTask(Activity act, ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Key is only the Base64 of the path, with no size, so one cached bitmap is reused for
            // every requested size; it is also the bare key removeFromCache deletes.
            final String cacheKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(params[0]).getBytes());
            // A bad or missing number is printed and skipped; fields keep the values parsed before
            // the one that failed.
            try {
                imageShowWidth = Integer.parseInt(params[1]);
                imageShowHeight = Integer.parseInt(params[2]);
                // The round types are read only when five or more parameters are given.
                if (params.length >= 5) {
                    imageTopRoundType = Integer.parseInt(params[3]);
                    imageBottomRoundType = Integer.parseInt(params[4]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Bitmap bmp = getBitmapFromCache(cacheKey);
            if (bmp == null) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try {
                    BitmapFactory.decodeFile(params[0], options);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                int w = options.outWidth;
                int h = options.outHeight;
                float ratio = (w * 1.0f) / (h * 1.0f);
                // If either size is missing or non-positive, both come from DataGenerator using
                // the image's aspect ratio; if the bounds pass found no size, the given values
                // stay.
                if (((imageShowWidth <= 0 || imageShowHeight <= 0) && (w > 0 && h > 0))) {
                    Point result = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 0.80689657f);
                    imageShowWidth = result.x;
                    imageShowHeight = result.y;
                }

                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                // inSampleSize is not set here, so the image decodes at full resolution before
                // scaling.
                Bitmap bitmap = BitmapFactory.decodeFile(params[0], options);
                if (bitmap == null) {
                    return null;
                }
                // Scales to the exact display size without keeping the source aspect ratio; the
                // cached copy has square corners.
                bmp = Bitmap.createScaledBitmap(bitmap, imageShowWidth, imageShowHeight, false);
                addBitmapToCache(cacheKey, bmp);

            }
            // Corners are rounded on each call with an 8 dp radius and that result is not stored,
            // so cache hits are rounded again.
            return Tools.getRoundedCornerBitmap(bmp, (int) (8 * SecureCommApplication.getContext().getResources().getDisplayMetrics().density), imageTopRoundType == 1, imageBottomRoundType == 1);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setImageBitmap(bitmap);
                    // When the view carries a mask ImageView under tag_img_mask, both views are
                    // resized to the bitmap so the mask stays aligned with the image.
                    if (imageView.getTag(R.id.tag_img_mask) != null && imageView.getTag(R.id.tag_img_mask) instanceof ImageView) {
                        imageView.getLayoutParams().width = bitmap.getWidth();
                        imageView.getLayoutParams().height = bitmap.getHeight();
                        imageView.requestLayout();

                        ImageView imgMask = (ImageView) imageView.getTag(R.id.tag_img_mask);
                        imgMask.getLayoutParams().width = imageView.getLayoutParams().width;
                        imgMask.getLayoutParams().height = imageView.getLayoutParams().height;
                        imgMask.requestLayout();
                    }
                }
            }
        }
    }

    /**
     * Like BitmapWorkerTask, but centre-crops the image to a square before scaling and shows it
     * with CENTER_CROP.
     */
    public class BitmapQuoteTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;
        private int imageShowWidth = 0;
        private int imageShowHeight = 0;
        private int imageTopRoundType = 1;
        private int imageBottomRoundType = 1;

        BitmapQuoteTask(Activity act, ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The "_Q" suffix keeps these square crops apart from BitmapWorkerTask entries for the
            // same file.
            final String cacheKey = SecureKeyUtil.getInstance().encodeStringToBase64(params[0] + "_Q");
            try {
                imageShowWidth = Integer.parseInt(params[1]);
                imageShowHeight = Integer.parseInt(params[2]);
                if (params.length >= 5) {
                    imageTopRoundType = Integer.parseInt(params[3]);
                    imageBottomRoundType = Integer.parseInt(params[4]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Bitmap bmp = getBitmapFromCache(cacheKey);
            if (bmp == null) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try {
                    BitmapFactory.decodeFile(params[0], options);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                int w = options.outWidth;
                int h = options.outHeight;
                float ratio = (w * 1.0f) / (h * 1.0f);
                if (((imageShowWidth <= 0 || imageShowHeight <= 0) && (w > 0 && h > 0))) {
                    Point result = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 0.80689657f);
                    imageShowWidth = result.x;
                    imageShowHeight = result.y;
                }

                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                Bitmap bitmap = BitmapFactory.decodeFile(params[0], options);
                if (bitmap == null) {
                    return null;
                }
                // Square side is the shorter edge, taken from the middle: an 800x600 image gives
                // maxValue 600 and a crop at (100, 0).
                int maxValue = w >= h ? h : w;
                bitmap = w >= h ? Bitmap.createBitmap(bitmap, (w / 2) - (maxValue / 2), 0, maxValue, maxValue) : Bitmap.createBitmap(bitmap, 0, (h / 2) - (maxValue / 2), maxValue, maxValue);
                bmp = bitmap.createScaledBitmap(bitmap, imageShowWidth, imageShowHeight, false);
                addBitmapToCache(cacheKey, bmp);

            }
            // The radius here is 8 raw pixels, not multiplied by density as in BitmapWorkerTask.
            bmp = Tools.getRoundedCornerBitmap(bmp, 8, imageTopRoundType == 1, imageBottomRoundType == 1);
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Loads params[0] rotated, centre-cropped and rounded for a card, then hides the progress bar.
     * Parameters are path, width, height, top and bottom round types, a key extension and a radius
     * in dp.
     */
    public class BitmapPostCardTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;
        private final WeakReference<ProgressBar> progressBarReference;
        /**
         * Path this task loaded, compared with the view's tag before the bitmap is shown.
         */
        private String originalPath;
        private int imageShowWidth = 0;
        private int imageShowHeight = 0;
        private int imageTopRoundType = 1;
        private int imageBottomRoundType = 1;
        private String extension = "";
        private int radius = 8;

        BitmapPostCardTask(ImageView imageView, ProgressBar pb) {
            imageViewReference = new WeakReference<>(imageView);
            progressBarReference = new WeakReference<>(pb);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Seven parameters are expected; parsing stops at the first failure, leaving later
            // fields at their defaults.
            try {
                imageShowWidth = Integer.parseInt(params[1]);
                imageShowHeight = Integer.parseInt(params[2]);
                imageTopRoundType = Integer.parseInt(params[3]);
                imageBottomRoundType = Integer.parseInt(params[4]);
                extension = String.valueOf(params[5]);
                radius = Integer.parseInt(String.valueOf(params[6]));

            } catch (Exception e) {
                e.printStackTrace();
            }
            originalPath = params[0];
            // Key is the Base64 of the path, "_" and the extension, so the same file can be cached
            // separately per extension.
            String cacheKey = SecureKeyUtil.getInstance().encodeStringToBase64(params[0] + "_" + extension);
            Bitmap bmp = getBitmapFromCache(cacheKey);
            if (bmp == null) {
                Log.i(TAG, "cacheKey:" + cacheKey + ",Bitmap is null");

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try {
                    BitmapFactory.decodeFile(params[0], options);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                int w = options.outWidth;
                int h = options.outHeight;
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                Bitmap bitmap = BitmapFactory.decodeFile(params[0], options);
                if (bitmap == null) {
                    return null;
                }
                // The decoded bitmap is passed with its path to PictureUtil.getRotatedBitmap
                // before cropping.
                bitmap = PictureUtil.getRotatedBitmap(bitmap, params[0]);
                // Crops to the display aspect ratio and scales, then rounds with radius dp
                // converted to pixels.
                bmp = getScaledImage(bitmap, imageShowWidth, imageShowHeight);
                bmp = Tools.getRoundedCornerBitmap(bmp, (int) (radius * SecureCommApplication.getContext().getResources().getDisplayMetrics().density), imageTopRoundType == 1, imageBottomRoundType == 1);
                // Unlike the other tasks, the cached copy already has rounded corners, so a cache
                // hit is returned as is.
                addBitmapToCache(cacheKey, bmp);

            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final ProgressBar pb = progressBarReference.get();
                if (imageView != null) {
                    String currentOriginalPath = null;
                    // If the view's tag holds a different path, the view now shows another item
                    // and this bitmap is not set; a missing or non-String tag lets it through.
                    if (imageView.getTag() instanceof String) {
                        currentOriginalPath = (String) imageView.getTag();
                    }
                    if (currentOriginalPath == null || currentOriginalPath.equalsIgnoreCase(originalPath)) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
                // The progress bar is hidden only when a bitmap arrived; on a null result it stays
                // as it was.
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Evicts the cached copies of the thumb paths built from uuid for no size and for the "o",
     * "l", "m" and "s" variants.
     */
    public void removeThumb(String uuid) {
        String THUMB_KEY = PictureUtil.getMyThumbPath(null, uuid);
        String OTHUMB_KEY = PictureUtil.getMyThumbPath("o", uuid);
        String LTHUMB_KEY = PictureUtil.getMyThumbPath("l", uuid);
        String MTHUMB_KEY = PictureUtil.getMyThumbPath("m", uuid);
        String STHUMB_KEY = PictureUtil.getMyThumbPath("s", uuid);

        removeFromCache(THUMB_KEY);
        removeFromCache(OTHUMB_KEY);
        removeFromCache(LTHUMB_KEY);
        removeFromCache(MTHUMB_KEY);
        removeFromCache(STHUMB_KEY);
    }

    public void removeContactThumb(String contactAccountName, String account) {
        // Same five variants as removeThumb, with null for the unsized path.
        for (String size : new String[]{null, "o", "l", "m", "s"}) {
            removeFromCache(PictureUtil.getThumbPath(contactAccountName, size, account));
        }
    }

    /**
     * Evicts the five temporary group thumb paths for uuid, including the unsized one.
     */
    public void removeTempGroupThumb(Context mContext, String uuid) {
        String THUMB_KEY = PictureUtil.getGroupTempThumbPath(mContext, null, uuid);
        String OTHUMB_KEY = PictureUtil.getGroupTempThumbPath(mContext, "o", uuid);
        String LTHUMB_KEY = PictureUtil.getGroupTempThumbPath(mContext, "l", uuid);
        String MTHUMB_KEY = PictureUtil.getGroupTempThumbPath(mContext, "m", uuid);
        String STHUMB_KEY = PictureUtil.getGroupTempThumbPath(mContext, "s", uuid);

        removeFromCache(THUMB_KEY);
        removeFromCache(OTHUMB_KEY);
        removeFromCache(LTHUMB_KEY);
        removeFromCache(MTHUMB_KEY);
        removeFromCache(STHUMB_KEY);
    }

    /**
     * Evicts four group thumb variants; the unsized path is not included.
     */
    public void removeGroupThumb(Context mContext, String groupId, String uuid) {
        String OTHUMB_KEY = PictureUtil.getGroupThumbPath(mContext, groupId, "o", uuid);
        String LTHUMB_KEY = PictureUtil.getGroupThumbPath(mContext, groupId, "l", uuid);
        String MTHUMB_KEY = PictureUtil.getGroupThumbPath(mContext, groupId, "m", uuid);
        String STHUMB_KEY = PictureUtil.getGroupThumbPath(mContext, groupId, "s", uuid);
        removeFromCache(OTHUMB_KEY);
        removeFromCache(LTHUMB_KEY);
        removeFromCache(MTHUMB_KEY);
        removeFromCache(STHUMB_KEY);
    }

    /**
     * Evicts only the "o" variant of the group background path.
     */
    public void removeGroupWallpaper(String groupId, String chatId, String uuid) {
        String THUMB_KEY = PictureUtil.getGroupBackgroundPath(groupId, chatId, "o", uuid);
        removeFromCache(THUMB_KEY);
    }

    /**
     * Removes every cache key that can be derived from path, in memory and on disk.
     */
    private void removeFromCache(String path) {
        final String cacheKey = SecureKeyUtil.getInstance().encodeMessageToBase64(path.getBytes());
        if (cacheKey == null) {
            return;
        }

        // Eleven size suffixes plus the bare key: the suffixed forms match getBitmap and
        // BitmapWorkerOriginalTask keys for those sizes, and the bare key matches
        // BitmapWorkerTask.
        mMemoryCache.remove(cacheKey + "_122");
        mMemoryCache.remove(cacheKey + "_120");
        mMemoryCache.remove(cacheKey + "_100");
        mMemoryCache.remove(cacheKey + "_80");
        mMemoryCache.remove(cacheKey + "_72");
        mMemoryCache.remove(cacheKey + "_59");
        mMemoryCache.remove(cacheKey + "_46");
        mMemoryCache.remove(cacheKey + "_38");
        mMemoryCache.remove(cacheKey + "_36");
        mMemoryCache.remove(cacheKey + "_30");
        mMemoryCache.remove(cacheKey + "_20");
        mMemoryCache.remove(cacheKey);

        // The same twelve keys on disk; each removal takes mDiskCacheLock on its own.
        removeBitmapFromDiskCache(cacheKey + "_122");
        removeBitmapFromDiskCache(cacheKey + "_120");
        removeBitmapFromDiskCache(cacheKey + "_100");
        removeBitmapFromDiskCache(cacheKey + "_80");
        removeBitmapFromDiskCache(cacheKey + "_72");
        removeBitmapFromDiskCache(cacheKey + "_59");
        removeBitmapFromDiskCache(cacheKey + "_46");
        removeBitmapFromDiskCache(cacheKey + "_38");
        removeBitmapFromDiskCache(cacheKey + "_36");
        removeBitmapFromDiskCache(cacheKey + "_30");
        removeBitmapFromDiskCache(cacheKey + "_20");
        removeBitmapFromDiskCache(cacheKey);
    }

    /**
     * Takes a key exactly as stored and does no encoding, so it suits keys built by other schemes
     * such as the quote or post-card keys.
     */
    public void removeBitmapByKey(String key) {
        mMemoryCache.remove(key);
        removeBitmapFromDiskCache(key);
    }

    /**
     * Does not wait for the disk cache to open; any exception from the removal, including one
     * raised while mDiskLruCache is still null, is printed and not rethrown.
     */
    private void removeBitmapFromDiskCache(String cacheKey) {
        if (cacheKey == null)
            return;
        synchronized (mDiskCacheLock) {
            try {
                mDiskLruCache.remove(cacheKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the disk cache in the background while holding mDiskCacheLock, then releases every
     * thread waiting in getBitmapFromDiskCache.
     */
    private class InitDiskCacheTask extends AsyncTask<File, Void, Void> {

        @Override
        protected Void doInBackground(File... params) {
            synchronized (mDiskCacheLock) {
                File cacheDir = params[0];
                try {
                    // App version 1 and one value per entry; DISK_CACHE_SIZE caps the total size
                    // on disk.
                    mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1, DISK_CACHE_SIZE);
                    mDiskCacheStarting = false; // Finished initialization
                    mDiskCacheLock.notifyAll(); // Wake any waiting threads
                } catch (final IOException e) {
                    e.printStackTrace();
                    // The flag is cleared and waiters are woken on failure too, so disk readers
                    // stop waiting and then find a null cache.
                    mDiskCacheStarting = false;
                    mDiskCacheLock.notifyAll();
                }
                return null;
            }
        }
    }
}
