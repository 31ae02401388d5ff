// Stand-in for the Tauri runtime's Android library: one call of a command, with its JSON
// arguments, answered once through resolve or reject.
package app.tauri.plugin

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

class Invoke(private val args: JSObject, private val answer: (String) -> Unit) {
    fun <T> parseArgs(cls: Class<T>): T = mapper.readValue(args.toString(), cls)

    fun resolve(data: JSObject) = answer(data.toString())

    fun reject(message: String) = answer("rejected: $message")

    private companion object {
        val mapper: ObjectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}
