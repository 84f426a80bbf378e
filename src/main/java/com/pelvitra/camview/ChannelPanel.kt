package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.DialogInterface.OnMultiChoiceClickListener
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.pelvitra.camview.tv.Channel
import com.pelvitra.camview.tv.Programme
import com.pelvitra.camview.tv.TvStore

/**
 * Panneau chaînes : liste des groupes à gauche (groupes utilisateur, favoris, récents, toutes,
 * groupes opérateur…), chaînes du groupe sélectionné à droite. Modes :
 *
 *  - compact (défaut) : colonnes voilées de largeur fixe ;
 *  - guide : la colonne des chaînes s'étire sur toute la largeur.
 */
class ChannelPanel(
    private val a: Activity,
    private val onChoose: (Channel) -> Unit,
) : LinearLayout(a) {

    /** Programme du moment pour une chaîne. */
    var epgNow: ((Channel) -> Programme?)? = null

    /** Grille « guide » au lieu du panneau compact. */
    var guide = false
        set(v) { field = v; applyMode() }

    /** Colonne des groupes repliable (hors mode guide). */
    var collapsible = false
    /**
     * Guide mode never collapses, even when collapsible is set.
     */
    private val collapses get() = collapsible && !guide

    /** Appelé quand le curseur tombe sur une chaîne. */
    var onFocusChannel: ((Channel) -> Unit)? = null

    /** Appelé avec les chaînes du groupe affiché. */
    var onGroupShown: ((List<Channel>) -> Unit)? = null

    /** Id de la chaîne en lecture (repère de mise en surbrillance + sélection à l'ouverture). */
    var playingId: String? = null

    /** Le panneau des groupes est affiché. */
    val groupsShown get() = groupList.visibility == View.VISIBLE

    val channelsFocused get() = chanList.hasFocus()

    val groupsFocused get() = groupList.hasFocus()

    fun isOpen() = visibility == View.VISIBLE

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private val groupList: ListView
    private val chanList: ListView
    private val header: TextView
    private val chanCol: LinearLayout

    /**
     * label() and GroupAdapter.getView use `when` on Section as an expression. A new subclass
     * therefore has to be handled in both before this file compiles.
     */
    internal sealed class Section {
        object Favs : Section(); object Recents : Section(); object All : Section(); object Search : Section()
        object Previous : Section(); object Add : Section()
        class Named(val name: String) : Section()
        class Results(val q: String) : Section()
        class User(val name: String) : Section()
    }
    internal var groups = listOf<Section>()
    internal var gi = 0
    var current = listOf<Channel>()
        private set
    private var results: Section.Results? = null

    /** Hauteur d'une ligne de chaîne, recalculée sur la taille de la liste. */
    var rowH = 0
        private set

    init {
        orientation = HORIZONTAL
        visibility = GONE

        groupList = list().apply { adapter = GroupAdapter() }
        // ROWS lignes se partagent la hauteur de la liste (au moins 40 dp chacune) ; un changement
        // de taille relance le rendu des lignes.
        chanList = object : ListView(a) {
            override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
                super.onSizeChanged(w, h, ow, oh)
                val usable = h - paddingTop - paddingBottom
                // Each of the ROWS rows gets an equal share of the list's inner height, but never
                // less than 40 dp. For example, a 900 px list with 9 px padding top and bottom
                // leaves 882 px, which gives 98 px per row. When that floor applies, fewer than
                // ROWS rows fit.
                val px = (usable / ROWS).coerceAtLeast(dp(40))
                if (px != rowH) {
                    rowH = px
                    // The refresh is posted so the adapter rebinds rows at the new height after
                    // this size change has finished. It runs only when the height actually
                    // changed, which avoids a rebind loop.
                    post { (adapter as? BaseAdapter)?.notifyDataSetChanged() }
                }
            }
        }.apply { setup(this); adapter = ChannelAdapter() }
        header = tv(15f).apply {
            setTypeface(Typeface.DEFAULT_BOLD); setTextColor(Color.WHITE)
            setPadding(dp(20), dp(16), dp(16), dp(6)); setShadowLayer(4f, 0f, 1f, 0xCC000000.toInt())
        }
        chanCol = LinearLayout(a).apply {
            orientation = VERTICAL
            addView(header, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(chanList, LayoutParams(MATCH_PARENT, 0, 1f))
        }
        addView(groupList, LayoutParams(dp(240), MATCH_PARENT))
        addView(chanCol, LayoutParams(dp(460), MATCH_PARENT))

        chanList.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                current.getOrNull(pos)?.let { onFocusChannel?.invoke(it) }
                keepCentered(chanList, v, pos)
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        groupList.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                groups.getOrNull(pos) ?: return
                keepCentered(groupList, v, pos)
                // Au survol, seuls les vrais groupes s'affichent ; Rechercher/Précédente/Ajouter
                // attendent le clic.
                if (groups[pos] !is Section.Search && groups[pos] !is Section.Previous && groups[pos] !is Section.Add && pos != gi)
                    select(pos)
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        // Clic : Rechercher saisit, Précédente rejoue la chaîne précédente, Ajouter crée, le reste
        // entre dans les chaînes du groupe.
        groupList.setOnItemClickListener { _, _, p, _ ->
            when (groups.getOrNull(p)) {
                is Section.Search -> search()
                is Section.Previous -> TvStore.previousChannel(a)?.let { onChoose(it) }
                    ?: Toast.makeText(a, L.t("Aucune chaîne précédente"), Toast.LENGTH_SHORT).show()
                is Section.Add -> TvGroups.create(a) { name ->
                    rebuildGroups()
                    // If the new group cannot be found, for example because it is hidden, the
                    // first group is selected.
                    select(groups.indexOfFirst { it is Section.User && it.name == name }.coerceAtLeast(0))
                    chanList.requestFocus()
                }
                else -> { select(p)
                    if (collapses) showGroups(false) else chanList.requestFocus() }
            }
        }
        // The group is recorded before the channel is handed on, so zapping afterwards stays
        // inside the group the channel was picked from.
        chanList.setOnItemClickListener { _, _, p, _ -> current.getOrNull(p)?.let { noteChosen(it); onChoose(it) } }
        chanList.setOnItemLongClickListener { _, _, p, _ -> current.getOrNull(p)?.let { channelMenu(it) }; true }
        groupList.setOnItemLongClickListener { _, _, p, _ -> groupMenu(p); true }
        // The highlight of the active group depends on whether the group list has focus, so every
        // row is redrawn when focus enters or leaves it.
        groupList.setOnFocusChangeListener { _, _ -> (groupList.adapter as BaseAdapter).notifyDataSetChanged() }

        applyMode()
    }

    private fun applyMode() {
        // Sans repli, la colonne des groupes reste toujours visible.
        if (!collapses) groupList.apply { animate().cancel(); translationX = 0f; visibility = VISIBLE }
        if (guide) {                                 // grille : colonne des chaînes étirée
            background = null
            setPadding(dp(8), dp(48), dp(8), dp(12))
            groupList.background = null; chanCol.background = null
            groupList.setPadding(0, dp(40), dp(4), dp(6))
            (groupList.layoutParams as LayoutParams).apply { width = dp(170) }
            (chanCol.layoutParams as LayoutParams).apply { width = 0; weight = 1f }
        } else {                                     // compact : colonnes de largeur fixe, voilées
            background = null
            setPadding(0, 0, 0, 0)
            groupList.setBackgroundColor(VEIL); chanCol.setBackgroundColor(VEIL)
            groupList.setPadding(0, dp(56), dp(4), dp(12))
            (groupList.layoutParams as LayoutParams).apply { width = dp(250) }
            (chanCol.layoutParams as LayoutParams).apply { width = dp(380); weight = 0f }
        }
        requestLayout()
    }

    /** Rafraîchit les lignes des chaînes. */
    fun refreshRows() { (chanList.adapter as BaseAdapter).notifyDataSetChanged() }

    /** Après l'ouverture des groupes : remet la colonne en place et force un nouveau rendu. */
    private val groupsEnd = Runnable {
        // This does nothing if the column was hidden again before the posted run.
        if (groupList.visibility != VISIBLE) return@Runnable
        if (groupList.translationX != 0f) groupList.translationX = 0f
        groupList.requestLayout()
        groupList.invalidate()
        invalidate()
    }

    private fun label(g: Section?): String = when (g) {
        null -> ""
        Section.Search -> L.t("Rechercher")
        Section.Previous -> L.t("Chaîne précédente")
        Section.Favs -> L.t("Favoris"); Section.Recents -> L.t("Récents")
        Section.All -> L.t("Toutes les chaînes"); is Section.Named -> g.name
        is Section.Results -> "⌕  « ${g.q} »"; is Section.User -> g.name
        Section.Add -> L.t("Ajouter un groupe")
    }

    /** Met le focus dans la liste des chaînes. */
    fun focusChannels(): Boolean = chanList.requestFocus()

    /** Chaîne surlignée dans la liste (ou null). */
    fun selectedChannel(): Channel? = current.getOrNull(chanList.selectedItemPosition)

    /** Sélectionne une chaîne par id (sans effet si absente du groupe affiché). */
    fun selectChannel(id: String) {
        val p = current.indexOfFirst { it.id == id }
        if (p >= 0) chanList.setSelection(p)
    }

    fun focusGroups(): Boolean = groupList.requestFocus()

    // Un seul centrage à la fois : setSelectionFromTop relance onItemSelected.
    private var centering = false
    /**
     * This keeps the selected row near the vertical middle of the list. Rows close to either end
     * are left alone so the list is never scrolled past its first or last item.
     */
    private fun keepCentered(l: ListView, v: View?, pos: Int) {
        if (centering || v == null) return
        val h = l.height
        if (h <= 0) return
        val rowH = v.height.coerceAtLeast(1)
        // This is the target top offset of a centred row. For example, a 900 px list with 100 px
        // rows gives a center of 400.
        val center = (h - rowH) / 2
        if (kotlin.math.abs(v.top - center) <= rowH / 2) return   // déjà ~centré
        // With the numbers above, 400 / 100 = 4 rows fit above the centre. So the first 4 and last
        // 4 positions are never recentred.
        val borders = center / rowH                               // lignes visibles au-dessus
        if (pos < borders || pos > (l.adapter?.count ?: 0) - 1 - borders) return
        // The flag stays set until the posted call has run, because that call fires onItemSelected
        // again. The finally block clears it even if the call throws.
        centering = true
        l.post {
            try { l.setSelectionFromTop(pos, center) } finally { centering = false }
        }
    }

    private fun list(): ListView =
        ListView(a).apply { setup(this) }

    private fun setup(l: ListView): ListView = l.apply {
        divider = null
        selector = resources.getDrawable(R.drawable.tv_row_sel)
        isVerticalScrollBarEnabled = false
        isVerticalFadingEdgeEnabled = true; setFadingEdgeLength(dp(36))
        isSmoothScrollbarEnabled = true
        isDrawSelectorOnTop = false
        setPadding(0, dp(6), dp(4), dp(6))
        clipToPadding = false
    }

    // ---------------- Ouverture / sections ----------------

    /** Ouvre le panneau positionné sur ce qui joue : groupe utilisateur de la chaîne en cours,
     *  sinon favoris s'il y est, sinon son groupe opérateur ; chaîne en surbrillance et focus
     *  sur les chaînes. */
    fun open() {
        rebuildGroups()
        val cur = TvStore.byId(a, playingId)
        val favs = TvStore.favorites(a)
        val inGroup = cur?.let { c -> TvStore.userGroups(a).firstOrNull { !it.hidden && c.id in it.ids } }
        // The branches are tried in order: the playing channel's visible user group, then
        // Favorites if it is a favorite, then its provider group. After that come the first user
        // group, Favorites if there are any, and finally All. An index of -1 means that section is
        // not in the column.
        var idx = when {
            inGroup != null -> groups.indexOfFirst { it is Section.User && it.name == inGroup.name }
            cur != null && cur.id in favs && groups.indexOfFirst { it is Section.Favs } >= 0 ->
                groups.indexOfFirst { it is Section.Favs }
            cur != null && cur.group.isNotBlank() &&
                groups.indexOfFirst { it is Section.Named && it.name == cur.group } >= 0 ->
                groups.indexOfFirst { it is Section.Named && it.name == cur.group }
            groups.indexOfFirst { it is Section.User } >= 0 -> groups.indexOfFirst { it is Section.User }
            favs.isNotEmpty() && groups.indexOfFirst { it is Section.Favs } >= 0 ->
                groups.indexOfFirst { it is Section.Favs }
            else -> groups.indexOfFirst { it is Section.All }
        }
        // This is the last fallback when none of the branches found a section, for example when
        // All is switched off. It clamps to the first group.
        if (idx < 0) idx = groups.indexOfFirst { it is Section.All || it is Section.User }.coerceAtLeast(0)
        select(idx)
        groupList.alpha = 1f
        // Mode repliable : on ouvre sur les chaînes, groupes masqués.
        if (collapses) groupList.apply { animate().cancel(); translationX = 0f; visibility = GONE }
        visibility = VISIBLE
        // This runs after select(), which left the list on row 0. It moves the selection onto the
        // playing channel when that channel belongs to the chosen group.
        val playingPos = current.indexOfFirst { it.id == playingId }
        chanList.setSelection(if (playingPos >= 0) playingPos else 0)
        chanList.requestFocus()
    }

    fun close() { visibility = GONE }

    /** Affiche ou masque la colonne des groupes (mode repliable) ; sinon bascule le focus. */
    fun showGroups(on: Boolean) {
        if (!collapses) {                            // sans repli, c'est le focus qui alterne
            (if (on) groupList else chanList).requestFocus()
            return
        }
        groupList.animate().cancel()
        if (on) {
            // Any pending runs are removed first so that repeated openings do not pile up
            // callbacks.
            groupList.removeCallbacks(groupsEnd)
            groupList.translationX = 0f; groupList.alpha = 1f
            groupList.visibility = VISIBLE; groupList.setSelection(gi); groupList.requestFocus()
            // Recalage après le layout, puis de nouveau à 300 ms.
            groupList.post(groupsEnd)
            groupList.postDelayed(groupsEnd, 300)
        } else {
            groupList.removeCallbacks(groupsEnd)
            // The highlighted row is read before the column is hidden and focus moves. It is then
            // set again, so the same channel stays highlighted.
            val p = chanList.selectedItemPosition       // garde la chaîne courante
            groupList.visibility = GONE; groupList.translationX = 0f
            chanList.requestFocus(); if (p >= 0) chanList.setSelection(p)
        }
    }

    /** Masque (alpha 0) ou réaffiche la colonne des groupes sans toucher à la mise en page. */
    fun hideGroups(h: Boolean) {
        val alpha = if (h) 0f else 1f
        if (groupList.alpha != alpha) groupList.alpha = alpha   // évite un setAlpha inutile
    }

    /** Reconstruit la liste des groupes. Les sections Favoris/Récents/Toutes/opérateur/Rechercher/
     *  Précédente sont réglables. GARDE-FOU : sans groupe utilisateur, « Toutes les chaînes »
     *  revient toujours (sinon plus rien ne s'affiche). */
    internal fun rebuildGroups() {
        val out = mutableListOf<Section>()
        // Search results always come first. search() relies on this when it calls select(0).
        results?.let { out.add(it) }
        // Groupes utilisateur juste après les résultats de recherche.
        val user = TvStore.userGroups(a).filter { !it.hidden }
        out.addAll(user.map { Section.User(it.name) })
        if (TvStore.colOpt(a, "favs")) out.add(Section.Favs)
        if (TvStore.colOpt(a, "recents")) out.add(Section.Recents)
        // This is the guard that keeps the column from ever being empty. Removing the
        // `user.isEmpty()` term would let every section be switched off.
        if (TvStore.colOpt(a, "all") || user.isEmpty()) out.add(Section.All)
        if (TvStore.colOpt(a, "provider")) out.addAll(TvStore.visibleGroups(a).map { Section.Named(it) })
        if (TvStore.colOpt(a, "search")) out.add(Section.Search)
        if (TvStore.colOpt(a, "prev")) out.add(Section.Previous)
        groups = out
    }

    /** Rebâtit les groupes, sélectionne celui nommé (ou un repli sur l'index courant). */
    internal fun reselect(name: String?) {
        rebuildGroups()
        // Without a matching name, the current index is kept but clamped to the shorter list. For
        // example, gi = 7 with 5 groups becomes 4.
        val idx = name?.let { n -> groups.indexOfFirst { it is Section.User && it.name == n } }?.takeIf { it >= 0 }
            ?: gi.coerceAtMost(groups.size - 1)
        select(idx)
    }

    internal fun select(pos: Int) {
        // This clamp assumes groups is non-empty. rebuildGroups guarantees that, because it always
        // adds All when there is no visible user group. If groups were empty, the range 0..-1
        // would throw.
        gi = pos.coerceIn(0, groups.size - 1)
        val hidden = TvStore.hiddenGroups(a)
        // Search, Previous and Add have no channels of their own, so the current list is kept as
        // it is.
        val chans = when (val g = groups[gi]) {
            Section.Favs -> TvStore.favoriteChannels(a)
            Section.Recents -> TvStore.recents(a)
            Section.All -> TvStore.visibleChannels(a)
            is Section.Named -> TvStore.channels(a).filter { it.group == g.name }
            is Section.User -> TvStore.groupChannels(a, g.name)
            // Résultats : jamais de chaîne d'un groupe masqué.
            is Section.Results -> TvStore.channels(a).filter { it.name.contains(g.q, true) && it.group !in hidden }
            else -> current   // Add/Search/Previous : la liste reste inchangée
        }
        current = chans
        header.text = label(groups.getOrNull(gi))
        onGroupShown?.invoke(chans)
        (groupList.adapter as BaseAdapter).notifyDataSetChanged()
        (chanList.adapter as BaseAdapter).notifyDataSetChanged()
        groupList.setSelection(gi)
        // select always moves the channel list back to its first row. Callers that want a
        // particular channel, such as open and refreshKeep, set the selection afterwards.
        chanList.setSelection(0)
    }

    /** Liste de zap autour de la chaîne en lecture. */
    fun zapList(): List<Channel> = TvStore.zapList(a, playingId)

    /** Mémorise le groupe dans lequel une chaîne vient d'être CHOISIE : le zap se fait ensuite
     *  dans ce même groupe (favoris, groupe utilisateur ou opérateur ; sinon celui de la chaîne). */
    fun noteChosen(c: Channel) {
        // The stored key is "favs", "user:<name>" or "named:<name>". For Recents, All and search
        // results, the key falls back to the one computed from the channel itself.
        TvStore.setZapGroup(
            a,
            when (val g = groups.getOrNull(gi)) {
                Section.Favs -> "favs"
                is Section.User -> "user:" + g.name
                is Section.Named -> "named:" + g.name
                else -> TvStore.zapGroupOf(c)
            },
        )
    }

    /** Touche MENU (au relâchement) : options sur la chaîne surlignée ou sur le groupe. */
    fun handleKey(keyCode: Int, event: KeyEvent): Boolean {
        // Only the release of MENU opens a menu. The press returns false and is not consumed here,
        // so each key press opens one menu.
        if (keyCode == KeyEvent.KEYCODE_MENU &&
            event.action == KeyEvent.ACTION_UP
        ) {
            if (chanList.hasFocus()) {
                current.getOrNull(chanList.selectedItemPosition)?.let { channelMenu(it) }
            } else if (groupList.hasFocus()) {
                groupMenu(groupList.selectedItemPosition)
            }
            return true
        }
        return false
    }

    /** Menu d'une chaîne (clic long / MENU) : ajouter à un groupe utilisateur, retirer du groupe
     *  courant et y ré-ordonner (si c'en est un), favori, ré-ordonner dans les favoris (section
     *  Favoris), masquer le groupe opérateur. */
    private fun channelMenu(c: Channel) {
        val isFav = TvStore.isFavorite(a, c.id)
        val inFavs = groups.getOrNull(gi) is Section.Favs
        val items = mutableListOf<Pair<String, () -> Unit>>(
            L.t("Ajouter au groupe…") to { TvGroups.addTo(a, c) {
                // The view stays on the same user group if one was shown. Otherwise reselect keeps
                // the current index, clamped.
                reselect((groups.getOrNull(gi) as? Section.User)?.name)
                refreshKeep(c.id) } },
        )

        // Le groupe utilisateur COURANT : retrait + ré-ordonner-dans-groupe s'y appliquent.
        (groups.getOrNull(gi) as? Section.User)?.let { ug ->
            items.add("${L.t("Retirer du groupe")} « ${ug.name} »" to {
                // No id is passed, so the anchor is the highlighted row. If that channel has left
                // the group, the list stays on its first row.
                TvStore.toggleInGroup(a, ug.name, c.id); refreshKeep() })
            items.add(L.t("Monter dans le groupe") to { TvStore.moveInGroup(a, ug.name, c.id, -1); refreshKeep(c.id) })
            items.add(L.t("Descendre dans le groupe") to { TvStore.moveInGroup(a, ug.name, c.id, 1); refreshKeep(c.id) })
        }
        items.add((if (isFav) L.t("Retirer des favoris") else L.t("Ajouter aux favoris")) to {
            TvStore.toggleFavorite(a, c.id); refreshKeep() })
        // Ré-ordonner les favoris : seulement dans la section Favoris.
        if (inFavs) {
            items.add(L.t("Monter dans les favoris") to { TvStore.moveFavorite(a, c.id, -1); refreshKeep(c.id) })
            items.add(L.t("Descendre dans les favoris") to { TvStore.moveFavorite(a, c.id, 1); refreshKeep(c.id) })
        }
        // Masquer le groupe opérateur de la chaîne (colonne opérateur active).
        if (c.group.isNotBlank() && TvStore.colOpt(a, "provider")) {
            items.add("${L.t("Masquer le groupe")} « ${c.group} »" to {
                // Hiding a group shortens the list, so the index is clamped to the new last
                // position.
                TvStore.setGroupHidden(a, c.group, true); rebuildGroups(); select(gi.coerceAtMost(groups.size - 1))
            })
        }
        // Each entry pairs a label with the action it runs.
        Ui.options(a, c.name, items)
    }

    /** Menu d'un GROUPE : sur un groupe utilisateur → options du groupe (TvGroups) ; sur un groupe
     *  opérateur → masquer / ré-ordonner ; puis les actions globales. */
    private fun groupMenu(pos: Int) {
        val g = groups.getOrNull(pos)
        if (g is Section.User) {
            // The callback receives a group name, and reselect falls back to the current index
            // when that name is not shown.
            TvGroups.groupOptions(a, g.name) { name ->
                reselect(name)
                groupList.requestFocus()   // garde le focus sur la colonne des groupes
            }
            return
        }
        // Les items du groupe opérateur courant en haut du menu ; les actions globales
        // (Ajouter / Afficher-masquer / Colonne) suivent.
        val items = mutableListOf<Pair<String, () -> Unit>>()
        val named = g as? Section.Named
        named?.let { n ->
            val name = n.name
            items.add(L.t("Masquer ce groupe") to {
                TvStore.setGroupHidden(a, name, true)
                rebuildGroups(); select(gi.coerceAtMost(groups.size - 1))
            })
            items.add(L.t("Monter le groupe") to {
                TvStore.moveGroup(a, name, -1)
                rebuildGroups()
                // If the moved group is not found, the index is -1, which select clamps to the
                // first group.
                select(groups.indexOfFirst { it is Section.Named && it.name == name })
            })
            items.add(L.t("Descendre le groupe") to {
                TvStore.moveGroup(a, name, 1)
                rebuildGroups()
                select(groups.indexOfFirst { it is Section.Named && it.name == name })
            })
        }
        items.add(L.t("Ajouter un groupe") to { TvGroups.create(a) { reselect(it) } })
        // Proposé seulement s'il existe un groupe utilisateur masqué.
        if (TvStore.userGroups(a).any { it.hidden })
            items.add(L.t("Groupes masqués…") to { TvGroups.manage(a) { reselect(null) } })
        if (TvStore.colOpt(a, "provider")) items.add(L.t("Afficher / masquer les groupes…") to {
            manageGroups() })
        items.add(L.t("Colonne des groupes…") to { TvGroups.columnDialog(a) { reselect(null) } })
        Ui.options(a, named?.name ?: L.t("Groupes"), items)
    }

    /** Coches = groupes AFFICHÉS (inverse du masquage). */
    fun manageGroups() {
        val all = TvStore.groups(a)
        // With no provider groups, no dialog is shown.
        if (all.isEmpty()) return
        val hidden = TvStore.hiddenGroups(a)
        // The checked array is filled in the same order as all and is changed in place by
        // onToggle. Only OK writes it back; Cancel drops the changes.
        val checked = all.map { it !in hidden }.toBooleanArray()
        val onToggle = OnMultiChoiceClickListener { _: DialogInterface?, i: Int, c: Boolean -> checked[i] = c }
        val dlg = AlertDialog.Builder(a, R.style.CamDialog).setTitle(L.t("Groupes affichés"))
            .setMultiChoiceItems(all.toTypedArray<CharSequence>(), checked, onToggle)
            .setPositiveButton(L.t("OK")) { _: DialogInterface?, _: Int ->
                val newHidden = all.filterIndexed { i, _ -> !checked[i] }
                TvStore.setHiddenGroups(a, newHidden)
                // The group column is rebuilt only while the panel is open. Otherwise open()
                // rebuilds it anyway.
                if (isOpen()) {
                    rebuildGroups()
                    select(gi.coerceAtMost(groups.size - 1))
                }
            }
            .setNeutralButton(L.t("Tout masquer")) { _: DialogInterface?, _: Int ->
                TvStore.setHiddenGroups(a, all)
                if (isOpen()) {
                    rebuildGroups()
                    // After hiding every provider group, the first section is selected.
                    select(0)
                }
            }
            .setNegativeButton(L.t("Annuler"), null)
        dlg.showTv()
    }

    /** Recherche : champ clavier, résultat temporaire en tête de liste des groupes. */
    private fun search() {
        val input = EditText(a).apply { hint = L.t("Nom de la chaîne"); inputType = InputType.TYPE_CLASS_TEXT; isSingleLine = true }
        AlertDialog.Builder(a, R.style.CamDialog)
            .setTitle(L.t("Rechercher une chaîne"))
            .setView(input)
            .setPositiveButton(L.t("Rechercher")) { _, _ ->
                val q = input.text.toString().trim()
                // A blank query leaves the groups unchanged.
                if (q.isNotEmpty()) {
                    results = Section.Results(q)
                    rebuildGroups()
                    select(0)            // sélectionne le groupe « Résultats »
                    chanList.requestFocus()
                }
            }
            .setNegativeButton(L.t("Annuler"), null)
            .show()
        // The field gets focus after the dialog is shown.
        input.requestFocus()
    }

    /** Recharge le groupe courant en gardant la chaîne ancrée (id, ou la surlignée). */
    internal fun refreshKeep(id: String? = null) {
        // Sans id, on retient la chaîne surlignée AVANT que select(gi) ne recharge la liste.
        val target = id ?: current.getOrNull(chanList.selectedItemPosition)?.id
        select(gi)
        val idx = current.indexOfFirst { it.id == target }
        // If the anchored channel is no longer in the group, the list stays on row 0 as select()
        // left it.
        if (idx >= 0) chanList.setSelection(idx)
        chanList.requestFocus()
    }

    private fun tv(sp: Float) = TextView(a).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(0xFFF2F2F5.toInt())
        isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
    }

    /** Barre de progression d'un programme (fraction 0..1). */
    private class Bar(ctx: Context) : View(ctx) {
        private val track = Paint().apply { color = 0x59FFFFFF }
        private val fill = Paint().apply { color = 0xFFF2F2F5.toInt() }
        /**
         * Any value is clamped to 0..1 before drawing, so the fill never goes outside the track.
         */
        var frac = 0f; set(v) { field = v.coerceIn(0f, 1f); invalidate() }
        override fun onDraw(c: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            c.drawRect(0f, 0f, w, h, track)
            // RTL : le remplissage part de la droite.
            if (layoutDirection == LAYOUT_DIRECTION_RTL) c.drawRect(w - w * frac, 0f, w, h, fill)
            else c.drawRect(0f, 0f, w * frac, h, fill)
        }
    }

    // ---------------- Adapters ----------------

    /** Ligne = section (groupes, favoris…). */
    private inner class GroupAdapter : BaseAdapter() {
        override fun getCount() = groups.size
        override fun getItem(p: Int) = groups[p]
        override fun getItemId(p: Int) = p.toLong()
        override fun getView(p: Int, convert: View?, parent: ViewGroup?): View {
            val v = (convert as? TextView) ?: tv(GROUP_SP).apply {
                setPadding(dp(20), dp(8), dp(14), dp(8)); minHeight = dp(40); gravity = Gravity.CENTER_VERTICAL; setShadowLayer(4f, 0f, 1f, 0xCC000000.toInt())
            }
            val g = groups[p]
            v.text = when (g) {
                // Préfixe icône seulement pour Rechercher/Récents/précédente/Ajouter.
                Section.Search -> "⌕  " + L.t("Rechercher"); Section.Previous -> "↺  " + L.t("Chaîne précédente")
                Section.Favs -> L.t("Favoris"); Section.Recents -> "◷  " + L.t("Récents"); Section.All -> L.t("Toutes les chaînes")
                is Section.Named -> g.name; is Section.Results -> "⌕  « ${g.q} »"; is Section.User -> g.name
                Section.Add -> "+  " + L.t("Ajouter un groupe")
            }
            // Groupe actif en gras + blanc, les autres atténués.
            v.typeface = if (p == gi) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            // Compact : une ligne ; guide : jusqu'à 2 lignes.
            v.isSingleLine = !guide
            // In compact mode a group name takes one line. In guide mode it can take two lines in
            // a fixed-height cell.
            v.maxLines = if (guide) 2 else 1
            if (guide) {
                // Grille : hauteur de cellule fixe.
                v.setHeight(dp(GUIDE_GROUP_H))
            } else { v.minHeight = dp(40); v.setMaxHeight(Integer.MAX_VALUE) }
            // The active group gets a rounded backdrop only while the group list lacks focus.
            // While it has focus, the list selector marks the row instead.
            v.background = if (p == gi && !groupList.hasFocus())
                InsetDrawable(GradientDrawable().apply { setColor(0x33FFFFFF); cornerRadius = dp(8).toFloat() }, dp(8), dp(3), dp(8), dp(3)) else null
            // padding constant
            v.setPadding(dp(20), dp(8), dp(14), dp(8))
            v.setTextColor(if (p == gi) Color.WHITE else 0xFFE5E5EA.toInt())
            return v
        }
    }

    /** Ligne chaîne : logo, nom, programme en cours et sa barre de progression. */
    private inner class ChannelAdapter : BaseAdapter() {
        override fun getCount() = current.size
        override fun getItem(p: Int) = current[p]
        override fun getItemId(p: Int) = p.toLong()
        override fun getView(p: Int, convert: View?, parent: ViewGroup?): View {
            val row = (convert as? LinearLayout) ?: LinearLayout(a).apply {
                orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(3), dp(14), dp(3))
                addView(ImageView(a).apply { scaleType = ImageView.ScaleType.FIT_CENTER }, LayoutParams(dp(50), dp(34)))
                addView(LinearLayout(a).apply {
                    orientation = VERTICAL; setPadding(dp(12), 0, 0, 0)
                    addView(tv(14.5f).apply { typeface = Typeface.DEFAULT; setShadowLayer(4f, 0f, 1f, 0xCC000000.toInt()) })   // nom de la chaîne
                    addView(tv(14.5f).apply { typeface = Typeface.DEFAULT; setTextColor(PROG_COLORS); setShadowLayer(4f, 0f, 1f, 0xCC000000.toInt()) }) // programme en cours
                    addView(Bar(a), LayoutParams(MATCH_PARENT, dp(2)).apply { topMargin = dp(4) })  // progression
                }, LayoutParams(0, WRAP_CONTENT, 1f))
                addView(tv(14f).apply { setTextColor(0xFFFF5A4E.toInt()); setPadding(dp(8), 0, 0, 0) }, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            }
            // rowH stays 0 until the list's first size change, so the row is 56 dp tall until
            // then.
            val rh = if (rowH > 0) rowH else dp(56)            // repli avant le 1er layout
            val rlp = row.layoutParams
            // New layout params are set only when the height differs, so recycled rows that
            // already match are not laid out again.
            if (rlp == null || rlp.height != rh)
                row.layoutParams = AbsListView.LayoutParams(MATCH_PARENT, rh)
            val c = current[p]
            Img.url(row.getChildAt(0) as ImageView, c.logo, 120)
            val text = row.getChildAt(1) as LinearLayout
            (text.getChildAt(0) as TextView).text = (if (c.num > 0) "${c.num}  " else "") + c.name
            val progT = text.getChildAt(1) as TextView      // programme en cours
            val descT = row.getChildAt(2) as TextView       // texte de droite
            val bar = text.getChildAt(2) as Bar
            val now = epgNow?.invoke(c)
            // The line is hidden when there is no programme or its title is empty.
            progT.text = now?.title ?: ""; progT.visibility = if (now != null && now.title.isNotEmpty()) View.VISIBLE else View.GONE
            val nowMs = System.currentTimeMillis()
            // The bar needs a start time and an end time later than it, which also rules out
            // dividing by zero.
            if (now != null && now.start > 0 && now.end > now.start) {
                // For example, start 1000, end 5000 and now 2000 give 0.25. Times before the start
                // or after the end are clamped to 0 or 1 by Bar.frac.
                bar.frac = (nowMs - now.start).toFloat() / (now.end - now.start)
                bar.visibility = View.VISIBLE
            } else bar.visibility = View.GONE
            descT.text = ""; descT.visibility = View.GONE
            return row
        }
    }

    companion object {
        // Lignes de chaînes visibles dans la hauteur de la liste.
        const val ROWS = 9
        const val GROUP_SP = 14.5f
        // Hauteur (dp) d'une cellule de groupe en mode guide.
        const val GUIDE_GROUP_H = 56
        // Voile des colonnes en mode compact.
        const val VEIL = 0x73000000
        // Couleur du programme en cours : blanc si sélectionné, corail sinon.
        val PROG_COLORS = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(Color.WHITE, 0xFFFF6F61.toInt()),
        )
    }
}
