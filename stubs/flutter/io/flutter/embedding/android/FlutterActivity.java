// Stand-in for the Flutter engine's FlutterActivity (the host program, not served by any
// registry): it creates a FlutterEngine in onCreate and hands it to configureFlutterEngine.
// No Dart code runs; the start and the tests play the Dart side through the engine's messenger.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  /** The Dart function the engine would run. */
  public String getDartEntrypointFunctionName() {
    return "main";
  }

  protected FlutterActivityLaunchConfigs.BackgroundMode getBackgroundMode() {
    return FlutterActivityLaunchConfigs.BackgroundMode.opaque;
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
