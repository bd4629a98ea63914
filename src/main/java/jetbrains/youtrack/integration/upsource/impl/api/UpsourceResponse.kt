package jetbrains.youtrack.integration.upsource.impl.api

/**
 * A review server answer: a result, or an error message.
 */
class UpsourceResponse {
    var result: UpsourceResult? = null
    var error: String? = null
}
