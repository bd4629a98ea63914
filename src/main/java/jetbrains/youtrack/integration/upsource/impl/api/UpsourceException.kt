package jetbrains.youtrack.integration.upsource.impl.api

/**
 * The error a review server answered with.
 */
class UpsourceException(error: String) : Exception(error)
