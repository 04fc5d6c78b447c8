/*
 * Handles DropBox entries tagged data_app_anr: it keeps only names carrying an @-timestamp,
 * decompresses .gz entries and copies the first trace block into the app's files directory. parse
 * calls parseAnrFile, which reads the header line for the package, looks up its label and version,
 * and records those plus the copy's path in the Bundle. When parsing yields null, parse removes
 * the partial copy, finding it again through the same name-to-file mapping used when it was
 * written.
 */
package app.crash;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sdk.app.model.AnrResult;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

/**
 * anr解析器
 */
public class AnrParser extends CrashParser {

    @Override
    public AnrResult parse(Context context, String fileName) {
        try {
            //文件名必须带有时间戳 @数字. 否则丢弃
            long time = parseTimestamp(fileName);
            // parseTimestamp returns -1 when no @digits match is present, so such entries are
            // dropped before any file is touched.
            if (time == -1) {
                return null;
            }

            Bundle bundle = new Bundle();
            // Only compressed entries are parsed; any other name keeps the empty Bundle and is
            // still returned wrapped in a result.
            if (fileName.endsWith(".gz")) {
                bundle = parseAnrFile(context, fileName, bundle);
            }

            if (bundle == null) {
                //解析失败时删除生成的文件
                String copyName = fileName.replace(".gz", "");
                copyName = copyName.substring(copyName.lastIndexOf("/") + 1);

                File tempFile = new File(context.getFilesDir().getAbsolutePath(), copyName);
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            }

            AnrResult result = new AnrResult();
            result.bundle = bundle;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String[] getDropBoxTags() {
        return new String[]{"data_app_anr"};
    }

    /**
     * Streams the gzip text line by line with a Scanner and mirrors the consumed lines into the
     * copy file, ending each with CRLF. Returns null when the first line lacks "Process: ", and
     * otherwise the passed Bundle filled with package, label, version and copy path.
     */
    public final Bundle parseAnrFile(Context context, String fileName, Bundle bundle) {

        FileInputStream fr = null;
        Scanner scanner = null;

        // 文本写入
        File anrFile = null;
        BufferedWriter writer = null;

        try {
            fr = new FileInputStream(fileName);
            BufferedInputStream in = new BufferedInputStream(fr);
            GZIPInputStream gin = new GZIPInputStream(in);
            scanner = new Scanner(gin);

            String copyName = fileName.replace(".gz", "");
            copyName = copyName.substring(copyName.lastIndexOf("/") + 1);

            anrFile = new File(context.getFilesDir().getAbsolutePath(), copyName);
            // FileWriter creates or truncates the copy before the header is checked, which is why
            // parse deletes it on a null result.
            writer = new BufferedWriter(new FileWriter(anrFile));

            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // 首行不是进程信息则放弃
                if (!line.contains("Process: ")) {
                    // The finally block still closes the scanner and writer before this null
                    // reaches parse.
                    return null;
                }

                // Takes the text after the length of "Process: ", so the line is expected to start
                // with that label; e.g. "Process: a.b" gives a.b.
                String pkgName = line.substring("Process: ".length());
                String appName = null;
                String verCode = null;

                PackageManager pm = context.getPackageManager();

                // A failed lookup, such as a package that is not installed, leaves label and
                // version null while the package name is still stored.
                try {
                    PackageInfo pInfo = pm.getPackageInfo(pkgName, 0);
                    verCode = String.valueOf(pInfo.versionCode);
                    ApplicationInfo info = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                    appName = pm.getApplicationLabel(info).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                bundle.putString("key_package_name", pkgName);
                bundle.putString("key_app_name", appName);
                bundle.putString("key_app_version", verCode);
                bundle.putString("key_anr_path", anrFile.getAbsolutePath());

                writer.write(line + "\r\n");

                // Copies lines up to and including the first one starting with "----- end ";
                // anything after it is not written.
                while (scanner.hasNextLine()) {
                    line = scanner.nextLine();
                    writer.write(line + "\r\n");
                    if (line.startsWith("----- end ")) {
                        break;
                    }
                }
                // The outer loop only ever handles the first line; this break stops it after one
                // block.
                break;
            }
            return bundle;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the Scanner also closes the gzip and file streams it reads from.
            if (scanner != null) {
                scanner.close();
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached after an exception, returning the Bundle with whatever keys were put before the
        // failure.
        return bundle;
    }

}
