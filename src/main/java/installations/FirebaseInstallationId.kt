/*
 * Holds a nullable installation identifier and auth token as a value object whose equality, hash
 * and string form all use both fields.
 */
package installations

class FirebaseInstallationId(

        /**
         * @return firebase installation id
         */
        val fid: String?,

        /**
         * @return firebase installation auth token
         */
        val authToken: String?) {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FirebaseInstallationId) return false

        if (fid != other.fid) return false
        if (authToken != other.authToken) return false

        return true
    }

    override fun hashCode(): Int {
        // Null fields hash as 0, and the multiplier of 31 makes field order matter, consistent
        // with equals.
        var result = fid?.hashCode() ?: 0
        result = 31 * result + (authToken?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // The auth token appears in full in this string.
        return "FirebaseInstallationId(fid=$fid, authToken=$authToken)"
    }

}
