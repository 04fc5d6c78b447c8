// Stand-in for the Flutter v1 embedding (io.flutter is not served): a named channel between the
// plugins and the Dart side (DartSide).
package io.flutter.plugin.common;

public final class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        ((DartSide) messenger).setHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        ((DartSide) messenger).receive(name, method, arguments);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
