package com.lorrenia.starmaker;

public final class R {

  private R() {
  }
}
