package com.pelvitra.camview

import android.app.AlertDialog
import android.view.KeyEvent.*
import com.pelvitra.camview.tv.Channel
import com.pelvitra.camview.tv.TvStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Le panneau des chaînes : ses rubriques, les groupes de l'usager et ceux du fournisseur. */
@RunWith(RobolectricTestRunner::class)
class TvPanelTest : TvScreenFixture() {
    /** OK → la liste, ◀ → la colonne des groupes. */
    private fun list(a: TvActivity) = a.panel().also { key(a, KEYCODE_DPAD_CENTER); key(a, KEYCODE_DPAD_LEFT); assertTrue(it.groupsShown) }
    /** Menu d'un groupe (appui long sur la ligne). */
    private fun ChannelPanel.groupMenu(label: String) = groupList().let { l ->
        val p = groupLabels().indexOf(label); l.onItemLongClickListener.onItemLongClick(l, null, p, p.toLong()); idle() }
    private fun ok() = button(AlertDialog.BUTTON_POSITIVE)
    /** Coche les lignes [labels] du dialogue à cases. */
    private fun tick(vararg labels: String) = labels.forEach { choose(it) }

    @Test fun panelSectionsShowTheirChannels() {
        loadM3u()
        TvStore.COL_OPTS.forEach { TvStore.setColOpt(ctx, it.first, true) }
        TvStore.toggleFavorite(ctx, id("Info Monde"))
        TvStore.setLastChannel(ctx, id("Info 24")); TvStore.setLastChannel(ctx, id("Sport 1"))
        val a = open()
        // Ouvert sur le groupe de la chaîne jouée, elle en surbrillance.
        val p = list(a)
        assertEquals(listOf("Favoris", "◷  Récents", "Toutes les chaînes", "Infos", "Sport", "Cinéma", "⌕  Rechercher",
            "↺  Chaîne précédente"), p.groupLabels())
        assertEquals(listOf("Sport 1", "Sport 2"), p.names())
        assertEquals("Sport 1", p.selectedChannel()?.name)
        // Retour replie les groupes, ◀ les rouvre.
        key(a, KEYCODE_BACK); assertTrue(p.isOpen() && !p.groupsShown)
        key(a, KEYCODE_DPAD_LEFT)
        val sections = mapOf("Favoris" to listOf("Info Monde"), "Récents" to listOf("Sport 1", "Info 24"),
            "Cinéma" to listOf("Cinéma 4K", "Cinéma FHD"), "Toutes les chaînes" to m3u.map { it.first })
        for ((g, names) in sections) { p.clickGroup(g); assertEquals(g, names, p.names()) }
        p.clickGroup("Rechercher"); type("info")
        assertEquals("⌕  « info »", p.groupLabels()[0])
        assertEquals(listOf("Info 24", "Info Monde"), p.names())
        p.clickChannel("Info Monde"); waitFor("Info Monde joue") { "/live/2.ts" in asked }
        assertFalse(p.isOpen())
        // Rouvert sur les favoris (la chaîne jouée en est) ; « Chaîne précédente » rejoue Sport 1.
        list(a); assertEquals("Favoris", p.groupLabels()[p.groupList().selectedItemPosition])
        p.clickGroup("Chaîne précédente"); assertEquals(id("Sport 1"), p.playingId)
        assertFalse(p.isOpen())
    }

    @Test fun userGroupsAreMadeFilledRenamedMovedHiddenAndDeleted() {
        loadM3u()
        TvStore.setColOpt(ctx, "provider", true)
        TvStore.setLastChannel(ctx, id("Info 24"))
        val p = list(open())
        // Nouveau groupe : son nom, puis ses chaînes par groupe du fournisseur et par recherche.
        p.groupMenu("Infos"); choose("Ajouter un groupe"); type("Mes sports")
        assertEquals(listOf("⌕  Rechercher une chaîne…", "✓  Chaînes choisies  (0)", "Infos  (2)", "Sport  (2)", "Cinéma  (2)"), items())
        choose("Sport  (2)"); tick("Sport 1", "Sport 2"); ok()
        choose("Rechercher une chaîne"); type("monde"); tick("Info Monde"); ok()
        assertTrue(items().containsAll(listOf("✓  Chaînes choisies  (3)", "Sport  (2 / 2)", "Infos  (1 / 2)")))
        ok()
        // Avec un groupe à soi, « Toutes les chaînes » (décochée) quitte la colonne.
        assertEquals(listOf("Mes sports", "Infos", "Sport", "Cinéma"), p.groupLabels())
        assertEquals(listOf("Sport 1", "Sport 2", "Info Monde"), p.names())
        // Menu de la chaîne : la descendre dans le groupe, puis l'ajouter à un nouveau groupe.
        p.clickGroup("Mes sports")
        key(p.context as TvActivity, KEYCODE_MENU)
        choose("Descendre dans le groupe")
        assertEquals(listOf("Sport 2", "Sport 1", "Info Monde"), p.names())
        assertEquals("Sport 1", p.selectedChannel()?.name)
        key(p.context as TvActivity, KEYCODE_MENU); choose("Ajouter au groupe…")
        assertEquals(listOf("✓  Mes sports", "+  Nouveau groupe…"), items())
        choose("Nouveau groupe"); type("Soirée")
        assertEquals(listOf("Sport 1"), TvStore.groupChannels(ctx, "Soirée").map { it.name })
        // Options d'un groupe : renommer, monter, masquer puis réafficher, supprimer.
        p.groupMenu("Soirée"); choose("Renommer"); type("Ce soir")
        p.groupMenu("Ce soir"); choose("Monter le groupe")
        assertEquals(listOf("Ce soir", "Mes sports", "Infos"), p.groupLabels().take(3))
        p.groupMenu("Mes sports"); choose("Masquer le groupe")
        assertFalse("Mes sports" in p.groupLabels())
        p.groupMenu("Sport"); choose("Groupes masqués…")
        assertEquals(listOf("Ce soir  (1)", "Mes sports  (3)  · masqué", "+  Ajouter un groupe"), items())
        choose("Mes sports"); choose("Afficher le groupe")
        assertTrue("Mes sports" in p.groupLabels())
        p.groupMenu("Ce soir"); choose("Supprimer le groupe"); ok()
        assertEquals(listOf("Mes sports"), TvStore.userGroups(ctx).map { it.name })
        assertEquals(listOf("Mes sports", "Infos", "Sport", "Cinéma"), p.groupLabels())
    }

    @Test fun providerGroupsAreHiddenAndMovedAndColumnOptionsKept() {
        loadM3u()
        val p = list(open())
        assertEquals(listOf("Toutes les chaînes"), p.groupLabels())
        p.groupMenu("Toutes les chaînes"); choose("Colonne des groupes…")
        tick("Favoris", "Groupes du fournisseur", "Rechercher"); ok()
        assertEquals(listOf("Favoris", "Toutes les chaînes", "Infos", "Sport", "Cinéma", "⌕  Rechercher"), p.groupLabels())
        p.groupMenu("Sport"); choose("Monter le groupe")
        assertEquals(listOf("Sport", "Infos", "Cinéma"), TvStore.groups(ctx))
        p.groupMenu("Cinéma"); choose("Masquer ce groupe")
        assertFalse("Cinéma" in p.groupLabels())
        p.clickGroup("Toutes les chaînes"); assertEquals(m3u.map { it.first }.take(4), p.names())
        // Le dialogue des groupes affichés : coché = affiché.
        p.groupMenu("Infos"); choose("Afficher / masquer les groupes…")
        assertEquals(listOf("Sport", "Infos", "Cinéma"), items())
        assertEquals(listOf(true, true, false), (0..2).map { dialog().listView.isItemChecked(it) })
        tick("Cinéma", "Infos"); ok()
        assertEquals(listOf("Favoris", "Toutes les chaînes", "Sport", "Cinéma", "⌕  Rechercher"), p.groupLabels())
        // Un nouvel écran TV retrouve la colonne telle que réglée.
        val again = list(open())
        assertEquals(listOf("Favoris", "Toutes les chaînes", "Sport", "Cinéma", "⌕  Rechercher"), again.groupLabels())
        assertEquals(setOf("Infos"), TvStore.hiddenGroups(ctx))
    }

    @Test fun anUngroupedChannelChosenFromAllZapsOverAllChannels() {
        loadM3u()
        TvStore.setZapGroup(ctx, "named:Sport")
        val p = list(open())
        p.clickGroup("Toutes les chaînes"); p.noteChosen(Channel("m:7", "Sans groupe", listOf("$base/live/7.ts")))
        assertEquals(m3u.map { it.first }, TvStore.zapList(ctx, null).map { it.name })
    }
}
