// Stand-in for the Flutter v1 embedding (io.flutter is not served).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
