/*
 * Loads images by URL through a weakly referenced memory map, then the on-disk store when external
 * storage is mounted, then an HTTP download on a small thread pool. Both cache levels are keyed by
 * the URL's last path segment, with any query dropped. A download writes the bytes to the store
 * and puts the decoded drawable in the map, and a Handler made on the caller's thread hands it to
 * the callback. The constructor queues a trim of the store when the card is present.
 */
package com.um.walking.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.um.walking.protocol.WalkingException;
import com.um.walking.util.Constants;
import com.um.walking.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoaderImpl implements IImageLoader{

    private final static String TAG = "ImageLoaderImpl";

    private String storePath;
    
    private AbstractStore store;
    
    /**
     * Created when the class loads, so the storage check and disk trim happen once; getInstance
     * always returns this object.
     */
    private static IImageLoader imageLoader = new ImageLoaderImpl();

    /**
     * Connect timeout for downloads in milliseconds (5 seconds).
     */
    private int connectTimeout = 5000;
    
    private boolean sdCardExist = false;

    /**
     * Values are weak references, so the garbage collector may clear a drawable nothing else
     * holds; a cleared entry reads as a miss and falls through to the disk.
     */
    private Map<String, WeakReference<BitmapDrawable>> imageCache =
        Collections.synchronizedMap(new HashMap<String, WeakReference<BitmapDrawable>>());

    /**
     * Three core threads, up to five; extra threads start only once the 512-slot queue is full,
     * and with five busy and a full queue execute throws RejectedExecutionException.
     */
    private Executor executor = new ThreadPoolExecutor(3, 5, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(512));

    private ImageLoaderImpl(){
        
        sdCardExist = AbstractStore.hasSdCard();
        if(sdCardExist){
            storePath = Constants.DIR_WUKONG_IMAGE;
            store = new StoreImpl(storePath);
            executor.execute(new Runnable(){
                @Override
                public void run() {
                    store.freeDisk();                    
                }
                
            });
        }
    }

    public static IImageLoader getInstance(){
        return imageLoader;
    }
    
    public BitmapDrawable asyncLoad(final String imageUrl, final IImageLoaderCallback imageLoaderCallback) {
        int indexEnd = imageUrl.indexOf("?");
        if(indexEnd < 0){
            indexEnd = imageUrl.length();
        }
        // the last '/' before the query: the query itself may hold slashes
        int indexSplash = imageUrl.lastIndexOf('/', indexEnd);
        String fileName = imageUrl.substring(indexSplash + 1, indexEnd);
        BitmapDrawable result = loadFromLocal(fileName);
        if(result == null){
            // Handler() binds to the Looper of the calling thread, so asyncLoad must be called on
            // a thread with a Looper, and the callback runs there rather than on the pool.
            final Handler handler = new Handler(){
                public void handleMessage(Message msg) {
                    if (imageLoaderCallback != null) {
                        imageLoaderCallback.imageLoaded((BitmapDrawable) msg.obj, imageUrl);
                    }
                }
            };
            
            executor.execute(new Runnable(){
                @Override
                public void run() {
                    Drawable drawable = loadFromServer(imageUrl);
                    // A failed download posts nothing, so the callback is never called for that
                    // URL.
                    if(drawable != null){
                        Message msg = handler.obtainMessage(0, drawable);
                        handler.sendMessage(msg);
                    }
                }
            });
        }
        return result;
    }
    
    /**
     * Memory map first, then the store; a store hit is decoded and put back in the map so the next
     * call skips the disk.
     */
    private BitmapDrawable loadFromLocal(String fileName){
        BitmapDrawable bitmapDrawable = null;
        try {
            WeakReference<BitmapDrawable> weakRef = imageCache.get(fileName);
            if(weakRef != null){
                bitmapDrawable = weakRef.get();
                if(bitmapDrawable != null){
                    Log.d(TAG, "File (" + fileName + ") is loaded from cache!");
                    return bitmapDrawable;
                }
            }
            
            if(sdCardExist){
                // StoreImpl.get also stamps the file's modified time, marking it recently used for
                // freeDisk.
                StoreItem data = store.get(fileName);
                if(data != null){
                    byte[] bytes = data.getData();
                    int length = bytes.length;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, length);
                    // A file that does not decode is passed over, so the image comes from the
                    // server again.
                    if(bitmap == null){
                        return null;
                    }
                    bitmapDrawable = new BitmapDrawable(bitmap);
    
                    imageCache.put(fileName, new WeakReference<BitmapDrawable>(bitmapDrawable));
                    Log.d(TAG, "File (" + fileName + ") is loaded from sdcard!");
                    return bitmapDrawable;
                }
            }
        } catch (WalkingException e) {
            // Read failures, including out-of-memory while reading, arrive here; null is returned
            // so the caller downloads again.
            Log.e(TAG, "保存数据到sdcard中异常。", e);
        }
        return bitmapDrawable;  
    }
    
    /**
     * Runs on a pool thread; returns null on a non-200 status or any exception, including a bad
     * URL or I/O failure.
     */
    private BitmapDrawable loadFromServer(String imageUrl){
        InputStream inStream = null;
        try {
            int indexEnd = imageUrl.indexOf("?");
            if(indexEnd < 0){
                indexEnd = imageUrl.length();
            }
            int indexSplash = imageUrl.lastIndexOf('/', indexEnd);
            String fileName = imageUrl.substring(indexSplash + 1, indexEnd);
            BitmapDrawable bitmapDrawable = null;
    
            URL url = new URL(imageUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setRequestMethod("GET");
            
            inStream = conn.getInputStream();
            int status = conn.getResponseCode();
            if(status != HttpURLConnection.HTTP_OK){
                return null;
            }

            byte[] data = readStream(inStream);
            int length = data.length;
            // The file is written before decoding, so bytes are kept on disk even if they fail to
            // decode; without a card there is no store and the image is only kept in memory.
            if(sdCardExist){
                // A write error thrown by add reaches the catch below, so the whole download
                // returns null.
                this.add(fileName, data, length);
            }
            
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length);
            bitmapDrawable = new BitmapDrawable(bitmap);
    
            WeakReference<BitmapDrawable> weakRef = new WeakReference<BitmapDrawable>(bitmapDrawable);
            
            // Called from pool threads while loadFromLocal reads the same map, which is
            // synchronized.
            imageCache.put(fileName, weakRef);
            
            Log.d(TAG, "File (" + fileName + ") is loaded from server!");
            
            return bitmapDrawable;
        } catch (Exception e) {
            Log.e(TAG, "未知异常。", e);
        }finally{
            StreamUtil.close(inStream);
        }
        return null;
    }
    
    /**
     * Reads to end of stream in 1 KB chunks and closes the input; the whole body is held in
     * memory.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();

    }
    
    /**
     * Writes only when no regular file has that name, so an existing file is kept and false
     * returned; a directory with that name is deleted first.
     */
    public boolean add(String filename, byte[] data, int length) throws WalkingException{
        boolean result = false;
        File file = new File(storePath + File.separatorChar + filename);
        if(!file.exists() || !file.isFile()){
            FileOutputStream out = null;
            try {
                if(file.isDirectory()){
                    file.delete();
                }
                file.createNewFile();
                out  = new FileOutputStream(file);
                out.write(data, 0, length);
                out.flush();

                result = true;
            } catch (IOException e) {
                throw new WalkingException("Add byte data error." + "filename=" + filename);
            }finally{
                StreamUtil.close(out);
            }
        }
        return result;
    }
    
    
}
