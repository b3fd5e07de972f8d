/*
 * Callbacks that DownloadTask delivers on the main thread: percent updates while running, then
 * exactly one of the four outcome methods.
 */
package com.talvidor.qhweishi.history;

public interface DownloadListener
{
    void onProgress(int progress);

    void onSuccess();

    void onFailed();

    void onPaused();

    void onCanceled();
}
