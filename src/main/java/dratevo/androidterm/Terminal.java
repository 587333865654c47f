package dratevo.androidterm;

import java.io.FileDescriptor;

public class Terminal {
    /*
     * Create a subprocess and return the file descriptor used to
     * communicate with it.
     */
    public static native FileDescriptor createSubprocess(
            String cmd, String arg0, String arg1, int[] processId);

	static {
		// Loads the native library when the class is first initialized, before createSubprocess
		// can be called.
		System.loadLibrary("androidterm");
	}
}
