// Stand-in for coreprogress (io.github.lizhangqu.coreprogress), a download progress helper for OkHttp; not served here.
package io.github.lizhangqu.coreprogress;

public abstract class ProgressListener {

    /** @param percent 0..1, or -1 when the total is unknown; @param speed bytes per second */
    public abstract void onProgressChanged(long numBytes, long totalBytes, float percent, float speed);

    public void onProgressStart(long totalBytes) {
    }

    public void onProgressFinish() {
    }
}
