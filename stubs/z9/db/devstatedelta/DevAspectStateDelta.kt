// Stand-in for the host server's device state deltas: each sets one aspect of a dev to a value (null
// clears it).
package z9.db.devstatedelta

import z9.om.dev.state.ActivityState
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect

open class DevAspectStateDelta(val aspect: DevAspect, val value: Any?)

class CommStateDelta(state: CommState?) : DevAspectStateDelta(DevAspect.COMM, state)

class CommEncryptionStateDelta(state: CommEncryptionState?) : DevAspectStateDelta(DevAspect.COMM_ENCRYPTION, state)

class BatteryStateDelta(state: BatteryState?) : DevAspectStateDelta(DevAspect.BATTERY, state)

class ActivityStateDelta(aspect: DevAspect, state: ActivityState?) : DevAspectStateDelta(aspect, state)

class DataDelta(aspect: DevAspect, value: String?) : DevAspectStateDelta(aspect, value)
