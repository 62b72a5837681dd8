package nl.obdebex.android.model.objects

/**
 * The answer to a login: the access token for the API calls that follow.
 */
class LoginObject
{
    // Stays null when the login answer carries no token.
    val access_token: String? = null
}
