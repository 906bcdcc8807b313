package org.zendetro.x

import org.json.JSONObject

/** Новость с id [tapped] первой, порядок остальных не меняется. */
class TappedFirstComparator(private val tapped: Long) : Comparator<JSONObject> {
    /**
     * Only the matching id ranks first; the rest keep their order only under a stable sort.
     */
    override fun compare(x: JSONObject, y: JSONObject): Int =
        compareValues(if (x.optLong("id") == tapped) 0 else 1, if (y.optLong("id") == tapped) 0 else 1)
}
