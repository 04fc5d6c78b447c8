// Stand-in for the Flutter v1 engine and the Dart code above it: it holds the channel handlers and
// view factories that the plugins register, sends them Dart's calls through the standard codec as
// the engine does, and keeps (and hands to a listener) every call that native code makes to Dart.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartSide implements BinaryMessenger, PlatformViewRegistry {
    /** A call that native code made to Dart. */
    public static final class Call {
        public final String channel;
        public final String method;
        public final Object arguments;

        Call(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }
    }

    /** What Dart got back from a method call: kind is success, error or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        public String kind;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void success(Object result) {
            kind = "success";
            value = CODEC.decodeMessage(CODEC.encodeMessage(result));
        }

        @Override
        public void error(String code, String message, Object details) {
            kind = "error";
            errorCode = code;
            errorMessage = message;
            value = details;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }
    }

    public interface Listener {
        void onCall(Call call);
    }

    private static final StandardMessageCodec CODEC = new StandardMessageCodec();
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();
    private final Map<Integer, View> views = new ConcurrentHashMap<>();
    private final List<Call> calls = new ArrayList<>();
    private volatile Listener listener;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void receive(String channel, String method, Object arguments) {
        Call call = new Call(channel, method, CODEC.decodeMessage(CODEC.encodeMessage(arguments)));
        synchronized (calls) {
            calls.add(call);
        }
        Listener l = listener;
        if (l != null) {
            l.onCall(call);
        }
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    public boolean hasChannel(String channel) {
        return handlers.containsKey(channel);
    }

    public boolean hasViewType(String viewType) {
        return factories.containsKey(viewType);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The calls native code has made to Dart so far. */
    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /**
     * Dart's MethodChannel.invokeMethod: the arguments cross the codec, and a handler that throws
     * answers with an error, as the engine does. A channel with no handler answers notImplemented.
     */
    public Reply invoke(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        MethodCall call = new MethodCall(method, CODEC.decodeMessage(CODEC.encodeMessage(arguments)));
        try {
            handler.onMethodCall(call, reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), null);
        }
        return reply;
    }

    /**
     * A tap on the platform view created with this id, handed to it as the engine hands on a touch:
     * a down and an up event at its centre. False when there is no such view.
     */
    public boolean tap(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        return true;
    }

    /**
     * A platform view that Dart creates, its creation params encoded with the factory's codec. As
     * the engine does, the view is put on the screen of the activity that hosts Flutter.
     */
    public View createView(Context context, String viewType, int viewId, Object params) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalArgumentException("Unknown view type " + viewType);
        }
        MessageCodec<Object> codec = factory.getCreateArgsCodec();
        PlatformView view = factory.create(context, viewId, codec.decodeMessage(codec.encodeMessage(params)));
        if (view == null) {
            return null;
        }
        View shown = view.getView();
        views.put(viewId, shown);
        if (context instanceof Activity && shown.getParent() == null) {
            ViewGroup.LayoutParams layout = shown.getLayoutParams();
            ((Activity) context).addContentView(shown, layout != null ? layout
                    : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        return shown;
    }
}
