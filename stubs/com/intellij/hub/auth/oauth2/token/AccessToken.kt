// Stand-in for the hub's access token and its header form.
package com.intellij.hub.auth.oauth2.token

class AccessToken(val accessToken: String) {
    companion object {
        fun encodeHeader(token: AccessToken) = "Bearer " + token.accessToken
    }
}
