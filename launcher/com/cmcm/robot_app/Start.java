package com.cmcm.robot_app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import io.flutter.plugin.common.DartSide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start: MainActivity under Robolectric (its host), with the server stand-ins running. It reads
 * Dart-side commands from standard input, one a line, until end of input:
 * <pre>
 * call CHANNEL METHOD [JSON]        a method call from Dart; prints the reply
 * view TYPE ID [JSON]               Dart creates a platform view with these creation params
 * tap ID                            a tap on the platform view created with that id
 * intent [JSON]                     a new Intent to the activity, JSON object as its String extras
 * broadcast ACTION [JSON]           a broadcast with those extras
 * wait MS                           lets MS milliseconds pass on the loopers
 * </pre>
 * Every call that native code makes to Dart is printed as it happens ("dart CHANNEL METHOD JSON").
 */
public class Start {
    /**
     * The exit status is 0 only when the test passes; each failure's stack trace goes to standard
     * error first.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        if (!result.wasSuccessful()) {
            result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        /**
         * Synchronized so lines printed by the Dart listener and by the command loop never
         * interleave. The flush lets a process reading the pipe see each line at once.
         */
        private static synchronized void print(String line) {
            System.out.println(line);
            System.out.flush();
        }

        @Test
        public void run() throws Exception {
            StandIns.start();
            StandIns.huaweiDevice();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            // Cameras are registered on the activity's CameraManager after setup, so only code
            // that looks for cameras later finds them.
            StandIns.cameras(activity);
            DartSide dart = activity.getDartSide();
            dart.setListener(call -> print("dart " + call.channel + " " + call.method + " " + toJson(call.arguments)));
            print("started " + activity.getComponentName().flattenToShortString());
            print("cache " + activity.getCacheDir());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The limit of 4 keeps a JSON argument with spaces in one piece: call ch m {"a":
                // 1} splits into call, ch, m and {"a": 1}.
                String[] parts = line.split("\\s+", 4);
                try {
                    switch (parts[0]) {
                        case "call": {
                            DartSide.Reply reply = dart.invoke(parts[1], parts[2], parts.length > 3 ? fromJson(parts[3]) : null);
                            // Idling the main looper runs the work the call posted, so any Dart
                            // calls it causes are printed before the reply and before the next
                            // command is read.
                            shadowOf(Looper.getMainLooper()).idle();
                            if (reply.kind == null) {
                                print("reply none");
                            } else if (reply.kind.equals("error")) {
                                print("reply error " + reply.errorCode + " " + reply.errorMessage);
                            } else if (reply.kind.equals("success")) {
                                print("reply success " + toJson(reply.value));
                            } else {
                                print("reply " + reply.kind);
                            }
                            break;
                        }
                        case "view": {
                            View view = dart.createView(activity, parts[1], Integer.parseInt(parts[2]),
                                    parts.length > 3 ? fromJson(parts[3]) : null);
                            shadowOf(Looper.getMainLooper()).idle();
                            print("view " + (view == null ? "none" : view.getClass().getName()));
                            break;
                        }
                        case "tap": {
                            boolean tapped = dart.tap(Integer.parseInt(parts[1]));
                            shadowOf(Looper.getMainLooper()).idle();
                            print(tapped ? "tapped " + parts[1] : "no view " + parts[1]);
                            break;
                        }
                        case "intent": {
                            Intent intent = new Intent(activity, MainActivity.class);
                            // Limit 2 leaves everything after intent as one last element, which is
                            // where extras looks for the JSON.
                            intent.putExtras(extras(line.split("\\s+", 2)));
                            controller.newIntent(intent);
                            print("intent delivered");
                            break;
                        }
                        case "broadcast": {
                            Intent intent = new Intent(parts[1]);
                            intent.setPackage(activity.getPackageName());
                            // Limit 3 gives broadcast, ACTION and the JSON. With no JSON the
                            // ACTION is last, does not start with "{", and so yields no extras.
                            intent.putExtras(extras(line.split("\\s+", 3)));
                            activity.sendBroadcast(intent);
                            shadowOf(Looper.getMainLooper()).idle();
                            print("broadcast sent");
                            break;
                        }
                        case "wait": {
                            long ms = Long.parseLong(parts[1]);
                            // Real time and the looper clock advance together in 10 ms steps, so
                            // an MS that is not a multiple of 10 rounds up. For example, wait 25
                            // runs steps at 0, 10 and 20, 30 ms in all. An MS of 0 or less runs no
                            // step.
                            for (long done = 0; done < ms; done += 10) {
                                Thread.sleep(10);
                                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                            }
                            print("waited " + ms);
                            break;
                        }
                        default:
                            print("unknown command " + parts[0]);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // A missing argument, such as tap without an id, fails on parts[1] and ends
                    // here. Bad numbers and bad JSON fall to the generic catch below.
                    print("incomplete command: " + line);
                } catch (Exception e) {
                    print("failed: " + e);
                }
            }
            // Once input ends, the activity is taken down in lifecycle order before the test
            // returns.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Only the last element is read, only when there are at least two elements and it starts with
     * "{". Each value goes in with getString, so the bundle holds strings only.
     */
    private static Bundle extras(String[] parts) throws JSONException {
        Bundle bundle = new Bundle();
        if (parts.length > 1 && parts[parts.length - 1].startsWith("{")) {
            JSONObject json = new JSONObject(parts[parts.length - 1]);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                bundle.putString(key, json.getString(key));
            }
        }
        return bundle;
    }

    /**
     * nextValue accepts any JSON value, not just an object, so call ch m 5 passes a number.
     */
    static Object fromJson(String text) throws JSONException {
        return plain(new JSONTokener(text).nextValue());
    }

    /**
     * Recurses through nested objects and arrays, so {"a":[1,null]} becomes a HashMap holding "a"
     * mapped to an ArrayList of 1 and null. JSONObject.NULL turns into Java null at any depth.
     */
    private static Object plain(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /**
     * JSONObject.wrap turns maps, collections and arrays into JSON types. A null result prints as
     * null, and a String is quoted so it reads back as a JSON string rather than bare text.
     */
    private static String toJson(Object value) {
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? "null" : wrapped instanceof String ? JSONObject.quote((String) wrapped) : wrapped.toString();
    }
}
