/*
 * Null-tolerant map lookup, and conversion of any throwable to an unchecked exception, with
 * RuntimeExceptions passed through unwrapped.
 */
package com.brivevio;

import java.util.Map;

public final class Utils {
  public static Object getValue(Map<?, ?> map, Object key) {
    return map == null ? null : map.get(key);
  }

  public static RuntimeException propagate(Throwable e) {
    return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
  }
}
