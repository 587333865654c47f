/*
 * Shows the details of one ROM fetched by id from the server, lets the user browse its screenshots
 * inline and full screen, and queues its file for download. onCreate reads the intent extras,
 * binds the views, then asks ServerImpl for the ROM info; the reply arrives in onSucceed or
 * onFailed, which set romDetailInfo and let updateView fill the labels and the screenshot gallery.
 * The download button checks the network type and SD card space, inserts a record through
 * DBOperateHelper, reports the event, hands the item to DownloadQueueManager and starts
 * DownloadService. The inner ImageAdapter shares imgUrls and the weak-reference bitmap cache
 * imgsCache with the activity, so the inline and full-screen galleries reuse the same loaded
 * screenshots.
 */
package com.um.walking.market;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.um.walking.data.RomInfo;
import com.um.walking.data.ThumbImage;
import com.um.walking.image.IImageLoader;
import com.um.walking.image.ImageLoaderImpl;
import com.um.walking.market.db.DBOperateHelper;
import com.um.walking.market.download.DownloadQueueManager;
import com.um.walking.market.download.DownloadService;
import com.um.walking.protocol.OnGetServerListener;
import com.um.walking.protocol.ParameterList;
import com.um.walking.protocol.ServerImpl;
import com.um.walking.protocol.WalkingException;
import com.um.walking.service.R;
import com.um.walking.ui.custom.CustomAlertDialog;
import com.um.walking.util.Constants;
import com.um.walking.util.NetUtil;
import com.um.walking.util.NumConverter;
import com.um.walking.util.PckInfo;
import com.um.walking.util.SDCardUtil;
import com.um.walking.util.TimeUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RomDetailActivity extends Activity implements
		OnGetServerListener {
	private ProgressBar progressBar;
	private RomInfo romDetailInfo;
	/**
	 * Number of tasks still downloading, shown in the badge; it is reread from the database on
	 * create and restart, and raised locally by showDownloadTip after a task is added.
	 */
	private int downloadCount = 0;
	private TextView romName, romDesc, romDate, romSize, romOs, romTeam,
			romDevice, downloadCountTip;
	private Gallery gallery;
	private Button downloadBtn;
	private ImageView romThumb;
	private ImageButton returnBtn, downloadMgrBtn;
	/**
	 * Large-image URLs of the current ROM, without request parameters; index i matches gallery
	 * position i in both adapters.
	 */
	private ArrayList<String> imgUrls = new ArrayList<String>();
	/**
	 * Keyed by the bare URL; weak references let bitmaps be collected, in which case getView shows
	 * the placeholder and loads the image again.
	 */
	private HashMap<String, WeakReference<Bitmap>> imgsCache = new HashMap<String, WeakReference<Bitmap>>();

	/**
	 * Holds -1 when the extras carry no id; initData then sends no request.
	 */
	private int romIdParam;
	private String imgUrlParam;
	private String downUrlParam;

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			showLargeImg(position);
		}

	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.return_btn:
				finish();
				break;
			case R.id.download_mgr_btn:
				goDownloadMgrAct();
				break;
			case R.id.download:
				downloadRomFile();
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rom_detail_layout2);
		// Registers in the shared activity list; onDestroy removes it again.
		PckInfo.activityList.add(this);
		// Order matters: setRomThumb inside initView reads imgUrlParam, and initDownloadCount
		// inside initData writes to a view that initView looks up.
		initParam();
		initView();
		initData();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Refreshes the badge on return, since the count may have changed in another screen such
		// as the download manager.
		initDownloadCount();

	}

	/**
	 * Reads the ROM id, thumbnail URL and download URL from the intent extras.
	 */
	private void initParam() {
		romIdParam = this.getIntent().getExtras().getInt("romId", -1);
		imgUrlParam = this.getIntent().getExtras().getString("imgUrl");
		downUrlParam = this.getIntent().getExtras().getString("downUrl");

	}

	private void initView() {
		downloadCountTip = (TextView) findViewById(R.id.count_tip);
		returnBtn = (ImageButton) findViewById(R.id.return_btn);
		returnBtn.setOnClickListener(onClickListener);
		downloadMgrBtn = (ImageButton) findViewById(R.id.download_mgr_btn);
		downloadMgrBtn.setOnClickListener(onClickListener);
		// Stays unclickable until updateView has shown ROM info.
		downloadMgrBtn.setClickable(false);
		romThumb = (ImageView) findViewById(R.id.rom_thumb);
		setRomThumb();
		romName = (TextView) findViewById(R.id.rom_title);
		romDesc = (TextView) findViewById(R.id.info_detail);
		romDate = (TextView) findViewById(R.id.rom_date);
		romSize = (TextView) findViewById(R.id.rom_size);
		romOs = (TextView) findViewById(R.id.rom_os);
		romDevice = (TextView) findViewById(R.id.rom_device);
		romTeam = (TextView) findViewById(R.id.rom_team);
		downloadBtn = (Button) findViewById(R.id.download);
		downloadBtn.setOnClickListener(onClickListener);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setOnItemClickListener(onItemClickListener);
	}

	private void initData() {
		initDownloadCount();
		if (romIdParam != -1) {
			getRomInfo(romIdParam);
		}
	}

	/**
	 * Reads the number of tasks currently downloading.
	 */
	private void initDownloadCount() {
		// For example, 2 running tasks give a visible badge reading "2"; 0 hides the badge.
		downloadCount = new DBOperateHelper(this).getDownloadingCount();
		if (downloadCount > 0) {
			downloadCountTip.setText(downloadCount + "");
			showDownloadTipView(true);
		} else {
			showDownloadTipView(false);
		}
	}

	public void showDownloadTipView(boolean isShow) {
		if (isShow) {
			downloadCountTip.setVisibility(View.VISIBLE);
		} else {
			downloadCountTip.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the download task count tip with an animation.
	 */
	public void showDownloadTip() {
		showDownloadTipView(true);
		// The count is raised first, but the new number is written only when the scale_in
		// animation ends, and then scale_out plays; a badge showing 2 grows and then reads 3.
		downloadCount++;
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale_in);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				downloadCountTip.setText(downloadCount + "");
				downloadCountTip.startAnimation(AnimationUtils.loadAnimation(
						RomDetailActivity.this, R.anim.scale_out));
			}
		});
		downloadCountTip.startAnimation(anim);
	}

	public void showProgressBar(boolean isShow) {
		if (isShow) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	public void updateView() {
		if (romDetailInfo != null) {
			romName.setText(romDetailInfo.getName());
			// The button label includes the download count only when it is positive.
			if (romDetailInfo.getDownedNum() > 0) {
				downloadBtn.setText("\u4e0b\u8f7dROM\u5305(\u5df2\u4e0b\u8f7d" + romDetailInfo.getDownedNum()
						+ "\u6b21)");
			} else {
				downloadBtn.setText("\u4e0b\u8f7dROM\u5305");
			}
			romDate.setText("\u66f4\u65b0\u65f6\u95f4 : "
					+ TimeUtil.s2ymd(romDetailInfo.getUpdateDate()));
			romSize.setText("\u6587\u4ef6\u5927\u5c0f : " + romDetailInfo.getSizeOfMb() + "MB");
			romOs.setText("\u7cfb\u7edf\u7248\u672c : " + romDetailInfo.getTargetOS());
			romDevice.setText("\u9002\u914d\u673a\u578b : " + romDetailInfo.getTargetDevice());
			romTeam.setText("\u5236\u4f5c\u56e2\u961f : " + romDetailInfo.getProductTeam());
			romDesc.setText(romDetailInfo.getDesc());

			// Rebuilds imgUrls from scratch on each update and skips entries ending in '/', so
			// gallery positions line up only with real image URLs.
			List<ThumbImage> list = romDetailInfo.getImages();
			imgUrls.clear();
			String url;
			for (ThumbImage image : list) {
				url = image.getLargeUrl();
				// add to imgUrls which image url is not dir
				if (!url.endsWith("/")) {

					imgUrls.add(url);
				}

			}
			// A new non-full-screen adapter; it reads imgUrls when getView runs.
			ImageAdapter adapter = new ImageAdapter(this, false);
			gallery.setAdapter(adapter);

			downloadMgrBtn.setClickable(true);

		} else {
			// Reached when parsing failed, the server reported a non-zero status, or the request
			// failed.
			showErrorMsg();
		}
	}

	public void getRomInfo(int romId) {

		// Asynchronous; the result comes back to this activity through onSucceed or onFailed.
		ServerImpl.getInstance().getRomInfo(romId, this);

	}

	/**
	 * Loads the ROM thumbnail image.
	 */
	public void setRomThumb() {
		if (imgUrlParam != null) {
			IImageLoader imageLoader = ImageLoaderImpl.getInstance();
			// Passes no callback, so only a drawable the loader returns at once is shown; the URL
			// carries the shared request parameters.
			Drawable cachedImage = imageLoader.asyncLoad(imgUrlParam
					+ ParameterList.getInstance().getRequestParameter(), null);
			if (cachedImage != null) {
				romThumb.setImageBitmap(((BitmapDrawable) cachedImage).getBitmap());
			}
		}

	}

	public void goDownloadMgrAct() {
		Intent intent = new Intent(this, RomDownloadMgrActivity.class);
		startActivity(intent);

	}

	/**
	 * Shows the images full screen, starting at the given position.
	 */
	public void showLargeImg(int position) {

		// A separate full-screen dialog with its own Gallery and a full-screen adapter; tapping
		// any image dismisses it.
		final Dialog imgWindow = new Dialog(this, R.style.MyDialog);
		imgWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Gallery gallery = new Gallery(this);
		gallery.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				imgWindow.dismiss();
			}

		});
		ImageAdapter adapter = new ImageAdapter(this, true);
		gallery.setAdapter(adapter);
		// Opens at the tapped image without a scroll animation.
		gallery.setSelection(position, false);
		imgWindow.setContentView(gallery, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Sizes the dialog window to the full display width and height.
		int width = imgWindow.getWindow().getWindowManager()
				.getDefaultDisplay().getWidth();
		int hight = imgWindow.getWindow().getWindowManager()
				.getDefaultDisplay().getHeight();
		WindowManager.LayoutParams p = imgWindow.getWindow().getAttributes();
		p.width = width;
		p.height = hight;
		imgWindow.getWindow().setAttributes(p);

		imgWindow.show();
	}

	/**
	 * Shows an error message.
	 */
	public void showErrorMsg() {
		Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
	}

	public void showNetDialogTips() {
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setMessage(getString(R.string.net_tip));
		dialog.setButtons(new String[] { getString(R.string.network_setting),
				getString(R.string.stop_download) },
				new CustomAlertDialog.CustomOnClickListener() {

					@Override
					public void onClick(Dialog dialog, int index) {
						dialog.dismiss();
						if (index == 0) {// network settings
							Intent intent = new Intent(
									android.provider.Settings.ACTION_WIRELESS_SETTINGS);
							startActivity(intent);
						}
					}

				});
		dialog.show();

	}

	public void showSDCardDialogTips(int size) {

		String content;
		if (!SDCardUtil.isSDCardExist()) {
			content = getString(R.string.no_sdcard_tip);
		} else {
			// The needed size goes into the space_small format as text, e.g. 350 becomes "350".
			content = String.format(getString(R.string.space_small), size + "");
		}
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setMessage(content);
		dialog.setButtons(new String[] { getString(R.string.i_know) },
				new CustomAlertDialog.CustomOnClickListener() {

					@Override
					public void onClick(Dialog dialog, int index) {
						dialog.dismiss();

					}

				});
		dialog.show();

	}

	/**
	 * add download task
	 */
	public void downloadRomFile() {
		if (romDetailInfo != null) {
			if (NetUtil.is2G(this)) {// 2G network, ask before downloading
				showNetDialogTips();
			} else {
				// The ROM's size in MB is compared with SDCardUtil's available capacity; when the
				// space is smaller, the dialog reports the needed MB.
				if (SDCardUtil.getAvailableCapacity() < romDetailInfo
						.getSizeOfMb()) {
					showSDCardDialogTips(romDetailInfo.getSizeOfMb());
				} else {
					DownloadFileItem fileItem = new DownloadFileItem();
					fileItem.setName(romDetailInfo.getName());
					fileItem.setDownloadSize(0);
					fileItem.setOsVersion(romDetailInfo.getTargetOS());
					fileItem.setRomId(romIdParam);
					fileItem.setSize(Integer.valueOf(romDetailInfo.getSize()));
					fileItem.setState(1);
					fileItem.setUrl(downUrlParam);
					fileItem.setSource(romDetailInfo.getSource());
					// Takes the text after the last '/' of the download URL, e.g. "files/a.zip"
					// gives "a.zip", and saves it under Constants.DIR_ROM; a URL with no '/' is
					// used whole, because lastIndexOf returns -1.
					String filename = downUrlParam.substring(downUrlParam
							.lastIndexOf('/') + 1);
					fileItem.setSavePath(Constants.DIR_ROM + filename);

					DBOperateHelper operateHelper = new DBOperateHelper(this);
					// A result of 0 means the record already exists and only a toast is shown; 1
					// means a new task was added; any other result does nothing.
					int rs = operateHelper.insertData(fileItem);
					if (rs == 0) {
						Toast.makeText(this, "\u4e0b\u8f7d\u4efb\u52a1\u5df2\u7ecf\u5b58\u5728\u4e8e\u4e0b\u8f7d\u961f\u5217\u4e2d, \u53ef\u5230\u4e0b\u8f7d\u7ba1\u7406\u67e5\u770b",
								Toast.LENGTH_SHORT).show();
					} else if (rs == 1) {
						showDownloadTip();
						try {
							// Reads the stored record back by download URL to build the report
							// parameters; any exception here is swallowed, so the task is still
							// queued.
							DownloadFileItem df = new DBOperateHelper(this)
									.getDownloadFileItemInfo(downUrlParam);
							int rid = df.getRomId();
							String fileName = df.getName();
							String source = df.getSource();
							StringBuffer param = new StringBuffer();
							param.append("&rid=" + rid)
									.append("&fileName=" + fileName)
									.append("&romMdName=" + Build.MODEL)
									.append("&manuName=" + Build.BRAND)
									.append("&from=" + source);
							ServerImpl
									.getInstance()
									.reportInfo(
											16,
											0,
											param.toString());
						} catch (Exception e) {
							// reporting failures are ignored
						}
						Toast.makeText(this, "\u6210\u529f\u6dfb\u52a0\u4e0b\u8f7d\u4efb\u52a1, \u53ef\u5230\u4e0b\u8f7d\u7ba1\u7406\u67e5\u770b",
								Toast.LENGTH_SHORT).show();
						// Queues the item and starts DownloadService; both happen only for a newly
						// inserted record.
						DownloadQueueManager.getInstance().addDownloadTask(this,
								fileItem);
						startService(new Intent(this, DownloadService.class));
					}
				}
			}

		}

	}

	/**
	 * Serves screenshot views for both galleries; isFullScreen picks between full-size items and
	 * fixed-size thumbnails.
	 */
	class ImageAdapter extends BaseAdapter implements
			IImageLoader.IImageLoaderCallback {
		private final Context mContext;
		boolean isFullScreen = false;
		/**
		 * Resource id of the theme's galleryItemBackground from the Gallery1 styleable, or 0 if
		 * unset; it becomes the background of each new item.
		 */
		private final int mGalleryItemBackground;
		private final float mDensity;
		/**
		 * Item size in dp, turned into pixels in getView: at density 1.5, 153 gives
		 * (int)(229.5+0.5)=230 and 199 gives (int)(298.5+0.5)=299.
		 */
		private static final int ITEM_WIDTH = 153;
		private static final int ITEM_HEIGHT = 199;

		public ImageAdapter(Context c, boolean isFullScreen) {
			mContext = c;
			this.isFullScreen = isFullScreen;
			TypedArray typedArray = RomDetailActivity.this
					.obtainStyledAttributes(R.styleable.Gallery1);
			mGalleryItemBackground = typedArray.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
			typedArray.recycle();
			mDensity = c.getResources().getDisplayMetrics().density;
		}

		public int getCount() {
			return imgUrls.size();
		}

		public Object getItem(int position) {
			// The position serves as both the item and its id.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;

			// Layout params and background are set only on new views; a recycled convertView keeps
			// the ones it already has.
			if (convertView == null) {
				imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				if (isFullScreen) {

					imageView.setLayoutParams(new Gallery.LayoutParams(
							new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.FILL_PARENT,
									ViewGroup.LayoutParams.FILL_PARENT)));

				} else {
					imageView
							.setLayoutParams(new Gallery.LayoutParams(
									(int) (ITEM_WIDTH * mDensity + 0.5f),
									(int) (ITEM_HEIGHT * mDensity + 0.5f)));

				}
				imageView.setBackgroundResource(mGalleryItemBackground);
			} else {
				imageView = (ImageView) convertView;
			}

			// Looks up the bare URL; a missing entry or a collected bitmap falls back to the
			// placeholder and starts a load.
			WeakReference<Bitmap> reference = imgsCache.get(imgUrls
					.get(position));
			if (reference != null) {
				Bitmap bitmap = reference.get();
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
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

		public void loadRomThumb(int position) {
			IImageLoader imageLoader = ImageLoaderImpl.getInstance();
			// The request parameters are added only for the loader, while the cache key stays the
			// bare URL.
			String imgUrl = imgUrls.get(position)
					+ ParameterList.getInstance().getRequestParameter();
			Drawable cachedImage = imageLoader.asyncLoad(imgUrl, this);
			if (cachedImage != null) {
				imgsCache.put(imgUrls.get(position), new WeakReference<Bitmap>(
						((BitmapDrawable) cachedImage).getBitmap()));
				// Redraws the items so getView picks up the cached bitmap; posted, since getView may
				// run inside the gallery's layout, which drops a change made there.
				gallery.post(new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		public void imageLoaded(BitmapDrawable imageDrawable, String imageUrl) {
			if (imageDrawable != null) {
				// Strips the query string so the key matches the bare imgUrls entry, e.g.
				// "a.jpg?k=v" gives "a.jpg".
				imgsCache.put(imageUrl.split("\\?")[0], new WeakReference<Bitmap>(imageDrawable
						.getBitmap()));
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onProcessing(int process) {
	}

	@Override
	public void onSucceed(Object response) {
		showProgressBar(false);
		// The response is a list of byte arrays: element 0 holds the status, and 0 means success;
		// a parse failure leaves romDetailInfo null, and a non-zero status keeps its previous
		// value.
		List<byte[]> romInfo = (ArrayList<byte[]>) response;
		int isSucceed = NumConverter.bytesToInt(romInfo.get(0));
		String params = new String(romInfo.get(1));
		if (isSucceed == 0) {
			try {
				romDetailInfo = RomParser.parseRomInfo(romInfo);
			} catch (Exception e) {
				e.printStackTrace();
				romDetailInfo = null;
			}
		}

		// updateView shows the error toast when romDetailInfo is null.
		updateView();
	}

	@Override
	public void onFailed(WalkingException exception) {
		// Clearing the info keeps later download clicks from acting on stale data.
		romDetailInfo = null;
		showProgressBar(false);
		showErrorMsg();

	}

	@Override
	protected void onDestroy() {
		// Drops this activity from the shared list it joined in onCreate.
		PckInfo.activityList.remove(this);
		super.onDestroy();
	}
}
