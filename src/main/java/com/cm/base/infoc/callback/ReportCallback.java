/*
 * Lets the caller of reportCache learn that the upload attempt has ended.
 */
package com.cm.base.infoc.callback;

public interface ReportCallback {
    void onFinished();
}
