// Stand-in for the Flutter engine's BinaryMessenger (host program, not served by any registry).
// Instead of encoding messages for a Dart isolate, it joins the app's method channels to the
// Dart side played in this process by the start and the tests: send() delivers a call to the
// handler registered under a channel's name, and each invokeMethod of the app reaches the
// DartListener.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
  /** The Dart side's end: receives each call the app makes into Dart. */
  public interface DartListener {
    void onCall(String channel, MethodCall call);
  }

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
  private volatile DartListener dart;

  void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) handlers.remove(channel);
    else handlers.put(channel, handler);
  }

  /** Dart side: calls method on channel; the reply comes to result. */
  public void send(String channel, String method, Object arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
      return;
    }
    try {
      handler.onMethodCall(new MethodCall(method, arguments), result);
    } catch (RuntimeException e) {
      // As the engine does, a handler that throws answers an error.
      result.error("error", e.getMessage(), null);
    }
  }

  public void setDartListener(DartListener listener) {
    dart = listener;
  }

  void toDart(String channel, MethodCall call) {
    DartListener d = dart;
    if (d != null) d.onCall(channel, call);
  }
}
