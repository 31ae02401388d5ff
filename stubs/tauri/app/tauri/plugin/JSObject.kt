// Stand-in for the Tauri runtime's Android library: a command's JSON object.
package app.tauri.plugin

import org.json.JSONArray
import org.json.JSONObject

class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)

    /** A collection goes in as a JSON array, a null as JSON null. */
    override fun put(name: String, value: Any?): JSObject {
        super.put(name, if (value is Collection<*>) JSONArray(value) else value ?: NULL)
        return this
    }
}
