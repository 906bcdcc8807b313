/*
 * Orders JSON objects by their "node" string, and a missing node counts as "".
 */
package org.zendetro.x

import org.json.JSONObject

/** Сортировка по имени узла. */
class NodeNameComparator : Comparator<JSONObject> {
    override fun compare(x: JSONObject, y: JSONObject): Int =
        compareValues(x.optString("node"), y.optString("node"))
}
