/* Stand-in for the Flutter embedding (not served): an empty View; draws nothing. */
package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;

public class FlutterImageView extends View {
    public FlutterImageView(Context context) {
        super(context);
    }
}
