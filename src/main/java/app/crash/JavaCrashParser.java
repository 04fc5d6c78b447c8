/*
 * Turns Java crash DropBox entries into an AnrResult holding a rebuilt Throwable and a Bundle of
 * metadata. parse checks the @-timestamp and picks a gzip or plain stream; both stream methods
 * load the whole entry into memory and hand a line reader to parseProcessHeader. That method reads
 * the package from the first line. Then parseThrowableBlock skips the header block to the
 * exception line, parseThrowable recreates the exception and parseStackTrace rebuilds its frames
 * and causes from the remaining text. A null Throwable at any stage means no result.
 */
package app.crash;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.sdk.app.model.AnrResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * java crash解析器
 */
public class JavaCrashParser extends CrashParser {

    @Override
    public String[] getDropBoxTags() {
        return new String[]{"data_app_crash", "system_app_crash"};
    }

    @Override
    public AnrResult parse(Context context, String fileName) {

        try {
            //文件名必须带有时间戳 @数字. 否则丢弃
            long time = parseTimestamp(fileName);
            // Rejected before the file is opened, so names without @digits are never read.
            if (time == -1) {
                return null;
            }

            FileInputStream fr = new FileInputStream(fileName);
            Throwable result = null;

            Bundle bundle = new Bundle();
            // Names ending in .gz go through GZIPInputStream. All other names are read directly.
            if (fileName.endsWith(".gz")) {
                BufferedInputStream in = new BufferedInputStream(fr);
                GZIPInputStream gin = new GZIPInputStream(in);
                result = parseStream(context, gin, bundle);
                in.close();
                gin.close();
            } else {
                result = parseFileStream(context, fr, bundle);
                fr.close();
            }

            // Metadata is added only once a Throwable was rebuilt; the native parser writes 2
            // under key_collapse where this writes 1.
            if (result != null) {
                bundle.putInt("key_collapse", 1);
                bundle.putString("key_source", "821");
                bundle.putInt("key_source_type", 2);
                bundle.putLong("key_ctime", time);

                AnrResult anrResult = new AnrResult();
                anrResult.throwable = result;
                anrResult.bundle = bundle;
                return anrResult;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Buffers the whole stream in 1024-byte reads, decodes it with the platform default charset
     * via new String(data) and parses it from memory. Any exception, including a
     * NumberFormatException from a frame line, is printed and leaves the return value null.
     */
    public final Throwable parseStream(Context context, InputStream fr, Bundle bundle) {
        ByteArrayOutputStream out = null;
        BufferedReader reader = null;
        Throwable ret = null;
        try {
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fr.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, len);
            }
            byte[] data = out.toByteArray();
            try {
                reader = new BufferedReader(new StringReader(new String(data)));
                ret = parseProcessHeader(context, reader, bundle);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same steps as parseStream, applied to the uncompressed file stream.
     */
    public final Throwable parseFileStream(Context context, FileInputStream fr, Bundle bundle) {
        ByteArrayOutputStream out = null;
        BufferedReader reader = null;
        Throwable ret = null;
        try {
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fr.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, len);
            }
            byte[] data = out.toByteArray();
            try {
                reader = new BufferedReader(new StringReader(new String(data)));
                ret = parseProcessHeader(context, reader, bundle);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Builds an instance of the named class through its public no-argument constructor and, when
     * ": " is present, writes the rest into Throwable's private detailMessage field by reflection.
     * Any failure, such as an unknown class, no such constructor, a class that is not a Throwable
     * or blocked field access, falls back to a RuntimeException carrying the whole text. Example:
     * "java.lang.IllegalStateException: boom" gives an IllegalStateException with message boom.
     */
    public static Throwable parseThrowable(String description) {
        Throwable t;
        try {
            // The first ": " splits the name from the message, so later colons stay inside the
            // message.
            int sep = description.indexOf(": ");
            if (sep == -1) {
                Class<?> c = Class.forName(description);
                t = (Throwable) c.newInstance();
            } else {
                String t_name = description.substring(0, sep);
                String t_mesg = description.substring(sep + ": ".length());
                Class<?> c = Class.forName(t_name);
                t = (Throwable) c.newInstance();
                Field field = Throwable.class.getDeclaredField("detailMessage");
                field.setAccessible(true);
                field.set(t, t_mesg);
            }
        } catch (Exception ignored) {
            t = new RuntimeException(description);
        }
        return t;
    }

    public final Throwable parseProcessHeader(final Context context, final BufferedReader reader, Bundle bundle) throws Exception {
        String line = reader.readLine();
        if (line == null) {
            return null;
        } else if (line.contains("Process: ")) {

            // Assumes the line begins with "Process: "; the text after that label is used as the
            // package name.
            String pkgName = line.substring("Process: ".length());
            String appName = null;
            String verCode = null;

            PackageManager pm = context.getPackageManager();

            // Lookup failures are ignored, leaving label and version null in the Bundle.
            try {
                PackageInfo pInfo = pm.getPackageInfo(pkgName, 0);
                verCode = String.valueOf(pInfo.versionCode);
                ApplicationInfo info = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                appName = pm.getApplicationLabel(info).toString();
            } catch (Exception ignored) {
            }

            bundle.putString("key_package_name", pkgName);
            bundle.putString("key_app_name", appName);
            bundle.putString("key_app_version", verCode);

            final Throwable ret = parseThrowableBlock(reader, line);
            return ret;
        }
        return null;
    }

    /**
     * Reads lines until the first empty one, which ends the header block, then takes the next line
     * as the exception description. Returns null when the text ends before that description.
     */
    public static Throwable parseThrowableBlock(final BufferedReader reader, String line) throws IOException {
        while (line != null && line.length() > 0) {
            line = reader.readLine();
        }
        if (line == null) {
            return null;
        }

        line = reader.readLine();
        if (line == null) {
            return null;
        }

        // parseThrowable never returns null, because every path assigns t, so the trace is always
        // set on an object.
        final Throwable ret = parseThrowable(line);
        ret.setStackTrace(parseStackTrace(ret, reader));
        return ret;
    }

    /**
     * A "Caused by: " line recurses over the rest of the reader and attaches the result as the
     * cause, so every later frame belongs to the cause. Blank lines are skipped. A line that does
     * not start with "at " after its indent becomes an element whose class name is the whole line.
     */
    public static StackTraceElement[] parseStackTrace(
            final Throwable error, final BufferedReader reader) throws IOException {
        final List<StackTraceElement> elements = new ArrayList<>();
        for (String line; (line = reader.readLine()) != null; ) {
            if (TextUtils.isEmpty(line)) {
                continue;
            } else if (line.startsWith("Caused by: ")) {
                final Throwable cause = parseThrowable(line.substring("Caused by: ".length()));
                cause.setStackTrace(parseStackTrace(cause, reader));
                error.initCause(cause);
                continue;
            }

            final String at_token = "at ";
            int at = line.indexOf(at_token);
            if (!line.trim().startsWith(at_token)) {
                elements.add(new StackTraceElement(line, "", "", 0));
                continue;
            }

            // For "\tat a.b.C.run(C.java:42)", cls_fun is "a.b.C.run(C.java:42)" and bra is 9,
            // giving class a.b.C and method run.
            final String cls_fun = line.substring(at + at_token.length());
            int bra = cls_fun.indexOf("(");
            String className = bra != -1 ? cls_fun.substring(0, bra) : cls_fun;
            int dot = className.lastIndexOf(".");
            String methodName = dot == -1 ? "" : className.substring(dot + 1);
            className = dot != -1 ? className.substring(0, dot) : className;

            String fileName = "";
            // colon is the first colon anywhere in the line, and at + 3 + bra + 1 is the index
            // just past "(", so the example yields file C.java and parseInt reads 42 before the
            // last ")". "(Native Method)" has no colon, so that text becomes the file name and the
            // line number stays 0.
            int colon = line.indexOf(":");
            int ket = line.lastIndexOf(")");
            int lineNumber = 0;
            if (colon != -1) {
                fileName = line.substring(at + at_token.length() + bra + 1, colon);
                lineNumber = Integer.parseInt(ket == -1 ? line.substring(colon + ":".length()) : line.substring(colon + ":".length(), ket));
            } else if (ket != -1) {
                fileName = line.substring(at + at_token.length() + bra + 1, ket);
            }

            elements.add(new StackTraceElement(className, methodName, fileName, lineNumber));
        }
        final StackTraceElement[] ret = new StackTraceElement[elements.size()];
        for (int index = 0; index < elements.size(); ++index) {
            ret[index] = elements.get(index);
        }
        return ret;
    }

}
