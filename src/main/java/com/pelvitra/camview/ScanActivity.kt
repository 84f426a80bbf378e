package com.pelvitra.camview

/** Ajout d'une caméra. */
class ScanActivity : BaseActivity()
