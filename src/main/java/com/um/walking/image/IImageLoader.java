/*
 * Contract for loading an image by URL: a cached drawable is returned at once, otherwise null, and
 * the callback later receives the downloaded image with its URL.
 */
package com.um.walking.image;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * <p>Description:下载图片作为接口 </p>
 * 负责下载图片，缓存图片，读取图片
 */
public interface IImageLoader {
    
    /**
     * 下载图片，如果图片已经下载则到缓存中去取，如果不存在则下载后返回。
     * @param imageUrl
     * @param imageLoaderCallback
     * @return 得到的图片，如果图片未下载完成则为null
     */
    public Drawable asyncLoad(String imageUrl, IImageLoaderCallback imageLoaderCallback);
    
    public interface IImageLoaderCallback {
        public void imageLoaded(BitmapDrawable bitmapDrawable, String imageUrl);
    }
}
