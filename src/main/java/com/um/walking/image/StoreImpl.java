/*
 * Keeps downloaded images as files in one directory, read whole into memory by name. Each read
 * through get resets a file's modified time, and freeDisk uses that time to delete the least
 * recently read half once the file count reaches the limit, 512 by default.
 */
package com.um.walking.image;

import android.util.Log;

import com.um.walking.protocol.WalkingException;
import com.um.walking.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class StoreImpl extends AbstractStore {

    private static final String TAG = "StoreImpl";

    /**
     * Threshold checked by freeDisk; setMaxFiles changes it for later calls.
     */
    private int maxFiles = 512;
    
    private String storeDir;
    
    /**
     * A plain file at the store path is deleted so the directory can be created in its place.
     */
    public StoreImpl(String storeDir){
        this.storeDir = storeDir;
        File parentDir = new File(storeDir);
        if(parentDir.exists() && parentDir.isFile()){
            parentDir.delete();
        }
        if(!parentDir.exists()){
            parentDir.mkdirs();
        }
    }
    
    @Override
    public synchronized StoreItem get(String filename) throws WalkingException {
        File file = new File(storeDir + File.separatorChar + filename);
        if(file.exists() && !file.isDirectory()){
            // Marks the file as just used; freeDisk removes the oldest times first.
            file.setLastModified(System.currentTimeMillis());
            
            FileInputStream inStream = null;
            ByteArrayOutputStream outStream = null;
            
            try {
                inStream = new FileInputStream(file);
                outStream = new ByteArrayOutputStream();
                StreamUtil.streamCopy(inStream, outStream);
                
                byte[] data = outStream.toByteArray();
                
                StoreItem storeItem = new StoreItem();
                storeItem.setData(data);
                return storeItem;
            } catch (FileNotFoundException e) {
                throw new WalkingException("FileNotFoundException");
            } catch (IOException e) {
                throw new WalkingException("IOException");
            } catch (OutOfMemoryError oom) {
                throw new WalkingException("OutOfMemoryError");
            }finally{
                StreamUtil.close(inStream);
                StreamUtil.close(outStream);
            }
        }
        return null; 
    }

    @Override
    public boolean exists(String filename) {
        File file = new File(storeDir + File.separatorChar + filename);
        if(file.exists() && file.isFile()){
            return true;
        }
        return false;
    }

    @Override
    public int getMaxFiles() {
        return maxFiles;
    }

    @Override
    public void setMaxFiles(int maxFiles) {
        this.maxFiles = maxFiles;
    }

    /**
     * Sums file lengths recursively through subdirectories; f must be a listable directory.
     */
    protected long getFileSize(File f) {
        long size = 0;
        File flist[] = f.listFiles();
        for (File file: flist) {
            if (file.isDirectory()) {
                size = size + getFileSize(file);
            } else {
                size = size + file.length();
            }
        }
        return size;
    }

    @Override
    public void freeDisk() {
        File parentDir = new File(storeDir);
        // listFiles gives null if the folder is missing or unreadable: then there is nothing to free.
        File[] files = parentDir.listFiles();
        int length = files == null ? 0 : files.length;
        // Example: with the default 512, at 600 files the 300 oldest by modified time are deleted;
        // below 512 nothing happens.
        if(length >= getMaxFiles()){
            Arrays.sort(files, new Comparator<File>(){
                @Override
                public int compare(File file1, File file2) {
                    long modified1 = file1.lastModified();
                    long modified2 = file2.lastModified();
                    // Oldest first; compares without subtraction, so large time gaps cannot
                    // overflow.
                    return modified1 < modified2 ? -1 : modified1 == modified2 ? 0 : 1;
                }
            }); //排序，最近访问最后更新
            int deleteCount = length / 2;  //删除一半的文件
            for(int i = 0; i < deleteCount; i++){
                File file = files[i];
                file.delete();
            }
            Log.i(TAG, deleteCount + " files are deleted.");
        }
    }
}
