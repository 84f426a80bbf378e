/*
 * A form activity that builds one field per camera setting and shows or hides fields by brand. On
 * Ajouter it packs the field values into a JSON object for AndroidBackend.addCamera. On success it
 * shows the returned message and finishes; a WebError keeps the form open and shows its message.
 * BaseActivity.onCreate runs first, so the language and the license gate apply before the views
 * are built.
 */
package com.pelvitra.camview

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.pelvitra.camview.web.WebError
import org.json.JSONObject

/** Ajout d'une caméra : un petit formulaire, avec les mêmes règles que l'ajout par le web. */
class ScanActivity : BaseActivity() {
    /**
     * Starts at the first enum entry, which is also the first text shown on the brand button.
     */
    private var brand = Brand.values().first()
    private lateinit var brandBtn: Button
    private lateinit var error: TextView
    /**
     * Insertion order sets both the on-screen order and the order in which keys are put into the
     * JSON.
     */
    private val fields = LinkedHashMap<String, EditText>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = resources.displayMetrics.density
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            setPadding((64 * d).toInt(), (32 * d).toInt(), (64 * d).toInt(), (32 * d).toInt()) }
        col.addView(TextView(this).apply { text = L.t("Ajouter une caméra"); textSize = 26f
            typeface = Typeface.DEFAULT_BOLD; setTextColor(0xFFFFFFFF.toInt()) })
        brandBtn = Button(this).apply { isAllCaps = false; setOnClickListener { pickBrand() } }
        col.addView(brandBtn)
        // Clé JSON de AndroidBackend.addCamera → libellé, type de saisie.
        val num = InputType.TYPE_CLASS_NUMBER
        listOf("name" to ("Nom" to InputType.TYPE_CLASS_TEXT),
            "host" to ("Adresse IP" to InputType.TYPE_CLASS_TEXT),
            "port" to ("Port RTSP" to num),
            "channel" to ("Canal" to num),
            "count" to ("Nombre de canaux" to num),
            "customUrl" to ("URL RTSP" to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)),
            "username" to ("Identifiant" to InputType.TYPE_CLASS_TEXT),
            "password" to ("Mot de passe" to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)),
        ).forEach { (k, v) ->
            fields[k] = EditText(this).apply { hint = L.t(v.first); inputType = v.second; isSingleLine = true
                setTextColor(0xFFFFFFFF.toInt()); setHintTextColor(0xFF6E6E73.toInt()) }.also { col.addView(it) }
        }
        // Prefilled values; a number field the user clears is left out of the JSON rather than
        // sent empty.
        fields.getValue("port").setText("554"); fields.getValue("channel").setText("1"); fields.getValue("count").setText("1")
        error = TextView(this).apply { setTextColor(0xFFFF6B78.toInt()); textSize = 16f }
        col.addView(error)
        col.addView(Button(this).apply { text = L.t("Ajouter"); isAllCaps = false; setOnClickListener { add() } })
        setContentView(ScrollView(this).apply { setBackgroundColor(SideNav.PAGE); addView(col) })
        // Must run after the fields exist, since it sets their visibility and the button text.
        showBrand()
        fields.getValue("name").requestFocus()
    }

    /**
     * The choices are built in Brand.values() order, so the returned index maps straight back to
     * the enum entry.
     */
    private fun pickBrand() = Ui.choose(this, L.t("Marque"), Brand.values().map { L.t(it.label) }.toTypedArray()) {
        brand = Brand.values()[it]; showBrand()
    }

    /** Adresse RTSP saisie pour « Autre », adresse IP, port et canaux sinon. */
    private fun showBrand() {
        brandBtn.text = L.t("Marque") + " : " + L.t(brand.label)
        val custom = brand.usesCustomUrl
        // Hidden fields are still sent by add with their current text; for example, under CUSTOM
        // the port, channel and count defaults still go along.
        fields.forEach { (k, f) -> f.visibility = when (k) {
            "customUrl" -> if (custom) View.VISIBLE else View.GONE
            "host", "port", "channel", "count" -> if (custom) View.GONE else View.VISIBLE
            else -> View.VISIBLE } }
    }

    private fun add() {
        val o = JSONObject().put("brand", brand.name)
        fields.forEach { (k, f) ->
            // addCamera rogne lui-même les champs texte (le mot de passe reste tel quel).
            val v = f.text.toString()
            // Only a field whose inputType equals TYPE_CLASS_NUMBER exactly is parsed; an empty
            // value or "12a" is omitted. The password field carries a variation flag, so it goes
            // as a raw string like the other text fields.
            if (f.inputType == InputType.TYPE_CLASS_NUMBER) v.trim().toIntOrNull()?.let { o.put(k, it) } else o.put(k, v)
        }
        try {
            // addCamera returns JSON; only its message field is used, and optString gives an empty
            // string if that field is missing.
            val msg = JSONObject(AndroidBackend(this).addCamera(o.toString())).optString("message")
            Diag.log("Caméra : $msg")
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            finish()
        } catch (e: WebError) {
            // The WebError message is looked up as a French key; without a translation it shows as
            // is, and a null message leaves the text empty.
            error.text = L.t(e.message ?: "")
        }
    }
}
