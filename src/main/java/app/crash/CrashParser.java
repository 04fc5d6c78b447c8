/*
 * Base for DropBox entry parsers: subclasses name the tags they accept and do the parsing, while
 * tryParse filters file names by those tags before calling parse. parseTimestamp extracts the
 * @-number that each subclass requires in a name.
 */
package app.crash;

import android.content.Context;
import android.text.TextUtils;

import com.sdk.app.model.AnrResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * crash解析器抽象类
 */
public abstract class CrashParser {

    public abstract AnrResult parse(Context context, String fileName);

    public abstract String[] getDropBoxTags();

    public AnrResult tryParse(Context context, String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            boolean match = false;
            String[] tags = getDropBoxTags();
            // Substring match over the full path; the first tag found inside the name sets match.
            for (String tag : tags) {
                if (fileName.contains(tag)) {
                    match = true;
                    break;
                }
            }

            if (match) {
                return parse(context, fileName);
            }
        }
        return null;
    }

    public static long parseTimestamp(String filename) {
        try {
            Pattern pt = Pattern.compile("@(\\d+).");
            Matcher mat = pt.matcher(filename);
            if (mat.find()) {
                return Long.parseLong(mat.group(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
