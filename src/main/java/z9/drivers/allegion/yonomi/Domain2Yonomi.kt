package z9.drivers.allegion.yonomi

import java.math.BigInteger
import java.util.UUID
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.allegion.yonomi.api.CombinedSettings
import z9.drivers.allegion.yonomi.api.DeviceInfoSummary
import z9.drivers.allegion.yonomi.api.TimeZoneSettings
import z9.drivers.allegion.yonomi.api.om.data.Credential
import z9.drivers.allegion.yonomi.api.om.data.CredentialWithSchedules
import z9.drivers.allegion.yonomi.api.om.data.Schedule
import z9.drivers.allegion.yonomi.graphql.type.LockV1LockState
import z9.meta.ObjectModel
import z9.om.cred.Cred
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.PrivType
import z9.om.dev.state.ActivityState
import z9.om.dev.types.Door
import z9.xml.CredRef

private val logger: Logger = LogManager.getLogger(Domain2Yonomi::class.java)

/**
 * Maps the host's objects to the lock's.
 */
class Domain2Yonomi {

    fun toActivityState_DOOR_UNLOCKED(lockState: LockV1LockState?): ActivityState? = when (lockState) {
        LockV1LockState.UNLOCKED -> ActivityState.ACTIVE
        LockV1LockState.LOCKED -> ActivityState.INACTIVE
        else -> null
    }

    // Name-based UUIDs: the same for a unid every time, and the type in the name keeps a cred's apart
    // from a sched's of the same unid.
    fun toSyntheticUuid_Cred(unid: Int): String = UUID.nameUUIDFromBytes("cred:$unid".toByteArray()).toString()

    fun toSyntheticUuid_Sched(unid: Int): String = UUID.nameUUIDFromBytes("sched:$unid".toByteArray()).toString()

    fun toTimeZoneSettings(door: Door): TimeZoneSettings? = DbFacade.getValidTimeZone(door)?.let { TimeZoneSettings(it.id) }

    // The card number comes from the first data layout, in the order given, that fits the cred's
    // data. The schedules are those of the cred's door privileges at this door; with none, the lock
    // grants the credential nothing.
    fun toCredentialWithSchedules(cred: Cred, door: Door, dataLayouts: List<DataLayout>): CredentialWithSchedules? {
        val cardNumber = dataLayouts.firstNotNullOfOrNull { toCardNumber(cred, it) }
        if (cardNumber == null) {
            logger.warn(DriverBase.logPrefix(door) + "toCredentialWithSchedules: no data layout fits " +
                    CredRef().also { it.setUnid(cred.unid) })
            return null
        }
        val schedules = cred.privs
            .filter { it.privType == PrivType.DOOR }
            .mapNotNull { ObjectModel.proxySafeCast(it, DoorAccessPriv::class.java) }
            .filter { it.door?.unid == door.unid }
            .mapNotNull { it.sched }
            .distinctBy { it.unid }
            .map { Schedule(toSyntheticUuid_Sched(it.unid!!), it.days, it.startTime, it.endTime) }
        return CredentialWithSchedules(
            Credential(toSyntheticUuid_Cred(cred.unid!!), cardNumber, schedules.map { it.id }.sorted()),
            schedules
        )
    }

    // A layout fits data of its bit length; the card number's bits are counted from the first bit.
    private fun toCardNumber(cred: Cred, dataLayout: DataLayout): Long? {
        val bits = cred.data?.let { BigInteger(it, 16) } ?: return null
        if (cred.numBits != dataLayout.numBits || bits.bitLength() > dataLayout.numBits) {
            return null
        }
        val shift = dataLayout.numBits - dataLayout.cardNumberStartBit - dataLayout.cardNumberNumBits
        return bits.shiftRight(shift).and(BigInteger.ONE.shiftLeft(dataLayout.cardNumberNumBits) - BigInteger.ONE).toLong()
    }

    // The door gives the display name, relock delays and time zone; every other setting is the lock's.
    fun toCombinedSettings(door: Door, settings: CombinedSettings, cachedSettings: CombinedSettings?) {
        settings.infoSummary = cachedSettings?.infoSummary?.copy(displayName = door.name)
            ?: DeviceInfoSummary(door.name, null, null, null, null)
        settings.autoRelockDelaySeconds = door.strikeTime
        settings.extendedAutoRelockDelaySeconds = door.extendedStrikeTime
        settings.timeZoneSettings = toTimeZoneSettings(door)
        settings.beeperSetting = cachedSettings?.beeperSetting
        settings.connectivityEventSetting = cachedSettings?.connectivityEventSetting
        settings.bleCredentialSettings = cachedSettings?.bleCredentialSettings
        settings.credentialsSettings = cachedSettings?.credentialsSettings
        settings.doorPositionEventSettings = cachedSettings?.doorPositionEventSettings
        settings.readerSettings = cachedSettings?.readerSettings
        settings.lockEventSettings = cachedSettings?.lockEventSettings
    }
}
