package com.pelvitra.camview

import com.pelvitra.camview.cap.StreamTuner
import com.pelvitra.camview.tv.TvStore

/**
 * Lancement du réglage auto des flux dans un Thread, puis nouveau sondage de
 * toutes les caméras ; la page est remise à jour sur le fil principal.
 */
internal class AdaptGoAction(private val tunable: List<Camera>, private val wizard: WizardActivity) : () -> Unit {
    override fun invoke() {
        // With nothing to tune, the action finishes at once with a null result and starts no
        // thread.
        if (tunable.isEmpty()) { wizard.adaptDone = true; wizard.adaptResult = null; wizard.render(); return }
        wizard.adapting = true; wizard.render()
        Thread({
            // Échec du réglage : résultat vide portant le message d'erreur.
            val r = runCatching {
                StreamTuner.adapt(wizard.applicationContext, wallEnabled = TvStore.wallEnabled(wizard.applicationContext))
            }.getOrElse { StreamTuner.Result(0, 0, tunable.size, listOf(it.message ?: "erreur")) }
            // All cameras are probed again even after a failure.
            wizard.probeAll(CameraStore.load(wizard.applicationContext)) { _, _ -> }
            wizard.handler.post {
                // The state is updated even when the Activity is finishing. Only the redraw is
                // skipped.
                wizard.adapting = false; wizard.adaptDone = true; wizard.adaptResult = r
                if (!wizard.isFinishing) wizard.render()
            }
        }, "adapt").start()
    }
}
