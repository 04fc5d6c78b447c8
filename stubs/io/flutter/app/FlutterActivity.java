// Stand-in for the Flutter v1 embedding (io.flutter is not served): an Activity that is a
// PluginRegistry. It hands new intents and its destruction to the listeners that plugins add.
package io.flutter.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.DartSide;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.FlutterNativeView;

import java.util.ArrayList;
import java.util.List;

public class FlutterActivity extends Activity implements PluginRegistry {
    private final DartSide dartSide = new DartSide();
    private final List<NewIntentListener> newIntentListeners = new ArrayList<>();
    private final List<ViewDestroyListener> viewDestroyListeners = new ArrayList<>();

    /** The engine and Dart code behind this activity's Flutter view. */
    public DartSide getDartSide() {
        return dartSide;
    }

    /**
     * pluginKey is ignored, so a key already in use still gets a registrar here, where Flutter's
     * plugin registry throws IllegalStateException.
     */
    @Override
    public Registrar registrarFor(String pluginKey) {
        return new Registrar() {
            @Override
            public Activity activity() {
                return FlutterActivity.this;
            }

            @Override
            public Context context() {
                return getApplicationContext();
            }

            @Override
            public BinaryMessenger messenger() {
                return dartSide;
            }

            @Override
            public PlatformViewRegistry platformViewRegistry() {
                return dartSide;
            }

            @Override
            public Registrar addNewIntentListener(NewIntentListener listener) {
                newIntentListeners.add(listener);
                return this;
            }

            @Override
            public Registrar addViewDestroyListener(ViewDestroyListener listener) {
                viewDestroyListeners.add(listener);
                return this;
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (NewIntentListener listener : new ArrayList<>(newIntentListeners)) {
            if (listener.onNewIntent(intent)) {
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners get a new FlutterNativeView rather than the view's own, and their results go
        // unused, whereas Flutter uses them to choose between detaching and destroying the view.
        FlutterNativeView view = new FlutterNativeView();
        for (ViewDestroyListener listener : new ArrayList<>(viewDestroyListeners)) {
            listener.onViewDestroy(view);
        }
        super.onDestroy();
    }
}
