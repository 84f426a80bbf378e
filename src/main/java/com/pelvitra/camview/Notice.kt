/*
 * Lays a banner over the top of the activity's content frame, built in code: an icon, a bold title
 * with text beneath, and one rounded button per action. Pressing a button removes the banner first
 * and then runs its action. show returns the banner view, or null when the activity is closing or
 * has no content frame.
 */
package com.pelvitra.camview

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/** Bandeau d'information en haut de l'écran, avec ses actions. */
object Notice {
    /**
     * primary makes the button red and draws the initial focus; the default run does nothing, so
     * such a button only closes the banner.
     */
    class Action(val label: String, val primary: Boolean = false, val run: () -> Unit = {})

    /** Le bandeau montré, ou null s'il n'a pas pu s'afficher. */
    fun show(a: Activity, icon: String, title: String, text: String, actions: List<Action>): Any? {
        // Nothing is attached to an activity that is finishing or destroyed.
        if (a.isFinishing || a.isDestroyed) return null
        val content = a.window?.decorView?.findViewById<FrameLayout>(android.R.id.content) ?: return null
        val d = a.resources.displayMetrics.density
        fun dp(v: Int) = (v * d).toInt()
        val banner = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(24), dp(16), dp(24), dp(16)); elevation = dp(8).toFloat()
            background = GradientDrawable().apply { setColor(0xF21C1C1F.toInt()); cornerRadius = dp(16).toFloat() }
        }
        banner.addView(TextView(a).apply { this.text = icon; textSize = 30f; setTextColor(0xFFFFFFFF.toInt())
            setPadding(0, 0, dp(18), 0) })
        // Width 0 with weight 1 gives the text column the room left between the icon and the
        // buttons, so long text wraps instead of pushing the buttons off screen.
        banner.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(a).apply { this.text = title; textSize = 18f; typeface = Typeface.DEFAULT_BOLD
                setTextColor(0xFFFFFFFF.toInt()) })
            addView(TextView(a).apply { this.text = text; textSize = 15f; setTextColor(0xFFC9CAD0.toInt())
                setPadding(0, dp(4), 0, 0) })
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // Un bouton par action : il ferme le bandeau puis lance l'action.
        val buttons = actions.map { act ->
            Button(a).apply {
                this.text = act.label; isAllCaps = false; textSize = 15f; setTextColor(0xFFFFFFFF.toInt())
                background = GradientDrawable().apply { cornerRadius = dp(22).toFloat()
                    setColor(if (act.primary) SideNav.RED else 0xFF2A2B30.toInt()) }
                setPadding(dp(20), dp(10), dp(20), dp(10))
                // A focused button gets a 3 dp white outline, and losing focus removes it.
                setOnFocusChangeListener { v, f -> (v.background as GradientDrawable).setStroke(if (f) dp(3) else 0, 0xFFFFFFFF.toInt()) }
                setOnClickListener { content.removeView(banner); act.run() }
                banner.addView(this, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(12) })
            }
        }
        // Added last, so it draws above the content at the top with side margins. Focus then goes
        // to the first primary action; with none, indexOfFirst gives -1, getOrNull returns null
        // and the first button is used, and with no actions nothing takes focus.
        content.addView(banner, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP).apply { setMargins(dp(48), dp(24), dp(48), 0) })
        // Le focus va à l'action principale (télécommande).
        (buttons.getOrNull(actions.indexOfFirst { it.primary }) ?: buttons.firstOrNull())?.requestFocus()
        return banner
    }
}
