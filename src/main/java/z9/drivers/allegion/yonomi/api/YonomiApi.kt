/*
 * Talks to the Yonomi cloud by posting GraphQL documents built at run time. Each public getter or
 * setter names one root field and passes its arguments through query or mutation to execute.
 * execute writes the operation text, declares each variable with its type from VARIABLE_TYPES, and
 * derives a selection set by reflection from the result class. A non-empty errors array in the
 * reply becomes an IOException; otherwise data.<field> is mapped by Gson into the result class.
 * send carries every request, including the plain GET and PUT of document URLs, and rejects any
 * status outside 2xx.
 */
package z9.drivers.allegion.yonomi.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.lang.reflect.Modifier
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import z9.drivers.allegion.yonomi.graphql.type.BeeperSettingsV1BeeperSetting
import z9.drivers.allegion.yonomi.graphql.type.ConnectivityEventSettingsV1ReceiveWifiConnectionEvents

private val logger: Logger = LogManager.getLogger(YonomiApi::class.java)

// The GraphQL type of each variable the operations take.
private val VARIABLE_TYPES = mapOf(
    "deviceId" to "ID!",
    "installationId" to "ID!",
    "actionId" to "ID!",
    "timeZoneSettings" to "TimeZoneSettingsInput!",
    "autoRelockDelaySeconds" to "Int!",
    "extendedAutoRelockDelaySeconds" to "Int!",
    "beeperSetting" to "BeeperSettingsV1BeeperSetting",
    "receiveWifiConnectionEvents" to "ConnectivityEventSettingsV1ReceiveWifiConnectionEvents",
    "bleCredentialSettings" to "BleCredentialSettingsInput!",
    "credentialsSettings" to "CredentialsSettingsInput!",
    "doorPositionEventSettings" to "DoorPositionEventSettingsInput!",
    "readerSettings" to "ReaderSettingsInput!",
    "lockEventSettings" to "LockEventSettingsInput!",
    "displayName" to "String!"
)

/**
 * Client of the Yonomi cloud's GraphQL API at apiUrl. Each call sends one operation, its arguments as
 * variables, and maps the answer's data. Setters and momentaryUnlock return the action id.
 */
class YonomiApi(private val apiUrl: String) {
    private val gson = Gson()
    // One HttpClient is reused for every request this instance sends.
    private val httpClient: HttpClient = HttpClient.newHttpClient()

    // The answer is read as a JSON array of strings, which needs no selection set; a null answer
    // gives an empty list.
    fun getDeviceTraitNames(deviceId: String, installationId: String): List<String> =
        query("deviceTraitNames", Array<String>::class.java, deviceId, installationId).orEmpty().toList()

    // checkNotNull turns a missing data field into an IllegalStateException, whereas the nullable
    // getters below return null.
    fun getCombinedSettings(deviceId: String, installationId: String): CombinedSettings =
        checkNotNull(query("combinedSettings", CombinedSettings::class.java, deviceId, installationId)) { "no combinedSettings" }

    fun getCombinedStatus(deviceId: String, installationId: String): CombinedStatus =
        checkNotNull(query("combinedStatus", CombinedStatus::class.java, deviceId, installationId)) { "no combinedStatus" }

    fun getCredentialsAndSchedulesDownloadUrl(deviceId: String, installationId: String): DownloadUrlWithExpiration? =
        query("credentialsAndSchedulesDownloadUrl", DownloadUrlWithExpiration::class.java, deviceId, installationId)

    fun getCredentialsAndSchedulesUploadUrl(deviceId: String, installationId: String): UploadUrlWithExpiration? =
        query("credentialsAndSchedulesUploadUrl", UploadUrlWithExpiration::class.java, deviceId, installationId)

    // The actionId pair is appended after deviceId and installationId, so the query declares three
    // variables.
    fun getUploadActionStatus(deviceId: String, installationId: String, actionId: String): ActionStatus? =
        query("uploadActionStatus", ActionStatus::class.java, deviceId, installationId, "actionId" to actionId)

    fun getActionStatus(deviceId: String, installationId: String, actionId: String): ActionStatus? =
        query("actionStatus", ActionStatus::class.java, deviceId, installationId, "actionId" to actionId)

    // Besides setTimeZoneSettings, only this mutation also passes installationId; the other
    // setters send deviceId and their single value.
    fun momentaryUnlock(deviceId: String, installationId: String): String? =
        mutation("momentaryUnlock", deviceId, "installationId" to installationId)

    fun setTimeZoneSettings(deviceId: String, installationId: String, timeZoneSettings: TimeZoneSettings): String? =
        mutation("setTimeZoneSettings", deviceId, "installationId" to installationId, "timeZoneSettings" to timeZoneSettings)

    fun setAutoRelockDelaySeconds(deviceId: String, autoRelockDelaySeconds: Int): String? =
        mutation("setAutoRelockDelaySeconds", deviceId, "autoRelockDelaySeconds" to autoRelockDelaySeconds)

    fun setExtendedAutoRelockDelaySeconds(deviceId: String, extendedAutoRelockDelaySeconds: Int): String? =
        mutation("setExtendedAutoRelockDelaySeconds", deviceId, "extendedAutoRelockDelaySeconds" to extendedAutoRelockDelaySeconds)

    // VARIABLE_TYPES declares beeperSetting without "!", so the operation accepts it as nullable.
    fun setBeeperSetting(deviceId: String, beeperSetting: BeeperSettingsV1BeeperSetting?): String? =
        mutation("setBeeperSetting", deviceId, "beeperSetting" to beeperSetting)

    fun setConnectivityEventSetting(
        deviceId: String,
        receiveWifiConnectionEvents: ConnectivityEventSettingsV1ReceiveWifiConnectionEvents?
    ): String? = mutation("setConnectivityEventSetting", deviceId, "receiveWifiConnectionEvents" to receiveWifiConnectionEvents)

    fun setBleCredentialSettings(deviceId: String, bleCredentialSettings: BleCredentialSettings): String? =
        mutation("setBleCredentialSettings", deviceId, "bleCredentialSettings" to bleCredentialSettings)

    fun setCredentialsSettings(deviceId: String, credentialsSettings: CredentialsSettings): String? =
        mutation("setCredentialsSettings", deviceId, "credentialsSettings" to credentialsSettings)

    fun setDoorPositionEventSettings(deviceId: String, doorPositionEventSettings: DoorPositionEventSettings): String? =
        mutation("setDoorPositionEventSettings", deviceId, "doorPositionEventSettings" to doorPositionEventSettings)

    fun setReaderSettings(deviceId: String, readerSettings: ReaderSettings): String? =
        mutation("setReaderSettings", deviceId, "readerSettings" to readerSettings)

    fun setLockEventSettings(deviceId: String, lockEventSettings: LockEventSettings): String? =
        mutation("setLockEventSettings", deviceId, "lockEventSettings" to lockEventSettings)

    fun setDisplayName(deviceId: String, displayName: String): String? =
        mutation("setDisplayName", deviceId, "displayName" to displayName)

    // Document URLs are fetched directly, not through apiUrl, and a non-2xx status throws from
    // send.
    fun downloadJsonFromUrl(url: String): String = send(HttpRequest.newBuilder(URI(url)).GET().build())

    // The reply body is discarded; only the status is checked.
    fun uploadJsonToUrl(url: String, json: String) {
        send(
            HttpRequest.newBuilder(URI(url)).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(json)).build()
        )
    }

    // Every query sends deviceId and installationId first, followed by any extra pairs in the
    // order given.
    private fun <T> query(
        field: String,
        resultClass: Class<T>,
        deviceId: String,
        installationId: String,
        vararg variables: Pair<String, Any?>
    ): T? = execute("query", field, resultClass, "deviceId" to deviceId, "installationId" to installationId, *variables)

    // A mutation always expects a String result, the action id, so no selection set is written.
    private fun mutation(field: String, deviceId: String, vararg variables: Pair<String, Any?>): String? =
        execute("mutation", field, String::class.java, "deviceId" to deviceId, *variables)

    // Example: mutation("setDisplayName", "lock-1", "displayName" to "Front Door") gives
    // operationName SetDisplayName and the query "mutation SetDisplayName($deviceId: ID!,
    // $displayName: String!) { setDisplayName(deviceId: $deviceId, displayName: $displayName) }",
    // with both values in variables.
    private fun <T> execute(kind: String, field: String, resultClass: Class<T>, vararg variables: Pair<String, Any?>): T? {
        val operationName = field.replaceFirstChar { it.uppercase() }
        // getValue throws NoSuchElementException for a variable name missing from VARIABLE_TYPES,
        // so any new argument needs an entry there.
        val declarations = variables.joinToString(", ") { "$" + it.first + ": " + VARIABLE_TYPES.getValue(it.first) }
        val arguments = variables.joinToString(", ") { it.first + ": $" + it.first }
        // Strings and arrays get no selection set; any other result class gets its fields listed
        // by selectionOf.
        val selection = if (resultClass == String::class.java || resultClass.isArray) "" else " { " + selectionOf(resultClass) + " }"
        val request = JsonObject()
        request.addProperty("operationName", operationName)
        request.addProperty("query", "$kind $operationName($declarations) { $field($arguments)$selection }")
        // toMap keeps the last value if a variable name repeats.
        request.add("variables", gson.toJsonTree(variables.toMap()))
        logger.debug("YonomiApi: " + request)
        val response = JsonParser.parseString(
            send(
                HttpRequest.newBuilder(URI(apiUrl)).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(request.toString())).build()
            )
        ).asJsonObject
        // GraphQL reports failures inside a 2xx reply, so errors is checked after send. Every
        // error's message is joined with "; " into a single IOException.
        val errors = response.getAsJsonArray("errors")
        if (errors != null && !errors.isEmpty) {
            throw IOException(operationName + ": " + errors.joinToString("; ") { it.asJsonObject.get("message").asString })
        }
        // Gson.fromJson returns null for a null JsonElement, so a missing data object or field
        // yields null here.
        return gson.fromJson(response.getAsJsonObject("data")?.get(field), resultClass)
    }

    // The fields of a result type, nested types with their own fields.
    private fun selectionOf(cls: Class<*>): String = cls.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
        .joinToString(" ") {
            // Fields of primitive, enum or java.* type (which covers Kotlin's Int?, String and
            // List) are leaves. Other types are recursed into, so infoSummary becomes infoSummary
            // { displayName model serialNumber revision firmwareVersion }.
            if (it.type.isPrimitive || it.type.isEnum || it.type.name.startsWith("java.")) it.name
            else it.name + " { " + selectionOf(it.type) + " }"
        }

    private fun send(request: HttpRequest): String {
        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        // Any status outside 200..299 throws an IOException carrying the URI and the body, for
        // example "HTTP 404 from ...".
        if (response.statusCode() !in 200..299) {
            throw IOException("HTTP " + response.statusCode() + " from " + request.uri() + ": " + response.body())
        }
        return response.body()
    }
}
