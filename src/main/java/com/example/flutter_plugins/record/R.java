package com.example.flutter_plugins.record;

/**
 * 空的 R.java，不使用任何资源
 */
public final class R {
  private R() {}
}
