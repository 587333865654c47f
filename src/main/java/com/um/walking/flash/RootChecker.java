package com.um.walking.flash;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks the phone's su for root. The su binary is the one the system property walking.su names,
 * the device's /system/xbin/su by default.
 */
public class RootChecker {

    private static String getSuPath() {
        // Read at every call, so changing the property takes effect on the next su run.
        return System.getProperty("walking.su", "/system/xbin/su");
    }

    /**
     * 0: no su; 1: su refuses (cannot run, or is not uid 0); 2: a root shell answers as uid 0.
     */
    public static int getRootType() {
        // No su file gives 0 without starting a process.
        if (!new File(getSuPath()).exists()) {
            return 0;
        }
        String out = runAsRoot("id");
        return out != null && out.contains("uid=0") ? 2 : 1;
    }

    /**
     * Writes cmd to a root shell and waits for it to end.
     * 
     * @return what the shell printed, or null when su could not run it or ended with an error
     */
    public static String runAsRoot(String cmd) {
        try {
            // Stderr is merged into stdout so it lands in the same output and cannot block su on
            // its own full pipe.
            Process process = new ProcessBuilder(getSuPath()).redirectErrorStream(true).start();
            OutputStream os = process.getOutputStream();
            // The trailing exit and the closed stdin end the shell, so the read loop reaches end
            // of stream.
            os.write((cmd + "\nexit\n").getBytes());
            os.close();
            InputStream in = process.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            // Output counts only when su exits with 0.
            return process.waitFor() == 0 ? out.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
