// Stand-in for the Tauri runtime's Android library: a command's JSON object.
package app.tauri.plugin

import org.json.JSONObject

class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)

    /** A null goes in as JSON null; any other value as it is. */
    override fun put(name: String, value: Any?): JSObject {
        super.put(name, value ?: NULL)
        return this
    }
}
