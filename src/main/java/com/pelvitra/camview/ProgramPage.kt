/*
 * A full-screen overlay, hidden until show, that lists a channel's programmes under day headings,
 * marks the one airing now and gives it focus. isOpen and channelId report its state to the host.
 * The host must pass key events to handleKey while the page is open. The channel is chosen only
 * when the live row has focus, and close hides the page and drops the rows and the channel.
 */
package com.pelvitra.camview

import android.app.Activity
import android.graphics.Typeface
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.pelvitra.camview.tv.Channel
import com.pelvitra.camview.tv.Programme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Page détaillée des programmes d'une chaîne. */
class ProgramPage(private val a: Activity, private val onChoose: (Channel) -> Unit, private val onBack: () -> Unit) : FrameLayout(a) {
    private val d = a.resources.displayMetrics.density
    private fun dp(v: Int) = (v * d).toInt()
    private val hm = SimpleDateFormat("HH:mm", Locale.US)     // chiffres latins quelle que soit la langue
    private val title = TextView(a).apply { textSize = 26f; typeface = Typeface.DEFAULT_BOLD; setTextColor(0xFFFFFFFF.toInt()) }
    private val rows = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
    private val scroll = ScrollView(a).apply { addView(rows) }
    /**
     * Null while the page is closed, which makes OK fall through in handleKey.
     */
    private var channel: Channel? = null
    private var current: View? = null                        // ligne du programme en cours

    init {
        setBackgroundColor(SideNav.PAGE); visibility = View.GONE
        addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(56), dp(32), dp(56), dp(24))
            addView(title)
            addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(16) })
        }, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    val isOpen: Boolean get() = visibility == View.VISIBLE
    val channelId: String? get() = channel?.id

    /** Programmes de [c] : heure, titre et description ; celui en cours est marqué et prend le focus. */
    fun show(c: Channel, list: List<Programme>) {
        // Clears the previous live row so that a row from an earlier channel can never be the
        // target of OK.
        channel = c; current = null
        title.text = c.name
        rows.removeAllViews()
        val now = System.currentTimeMillis()
        // Day headings use the interface locale, unlike the hour format above.
        val day = SimpleDateFormat("EEEE d MMMM", L.locale)
        var lastDay = ""
        var first: View? = null
        for (p in list) {
            // Un titre de jour quand la grille passe au jour suivant.
            val dd = day.format(Date(p.start))
            // lastDay starts empty, so the first programme always gets a heading. Headings are
            // compared as formatted text, so with a list out of start order, a day that comes back
            // after another day gets a second heading.
            if (dd != lastDay) { lastDay = dd
                rows.addView(TextView(a).apply { text = dd; textSize = 14f; setTextColor(0xFF8E8E93.toInt())
                    setPadding(dp(12), dp(14), 0, dp(4)) }) }
            // The range is half-open: a programme from 20:00 to 21:00 is live at 20:00 but not at
            // 21:00, so a boundary instant belongs to the next programme.
            val live = p.start <= now && now < p.end
            val row = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; isFocusable = true
                setBackgroundResource(R.drawable.tv_row_sel); setPadding(dp(12), dp(10), dp(12), dp(10))
                addView(TextView(a).apply { text = hm.format(Date(p.start)) + " – " + hm.format(Date(p.end))
                    textSize = 16f; setTextColor(if (live) SideNav.RED else 0xFFA1A1A6.toInt()) },
                    LinearLayout.LayoutParams(dp(130), WRAP_CONTENT))
                addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL
                    addView(TextView(a).apply { text = (if (live) "● " + L.t("En direct") + " · " else "") + p.title
                        textSize = 18f; typeface = Typeface.DEFAULT_BOLD; setTextColor(0xFFF5F5F7.toInt()) })
                    if (p.desc.isNotEmpty()) addView(TextView(a).apply { text = p.desc; textSize = 14f; maxLines = 3
                        ellipsize = TextUtils.TruncateAt.END; setTextColor(0xFFC7C7CC.toInt()) })
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            }
            rows.addView(row)
            if (first == null) first = row
            // When several rows are live, the last one becomes current.
            if (live) current = row
        }
        visibility = View.VISIBLE
        (current ?: first)?.let { v -> v.requestFocus(); scroll.post { scroll.scrollTo(0, v.top) } }
    }

    fun close() {
        // Dropping channel and current makes OK return false until the next show.
        visibility = View.GONE; rows.removeAllViews(); channel = null; current = null
    }

    /** OK sur le programme en cours : lecture de la chaîne ; Retour : [onBack]. Action au relâchement. */
    fun handleKey(event: KeyEvent): Boolean {
        // Keys that are taken return true on both DOWN and UP. The DOWN is therefore swallowed,
        // and the action runs once, on UP.
        val up = event.action == KeyEvent.ACTION_UP
        return when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> { if (up) onBack(); true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                val c = channel
                // OK is taken only when the live row has focus; on any other row, or with no live
                // programme, it returns false so the host handles it.
                if (c == null || current?.isFocused != true) false
                else { if (up) onChoose(c); true }
            }
            else -> false
        }
    }
}
