package org.zendetro.x

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * Runs News.fetch and then News.notifyNew off the main thread, returning true so the job stays
 * active until jobFinished.
 */
class NewsJob : JobService() {
    override fun onStartJob(p: JobParameters): Boolean {
        Thread {
            try { L.init(this); News.notifyNew(this, News.fetch(this)) } catch (e: Exception) {}
            jobFinished(p, false)
        }.start()
        return true
    }
    override fun onStopJob(p: JobParameters) = true
}
