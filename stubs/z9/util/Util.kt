// Stand-in for the host server's utilities.
package z9.util

import z9.om.evt.Evt

object Logging {
    fun evtToString(evt: Evt): String =
        "Evt(unid=" + evt.unid + ", evtCode=" + evt.evtCode + ", dev=" + evt.dev?.unid + ", time=" + evt.time + ")"
}

object NullSafe {
    fun isNullOrBlank(s: String?): Boolean = s.isNullOrBlank()
}
