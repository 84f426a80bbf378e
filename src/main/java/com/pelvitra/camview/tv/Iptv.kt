package com.pelvitra.camview.tv

/** Conversions souples des valeurs JSON : les nombres entiers peuvent arriver en Double. */
fun Any?.str() = when {
    this == null -> ""
    // A whole Double prints without a fraction: 42.0 gives "42".
    this is Double && this % 1.0 == 0.0 -> this.toLong().toString()
    else -> toString()
}
fun Any?.int() = (this as? Number)?.toInt() ?: (this as? String)?.toIntOrNull() ?: 0
