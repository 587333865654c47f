/*
 * Lets the user browse folders, starting at Constants.DIR_ROM, and pick a .zip file. The chosen
 * file's absolute path goes back to the caller as the "romPath" extra with RESULT_OK. Each listing
 * is built by getData on a new thread, which turns the entries FileUtil returns into RomItemInfo
 * rows and posts them to the main-thread handler. The handler then updates currentPath, the path
 * label and the adapter, and closes the wait dialog. A click on a row goes up, opens a folder or
 * returns the file, depending on the row.
 */
package com.um.walking.flash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.um.walking.service.R;
import com.um.walking.ui.custom.CustomAlertDialog;
import com.um.walking.util.Constants;
import com.um.walking.util.FileUtil;
import com.um.walking.util.PckInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RomSelectActivity extends Activity implements View.OnClickListener{
    
    private final static String ROM_DIR = Constants.DIR_ROM;
    private final static String ROM_SUFFIX = ".zip";
    /**
     * Folder now on screen. It stays empty until the first listing arrives, which makes getData
     * show the wait dialog on that first load, and goBack climbs from it.
     */
    String currentPath = "";
    ListView romListView;
    RomSelectAdapter adapter;
    TextView currentPathTv;
    View cancelBtn;
    
    /**
     * Created on the main thread while the activity is constructed, so handleMessage runs on the
     * UI thread, where the views may be touched. Each message carries the HashMap built in
     * getData, with the listed folder under "currentPath" and its rows under "infos".
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
            String dir = (String)result.get("currentPath");
            List<RomItemInfo> list = (List<RomItemInfo>)result.get("infos");
            currentPath = dir;
            currentPathTv.setText(dir);
            dissmisWaitDialog();
            adapter.setData(list);
            romListView.setSelection(0);
        }
        
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rom_select_layout);
        PckInfo.activityList.add(this);
        initView();
        // The first listing always shows the wait dialog, because currentPath is still empty at
        // this point.
        getData(ROM_DIR, true);
    }
    
    private void initView(){
        currentPathTv = (TextView) findViewById(R.id.rom_select_path_tv);
        romListView = (ListView) findViewById(R.id.rom_select_list);
        cancelBtn = findViewById(R.id.rom_select_cancel_btn);
        adapter = new RomSelectAdapter(this);
        romListView.setAdapter(adapter);
        romListView.setOnItemClickListener(new OnRomItemClickListener());
        cancelBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v == cancelBtn){
            finish();
        }
    }
    
    /**
     * Lists the parent folder, always with the wait dialog. For example, "/sdcard/rom" goes to
     * "/sdcard", and "/sdcard" goes to "/", whose listing has no back row. Nothing happens when
     * the path is empty or already "/".
     */
    private void goBack(String currentPath){
        if(!android.text.TextUtils.isEmpty(currentPath) && !"/".equals(currentPath)){
            File file = new File(currentPath);
            getData(file.getParent(), true);
        }
        
    }
    
    private void showDir(RomItemInfo info){
        if(info != null){
            String path = info.path;
            if(!android.text.TextUtils.isEmpty(path) ){
                // The wait dialog appears only for folders counted with more than 10 matching
                // entries: a folder with 4 lists without it, one with 25 shows it.
                getData(path,info.childCount > 10);
            }
        }
    }
    
    /**
     * info.path is the absolute path set by fileToInfo, so the caller receives a full path.
     */
    private void doSelect(RomItemInfo info){
        Intent intent = new Intent();
        intent.putExtra("romPath", info.path);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    /**
     * Listing and counting run off the main thread so they do not block the UI. The folder and its
     * rows reach the handler together, so currentPath changes only once the new rows are ready.
     */
    private void getData(final String dir, boolean needShowDialog){
        if(android.text.TextUtils.isEmpty(currentPath) || needShowDialog){
            showWaitDialog();
        }
        new Thread(){
            public void run() {
                List<File> files = FileUtil.listFilesBySuffix(dir, true, ROM_SUFFIX);
                List<RomItemInfo> list = new ArrayList<RomItemInfo>();
                RomItemInfo info;
                // Every folder except the root gets a leading back row with a null path, which
                // onItemClick and getView use to tell it apart.
                if(!"/".equals(dir)){
                    info = new RomItemInfo();
                    info.fileName = getString(R.string.go_back);
                    list.add(info);
                }
                int count;
                for(File file : files){
                    info = RomItemInfo.fileToInfo(file);
                    // fileToInfo returns null for entries that no longer exist, so those are left
                    // out of the list.
                    if(info != null){
                        if(info.isDir){
                            // Folders show how many matching entries FileUtil counts inside them,
                            // for example "7项". childCount keeps the same number for showDir.
                            count = FileUtil.getFilesBySuffixCount(info.path, true, ROM_SUFFIX);
                            info.childCount = count;
                            info.strChildCountOrSize = count + "项";
                        }else{
                            // Files show the size FileUtil reports for the path with the argument
                            // 3, followed by "MB".
                            info.strChildCountOrSize = FileUtil.getFileSize(info.path, 3) + "MB";
                        }
                        list.add(info);
                    }
                }
                
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("currentPath", dir);
                result.put("infos", list);

                handler.sendMessage(handler.obtainMessage(0, result));
                
            };
        }.start();
        
    }
    
    CustomAlertDialog curDialog;
    /**
     * Any tracked dialog is closed before a new one opens, so curDialog points to at most one
     * dialog.
     */
    private void showWaitDialog(){
        dissmisWaitDialog();
        CustomAlertDialog dialog = new CustomAlertDialog(this);
        dialog.setMessage(getString(R.string.loading_data));
        dialog.setProgressBar(true);
        dialog.show();
        curDialog = dialog;
    }
    
    private void dissmisWaitDialog(){
        // curDialog is cleared only when it was showing. A dialog already hidden stays referenced
        // until the next showWaitDialog replaces it.
        if(curDialog != null && curDialog.isShowing()){
            curDialog.dismiss();
            curDialog = null;
        }
    }
    
    class OnRomItemClickListener implements android.widget.AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // The back row's null path is caught by TextUtils.isEmpty. Rows built by fileToInfo
            // carry a non-empty absolute path.
            RomItemInfo info = (RomItemInfo) adapter.getItem(position);
            if(android.text.TextUtils.isEmpty(info.path)){
                goBack(currentPath);
            }else if(info.isDir){
                showDir(info);
            }else{
                doSelect(info);
            }
        }
        
    }
    
    class RomSelectAdapter extends BaseAdapter{
        
        Context context;
        LayoutInflater inflater;
        List<RomItemInfo> roms;
        
        
        public RomSelectAdapter(Context context){
            this.context = context;
            inflater = LayoutInflater.from(context);
        }
        
        /**
         * Swaps in the whole row list. The handler passes a fresh list for each folder.
         */
        public void setData(List<RomItemInfo> list){
            roms = list;
            notifyDataSetChanged();
        }
        
        class ViewHolder{
            boolean isBackItem;
            TextView fileNameTv;
            TextView countTv;
            TextView timeTv;
        }

        @Override
        public int getCount() {
            return roms != null ? roms.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for any position outside the list, or before any data has been set.
            return roms != null && position > -1 && position < roms.size() ? roms.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Back rows inflate their own layout every time and get no tag, so viewHolder stays null
         * and nothing is bound to them. A recycled back row therefore has a null tag, which is why
         * normal rows inflate afresh when getTag() is null instead of reusing that view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            RomItemInfo info = roms.get(position);
            if(info.path == null){
                convertView = inflater.inflate(R.layout.rom_select_item_back, null);
            }else{
                if(convertView == null || convertView.getTag() == null ){
                    convertView =inflater.inflate(R.layout.rom_select_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.fileNameTv = (TextView) convertView.findViewById(R.id.rom_select_item_name_tv);
                    viewHolder.countTv = (TextView) convertView.findViewById(R.id.rom_select_item_count_tv);
                    viewHolder.timeTv = (TextView) convertView.findViewById(R.id.rom_select_item_time_tv);
                    convertView.setTag(viewHolder);
                }else{
                    viewHolder = (ViewHolder) convertView.getTag();
                }
            }
            
            if(viewHolder != null){
                viewHolder.fileNameTv.setText(info.fileName);
                viewHolder.timeTv.setText(info.date);
                viewHolder.countTv.setText(info.strChildCountOrSize);
                
            }
            return convertView;
        }
        
    }
    
    /**
     * Row model for both kinds of row. The back row comes from the empty constructor with only
     * fileName set. File and folder rows come from fileToInfo and get strChildCountOrSize later in
     * getData.
     */
    static class RomItemInfo{
        protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        protected boolean isDir;
        protected String fileName;
        protected String path;
        protected String date;
        protected int childCount;
        protected String strChildCountOrSize;
        
        public RomItemInfo(){
            
        }
        
        public RomItemInfo(String fileName, String path, boolean isDir, String date){
            this.fileName = fileName;
            this.path = path;
            this.isDir = isDir;
            this.date = date;
        }
        
        /**
         * Returns null when the file does not exist. The date is the last-modified time as
         * yyyy-MM-dd HH:mm in the default time zone.
         */
        public static RomItemInfo fileToInfo(File file){
            RomItemInfo result = null;
            if(file.exists()){
                String fileName = file.getName();
                String path = file.getAbsolutePath();
                boolean isDir = file.isDirectory();
                String date;
                // listing threads share the formatter, which is not thread-safe
                synchronized (sdf) {
                    date = sdf.format(new Date(file.lastModified()));
                }
                result = new RomItemInfo(fileName, path, isDir, date);
            }
            
            return result;
        }
        
    }

    /**
     * Removes the entry that onCreate added to PckInfo.activityList.
     */
    @Override
    protected void onDestroy() {
        PckInfo.activityList.remove(this);
        super.onDestroy();
    }
}
