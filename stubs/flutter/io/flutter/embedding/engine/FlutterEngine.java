// Stand-in for the Flutter engine (host program, not served by any registry): it runs no Dart
// and renders nothing; it only holds the DartExecutor whose messenger joins the channels.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  public FlutterEngine(Context context) {}

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
