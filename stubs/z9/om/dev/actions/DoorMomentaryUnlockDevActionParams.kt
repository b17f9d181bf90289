// Stand-in for the host server's momentary unlock action parameters; the driver reads none.
package z9.om.dev.actions

class DoorMomentaryUnlockDevActionParams
