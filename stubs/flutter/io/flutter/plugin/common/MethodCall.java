// Stand-in for Flutter's MethodCall (host program, not served by any registry): a method name
// and its arguments, as the standard codec hands them over (maps, lists, strings, numbers).
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The named argument, or null when the arguments hold none. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    if (arguments == null) return null;
    if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
    throw new ClassCastException("arguments are not a map");
  }
}
