/*
 * Routes an incoming push message by its head type and decides whether the device matches the
 * targeting conditions attached to it. dispatch hands "mofang" messages whose conditions pass and
 * whose data is non-empty to a broadcast limited to this package. Other messages, except "arrive",
 * end in a receive report of action 4 through ReportManager. Conditions are a JSON object of
 * arrays keyed by attribute: matchCondition reads each device attribute, and matchJsonCondition
 * parses every "operator values" entry and sends it to a string, numeric or version matcher. Every
 * matcher returns true for an operator it does not recognise, so an unknown rule never excludes a
 * device.
 */
package push.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.cmcm.sdk.push.bean.PushMessageHead;

import push.util.DeviceInfo;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDispatcher
{
    public static void dispatch(Context context, String data, PushMessageHead head, String platform)
    {
        // The type is compared ignoring case, so "MoFang" takes this branch too.
        boolean isMofang = "mofang".equalsIgnoreCase(head.getType());
        if (isMofang)
        {
            //先判断数据状态是否可上报
            if (matchCondition(context,head.getCondJson()))
            {
                // When the conditions fail or the data is empty, no broadcast is sent and control
                // falls through to the receive report below, so such a message is reported but not
                // delivered.
                if(!TextUtils.isEmpty(data)){
                    Intent receiveIntent = new Intent();
                    receiveIntent.putExtra("data", data);
                    // setPackage limits delivery to receivers in this app's own package.
                    receiveIntent.setPackage(context.getPackageName());
                    receiveIntent.setAction("com.cmcm.base.cube.action.push.data.receive");
                    context.sendBroadcast(receiveIntent);
                    // Returning here means a delivered message is not reported by this method.
                    return;
                }
            }
        }
        else
        {
            // Only non-mofang types reach this check; an "arrive" message ends with neither
            // broadcast nor report, while every other type is reported.
            if ("arrive".equalsIgnoreCase(head.getType()))
            {
                //不发Broadcast
                return;
            }
        }
        //上报事件接收
        ReportManager.getInstance().reportPush(context, 4, head.getPushid(), head.getMsgid(), platform, 0);
    }


    /***
     * 判断是否匹配推送条件
     *
     * @param context
     * @param condJSON
     * @return true(如果高级条件不存在或高级条件匹配) false(如果高级有值但是未匹配)
     */
    public static boolean matchCondition(Context context, JSONObject condJSON)
    {
        // A missing condition object means no targeting, so every device passes.
        if (condJSON == null)
        {
            return true;
        }
        // The && chain stops at the first failing attribute, so later DeviceInfo lookups are
        // skipped. Both "apkversion" and "versioncode" are checked as numbers against
        // getAppVersion(context, false), while "versionname" uses getAppVersion(context, true) and
        // is compared as a dotted version.
        return matchJsonCondition(condJSON, DeviceInfo.getLanguage(context), "lan") &&
                matchJsonCondition(condJSON, DeviceInfo.getMcc(context), "mcc") &&
                matchJsonCondition(condJSON, DeviceInfo.getAppVersion(context, false), "apkversion") &&
                matchJsonCondition(condJSON, DeviceInfo.getAppVersion(context, false), "versioncode") &&
                matchJsonCondition(condJSON, DeviceInfo.getAppVersion(context, true), "versionname") &&
                matchJsonCondition(condJSON, Build.VERSION.RELEASE, "osversion");

    }

    public static boolean matchJsonCondition(JSONObject condJSON, String deviceCondVal, String key)
    {
        // optJSONArray yields null when the key is absent or is not an array; either case, like an
        // empty array, counts as a match.
        JSONArray conds = condJSON.optJSONArray(key);
        if (conds != null && conds.length() != 0)
        {
            // Entries combine with AND: the first failing entry returns false, so a device must
            // satisfy all of them. Example: under "mcc", ["in 460,461", "notin 461"] passes a
            // device value of 460 and fails 461.
            for (int i = 0; i < conds.length(); i++)
            {
                try
                {
                    String oneCond = conds.getString(i);
                    // Each entry is split on single spaces and only the first two tokens are used.
                    // "in 460,461" gives operator "in" and values ["460","461"], while "in 460,
                    // 461" keeps only "460", because "461" becomes a third token.
                    String[] condItems = oneCond.split(" ");
                    // An entry with no value part is skipped rather than failing the match.
                    if (condItems.length < 2)
                    {
                        continue;
                    }
                    switch (key)
                    {
                        case "lan":
                        {
                            if (!matchStringCondition(deviceCondVal, condItems[0], Arrays.asList(condItems[1].split(","))))
                            {
                                return false;
                            }
                            break;
                        }
                        case "mcc":
                        case "apkversion":
                        case "versioncode":
                        {
                            if (!matchNumericCondition(deviceCondVal, condItems[0], Arrays.asList(condItems[1].split(","))))
                            {
                                return false;
                            }
                            break;
                        }

                        case "osversion":
                        case "versionname":
                        {
                            if (!matchListCondition(deviceCondVal, condItems[0], Arrays.asList(condItems[1].split(","))))
                            {
                                return false;
                            }
                            break;
                        }
                        // Keys not listed in this switch never fail an entry.
                        default:
                        {
                            break;
                        }
                    }

                }
                catch (JSONException e)
                {
                    // A JSONException skips only that entry; the remaining entries are still
                    // checked.
                    e.printStackTrace();
                }
            }
        }
        return true;
    }


    /**
     * For the inclusive operators, an entry matches when it equals the device value ignoring case,
     * is a case-insensitive prefix of it, or starts with "_" and is a case-insensitive suffix of
     * it. Example: device "zh_CN" matches "zh" by prefix and "_cn" by suffix, but not "cn". The
     * exclusive operators return false on any such match, and any other operator returns true.
     * deviceVal is lower-cased directly, so it must be non-null.
     */
    public static boolean matchStringCondition(String deviceVal,
                                                String operatorVal, List<String> condVals)
    {
        if (operatorVal.equals("in") || operatorVal.equals("==")
                || operatorVal.equals("="))
        {
            for (String condVal : condVals)
            {
                // Null entries are skipped rather than compared.
                if (condVal == null)
                {
                    continue;
                }
                if (condVal.equalsIgnoreCase(deviceVal))
                {
                    return true;
                }
                if (deviceVal.toLowerCase().startsWith(condVal.toLowerCase()))
                {
                    return true;
                }
                if (condVal.startsWith("_"))
                {
                    if (deviceVal.toLowerCase().endsWith(condVal.toLowerCase()))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        else if (operatorVal.equals("notin") || operatorVal.equals("!="))
        {
            for (String condVal : condVals)
            {
                if (condVal == null)
                {
                    continue;
                }
                if (condVal.equalsIgnoreCase(deviceVal))
                {
                    return false;
                }
                if (deviceVal.toLowerCase().startsWith(condVal.toLowerCase()))
                {
                    return false;
                }
                //以_开头说明要和尾部匹配
                if (condVal.startsWith("_"))
                {
                    if (deviceVal.toLowerCase().endsWith(condVal.toLowerCase()))
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    public static boolean matchNumericCondition(String deviceVal, String operatorVal, List<String> condVals)
    {
        if (operatorVal.equals("in") || operatorVal.equals("==")
                || operatorVal.equals("="))
        {
            // An exact string hit in the list decides at once, before any parsing.
            if (condVals.contains(deviceVal))
            {
                return true;
            }
            else if (TextUtils.isEmpty(deviceVal) || "null".equalsIgnoreCase(deviceVal)
                    || "unknown".equalsIgnoreCase(deviceVal) || "PARAM_ERROR".equalsIgnoreCase(deviceVal))
            {
                // An unknown device value (empty, "null", "unknown" or "PARAM_ERROR") matches only
                // the placeholder entries "null" or "empty".
                for (String condVal : condVals)
                {
                    if ("null".equalsIgnoreCase(condVal) || "empty".equalsIgnoreCase(condVal))
                    {
                        return true;
                    }
                }
                return false;
            }
            else
            {
                // A device value that does not parse stays 0, so it can equal a "0" entry.
                int deviceValInt = 0;
                try
                {
                    deviceValInt = Integer.parseInt(deviceVal);
                }
                catch (Exception ea)
                {
                }
                for (String condVal : condVals)
                {
                    // A non-numeric entry counts as a match, so "in abc" accepts every known
                    // device value. Numeric entries are compared as ints, so device "0460" equals
                    // entry "460".
                    if (!isNumeric(condVal) || (deviceValInt == Integer.parseInt(condVal)))
                    {
                        return true;
                    }
                }
                return false;
            }
        }
        else if (operatorVal.equals("notin") || operatorVal.equals("!="))
        {
            // This branch mirrors the inclusive one with the results inverted: any exact hit,
            // placeholder match or non-numeric entry returns false.
            if (condVals.contains(deviceVal))
            {
                return false;
            }
            else if (TextUtils.isEmpty(deviceVal) || "null".equalsIgnoreCase(deviceVal)
                    || "unknown".equalsIgnoreCase(deviceVal) || "PARAM_ERROR".equalsIgnoreCase(deviceVal))
            {
                for (String condVal : condVals)
                {
                    if ("null".equalsIgnoreCase(condVal) || "empty".equalsIgnoreCase(condVal))
                    {
                        return false;
                    }
                }
                return true;
            }
            else
            {
                int deviceValInt = 0;
                try
                {
                    deviceValInt = Integer.parseInt(deviceVal);
                }
                catch (Exception ea)
                {
                }
                for (String condVal : condVals)
                {
                    if (!isNumeric(condVal) || (deviceValInt == Integer.parseInt(condVal)))
                    {
                        return false;
                    }
                }
                return true;
            }
        }
        else
        {
            // Any other operator compares the parsed device int with only the first listed value
            // through compareInt. Example: "apkversion >= 120" with device "130" gives 130 >= 120,
            // true, while a device value of "unknown" parses to nothing and gives 0 >= 120, false.
            int deviceValInt = 0;
            try
            {
                deviceValInt = Integer.parseInt(deviceVal);
            }
            catch (Exception ea)
            {
            }
            if (isNumeric(condVals.get(0)))
            {
                return compareInt(deviceValInt, operatorVal, Integer.parseInt(condVals.get(0)));
            }
            //有运算符在第一个参数不为数值的情况下设置为true
            return true;
        }

    }

    public static boolean compareInt(int deviceVal, String operator, int condVal)
    {
        //未知运算符返回true
        switch (operator)
        {
            case ">":
                return deviceVal > condVal;
            case "<":
                return deviceVal < condVal;
            case ">=":
                return deviceVal >= condVal;
            case "<=":
                return deviceVal <= condVal;
            default:
                return true;
        }
    }

    /**
     * Accepts an optional leading sign followed by digits. null and "" are rejected before the
     * regex, which would otherwise match "" through its \\d* part. The Pattern is compiled again
     * on every call.
     */
    public static boolean isNumeric(String str)
    {
        if (str == null || "".equals(str))
        {
            return false;
        }
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

    /**
     * Matching runs in the direction entry.startsWith(deviceVal). So device "8.1" matches entries
     * "8.1", "8.1.0" and "8.10", while device "8.1.0" does not match "8.1". An empty device value
     * is a prefix of every non-null entry, so it matches the first one.
     */
    public static boolean matchListCondition(String deviceVal, String operatorVal, List<String> condVals)
    {
        if (operatorVal.equals("in") || operatorVal.equals("==")
                || operatorVal.equals("="))
        {
            for (String val : condVals)
            {
                if (val == null)
                {
                    continue;
                }
                if (val.startsWith(deviceVal))
                {
                    return true;
                }
                else if ((TextUtils.isEmpty(deviceVal) || "null".equalsIgnoreCase(deviceVal) || "unknown".equalsIgnoreCase(deviceVal)
                        || "PARAM_ERROR".equalsIgnoreCase(deviceVal)) && ("null".equalsIgnoreCase(val)
                        || "empty".equalsIgnoreCase(val)))
                {
                    return true;
                }
            }
            return false;
        }
        // Exclusive operators return false on the same prefix or placeholder hits that the
        // inclusive branch accepts.
        if (operatorVal.equals("notin") || operatorVal.equals("!="))
        {
            for (String val : condVals)
            {
                if (val == null)
                {
                    continue;
                }
                if (val.startsWith(deviceVal))
                {
                    return false;
                }
                else if ((TextUtils.isEmpty(deviceVal) || "null".equalsIgnoreCase(deviceVal) || "unknown".equalsIgnoreCase(deviceVal)
                        || "PARAM_ERROR".equalsIgnoreCase(deviceVal)) && ("null".equalsIgnoreCase(val)
                        || "empty".equalsIgnoreCase(val)))
                {
                    return false;
                }
            }
            return true;
        }
        // Ordering operators compare the device version with only the first listed value. A null
        // device value makes compareVersion throw a RuntimeException, and matchJsonCondition does
        // not catch it because it handles only JSONException.
        return compareVersion(deviceVal, operatorVal, condVals.get(0));
    }

    //按运算符比较两个版本号，各段相同时段数多者为大；含非数字段时返回true
    public static boolean compareVersion(String version1, String operator, String version2)
    {
        if (version1 == null || version2 == null)
        {
            throw new RuntimeException("版本号不能为空");
        }
        // 注意此处为正则匹配，不能用"."；
        String[] versionArr1 = version1.split("\\.");
        String[] versionArr2 = version2.split("\\.");
        int idx1 = 0;
        int idx2 = 0;
        int minLength = Math.min(versionArr1.length, versionArr2.length);// 取最小长度值
        int diff = 0;
        // idx1 and idx2 advance together, so the loop walks paired segments up to the shorter
        // length; the first unequal pair sets diff and ends the loop. Example: "8.1.2" against
        // "8.2" stops at 1 - 2 = -1, so "<" is true.
        while (idx1 < minLength)
        {
            String version1Item = versionArr1[idx1];
            String version2Item = versionArr2[idx2];
            // The early true is reached only if the non-numeric segment comes before any differing
            // pair; "9.1.beta" against "9.0.x" is decided by 1 - 0 first.
            if (!isNumeric(version1Item) || !isNumeric(version2Item))
            {
                return true;
            }
            diff = Integer.parseInt(version1Item) - Integer.parseInt(version2Item);
            if (diff != 0)
            {
                break;
            }
            idx1++;
            idx2++;
            diff = 0;
        }
        // Example: "8.1.0" against "8.1" has equal pairs, then diff = 3 - 2 = 1, so ">" holds and
        // "<=" fails.
        if (diff == 0)
        {
            // 各段相同时比较段数
            diff = versionArr1.length - versionArr2.length;
        }
        switch (operator)
        {
            case ">":
                return diff > 0;
            case "<":
                return diff < 0;
            case ">=":
                return diff >= 0;
            case "<=":
                return diff <= 0;
            default:
                return true;
        }
    }
}
