package z9.drivers.allegion.yonomi

/**
 * The driver's own part of a door's state.
 */
class YonomiDoorStateExtension {
    var traitNames: List<String>? = null
}
