package com.pelvitra.camview

import android.content.Context
import android.view.Surface
import android.view.TextureView

/** Vue vidéo sur TextureView. */
class VideoTextureView(ctx: Context) : TextureView(ctx) {
    interface SurfaceListener {
        fun onSurfaceAvailable(s: Surface)
        fun onSurfaceDestroyed(s: Surface): Boolean
    }
    var surface: Surface? = null
        private set
    var surfaceListener: SurfaceListener? = null
    var fill = false
    fun setVideoSize(w: Int, h: Int) { TODO() }
    companion object {
        fun engineLabel(): String = TODO()
    }
}
