package com.obmelor.capacitor.receipt;

public final class R {
  private R() {}
}
