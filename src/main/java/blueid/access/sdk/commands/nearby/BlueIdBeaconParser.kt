package blueid.access.sdk.commands.nearby

import org.altbeacon.beacon.BeaconParser

/**
 * Reads the iBeacon frames the terminals advertise: the beacon UUID as id1, then id2 and id3,
 * which carry the device id, and the measured power.
 */
class BlueIdBeaconParser : BeaconParser("iBeacon") {
    init {
        setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24")
    }
}
