package com.pelvitra.camview

import android.content.Context
import com.pelvitra.camview.cap.BoxCaps
import com.pelvitra.camview.profile.DisplayPlan

/** Nombre de vidéos en direct que la box peut décoder ensemble. */
object DecoderBudget {
    /**
     * Le test réel quand il a été fait ; sinon ce que les décodeurs annoncent en 576p (matériel,
     * à défaut logiciel). Une vidéo au moins.
     */
    fun max(ctx: Context): Int {
        BoxCaps.measured(ctx)?.let { return it.sub.coerceAtLeast(1) }
        val c = DisplayPlan.capacity(ctx)
        return (if (c.hw576 > 0) c.hw576 else c.swAvc).coerceAtLeast(1)
    }
}
