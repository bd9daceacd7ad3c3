// Stands in for the download library: what enqueueing does with a file that already has a record.
package i.h.a;

/** UPDATE_ACCORDINGLY: the record takes the new request, and a completed one stays as it is. */
public enum l_2 {
    UPDATE_ACCORDINGLY
}
