// Stand-in for the host's getter form of the hub id store.
package jetbrains.charisma.ring

fun getRingDataStore() = ringDataStore
