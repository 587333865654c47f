/*
 * Moves backup data between memory and files. One method writes a string to a file in a given
 * number of pieces and calls back after each piece so a progress display can advance, another
 * reads a file back into a string, and the third copies an APK into a target folder under a name
 * that does not clash. apkCount persists across copy calls and serves as the progress position
 * passed to the callback, so a caller starting a new batch resets it through setApkCount.
 */
package com.um.walking.backup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class BackUpAndRestoreDataWithSdcardFile
{

    /**
     * Incremented on every backupAndRestoreApk call, even when the source file does not exist, so
     * it counts calls rather than completed copies.
     */
    public int apkCount = 0;

    public int getApkCount()
    {
        return apkCount;
    }

    public void setApkCount(int apkCount)
    {
        this.apkCount = apkCount;
    }

    private File createNewDir(String path)
    {
        File dir = new File(path);
        // mkdirs creates any missing parent folders and does nothing when the folder already
        // exists.
        dir.mkdirs();
        return dir;
    }

    /**
     * Writes the string in num equal chunks so progress can be reported once per chunk; the file
     * name is appended to dir with no separator added. A write error is passed on to the caller.
     */
    public void writeDataToSdcardFile(String dir, String dateFilePath, String writrString, int num, int type,
            BackupActivity.UpdateBackupCount up) throws IOException
    {
        FileWriter fw = null;
        BufferedWriter bw = null;

        try
        {
            // 创建文件夹,文件的路径
            createNewDir(dir);
            File file = new File(dir + dateFilePath);
            fw = new FileWriter(file);
            bw = new BufferedWriter(fw);
            int xmlLen = writrString.length();
            int sec = 0;
            if (num != 0)
            {
                // Each piece is xmlLen / num characters. For example, 10 characters in 3 pieces
                // give sec 3, the loop writes offsets 0, 3 and 6, and the 1 character left at
                // offset 9 is written after the loop. With fewer characters than pieces sec is 0,
                // so the loop only reports progress and the whole string goes out as the
                // remainder.
                sec = xmlLen / num;
                int ii = 0;
                for (; ii < num; ii++)
                {
                    bw.write(writrString, ii * sec, sec);
                    up.callback(type, ii + 1, num);
                }
                if (ii * sec != xmlLen)
                {
                    bw.write(writrString, ii * sec, xmlLen - (ii * sec));
                }
            }
            else
            {
                // With num 0 none of the string is written: progress is reported once as 0 of 0,
                // and the file gets only the line break.
                up.callback(type, 0, num);
            }

            bw.newLine();
            bw.flush();
        }
        catch (IOException e)
        {

            e.printStackTrace();
            throw e;
        }
        finally
        {
            try
            {
                if (bw != null)
                {
                    bw.close();
                }
                if (fw != null)
                {
                    fw.close();
                }
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole file, each line ended by a line break; a missing file gives an empty string,
     * as does an unreadable one.
     */
    public String readDataToSdcardFile(String dir, String dataPath)
    {
        FileReader fr = null;
        BufferedReader br = null;
        StringBuffer buff = new StringBuffer();
        try
        {
            File file = new File(dir + dataPath);
            if (!file.exists())
            {
                return buff.toString();
            }
            fr = new FileReader(dir + dataPath);
            br = new BufferedReader(fr);
            String line = "";
            while ((line = br.readLine()) != null)
            {
                // readLine strips line breaks, so every line, including a last one that had none,
                // ends with a single '\n' in the result.
                buff.append(line).append('\n');
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (br != null)
                {
                    br.close();
                }
                if (fr != null)
                {
                    fr.close();
                }
            }
            catch (IOException e)
            {

                e.printStackTrace();
            }

        }
        return buff.toString();
    }

    public void backupAndRestoreApk(String sourcePath, String dstPath, String apkName, int total, int type,
            BackupActivity.UpdateBackupCount up)
    {
        apkCount++;
        File sourceFile = new File(sourcePath);
        if (sourceFile.exists())
        {
            File dstFile = new File(dstPath);
            if (!dstFile.exists())
            {
                // mkdir creates only the last folder, so the parent of dstPath has to exist
                // already.
                dstFile.mkdir();

            }

            File[] apklist = dstFile.listFiles();
            int apkNum = apklist.length;
            for (int i = 0; i < apkNum; i++)
            {
                // A clash renames "x.apk" to "x(1).apk" by dropping the last four characters, so
                // the name is assumed to end in ".apk"; the new name is checked again from the start.
                if (apklist[i].getName().toString().equals(apkName)) 
                {
                    String baseName = apkName.substring(0, apkName.length() - 4);
                    apkName = baseName + "(1)" + ".apk";
                    // For example, with a.apk and a(1).apk already in the folder, a.apk first
                    // becomes a(1).apk, the rescan from index 0 finds that name too, and the copy
                    // is saved as a(1)(1).apk.
                    i = -1;
                }
            }
            FileInputStream in = null;
            FileOutputStream out = null;
            int bufsiz = 8192;
            try
            {
                out = new FileOutputStream(dstFile + File.separator + apkName);
                in = new FileInputStream(sourceFile);
                byte[] buffer = new byte[bufsiz]; // 8K字节
                int len;
                while ((len = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, len);
                }
                // Progress is reported as apkCount of total only after the whole file has been
                // copied, and an exception during the copy skips the callback.
                up.callback(type, apkCount, total);
                out.flush();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (out != null)
                    {
                        out.close();
                    }
                    if (in != null)
                    {
                        in.close();
                    }
                }
                catch (Exception e)
                {
                    ;
                }
            }
        }
    }
}
