/*
 * Holds the data classes that Gson fills from the GraphQL answers, plus the rule for comparing
 * time zones. CombinedSettings is used both for the lock's settings as read and for the settings
 * the driver wants on the lock. equivalentTo first compares by value, then by java.time zone
 * rules, so two different zone names match when ZoneId resolves both to equal rules.
 */
package z9.drivers.allegion.yonomi.api

import com.google.gson.Gson
import java.time.ZoneId
import java.time.zone.ZoneRules
import z9.drivers.allegion.yonomi.graphql.type.BatteryV1Level
import z9.drivers.allegion.yonomi.graphql.type.BeeperSettingsV1BeeperSetting
import z9.drivers.allegion.yonomi.graphql.type.ConnectivityEventSettingsV1ReceiveWifiConnectionEvents
import z9.drivers.allegion.yonomi.graphql.type.LockV1DeadboltState
import z9.drivers.allegion.yonomi.graphql.type.LockV1LockState

// The lock's settings as read together, and the settings the driver wants on the lock.
class CombinedSettings {
    var infoSummary: DeviceInfoSummary? = null
    var timeZoneSettings: TimeZoneSettings? = null
    var autoRelockDelaySeconds: Int? = null
    var extendedAutoRelockDelaySeconds: Int? = null
    var beeperSetting: BeeperSettingsV1BeeperSetting? = null
    var connectivityEventSetting: ConnectivityEventSettingsV1ReceiveWifiConnectionEvents? = null
    var bleCredentialSettings: BleCredentialSettings? = null
    var credentialsSettings: CredentialsSettings? = null
    var doorPositionEventSettings: DoorPositionEventSettings? = null
    var readerSettings: ReaderSettings? = null
    var lockEventSettings: LockEventSettings? = null

    /**
     * Gson leaves out null fields by default, so the JSON shows only the settings that are set.
     */
    override fun toString(): String = Gson().toJson(this)
}

data class DeviceInfoSummary(
    val displayName: String?,
    val model: String?,
    val serialNumber: String?,
    val revision: String?,
    val firmwareVersion: String?
)

// timeZone is a zone name such as "America/New_York".
data class TimeZoneSettings(val timeZone: String?)

data class BleCredentialSettings(val enabled: Boolean?)

data class CredentialsSettings(val enabled: Boolean?)

data class DoorPositionEventSettings(val enabled: Boolean?)

data class ReaderSettings(val enabled: Boolean?)

data class LockEventSettings(val enabled: Boolean?)

data class CombinedStatus(val batteryLevel: BatteryV1Level?, val lockStatus: LockStatus?, val doorPosition: String?)

data class LockStatus(val lockState: LockV1LockState?, val deadboltState: LockV1DeadboltState?)

data class UploadUrlWithExpiration(val uploadUrl: String?, val actionId: String?)

data class DownloadUrlWithExpiration(val downloadUrl: String?)

/**
 * status is plain text here; it is not the enum of the same name in graphql.type.
 */
data class ActionStatus(val status: String)

// Equivalent when both name zones with the same rules, such as "US/Eastern" and "America/New_York".
fun equivalentTo(a: TimeZoneSettings, b: TimeZoneSettings?): Boolean =
    b != null && (a == b || zoneRules(a) != null && zoneRules(a) == zoneRules(b))

/**
 * ZoneId.of throws on a null or unknown name, and runCatching turns that into null. The non-null
 * check in equivalentTo then stops two unresolvable names from matching by rules: "Nowhere/Else"
 * and "Nowhere/Other" are not equivalent.
 */
private fun zoneRules(timeZoneSettings: TimeZoneSettings): ZoneRules? =
    runCatching { ZoneId.of(timeZoneSettings.timeZone).rules }.getOrNull()
