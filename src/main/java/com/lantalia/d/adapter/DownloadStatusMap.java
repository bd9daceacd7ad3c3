package com.lantalia.d.adapter;

import i.h.a.l0;

/**
 * ordinal lookup table for switches over the download status
 */
abstract class DownloadStatusMap {
  /**
   * Maps each l0 ordinal to a case number from 1 to 9, and unlisted values stay 0. Each entry is
   * guarded, so a missing constant leaves its slot 0 and class setup still finishes.
   */
  static final int[] $SwitchMap$i$h$a$l0 = new int[l0.values().length];

  static {
    try {
      $SwitchMap$i$h$a$l0[l0.CANCELLED.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$i$h$a$l0[l0.COMPLETED.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$i$h$a$l0[l0.FAILED.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$i$h$a$l0[l0.PAUSED.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$i$h$a$l0[l0.ADDED.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$i$h$a$l0[l0.DOWNLOADING.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$i$h$a$l0[l0.QUEUED.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$i$h$a$l0[l0.REMOVED.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$i$h$a$l0[l0.DELETED.ordinal()] = 9;
    } catch (NoSuchFieldError e) {}
  }
}
