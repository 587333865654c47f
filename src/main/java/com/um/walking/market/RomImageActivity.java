/*
 * Shows a set of image URLs full-screen in a Gallery, starting at the position given by the
 * "index" extra; tapping any image closes the activity. ImageAdapter shows a placeholder and asks
 * ImageLoaderImpl for each image. An image returned at once is cached and a refresh is posted,
 * while later results arrive through imageLoaded. The cache holds weak references keyed by the URL
 * without its query, so a bitmap the collector clears is requested again the next time its row is
 * drawn.
 */
package com.um.walking.market;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.um.walking.image.IImageLoader;
import com.um.walking.image.ImageLoaderImpl;
import com.um.walking.protocol.ParameterList;
import com.um.walking.service.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class RomImageActivity extends Activity {

	private ArrayList<String> imgUrls = null;
	/**
	 * Values are weak references, so entries can empty out under memory pressure; getView then
	 * reloads them.
	 */
	private HashMap<String, WeakReference<Bitmap>> imgsCache = new HashMap<String, WeakReference<Bitmap>>();
	private Gallery gallery;
	private int index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rom_image_layout);
		initParam();
		initView();
	}

	private void initParam() {
		// Defaults to the first image.
		index = getIntent().getIntExtra("index", 0);
		// May be null; getCount then reports 0 items.
		imgUrls = getIntent().getStringArrayListExtra("com.um.walking.service.urls");
	}

	private void initView() {
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				finish();
			}
		});
		
        // true gives items that fill the gallery instead of fixed-size thumbnails.
        ImageAdapter adapter = new ImageAdapter(this,true);
		
        gallery.setAdapter(adapter);
        // The second argument turns off the scroll animation to the starting image.
        gallery.setSelection(index, false);
	}
	
	  class ImageAdapter extends BaseAdapter implements IImageLoader.IImageLoaderCallback{
	        private final int mGalleryItemBackground;
	        private final float mDensity;
	        private final Context mContext;
	        boolean isFullScreen = false;
	        
	        /**
	         * Thumbnail size in density-independent units, used only when not full-screen.
	         */
	        private static final int ITEM_WIDTH = 153;
			private static final int ITEM_HEIGHT = 199;
	        
	        public ImageAdapter(Context c,boolean isFullScreen) {
	            mContext = c;
	            this.isFullScreen = isFullScreen;
	                       
	            // The background is read from Gallery1's galleryItemBackground, or 0 if it is unset.
	            TypedArray typedArray = obtainStyledAttributes(R.styleable.Gallery1);
	            // Resource id of the styled item background, or 0 when the attribute is not set.
	            mGalleryItemBackground = typedArray.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
	            typedArray.recycle();
	            
	            mDensity = c.getResources().getDisplayMetrics().density;
	        }

	        public int getCount() {
				return imgUrls == null ? 0 : imgUrls.size();
	        }

	        public Object getItem(int position) {
	            return position;
	        }

	        public long getItemId(int position) {
	            return position;
	        }

	        public View getView(int position, View convertView, ViewGroup parent) {
	        	
	        	ImageView imageView;

	            // Layout and background are set only on new views; a recycled view keeps its own.
	            if (convertView == null) {
	            	imageView = new ImageView(mContext);
	                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	                                
	                if (this.isFullScreen)
	                {
	                	  imageView.setLayoutParams(new Gallery.LayoutParams
	                             (new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)));
	                }
	                else
	                {
		                // Converted to pixels with rounding: at density 1.5, 153 becomes 230 and
		                // 199 becomes 299.
		                imageView.setLayoutParams(new Gallery.LayoutParams
		                		                                  ((int)(ITEM_WIDTH*mDensity + 0.5f), (int)(ITEM_HEIGHT*mDensity + 0.5f)));
	                }    

	                imageView.setBackgroundResource(mGalleryItemBackground);
	            } else {
	                imageView = (ImageView) convertView;
	            }

	            // The cache is keyed by the bare URL, without the request parameters of the load.
	            WeakReference<Bitmap> wr = imgsCache.get(imgUrls.get(position));
	            // A null reference means the image was never cached, and a null bitmap means it
	            // was collected; both cases show the placeholder and request a load.
	            if (wr != null) {
					Bitmap bmp = wr.get();
					if (bmp != null) {
						imageView.setImageBitmap(bmp);
					} else {
						imageView.setImageResource(R.drawable.rom_thumb_large_def);
						loadRomThumb(position);
					}
	            } else {
	            	imageView.setImageResource(R.drawable.rom_thumb_large_def);
					loadRomThumb(position);
	            }

	            return imageView;
	        }
	        
	        public void loadRomThumb(int position){
	    		IImageLoader imageLoader = ImageLoaderImpl.getInstance();
				String imgUrl = imgUrls.get(position) + ParameterList.getInstance().getRequestParameter();
				// A non-null drawable is used at once; otherwise the loader reports back later
				// through imageLoaded.
				Drawable imgDrawable = imageLoader.asyncLoad(imgUrl, this);
				if (imgDrawable != null) 
				{
					
					Bitmap bmp = ((BitmapDrawable) imgDrawable).getBitmap();			
					imgsCache.put(imgUrls.get(position),new WeakReference<Bitmap>(bmp));
					
					// getView may be running inside the gallery's layout, which drops a change made there.
					gallery.post(new Runnable() {
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
	        }

			@Override
			public void imageLoaded(BitmapDrawable imageDrawable, String imageUrl) {
				if (imageDrawable != null)
				{
					// The loader passes back the URL with its request parameters; the bare URL is the key.
					imgsCache.put(imageUrl.split("\\?")[0], new WeakReference<Bitmap>(imageDrawable.getBitmap()));
					notifyDataSetChanged();
				}
				
			}
	    }
}
