package z9.drivers.allegion.yonomi.api.om.data

// The lock's credentials-and-schedules document, uploaded and downloaded whole as JSON.
data class CredentialsAndSchedules(val credentials: List<Credential>, val schedules: List<Schedule>) {

    fun addOrUpdateCredential(credential: Credential): CredentialsAndSchedules =
        copy(credentials = replaceOrAppend(credentials, credential) { it.id })

    fun addOrUpdateSchedule(schedule: Schedule): CredentialsAndSchedules =
        copy(schedules = replaceOrAppend(schedules, schedule) { it.id })

    fun deleteCredential(id: String): CredentialsAndSchedules = copy(credentials = credentials.filter { it.id != id })

    // The same entries, in any order.
    fun equivalentTo(other: CredentialsAndSchedules): Boolean =
        credentials.toSet() == other.credentials.toSet() && schedules.toSet() == other.schedules.toSet()
}

data class Credential(val id: String, val cardNumber: Long?, val scheduleIds: List<String>)

// Access on the days given (e.g. "MON-FRI"), from startTime to endTime ("HH:mm").
data class Schedule(val id: String, val days: String?, val startTime: String?, val endTime: String?)

data class CredentialWithSchedules(val credential: Credential, val schedules: List<Schedule>)

private fun <T> replaceOrAppend(list: List<T>, item: T, id: (T) -> String): List<T> =
    if (list.any { id(it) == id(item) }) list.map { if (id(it) == id(item)) item else it } else list + item
