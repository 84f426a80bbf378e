package com.pelvitra.camview

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

/**
 * Vue vidéo sur TextureView : donne au lecteur une [surface] (et le prévient quand elle vient
 * ou s'en va), et garde les proportions de l'image (bandes noires) sauf en mode [fill].
 */
class VideoTextureView(ctx: Context) : TextureView(ctx) {
    interface SurfaceListener {
        fun onSurfaceAvailable(s: Surface)
        fun onSurfaceDestroyed(s: Surface): Boolean
    }
    var surface: Surface? = null
        private set
    var surfaceListener: SurfaceListener? = null
    /** true = l'image remplit toute la vue, quitte à être déformée. */
    var fill = false
        set(v) { field = v; fit() }
    private var videoW = 0
    private var videoH = 0

    init {
        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                val s = Surface(st)
                surface = s
                surfaceListener?.onSurfaceAvailable(s)
            }

            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                val s = surface ?: return true
                surface = null
                surfaceListener?.onSurfaceDestroyed(s)
                s.release()
                return true
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
    }

    /** Taille de l'image décodée ; peut venir d'un autre fil que celui de l'interface. */
    fun setVideoSize(w: Int, h: Int) {
        post { if (w != videoW || h != videoH) { videoW = w; videoH = h; fit() } }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fit()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        accelerated = isHardwareAccelerated
    }

    /** Réduit l'image sur un axe, centrée, pour garder les proportions de la vidéo. */
    private fun fit() {
        if (fill || videoW <= 0 || videoH <= 0 || width == 0 || height == 0) { setTransform(null); return }
        val view = width.toFloat() / height
        val video = videoW.toFloat() / videoH
        val sx = if (video < view) video / view else 1f
        val sy = if (video > view) view / video else 1f
        setTransform(Matrix().apply { setScale(sx, sy, width / 2f, height / 2f) })
    }

    companion object {
        /** Accélération matérielle de la dernière vue vidéo affichée (null = aucune encore). */
        @Volatile private var accelerated: Boolean? = null

        /** Chemin de rendu réel : une TextureView n'affiche rien sans accélération matérielle. */
        fun engineLabel(): String = when (accelerated) {
            true -> "TextureView (accéléré)"
            false -> "TextureView sans accélération matérielle (pas d'image)"
            null -> "TextureView (pas encore affichée)"
        }
    }
}
