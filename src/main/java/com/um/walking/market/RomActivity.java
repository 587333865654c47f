/*
 * Lists firmware ROMs for this device and lets the user open a ROM's details or queue it for
 * download. onCreate wires the views and adapter, reads the count of downloads in progress from
 * the database, and then requests ROMs from the server with this activity as the callback.
 * onSucceed fills romList, and updateView refreshes the list. A download request must pass a
 * network check and a storage check before a database record is inserted, a report is sent, the
 * task is queued and DownloadService is started.
 */
package com.um.walking.market;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.um.walking.data.RomInfo;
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

import java.util.ArrayList;
import java.util.List;

/**
 * ROM列表界面
 */
public class RomActivity extends Activity implements RomItemAdapter.OnDownloadListener,OnGetServerListener {

	private ImageButton returnBtn,downloadMgrBtn;
	private ListView listview;
	private TextView downloadCountTip;
	private View emptyTipView,loadingView;
	private RomItemAdapter    romItemAdapter;
	/**
	 * Mirrors the database count of downloads in progress. initDownloadCount sets it on create and
	 * restart, and showDownloadTip raises it by one without rereading the database.
	 */
	private int downloadCount = 0;
	/**
	 * Handed to RomItemAdapter by reference, so it is cleared and refilled in place and never
	 * replaced.
	 */
	private ArrayList<RomInfo> romList = new ArrayList<RomInfo>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rom_list_layout);
		// Added to the shared PckInfo.activityList; onDestroy removes it, so the two calls must
		// stay paired.
		PckInfo.activityList.add(this);
		// initView must run first, because initData writes the count badge and the server reply
		// updates the adapter, and both are created there.
		initView();
		initData();
	}

	private void initView(){
		returnBtn = (ImageButton)findViewById(R.id.return_btn);
		returnBtn.setOnClickListener(onClickListener);
		downloadMgrBtn = (ImageButton)findViewById(R.id.download_mgr_btn);
		downloadMgrBtn.setOnClickListener(onClickListener);
		downloadCountTip = (TextView)findViewById(R.id.count_tip);
		listview = (ListView)findViewById(R.id.list_rom);
		listview.setOnItemClickListener(onItemClickListener);
		romItemAdapter = new RomItemAdapter(this,romList);
		romItemAdapter.setOnDownloadListener(this);
		listview.setAdapter(romItemAdapter);
		emptyTipView = findViewById(R.id.empty_tip);
		loadingView  = findViewById(R.id.loading_tip);
	}
	
	private void initData(){
		initDownloadCount();
		getRomsData();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		initDownloadCount();
	}
	
	private void initDownloadCount(){
		downloadCount = new DBOperateHelper(this).getDownloadingCount();
		if(downloadCount > 0){
			downloadCountTip.setText(""+downloadCount);
			showDownloadTipView(true);
		}else{
			showDownloadTipView(false);
		}
	}
	
	public void showDownloadTipView(boolean isShow){
		if(isShow){
			downloadCountTip.setVisibility(View.VISIBLE);
		}else{
			downloadCountTip.setVisibility(View.GONE);
		}
	}
	
	public void showDownloadTip(){
		// The count rises at once, but the badge text changes only when the scale_in animation
		// ends, after which scale_out plays.
		showDownloadTipView(true);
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
				downloadCountTip.setText(""+downloadCount);
				downloadCountTip.startAnimation(AnimationUtils.loadAnimation(RomActivity.this, R.anim.scale_out));
			}
		});
		downloadCountTip.startAnimation(anim);
	}
	
	public void showLoadingView(boolean isShow){
		if(isShow){
			loadingView.setVisibility(View.VISIBLE);
		}else{
			loadingView.setVisibility(View.GONE);
		}
	}
	
	public void showEmptyTipView(boolean isShow){
		if(isShow){
			emptyTipView.setVisibility(View.VISIBLE);
		}else{
			emptyTipView.setVisibility(View.GONE);
		}
	}
	
	public void goDownloadMgrAct(){
		Intent intent = new Intent(this,RomDownloadMgrActivity.class);
		startActivity(intent);
	}
	
	public void goRomDetailAct(int position){
		Intent intent = new Intent(this,RomDetailActivity.class);
		intent.putExtra("romId", romList.get(position).getId());
		intent.putExtra("imgUrl", romList.get(position).getCoverImage().getSmallUrl());
		intent.putExtra("downUrl", romList.get(position).getDownUrl());
		startActivity(intent);
	}
	
	/**
	 * 得到首页固件数据
	 */
	public void getRomsData(){
		showLoadingView(true);
		String dev = ParameterList.getInstance().getString("ro.product.device");
		// onSucceed keeps at most 30 entries, the same number passed here; the reply comes back
		// through onSucceed or onFailed on this activity.
		ServerImpl.getInstance().getRomList(dev, 30, 1,this);
	}
	
	public void updateView(){
		notifyDataSetChanged();
		showLoadingView(false);
		// The loading view is hidden first; an empty list, whether from a failed reply or from
		// zero results, shows the empty tip.
		if(romList.size() == 0) showEmptyTipView(true);
	}
	
	public void notifyDataSetChanged(){
		if(romItemAdapter != null){
			romItemAdapter.notifyDataSetChanged();
		}
	}
	
	public void exeDatabaseOper(int position){
		RomInfo romItem = romList.get(position);
		// The new record starts with 0 bytes downloaded and state 1, which the in-progress adapter
		// labels with pause.
		DownloadFileItem fileItem = new DownloadFileItem();
		fileItem.setName(romItem.getName()); 
		fileItem.setDownloadSize(0);
		fileItem.setOsVersion(romItem.getTargetOS());
		fileItem.setRomId(romItem.getId());
		fileItem.setSize(Integer.valueOf(romItem.getSize()));
		fileItem.setState(1);
		fileItem.setUrl(romItem.getDownUrl());
		fileItem.setSource(romItem.getSource());
		// The save path is Constants.DIR_ROM plus everything after the URL's last '/'. For
		// example, ".../roms/a.zip" gives DIR_ROM + "a.zip"; a URL with no '/' gives index -1 + 1
		// = 0, so the whole URL is kept as the name.
		String filename = romItem.getDownUrl().substring(romItem.getDownUrl().lastIndexOf('/')+1);
		fileItem.setSavePath(new StringBuilder(Constants.DIR_ROM).append(filename).toString());
		
		DBOperateHelper operateHelper =  new DBOperateHelper(this);
		// A result of 0 shows a toast saying the task is already in the download queue, and 1
		// starts the download; any other value does nothing.
		int rs = operateHelper.insertData(fileItem);
		if(rs == 0){
			Toast.makeText(this, "下载任务已经存在于下载队列中, 可到下载管理查看", Toast.LENGTH_SHORT).show();
		}else if(rs == 1){
			showDownloadTip();
			try {
				// The record is read back by URL to build the report. Any exception in this block,
				// including one from a null record, is swallowed, so queueing and starting
				// DownloadService still happen.
				DownloadFileItem df = new DBOperateHelper(this).getDownloadFileItemInfo(romItem.getDownUrl());
				int rid = df.getRomId();
				String fileName = df.getName();
				String source   = df.getSource();
				StringBuffer param = new StringBuffer();
				param.append("&rid="+rid).append("&fileName="+fileName).append("&romMdName="+Build.MODEL)
				.append("&manuName="+Build.BRAND).append("&from="+source);
				ServerImpl.getInstance().reportInfo(16, 0, param.toString());
			} catch (Exception e) {
			}
			DownloadQueueManager.getInstance().addDownloadTask(this, fileItem);
			startService(new Intent(this,DownloadService.class));
		}
	}
	
	public void showNetDialogTips() {
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setMessage(getString(R.string.net_tip));
		dialog.setButtons(new String[]{getString(R.string.network_setting),getString(R.string.stop_download)}, new CustomAlertDialog.CustomOnClickListener() {
			@Override
			public void onClick(Dialog dlg, int which) {
				dlg.dismiss();
				// Button 0 opens the wireless settings; the other button only dismisses, so no
				// download is queued from this dialog.
				if(which == 0){
					Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					startActivity(intent);
				}
			}
		});
		dialog.show();
	}
	
	public void showSDCardDialogTips(int size) {
		String content;
		if(!SDCardUtil.isSDCardExist()){
			content = getString(R.string.no_sdcard_tip);
		}else{
			content = String.format(getString(R.string.space_small), ""+size);
		}
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setMessage(content);
		dialog.setButtons(new String[]{getString(R.string.i_know)}, new CustomAlertDialog.CustomOnClickListener() {
			@Override
			public void onClick(Dialog dlg, int which) {
				dlg.dismiss();
			}
		});
		dialog.show();
	}
	
	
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
			default:
				break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			goRomDetailAct(position);
		}
	};
	
	@Override
	public void onProcessing(int process) {
	}

	@Override
	public void onSucceed(Object response) {
		List<byte[]> romResult = (ArrayList<byte[]>) response;
		// The reply is read as follows: item 0 is a status code where 0 means success, item 1 is
		// the ROM count, item 2 is the result text, and ROM records start at item 4; item 3 is not
		// read.
		int isSucceed = NumConverter.bytesToInt(romResult.get(0));
		int romNum = NumConverter.bytesToInt(romResult.get(1));
		String resultInfo = new String(romResult.get(2));
		Log.d("RomListAct", "isSucceed="+isSucceed+"romNum="+romNum+"resultInfo="+resultInfo);
		// On failure or zero ROMs the old list is kept, but updateView still runs and hides the
		// loading view.
		if(isSucceed == 0 && romNum > 0){
			romList.clear();
			// At most 30 records are parsed. For example, romNum 45 reads items 4 to 33, and
			// romNum 5 reads items 4 to 8.
			if(romNum > 30){
				for (int i = 0; i < 30; i++) {
					RomInfo rm = new RomInfo();
					byte[] rom = romResult.get(i+4);
					rm = RomParser.parseRomList(rom);
					String url = rm.getCoverImage().getSmallUrl();
					rm.getCoverImage().setSmallUrl(url);
					rm.setDownUrl(rm.getDownUrl());
					romList.add(rm);
				}
			}else{
				for (int i = 0; i < romNum; i++) {
					RomInfo rm = new RomInfo();
					byte[] rom = romResult.get(i+4);
					rm = RomParser.parseRomList(rom);
					String url = rm.getCoverImage().getSmallUrl();
					rm.getCoverImage().setSmallUrl(url);
					rm.setDownUrl(rm.getDownUrl());
					romList.add(rm);
				}
			}
		}
		updateView();
	}

	@Override
	public void onFailed(WalkingException exception) {
		// Only the loading view is hidden; romList and the empty tip stay as they were.
		showLoadingView(false);
		Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDownload(int position) {
		// The checks run in order. A 2G connection shows the network dialog and stops there;
		// otherwise too little storage shows the SD card dialog; only after both pass is the
		// record inserted.
		if(NetUtil.is2G(this)){
			showNetDialogTips();
		}else{
			// Available capacity is compared directly with the ROM's size in MB. For example, 300
			// against a size of 350 shows the dialog.
			if(SDCardUtil.getAvailableCapacity() < romList.get(position).getSizeOfMb()){
				showSDCardDialogTips(romList.get(position).getSizeOfMb());
			}else{
				exeDatabaseOper(position);
			}
		}
	}

	@Override
	protected void onDestroy() {
		PckInfo.activityList.remove(this);
		super.onDestroy();
	}
}
