/*
 * Builds short-lived HS256-signed JSON Web Tokens for a user and wraps them in single sign-on
 * URLs. The token builder serializes a header and a claims payload, base64url-encodes each, signs
 * "header.payload" with HMAC-SHA256 and appends the encoded signature. Both URL builders generate
 * a new token on each call, and the object keeps no mutable state.
 */
package com.draritra.app.utils

import android.net.Uri
import android.util.Base64
import com.draritra.app.models.User
import java.nio.charset.StandardCharsets
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object JwtHelper {

    private const val SSO_SECRET = "YOUR_SSO_SECRET"
    private const val ISSUER = "shop.example"
    private const val AUDIENCE = "shop.example"

    /**
     * Generate an HS256-signed SSO JWT token for the given user
     */
    fun generateSSOToken(user: User): String {
        // Claims are in whole seconds, so 1000500 ms gives iat 1000 and exp 1300.
        val nowSeconds = System.currentTimeMillis() / 1000
        val expSeconds = nowSeconds + 300 // valid for 5 minutes

        val header = JSONObject().apply {
            put("alg", "HS256")
            put("typ", "JWT")
        }

        // Every user gets the same two roles; nothing here is read from the user.
        val rolesArray = JSONArray().apply {
            put("Buyer")
            put("Photographer")
        }

        val payload = JSONObject().apply {
            put("sub", user.id) // User ID (Unique)
            put("email", user.email) // User Email
            put("name", user.name) // User Name
            put("roles", rolesArray) // User Roles
            put("phone", user.phone) // User Phone Number
            put("pic", "") // User Profile Picture
            put("iat", nowSeconds) // Issued At
            put("exp", expSeconds) // Expiry
            put("iss", ISSUER)
            put("aud", AUDIENCE)
        }

        val headerBase64 = base64UrlEncode(header.toString().toByteArray(StandardCharsets.UTF_8))
        val payloadBase64 = base64UrlEncode(payload.toString().toByteArray(StandardCharsets.UTF_8))

        // The signature covers exactly this dotted string, so changing the header or payload after
        // signing invalidates the token.
        val dataToSign = "$headerBase64.$payloadBase64"
        val signatureBytes = hmacSha256(dataToSign, SSO_SECRET)
        val signatureBase64 = base64UrlEncode(signatureBytes)

        return "$dataToSign.$signatureBase64"
    }

    fun getPickMemorySsoUrl(user: User, target: String = "photo-selection"): String {
        // Leading slashes are stripped so that "x", "/x" and "//x" all become the path "/x".
        val cleanTarget = target.trimStart('/')
        return getDrariTraSsoUrl(user, "/$cleanTarget")
    }

    fun getDrariTraSsoUrl(user: User, nextPath: String = "/shoot-calendar"): String {
        val token = generateSSOToken(user)
        // The token and path are percent-escaped so that their characters cannot break the query
        // string.
        return "https://shop.example/auth/app-mpb-sso?token=${Uri.encode(token)}&next=${Uri.encode(nextPath)}"
    }

    private fun hmacSha256(data: String, key: String): ByteArray {
        val sha256Hmac = Mac.getInstance("HmacSHA256")
        val secretKeySpec = SecretKeySpec(key.toByteArray(StandardCharsets.UTF_8), "HmacSHA256")
        sha256Hmac.init(secretKeySpec)
        return sha256Hmac.doFinal(data.toByteArray(StandardCharsets.UTF_8))
    }

    private fun base64UrlEncode(bytes: ByteArray): String {
        // JWT segments use this form: the URL-safe alphabet, with no padding and no line breaks.
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
