/*
 * Builds an XML listing of installed packages and returns it as a string, with one <a> element per
 * package except this app's own, each holding a system flag, label, version name, size and source
 * path. AppBackup is one shared instance, and a PkgSizeObserver callback fills its size fields.
 * exportApp calls queryPacakgeSize for each package and reads totalsize only after that call
 * returns, because the query blocks until the observer counts its latch down. Any exception along
 * the way, including one rethrown by the size query, makes exportApp return null rather than a
 * partial document.
 */
package com.um.walking.backup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;

import com.um.walking.GlobalApp;
import com.um.walking.util.PckInfo;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class AppBackup
{

    private static final AppBackup appBackup = new AppBackup();
    private Context context = GlobalApp.getContext();
    /**
     * Size fields of the package queried last. The observer's callback writes them and exportApp
     * reads them, and every caller of the single instance shares them.
     */
    private long cachesize;
    private long codesize;
    private long datasize;
    private long totalsize;

    public static AppBackup getInstance()
    {
        return appBackup;
    }

    public String exportApp()
    {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        // Stays true unless something in the try block throws, in which case the result is null as
        // a whole.
        boolean ret = true;
        StringWriter writer = new StringWriter();
        try
        {
            OutputFormat xmlFormat = new OutputFormat();
            xmlFormat.setEncoding("UTF-8");
            XMLWriter xmlWriter = new XMLWriter(writer, xmlFormat);
            org.dom4j.Document document = DocumentHelper.createDocument();
            Element r = document.addElement("app");
            for (PackageInfo pi : packs)
            {
                String isUser = "1"; // 是否是第三方应用程序
                // Tag "0" marks a preinstalled system app, including one updated since install,
                // and "1" marks any other package.
                if (((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                        || ((pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0))
                {
                    isUser = "0";
                }
                String pkgName = pi.packageName;
                // The app's own package is left out of the listing.
                if (pkgName.equals(PckInfo.getPackageName()))
                {
                    continue;
                }
                String thdName = pi.applicationInfo.loadLabel(pm).toString();
                // String.valueOf gives the text "null" when the package has no version name.
                String thdCode = String.valueOf(pi.versionName);
                // Returns once the size observer has filled totalsize for this package.
                queryPacakgeSize(pi.applicationInfo.packageName);
                String thdSize = String.valueOf(totalsize);
                String thdSour = pi.applicationInfo.sourceDir;
                Element a = r.addElement("a");
                Element thdTag = a.addElement("tag");
                thdTag.addText(isUser);
                Element pname = a.addElement("name");
                pname.addText(thdName);
                Element code = a.addElement("code");
                code.addText(thdCode);
                Element sizee = a.addElement("size");
                sizee.addText(thdSize);
                Element sour = a.addElement("sour");
                sour.addText(thdSour);
            }
            // The document is serialised only after every package has been added, into the
            // StringWriter that is read back after flush and close.
            xmlWriter.write(document);
            writer.flush();
            xmlWriter.close();
        }
        catch (Exception e)
        {
            ret = false;
        }

        return ret ? writer.toString() : null;
    }

    /**
     * Looks up the size method by reflection because it is not part of the public PackageManager
     * API, and waits for its observer; failures are printed and rethrown to the caller.
     */
    public void queryPacakgeSize(String pkgName) throws Exception
    {
        // A null name returns at once and leaves the size fields as the previous package set them.
        if (pkgName != null)
        {
            PackageManager pm = context.getPackageManager();
            // 使用放射机制得到PackageManager类的隐藏函数getPackageSizeInfo
            try
            {
                Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class,
                        IPackageStatsObserver.class);
                // 调用PackageManager的函数getPackageSizeInfo
                PkgSizeObserver observer = new PkgSizeObserver();
                getPackageSizeInfo.invoke(pm, pkgName, observer);
                observer.done.await();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw e;
            }
        }

    }

    /**
     * Inner class so the callback can write the enclosing instance's size fields; it runs on a
     * binder thread, not the caller's, and counts done down once they are set.
     */
    public class PkgSizeObserver extends IPackageStatsObserver.Stub
    {
        private final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException
        {
            cachesize = pStats.cacheSize;
            datasize = pStats.dataSize;
            codesize = pStats.codeSize;
            // The total is the plain sum: for example, cache 1000, data 2000 and code 3000 bytes
            // give 6000. The latch is released only after all four fields are written, so the
            // waiting caller sees them set.
            totalsize = cachesize + datasize + codesize;
            done.countDown();
        }

    }

}
