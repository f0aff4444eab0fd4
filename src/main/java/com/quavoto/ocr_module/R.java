package com.quavoto.ocr_module;

/**
 * Wrapper class for the automatically generated R.java.
 */
public final class R {
  private R() {}
}
