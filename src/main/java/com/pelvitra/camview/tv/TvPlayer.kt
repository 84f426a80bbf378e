package com.pelvitra.camview.tv

import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import com.pelvitra.camview.VideoTextureView
import java.util.concurrent.atomic.AtomicLong

/** Lecteur des chaînes TV. */
class TvPlayer(private val video: VideoTextureView, private val status: TextView?) {
    val main = Handler(Looper.getMainLooper())
    @Volatile var gen = 0
    @Volatile var released = false
    @Volatile var firstFrame = false
    var exo: ExoPlayer? = null
    val openHttp = ArrayList<RawHttpDataSource>()
    val attemptSources = ArrayList<RawHttpDataSource>()
    val bytes = AtomicLong()
    val attemptBytes = AtomicLong()
    @Volatile var firstByteAt = 0L
    var volume = 1f
    var channelName: String? = null
    val showing: Boolean get() = TODO()
    fun play(urls: List<String>, name: String) { TODO() }
    fun release() { TODO() }
    fun setOnPlaying(cb: (Boolean) -> Unit) { TODO() }
    fun tick(gen: Int) { TODO() }
    fun showStatus(t: String?) { TODO() }
    companion object {
        fun adopt(video: VideoTextureView, status: TextView?, name: String): TvPlayer? = TODO()
    }
}
