package com.pelvitra.camview.tv

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Base SQLite des chaînes.
 *
 * Les URLs stockées sont masquées (identifiants remplacés par des jetons) :
 * la base peut aller dans une sauvegarde sans embarquer d'identifiants.
 */
class TvDb private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx.applicationContext, NAME, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE channel (
            id TEXT PRIMARY KEY, pos INTEGER NOT NULL, num INTEGER NOT NULL, name TEXT NOT NULL,
            grp TEXT NOT NULL, logo TEXT NOT NULL, sid INTEGER NOT NULL, urls TEXT NOT NULL)""",
        )
        db.execSQL("CREATE INDEX channel_grp ON channel(grp)")
        db.execSQL("CREATE INDEX channel_num ON channel(num)")
    }

    override fun onUpgrade(db: SQLiteDatabase, o: Int, n: Int) = Unit

    /** Remplace tout d'un coup, en transaction — un reload recommence propre. */
    fun replaceAll(list: List<Channel>, creds: List<Pair<String, String>>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Delete and inserts share one transaction. If any insert throws, endTransaction
            // without setTransactionSuccessful rolls back, and the previous list stays intact.
            db.delete("channel", null, null)
            val stmt = db.compileStatement(
                "INSERT OR REPLACE INTO channel(id,pos,num,name,grp,logo,sid,urls) VALUES(?,?,?,?,?,?,?,?)",
            )
            stmt.use { list.forEachIndexed { i, c ->
                stmt.clearBindings()
                stmt.bindString(1, c.id)
                // pos is the list index, so all() returns channels in the given order. With a
                // duplicate id, OR REPLACE keeps only the last one.
                stmt.bindLong(2, i.toLong())
                stmt.bindLong(3, c.num.toLong())
                stmt.bindString(4, c.name)
                stmt.bindString(5, c.group)
                stmt.bindString(6, c.logo)
                stmt.bindLong(7, c.streamId.toLong())
                // An empty urls list stores an empty string, which all() reads back as an empty
                // list.
                stmt.bindString(8, c.urls.joinToString("\n") { hide(it, creds) })
                stmt.executeInsert()
            } }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Toute la liste, dans l'ordre d'insertion, URLs démasquées. */
    fun all(creds: List<Pair<String, String>>): List<Channel> {
        val out = ArrayList<Channel>()
        readableDatabase.rawQuery("SELECT id,num,name,grp,logo,sid,urls FROM channel ORDER BY pos", null).use { c ->
            while (c.moveToNext()) {
                // Indices follow the SELECT column list, not the order of the constructor
                // arguments.
                out += Channel(
                    c.getString(0), c.getString(2), c.getString(6).split('\n').filter { it.isNotEmpty() }.map { show(it, creds) },
                    c.getString(4), c.getString(3), c.getInt(5), c.getInt(1),
                )
            }
        }
        return out
    }

    fun count(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM channel", null).use {
        if (it.moveToFirst()) it.getInt(0) else 0
    }

    /** URLs telles que stockées, encore masquées (une ligne de la base par élément). */
    fun rawUrls(): List<String> = readableDatabase.rawQuery("SELECT urls FROM channel", null).use {
        val o = ArrayList<String>()
        while (it.moveToNext()) o += it.getString(0)
        o
    }

    fun clear() { writableDatabase.delete("channel", null, null) }

    companion object {
        private const val VERSION = 1
        const val NAME = "tv.db"

        @Volatile private var inst: TvDb? = null
        fun get(ctx: Context): TvDb = inst ?: synchronized(this) { inst ?: TvDb(ctx).also { inst = it } }

        // \u0001 ne peut pas apparaître dans une URL : sûr comme jeton.
        private fun token(i: Int) = "\u0001$i\u0001"

        /** Remplace les mots de passe (3 caractères ou plus) par des jetons. */
        fun hide(url: String, creds: List<Pair<String, String>>): String {
            var s = url
            // Token i stands for creds[i], so show() needs the same list in the same order.
            // Passwords under 3 characters stay readable.
            creds.forEachIndexed { i, (_, p) -> if (p.length >= 3) s = s.replace(p, token(i)) }
            return s
        }

        fun show(url: String, creds: List<Pair<String, String>>): String {
            // Without the marker character nothing was hidden, so the replacement pass is skipped.
            if (!url.contains('\u0001')) return url
            var s = url
            creds.forEachIndexed { i, (_, p) -> s = s.replace(token(i), p) }
            return s
        }
    }
}
