package cm.flutter.push;

import org.json.JSONObject;

import java.util.Map;

public class JsonUtils {
    public static String toJson(Map<String, String> map) {
        return new JSONObject(map).toString();
    }
}
