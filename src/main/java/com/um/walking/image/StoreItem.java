package com.um.walking.image;

/**
 * The bytes of one stored image file.
 */
public class StoreItem {
    /**
     * The array is stored as given, and getData returns that same array.
     */
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
