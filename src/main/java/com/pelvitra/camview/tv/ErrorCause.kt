package com.pelvitra.camview.tv

/** Cause directe d'une exception, pour parcourir la chaîne de causes. */
internal object ErrorCause : (Throwable) -> Throwable? {
    /**
     * Returns null at the end of the chain, which ends a walk.
     */
    override fun invoke(e: Throwable): Throwable? = e.cause
}
