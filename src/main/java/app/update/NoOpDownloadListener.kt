/*
 * Implements d_2 with empty callbacks, so all events, including failures, are ignored.
 */
package app.update

import j.d_2

class NoOpDownloadListener : d_2 {

    override fun a() {}

    override fun c(i: Int) {}

    override fun onFinish() {}

    override fun b(e: Throwable) {
        // 下载失败回调
    }

}
