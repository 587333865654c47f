/*
 * Base for on-disk image stores, with a static check that external storage is mounted; subclasses
 * find, read and trim files by name under a file-count limit.
 */
package com.um.walking.image;

import android.os.Environment;

import com.um.walking.protocol.WalkingException;

public abstract class AbstractStore {

    public static boolean hasSdCard(){ 
        String status = Environment.getExternalStorageState(); 
        if (Environment.MEDIA_MOUNTED.equals(status)) { 
                return true; 
        } 
        return false; 
    } 

    public abstract boolean exists(String filename);

    public abstract StoreItem get(String filename) throws WalkingException;

    public abstract void freeDisk();
    
    public abstract int getMaxFiles();

    public abstract void setMaxFiles(int maxFiles);

}
