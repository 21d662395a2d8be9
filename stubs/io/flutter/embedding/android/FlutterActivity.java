/*
 * Stand-in for Flutter's FlutterActivity (the Flutter engine is a host program, not served by a registry).
 * A ComponentActivity whose onCreate builds a FlutterEngine and hands it to configureFlutterEngine, so that
 * the app registers its channels on the engine's messenger. No Dart code runs: the Dart side is played
 * through that messenger (see BinaryMessenger).
 */
package io.flutter.embedding.android;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Flutter's FlutterActivity extends Activity rather than ComponentActivity.
 */
public class FlutterActivity extends ComponentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Empty here; Flutter's default registers the generated plugins.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
