/*
 * Binds a list of RomInfo entries to rows that show a thumbnail, the name, and "target OS, size
 * MB", with a background on every other row. A tap on a row's download button passes the row
 * position to the registered OnDownloadListener. Thumbnails are stored on each entry's ThumbImage.
 * When one is missing, it is requested from ImageLoaderImpl, and results that arrive later are
 * matched by URL in imageLoaded and updateRomList, which then refresh the list.
 */
package com.um.walking.market;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.um.walking.data.RomInfo;
import com.um.walking.data.ThumbImage;
import com.um.walking.image.IImageLoader;
import com.um.walking.image.ImageLoaderImpl;
import com.um.walking.protocol.ParameterList;
import com.um.walking.service.R;

import java.util.List;

public class RomItemAdapter extends BaseAdapter implements IImageLoader.IImageLoaderCallback {

	private LayoutInflater inflater;
	private List<RomInfo> romList;
	private OnDownloadListener downloadListener;

	public RomItemAdapter(Context context, List<RomInfo> romList) {
		this.inflater = LayoutInflater.from(context);
		this.romList = romList;
	}

	@Override
	public int getCount() {
		return romList == null ? 0 : romList.size();
	}

	@Override
	public Object getItem(int pos) {
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View converView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		if (converView == null) {
			converView = inflater.inflate(R.layout.rom_item_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.romImg = (ImageView) converView.findViewById(R.id.rom_img);
			viewHolder.romName = (TextView) converView.findViewById(R.id.rom_name);
			viewHolder.romInfo = (TextView) converView.findViewById(R.id.rom_info);
			viewHolder.downloadImg = (ImageView) converView.findViewById(R.id.download_btn);
			// The listener is attached once per inflated row; the position tag is reset on every
			// bind below, because recycled rows show different positions.
			viewHolder.downloadImg.setOnClickListener(onClickListener);
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) converView.getTag();
		}
		viewHolder.downloadImg.setTag(pos);

		RomInfo rom = romList.get(pos);
		Bitmap bmp = rom.getCoverImage().getSmallImage();
		if (bmp != null) {
			viewHolder.romImg.setImageBitmap(bmp);
		} else {
			// An image that is already available is returned and stored on the ThumbImage;
			// otherwise the placeholder stays until imageLoaded delivers it.
			bmp = loadRomThumb(pos);
			if (bmp == null) {
				viewHolder.romImg.setImageResource(R.drawable.rom_thumb_def);
			} else {
				viewHolder.romImg.setImageBitmap(bmp);
			}
		}

		viewHolder.romName.setText(rom.getName());
		// For example, "Android 4.0, 350MB".
		String info = rom.getTargetOS() + ", " + rom.getSizeOfMb() + "MB";
		viewHolder.romInfo.setText(info);

		// Rows 0, 2, 4 and so on get the striped background; odd rows are transparent.
		if (pos % 2 == 0) {
			converView.setBackgroundResource(R.drawable.rom_item_bg);
		} else {
			converView.setBackgroundResource(R.drawable.trans);
		}

		return converView;
	}

	class ViewHolder {
		ImageView romImg;
		TextView romName;
		TextView romInfo;
		ImageView downloadImg;
	}

	public void setOnDownloadListener(OnDownloadListener listener) {
		this.downloadListener = listener;
	}

	public interface OnDownloadListener {
		void onDownload(int pos);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int pos = (Integer) view.getTag();
			// Clicks are dropped while no listener is registered.
			if (downloadListener != null) {
				downloadListener.onDownload(pos);
			}
		}
	};

	public Bitmap loadRomThumb(int position) {
		Bitmap bmp = null;
		IImageLoader imageLoader = ImageLoaderImpl.getInstance();
		RomInfo rom = romList.get(position);
		ThumbImage romThumb = rom.getCoverImage();
		// Request parameters are appended to the URL, and the callback later strips them off
		// again.
		String imgUrl = romThumb.getSmallUrl()
				+ ParameterList.getInstance().getRequestParameter();
		Drawable imgDrawable = imageLoader.asyncLoad(imgUrl, this);
		if (imgDrawable != null) {
			bmp = ((BitmapDrawable) imgDrawable).getBitmap();
			romThumb.setSmallImage(bmp);
		}
		return bmp;
	}

	public void updateRomList(Bitmap bmp, String imageUrl) {

		// Only the first entry whose small URL matches is updated, and the list refreshes even
		// when no entry matches.
		for (RomInfo rom : romList) {
			if (rom.getCoverImage().getSmallUrl().equals(imageUrl)) {
				rom.getCoverImage().setSmallImage(bmp);
				break;
			}
		}
		this.notifyDataSetChanged();
	}

	@Override
	public void imageLoaded(BitmapDrawable imageDrawable, String imageUrl) {
		if (imageDrawable != null) {
			Bitmap bmp = imageDrawable.getBitmap();
			// Removes the query part so the URL matches getSmallUrl, which was requested with
			// parameters appended.
			updateRomList(bmp, imageUrl.split("\\?")[0]);
		}
	}
}
