// Stand-in for the Flutter engine's FlutterActivityLaunchConfigs (host program): the background
// modes a FlutterActivity can ask for.
package io.flutter.embedding.android;

public final class FlutterActivityLaunchConfigs {
  private FlutterActivityLaunchConfigs() {}

  public enum BackgroundMode {
    opaque,
    transparent
  }
}
