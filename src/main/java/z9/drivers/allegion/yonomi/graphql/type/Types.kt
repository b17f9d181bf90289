/*
 * Enum constants that Gson matches by name to the strings the GraphQL API sends and receives.
 */
package z9.drivers.allegion.yonomi.graphql.type

enum class BatteryV1Level { NORMAL, LOW, CRITICAL }

enum class LockV1LockState { LOCKED, UNLOCKED, UNKNOWN }

enum class LockV1DeadboltState { LOCKED, UNLOCKED, JAMMED, UNKNOWN }

enum class BeeperSettingsV1BeeperSetting { ENABLED, DISABLED }

enum class ConnectivityEventSettingsV1ReceiveWifiConnectionEvents { ENABLED, DISABLED }

enum class ActionStatus { AWAITING_DATA, COMPLETELY_RESOLVED }
