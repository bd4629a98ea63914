package jetbrains.youtrack.upsource.rest

class UpsourceVersion {
    /**
     * Stays null unless a server value is assigned.
     */
    var server: String? = null
}
