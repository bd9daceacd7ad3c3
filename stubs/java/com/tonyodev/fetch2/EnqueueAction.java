// Stands in for the download library: what enqueueing does with a file that already has a record.
package com.tonyodev.fetch2;

/** UPDATE_ACCORDINGLY: the record takes the new request, and a completed one stays as it is. */
public enum EnqueueAction {
    UPDATE_ACCORDINGLY
}
