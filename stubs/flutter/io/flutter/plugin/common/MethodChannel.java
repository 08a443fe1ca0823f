// Stand-in for Flutter's MethodChannel (host program, not served by any registry): registers its
// handler with the messenger under the channel's name and hands invokeMethod calls to Dart.
package io.flutter.plugin.common;

public class MethodChannel {
  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setHandler(name, handler);
  }

  public void invokeMethod(String method, Object arguments) {
    messenger.toDart(name, new MethodCall(method, arguments));
  }
}
