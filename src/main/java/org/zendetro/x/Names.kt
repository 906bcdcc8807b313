/*
 * Builds readable node labels. fill stores each node's name, country, display value and a game
 * flag under "node_names", then rebuilds the lookup map. build groups nodes by uppercased country
 * plus game flag and numbers each node within its group. of reads that map, loading it once from
 * the stored array if fill has not run in this process.
 */
package org.zendetro.x

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Имена узлов: страна + номер внутри группы (cc|game). Без сети — из кэша.
// Номер пишется, только если в группе >1 узла.
object Names {
    private class NameInfo(
        val cc: String,
        val display: String,
        val gameOnly: Boolean,
        val nth: Int,
        val many: Boolean
    )

    @Volatile private var loaded = false
    @Volatile private var map: Map<String, NameInfo> = emptyMap()

    fun fill(ctx: Context, nodes: JSONArray) {
        val out = JSONArray()
        for (i in 0 until nodes.length()) {
            val n = nodes.getJSONObject(i)
            val ways = n.optJSONArray("ways") ?: JSONArray()
            // A node is game-only when it has at least one way and none of its ways has mode
            // "global"; a node with no ways is not game-only.
            val modes = (0 until ways.length()).map { ways.getJSONObject(it).optString("mode") }.toSet()
            out.put(JSONObject()
                .put("name", n.optString("name"))
                .put("cc", n.optString("country"))
                .put("display", n.opt("display")?.toString() ?: "")
                .put("game", modes.isNotEmpty() && !modes.contains("global")))
        }
        Brain.prefs(ctx).edit().putString("node_names", out.toString()).apply()
        build(out)
    }

    private fun build(arr: JSONArray) {
        val list = (0 until arr.length()).map { arr.getJSONObject(it) }
        val groups = LinkedHashMap<String, MutableList<JSONObject>>()
        for (n in list) {
            val key = n.optString("cc").uppercase() + "|" + n.optBoolean("game")
            groups.getOrPut(key) { mutableListOf() }.add(n)
        }
        val m = LinkedHashMap<String, NameInfo>()
        for (n in list) {
            val key = n.optString("cc").uppercase() + "|" + n.optBoolean("game")
            // Numbering follows sorted names within the group, not input order, and the uppercased
            // key merges "de" with "DE": names "b" and "a" under "DE|false" give a nth 1 and b nth
            // 2, both many.
            val ordered = (groups[key] ?: listOf()).map { it.optString("name") }.sorted()
            m[n.optString("name")] = NameInfo(
                n.optString("cc"), n.optString("display"), n.optBoolean("game"),
                ordered.indexOf(n.optString("name")) + 1, ordered.size > 1
            )
        }
        map = m
        loaded = true
    }

    private fun load(ctx: Context) {
        if (loaded) return
        // A parse failure still sets loaded, so a broken cache is not parsed again and the map
        // stays empty until fill runs.
        try { build(JSONArray(Brain.prefs(ctx).getString("node_names", "[]") ?: "[]")) }
        catch (e: Exception) { loaded = true }
    }

    fun flag(cc: String): String {
        if (cc.length != 2 || !cc.all { it in 'A'..'Z' || it in 'a'..'z' }) return ""
        // Each letter becomes a regional indicator symbol: "us" gives U+1F1FA then U+1F1F8.
        return cc.uppercase().map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    }

    fun of(ctx: Context, name: String, cc: String = "", withFlag: Boolean = false): String {
        if (name.isEmpty()) return name
        load(ctx)
        val info = map[name]
        val useCc = info?.cc?.takeIf { it.isNotEmpty() } ?: cc
        var text = L.pickName(info?.display ?: "")
        if (text.isEmpty()) {
            val country = L.country(useCc)
            text = if (country.isNotEmpty())
                // The first node of a group never gets a number, so a two-node group reads as the
                // country text alone and then with " 2"; an empty country text falls back to the
                // raw name.
                country + (if (info?.many == true && info.nth > 1) " ${info.nth}" else "") +
                ((if (info?.gameOnly == true) " (" + L.t("game_ru") + ")" else ""))
            else name
        }
        if (withFlag) {
            val f = flag(useCc)
            if (f.isNotEmpty()) text = "$f $text"
        }
        return text
    }
}
