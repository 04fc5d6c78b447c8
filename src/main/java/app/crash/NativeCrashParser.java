/*
 * Turns native crash DropBox entries into an AnrResult that carries only a Bundle of text fields.
 * parse checks the @-timestamp and opens a gzip or plain stream. parseNativeStream reads the whole
 * entry and walks it in a fixed order: the ABI line, the thread line after it, the next line, the
 * block that follows, then the backtrace block. fillPackageInfo looks up the label and version of
 * the package named in the thread line. The Bundle is built only after every section was read, so
 * an exception during the walk yields no result.
 */
package app.crash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sdk.app.model.AnrResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * native crash解析器
 */
public class NativeCrashParser extends CrashParser {

    @Override
    public String[] getDropBoxTags() {
        return new String[]{"data_app_native_crash", "system_app_native_crash"};
    }

    @Override
    public AnrResult parse(Context context, String fileName) {
        try {
            //文件名必须带有时间戳 @数字. 否则丢弃
            long time = parseTimestamp(fileName);
            if (time == -1) {
                return null;
            }

            Bundle bundle = null;
            FileInputStream fr = new FileInputStream(fileName);
            if (fileName.endsWith(".gz")) {
                BufferedInputStream in = new BufferedInputStream(fr);
                GZIPInputStream gin = new GZIPInputStream(in);
                bundle = parseNativeStream(context, gin, time);
                in.close();
                gin.close();
            } else {
                bundle = parseNativeStream(context, fr, time);
                fr.close();
            }

            if (bundle != null) {
                AnrResult result = new AnrResult();
                result.bundle = bundle;
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bundle parseNativeStream(Context context, InputStream is, long time) {
        //线程信息
        String threadInfo;

        //abi
        String abi;
        //class名信息
        String className;
        //native crash信息
        String nativeInfo;

        //backtrace
        String backTrace;

        ByteArrayOutputStream out = null;
        BufferedReader reader = null;
        Bundle bundle = null;
        try {
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, len);
            }
            byte[] data = out.toByteArray();

            try {
                reader = new BufferedReader(new StringReader(new String(data)));

                String line;
                // 跳到 ABI 行
                line = reader.readLine();
                // If no line contains "ABI: ", line ends null and the next substring call throws,
                // so the method returns null.
                while (line != null && !line.contains("ABI: ")) {
                    line = reader.readLine();
                }

                // 解析出abi
                int start = 6;
                // Index 6 is just past "ABI: '", so a line starting "ABI: 'arm64'" yields arm64,
                // ending at the last quote.
                int end = line.lastIndexOf("'");
                abi = line.substring(start, end);

                // 解析出线程信息
                line = reader.readLine();
                threadInfo = line;
                // parsePackageName returns "" when the >>> <<< markers are missing.
                String packageName = parsePackageName(line);

                // 类信息
                line = reader.readLine();
                className = line;

                // 解析native信息
                StringBuilder builder = new StringBuilder();
                // Collects the lines after the class line up to and including the first empty one,
                // stored as a bare newline; if the class line is itself empty, nativeInfo stays
                // empty.
                while (line != null && line.length() > 0) {
                    line = reader.readLine();
                    if (line != null) {
                        builder.append(line);
                        builder.append("\n");
                    }
                }
                nativeInfo = builder.toString();

                // Skips forward to the "backtrace:" header, which is not stored; only the lines
                // after it, up to the next empty one, are kept.
                while (line != null && !line.contains("backtrace:")) {
                    line = reader.readLine();
                }

                builder = new StringBuilder();
                while (line != null && line.length() > 0) {
                    line = reader.readLine();
                    if (line != null) {
                        builder.append(line);
                        builder.append("\n");
                    }
                }
                backTrace = builder.toString();

                bundle = new Bundle();
                bundle.putInt("key_collapse", 2);
                bundle.putString("key_source", "821");
                bundle.putInt("key_source_type", 2);
                bundle.putLong("key_ctime", time);
                bundle.putString("abi", abi);
                bundle.putString("thread_info", threadInfo);
                bundle.putString("class_name", className);
                bundle.putString("native_info", nativeInfo);
                bundle.putString("backtrace", backTrace);

                // The package lookup runs last and swallows its own failures, so an unknown or
                // empty package only leaves label and version null.
                fillPackageInfo(context, packageName, bundle);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bundle;
    }

    public static String parsePackageName(String threadLine) {
        String packageName = "";
        try {
            // Captures the non-space token between ">>> " and " <<<", e.g. "name: x  >>> a.b <<<"
            // gives a.b; a null line throws inside the try and also yields "".
            Pattern pt = Pattern.compile(">>> (\\S+) <<<");
            Matcher mat = pt.matcher(threadLine);
            if (mat.find()) {
                packageName = mat.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }

    public static void fillPackageInfo(Context context, String pkgName, Bundle bundle) {
        PackageManager pm = context.getPackageManager();
        String appName = null;
        String verCode = null;
        try {
            verCode = String.valueOf(pm.getPackageInfo(pkgName, 0).versionCode);
            appName = pm.getApplicationLabel(pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA)).toString();
        } catch (Exception ignored) {
        }
        bundle.putString("key_package_name", pkgName);
        bundle.putString("key_app_name", appName);
        bundle.putString("key_app_version", verCode);
    }

}
