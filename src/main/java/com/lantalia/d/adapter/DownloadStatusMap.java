package com.lantalia.d.adapter;

import downloader.engine.api.DownloadStatus;

/**
 * ordinal lookup table for switches over the download status
 */
abstract class DownloadStatusMap {
  /**
   * Maps each DownloadStatus ordinal to a case number from 1 to 9, and unlisted values stay 0. Each entry is
   * guarded, so a missing constant leaves its slot 0 and class setup still finishes.
   */
  static final int[] CASE_BY_STATUS = new int[DownloadStatus.values().length];

  static {
    try {
      CASE_BY_STATUS[DownloadStatus.CANCELLED.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      CASE_BY_STATUS[DownloadStatus.COMPLETED.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      CASE_BY_STATUS[DownloadStatus.FAILED.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      CASE_BY_STATUS[DownloadStatus.PAUSED.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      CASE_BY_STATUS[DownloadStatus.ADDED.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      CASE_BY_STATUS[DownloadStatus.DOWNLOADING.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      CASE_BY_STATUS[DownloadStatus.QUEUED.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      CASE_BY_STATUS[DownloadStatus.REMOVED.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
    try {
      CASE_BY_STATUS[DownloadStatus.DELETED.ordinal()] = 9;
    } catch (NoSuchFieldError e) {}
  }
}
