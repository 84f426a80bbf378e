/*
 * Builds the dialogs through which the user creates, renames, fills, reorders, hides and deletes
 * their own channel groups, and writes each change through TvStore. Names are typed in askName,
 * and channels are chosen in pick. pick shows a list of provider groups and reopens after each
 * check sub-dialog, all of them editing one shared set of chosen ids until Terminé passes that set
 * to the callback. manage and groupOptions call back into manage after each action, so the list
 * reappears with freshly read groups, and the column dialog keeps its ticks apart from the store
 * until OK.
 */
package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import com.pelvitra.camview.tv.Channel
import com.pelvitra.camview.tv.TvStore

/** Your own channel groups: creation, channels, visibility and deletion. Channels stay
    in the provider's list. */
object TvGroups {

    private fun dlg(a: Activity) = AlertDialog.Builder(a, R.style.CamDialog)

    private fun toast(a: Activity, t: String) { Toast.makeText(a, t, Toast.LENGTH_SHORT).show() }

    /**
     * Trims the typed name and calls done only when the result is non-empty. A blank entry or
     * Annuler ends with no callback.
     */
    private fun askName(a: Activity, title: String, start: String, done: (String) -> Unit) {
        val f = EditText(a)
        f.hint = L.t("Nom du groupe")
        f.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        f.isSingleLine = true
        f.setText(start)
        // Places the cursor after any prefilled name, so a rename starts at the end of the old
        // text.
        f.setSelection(start.length)
        dlg(a).setTitle(title).setView(f)
            .setPositiveButton(L.t("OK")) { _, _ ->
                val n = f.text.toString().trim()
                if (n.isNotEmpty()) done(n)
            }
            .setNegativeButton(L.t("Annuler"), null).show()
        f.requestFocus()
    }

    /** Create a group, optionally seeded with one channel; a new empty group opens the picker. */
    fun create(a: Activity, first: Channel? = null, done: (String) -> Unit) {
        askName(a, L.t("Ajouter un groupe"), "") { n ->
            if (!TvStore.addUserGroup(a, n, listOfNotNull(first?.id))) {
                toast(a, L.t("Un groupe porte déjà ce nom")); return@askName
            }
            Diag.log("TV : groupe « $n » créé")
            // A seeded group skips the picker. An empty group opens pick with no ids, and
            // cancelling that picker leaves the group created but still empty.
            if (first != null) { done(n); return@askName }
            pick(a, n, emptyList()) { ids ->
                TvStore.setUserGroupIds(a, n, ids)
                done(n)
            }
        }
    }

    /**
     * done receives the new name only when renameUserGroup succeeds. Otherwise only the clash
     * toast is shown.
     */
    fun rename(a: Activity, name: String, done: (String) -> Unit) {
        askName(a, L.t("Renommer le groupe"), name) { n ->
            if (TvStore.renameUserGroup(a, name, n)) done(n)
            else toast(a, L.t("Un groupe porte déjà ce nom"))
        }
    }

    /** Edit a group's channels in the searchable picker. */
    fun editChannels(a: Activity, name: String, done: () -> Unit) {
        // An unknown group name returns at once, without calling done.
        val g = TvStore.userGroup(a, name) ?: return
        // The picker starts from the group's current ids, and Terminé replaces the whole stored
        // list with the result.
        pick(a, name, g.ids) { ids ->
            TvStore.setUserGroupIds(a, name, ids)
            done()
        }
    }

    /**
     * done runs only after Supprimer is confirmed. Annuler leaves the group and skips the
     * callback.
     */
    fun delete(a: Activity, name: String, done: () -> Unit) {
        dlg(a).setTitle(L.t("Supprimer le groupe"))
            .setMessage("« $name »\n" + L.t("Les chaînes restent dans la liste du fournisseur."))
            .setPositiveButton(L.t("Supprimer")) { _, _ ->
                TvStore.deleteUserGroup(a, name); done()
            }
            .setNegativeButton(L.t("Annuler"), null).show()
    }

    /** Toggle one channel into/out of a chosen group, or create one straight away. */
    fun addTo(a: Activity, c: Channel, done: () -> Unit) {
        val groups = TvStore.userGroups(a)
        // Rows follow the order of groups, so choice i maps to groups[i]. The extra last row sits
        // at index groups.size; with 3 groups, index 3 creates a new one.
        val rows = groups.map { g ->
            val mine = c.id in g.ids
            (if (mine) "✓  " else "     ") + g.name
        } + listOf("+  " + L.t("Nouveau groupe…"))
        Ui.choose(a, L.t("Ajouter au groupe…"), rows.toTypedArray(), c.name) { i ->
            if (i >= groups.size) {
                // The new group is seeded with c, so create skips the picker and goes straight to
                // this callback.
                create(a, c) { n -> toast(a, L.f("Ajoutée à « %s »", n)); done() }
            } else {
                val g = groups[i]
                // A true result from toggleInGroup is read as "channel now in the group" and picks
                // the matching toast.
                val on = TvStore.toggleInGroup(a, g.name, c.id)
                toast(a, if (on) L.f("Ajoutée à « %s »", g.name) else L.f("Retirée de « %s »", g.name))
                done()
            }
        }
    }

    /** Grouped picker with search, selection counts and multi-select. */
    fun pick(a: Activity, name: String, initial: List<String>, done: (List<String>) -> Unit) {
        // The set drops duplicate ids from initial and keeps their order. Every check dialog
        // mutates this same instance.
        val chosen = LinkedHashSet(initial)
        val all = TvStore.channels(a)
        val byGroup = LinkedHashMap<String, MutableList<Channel>>()
        for (c in all) {
            // Channels with a blank provider group are collected under the "Sans groupe" label.
            val g = if (c.group.isBlank()) L.t("Sans groupe") else c.group
            byGroup.getOrPut(g) { mutableListOf() }.add(c)
        }
        // Provider groups come first, in TvStore.groups order, keeping only those that have
        // channels. Any other keys follow in first-seen order. For example, provider groups [A, B]
        // with channels only in B and blank give [B, Sans groupe].
        val ordered = (TvStore.groups(a).filter { it in byGroup } +
            byGroup.keys.filter { it !in TvStore.groups(a) })

        // Rebuilt on every call, so the counts reflect the selection after each sub-dialog
        // returns.
        fun show() {
            // Rows 0 and 1 are search and the current selection; provider groups follow.
            val rows = listOf("⌕  " + L.t("Rechercher une chaîne…"),
                "✓  " + L.t("Chaînes choisies") + "  (${chosen.size})") +
                ordered.map { g ->
                    val list = byGroup[g] ?: emptyList()
                    val n = list.count { it.id in chosen }
                    // A group of 10 channels with 3 chosen reads "(3 / 10)"; with none chosen it
                    // reads "(10)".
                    if (n > 0) "$g  ($n / ${list.size})" else "$g  (${list.size})"
                }
            val b = dlg(a).setTitle("« $name »")
                .setItems(rows.toTypedArray()) { _, i ->
                    if (i == 0) search(a) { q ->
                        val hits = all.filter { it.name.contains(q, true) }
                        check(a, L.f("Résultats : « %s »", q), hits, chosen) { show() }
                    } else if (i == 1) {
                        val sel = L.t("Chaînes choisies")
                        // Ids with no matching channel are left off this list but stay in chosen,
                        // so they are still returned on Terminé.
                        check(a, sel, chosen.mapNotNull { id -> all.firstOrNull { it.id == id } },
                            chosen) { show() }
                    } else ordered.getOrNull(i - 2)?.let { g ->
                        check(a, g, byGroup[g] ?: emptyList(), chosen) { show() }
                    }
                }
                .setPositiveButton(L.t("Terminé")) { _, _ -> done(chosen.toList()) }
                .setNegativeButton(L.t("Annuler"), null)
            b.showTv()
        }
        show()
    }

    private fun search(a: Activity, go: (String) -> Unit) {
        val f = EditText(a)
        f.hint = L.t("Nom de la chaîne")
        f.inputType = InputType.TYPE_CLASS_TEXT
        f.isSingleLine = true
        dlg(a).setTitle(L.t("Rechercher une chaîne")).setView(f)
            .setPositiveButton(L.t("Rechercher")) { _, _ ->
                val q = f.text.toString().trim()
                if (q.isNotEmpty()) go(q)
            }
            .setNegativeButton(L.t("Annuler"), null).show()
        f.requestFocus()
    }

    /**
     * Each tick writes straight into chosen, and OK or cancelling both call back, which reopens
     * the picker.
     */
    private fun check(a: Activity, title: String, list: List<Channel>,
                      chosen: LinkedHashSet<String>, back: () -> Unit) {
        // An empty list shows a toast and returns to the picker without opening a dialog.
        if (list.isEmpty()) { toast(a, L.t("Aucune chaîne")); back(); return }
        val checks = list.map { it.id in chosen }.toBooleanArray()
        val b = dlg(a).setTitle(title)
            .setMultiChoiceItems(list.map { it.name }.toTypedArray(), checks) { _, i, on ->
                val id = list[i].id
                if (on) chosen.add(id) else chosen.remove(id)
            }
            .setPositiveButton(L.t("OK")) { _, _ -> back() }
            .setOnCancelListener { back() }
        b.showTv()
    }

    fun columnLabel(a: Activity): String {
        val shown = TvStore.COL_OPTS.filter { TvStore.colOpt(a, it.first) }.map { L.t(it.second) }
        // With two options enabled, this yields "Vos groupes + X, Y", where X and Y are those
        // options' labels.
        return if (shown.isEmpty()) L.t("Vos groupes seulement")
        else L.t("Vos groupes") + " + " + shown.joinToString(", ")
    }

    fun columnDialog(a: Activity, done: () -> Unit) {
        val opts = TvStore.COL_OPTS
        // The checks array is edited in place and stored only on OK, so Annuler discards the
        // changes.
        val checks = opts.map { TvStore.colOpt(a, it.first) }.toBooleanArray()
        val b = dlg(a).setTitle(L.t("Colonne des groupes"))
            .setMultiChoiceItems(opts.map { L.t(it.second) }.toTypedArray(), checks) { _, i, ch ->
                checks[i] = ch
            }
            .setPositiveButton(L.t("OK")) { _, _ ->
                opts.forEachIndexed { i, (k, _) -> TvStore.setColOpt(a, k, checks[i]) }
                done()
            }
            .setNegativeButton(L.t("Annuler"), null)
        b.showTv()
    }

    /** Manage the group list; picking a group opens its options. */
    fun manage(a: Activity, done: () -> Unit) {
        // Each action's callback reopens manage, which reads the groups again so counts and order
        // are current.
        val groups = TvStore.userGroups(a)
        val rows = groups.map { g ->
            g.name + "  (${g.ids.size})" + if (g.hidden) "  · ${L.t("masqué")}" else ""
        } + listOf("+  " + L.t("Ajouter un groupe"))
        Ui.choose(a, L.t("Vos groupes de chaînes"), rows.toTypedArray()) { i ->
            if (i >= groups.size) create(a) { done(); manage(a, done) }
            else groupOptions(a, groups[i].name) { done(); manage(a, done) }
        }
    }

    fun groupOptions(a: Activity, name: String, done: (String?) -> Unit) {
        // g.hidden is read when the menu is built, and the toggle stores its inverse.
        val g = TvStore.userGroup(a, name) ?: return
        Ui.options(a, name, listOf(
            L.t("Chaînes du groupe…") to { editChannels(a, name) { done(name) } },
            L.t("Renommer") to { rename(a, name) { done(it) } },
            L.t("Monter le groupe") to { TvStore.moveUserGroup(a, name, -1); done(name) },
            L.t("Descendre le groupe") to { TvStore.moveUserGroup(a, name, 1); done(name) },
            (if (g.hidden) L.t("Afficher le groupe") else L.t("Masquer le groupe")) to {
                TvStore.setUserGroupHidden(a, name, !g.hidden); done(name)
            },
            L.t("Supprimer le groupe") to { delete(a, name) { done(null) } }
        ))
    }
}
