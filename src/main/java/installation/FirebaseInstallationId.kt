package installation

/**
 * Firebase Installation Id (FID) together with its auth token.
 *
 * @param fid Firebase Installation Id.
 * @param authToken Firebase Installation Auth Token.
 */
data class FirebaseInstallationId(
    val fid: String?,
    val authToken: String?,
)
