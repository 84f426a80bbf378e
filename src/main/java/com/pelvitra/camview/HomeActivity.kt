package com.pelvitra.camview

/** Accueil (lanceur). */
class HomeActivity : BaseActivity()
