/*
 * DisplayImage records the URL each view now wants and serves a memory hit at once; otherwise it
 * queues load on the shared pool. load reads the file named after the URL's hash, or downloads the
 * image and stores it there, then decodes it with an optional power-of-two downsample. The memory
 * cache and the pool are static and shared by every instance, while the wanted map belongs to one
 * loader.
 */
package com.beltania.rednews.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.beltania.rednews.cache.util.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from a URL: memory cache, then the file cache under FileManager's folder, then a
 * download on a small thread pool. The bitmap is set on the main thread, and only if the
 * ImageView still wants that URL (list rows are recycled).
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    /**
     * Sized in bytes at an eighth of the heap limit, e.g. a 256 MB limit gives 32 MB; sizeOf
     * reports each bitmap's byte count, so eviction follows real memory use.
     */
    private static final LruCache<String, Bitmap> memCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /**
     * Three worker threads shared by all loaders; further requests wait in the pool's unbounded
     * queue.
     */
    private static final ExecutorService pool = Executors.newFixedThreadPool(3);

    // The URL each ImageView wants now; touched on the main thread only.
    private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
    /**
     * 0 means decode at full size.
     */
    private int scaleSize = 0;

    // The context is not needed: the cache folder comes from FileManager (null is fine).
    public ImageLoader(Context context) {
    }

    // Decoded bitmaps are bounded so that their larger side is at most size pixels.
    public void setScaleParam(int size) {
        scaleSize = size;
    }

    /**
     * Must run on the main thread: it writes wanted, which the posted result check also reads
     * there, and it may set a cached bitmap directly.
     */
    public void DisplayImage(final String url, final ImageView imageView, boolean flag) {
        if (imageView == null) {
            return;
        }
        if (url == null || url.length() == 0) {
            wanted.remove(imageView); // a pending load for an earlier row must not land here
            return;
        }
        // Recorded before the cache lookup, so any earlier pending load for this view fails the
        // URL check when it finishes.
        wanted.put(imageView, url);
        Bitmap cached = memCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Copied now, so a later setScaleParam does not change a load that is already queued.
        final int size = scaleSize;
        pool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url, size);
                if (bitmap == null) {
                    return;
                }
                // Cached before the view check, so a bitmap whose view has moved on still serves
                // later requests for the same URL.
                memCache.put(url, bitmap);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread; if the view has since asked for another URL, or
                        // for none, the bitmap is not set.
                        if (url.equals(wanted.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    // Runs on the pool: never throws, null when the image cannot be had.
    private static Bitmap load(String url, int size) {
        try {
            File dir = new File(FileManager.getCacheFileSavePath());
            // The file is named by the decimal hashCode of the URL, which may be negative, e.g.
            // -12345.
            File file = new File(dir, String.valueOf(url.hashCode()));
            byte[] data;
            // A file that is already cached is used as is, with no freshness check.
            if (file.exists()) {
                data = read(new FileInputStream(file));
            } else {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                data = read(conn.getInputStream());
                conn.disconnect();
                // The copy is written only if the folder exists or can be made; the downloaded
                // bytes are decoded either way.
                if (dir.isDirectory() || dir.mkdirs()) {
                    OutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                }
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            if (size > 0) {
                // The first pass only reads the width and height, without allocating pixels.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                int sample = 1;
                // Doubles the sample until the larger side divided by it fits: a 1000x600 image
                // with size 300 tries 1 (1000), then 2 (500), then 4 (250), and settles on 4.
                while (Math.max(opts.outWidth, opts.outHeight) / sample > size) {
                    sample *= 2;
                }
                // New options, so inJustDecodeBounds is off for the real decode.
                opts = new BitmapFactory.Options();
                opts.inSampleSize = sample;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            if (bitmap == null) {
                file.delete(); // not an image: fetch it again next time
            }
            return bitmap;
        } catch (Throwable t) {
            Log.w(TAG, "load " + url + " failed: " + t);
            return null;
        }
    }

    /**
     * The finally block closes the stream in every case, including when a read fails.
     */
    private static byte[] read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
