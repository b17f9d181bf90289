// Stand-in for the host server's device state enums, with only the constants the driver names, and the
// COMM, COMM_ENCRYPTION and BATTERY aspects under which the stand-in keeps those states.
package z9.om.dev.state

enum class ActivityState { ACTIVE, INACTIVE }

enum class BatteryState { BATTERY_OK, BATTERY_LOW, BATTERY_CRITICAL }

enum class CommEncryptionState { ENCRYPTED, UNENCRYPTED }

enum class CommOfflineReason { GENERIC }

enum class CommState { ONLINE, OFFLINE }

enum class DevAspect {
    SERIAL_NUMBER, SOFTWARE_VERSION, EXTERNAL_0, EXTERNAL_1, DOOR_UNLOCKED, DEADBOLT, DOOR_JAMMED,
    COMM, COMM_ENCRYPTION, BATTERY
}
