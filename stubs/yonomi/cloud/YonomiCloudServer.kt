// Stand-in for the Yonomi cloud, which can't be had here: a small GraphQL-over-HTTP server on loopback
// that answers the operations YonomiApi sends from each lock's state, loaded from a JSON file. It reads
// the operation name and variables, not the query text. Not Yonomi's code.
package yonomi.cloud

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Serves three loopback HTTP contexts over one set of locks, parsed from the JSON and keyed by
 * deviceId. Each handler runs inside respond under synchronized(this), so lock state and
 * actionStatusById change under one monitor; lock() hands out a deep copy taken under the same
 * monitor. In graphql, the operationName with its first letter lowercased becomes the single field
 * under "data". An IllegalArgumentException instead becomes an "errors" entry, still with HTTP
 * 200. Uploads take two steps: credentialsAndSchedulesUploadUrl makes an AWAITING_DATA action, and
 * a PUT to its upload URL stores the body and marks that action COMPLETELY_RESOLVED.
 * momentaryUnlock, setDisplayName and setX each return an action that is already
 * COMPLETELY_RESOLVED.
 */
private val logger: Logger = LogManager.getLogger(YonomiCloudServer::class.java)

private const val AWAITING_DATA = "AWAITING_DATA"
private const val COMPLETELY_RESOLVED = "COMPLETELY_RESOLVED"

// locksJson: an array of locks, each with deviceId, installationId, traitNames, settings, status and
// credentialsAndSchedules. The server counts each lock's momentaryUnlocks.
class YonomiCloudServer(locksJson: String, port: Int) {
    private val locksByDeviceId: Map<String, JsonObject> = JsonParser.parseString(locksJson).asJsonArray
        .map { it.asJsonObject }.associateBy { it["deviceId"].asString }
    private val actionStatusById = HashMap<String, String>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int
        get() = server.address.port

    init {
        server.createContext("/graphql") { exchange ->
            respond(exchange) { 200 to graphql(String(exchange.requestBody.readAllBytes()), exchange.requestHeaders.getFirst("Host")) }
        }
        server.createContext("/files/") { exchange -> respond(exchange) { files(exchange) } }
        server.createContext("/locks") { exchange ->
            respond(exchange) {
                200 to GsonBuilder().setPrettyPrinting().create().toJson(locksByDeviceId.values)
                    .also { logger.info("YonomiCloudServer: locks:\n$it") }
            }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    fun lock(deviceId: String): JsonObject = synchronized(this) { locksByDeviceId.getValue(deviceId).deepCopy() }

    private fun respond(exchange: HttpExchange, answer: () -> Pair<Int, String>) {
        val (status, text) = synchronized(this) { answer() }
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun graphql(body: String, host: String): String {
        val request = JsonParser.parseString(body).asJsonObject
        val field = request["operationName"].asString.replaceFirstChar { it.lowercase() }
        val variables = request.getAsJsonObject("variables")
        logger.info("YonomiCloudServer: $field $variables")
        val response = JsonObject()
        try {
            response.add("data", JsonObject().apply { add(field, answer(field, variables, host)) })
        } catch (ex: IllegalArgumentException) {
            logger.warn("YonomiCloudServer: $field: " + ex.message)
            response.add("errors", JsonArray().apply { add(JsonObject().apply { addProperty("message", ex.message) }) })
        }
        return response.toString()
    }

    private fun answer(field: String, variables: JsonObject, host: String): JsonElement? {
        val deviceId = variables["deviceId"]?.asString
        val lock = locksByDeviceId[deviceId]
            ?.takeIf { variables["installationId"] == null || variables["installationId"] == it["installationId"] }
            ?: throw IllegalArgumentException("Unknown device: $deviceId")
        val settings = lock.getAsJsonObject("settings")
        val filesUrl = "http://$host/files/$deviceId"
        return when (field) {
            "deviceTraitNames" -> lock["traitNames"]
            "combinedSettings" -> settings
            "combinedStatus" -> lock["status"]
            "credentialsAndSchedulesDownloadUrl" ->
                if (lock.has("credentialsAndSchedules")) objectOf("downloadUrl" to "$filesUrl/credentials-and-schedules")
                else JsonNull.INSTANCE
            "credentialsAndSchedulesUploadUrl" ->
                newAction(AWAITING_DATA).let { objectOf("uploadUrl" to "$filesUrl/upload/$it", "actionId" to it) }
            "actionStatus", "uploadActionStatus" -> objectOf(
                "status" to (actionStatusById[variables["actionId"].asString] ?: throw IllegalArgumentException("Unknown action"))
            )
            "momentaryUnlock" -> {
                lock.addProperty("momentaryUnlocks", (lock["momentaryUnlocks"]?.asInt ?: 0) + 1)
                JsonPrimitive(newAction(COMPLETELY_RESOLVED))
            }
            "setDisplayName" -> {
                settings.getAsJsonObject("infoSummary").add("displayName", variables["displayName"])
                JsonPrimitive(newAction(COMPLETELY_RESOLVED))
            }
            else -> {
                // setX sets the lock's setting x to the one variable besides the ids.
                val name = field.removePrefix("set").replaceFirstChar { it.lowercase() }
                if (!field.startsWith("set") || !settings.has(name)) throw IllegalArgumentException("Unknown operation: $field")
                settings.add(name, variables.entrySet().first { it.key != "deviceId" && it.key != "installationId" }.value)
                JsonPrimitive(newAction(COMPLETELY_RESOLVED))
            }
        }
    }

    // GET .../credentials-and-schedules serves the lock's document; PUT .../upload/{actionId} replaces it.
    private fun files(exchange: HttpExchange): Pair<Int, String> {
        val parts = exchange.requestURI.path.removePrefix("/files/").split("/")
        val lock = locksByDeviceId[parts[0]]
        logger.info("YonomiCloudServer: " + exchange.requestMethod + " " + exchange.requestURI)
        val answer = when {
            lock == null -> 404 to "Unknown device"
            exchange.requestMethod == "GET" && parts.getOrNull(1) == "credentials-and-schedules" ->
                200 to lock["credentialsAndSchedules"].toString()
            exchange.requestMethod == "PUT" && parts.getOrNull(1) == "upload" && actionStatusById[parts.getOrNull(2)] == AWAITING_DATA -> {
                lock.add("credentialsAndSchedules", JsonParser.parseString(String(exchange.requestBody.readAllBytes())))
                actionStatusById[parts[2]] = COMPLETELY_RESOLVED
                200 to ""
            }
            else -> 404 to "Not found"
        }
        if (answer.first != 200) logger.warn("YonomiCloudServer: " + exchange.requestURI + ": " + answer.second)
        return answer
    }

    private fun newAction(status: String): String = UUID.randomUUID().toString().also { actionStatusById[it] = status }

    private fun objectOf(vararg properties: Pair<String, String>): JsonObject =
        JsonObject().apply { properties.forEach { addProperty(it.first, it.second) } }
}

// Arguments: the lock-state file. The port is the setting yonomi.cloud.port (8480 by default).
fun main(args: Array<String>) {
    val server = YonomiCloudServer(File(args[0]).readText(), System.getProperty("yonomi.cloud.port", "8480").toInt())
    server.start()
    logger.info("YonomiCloudServer: listening on port " + server.port)
}
