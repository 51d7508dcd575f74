package ixveria.com.br.meupoema.util

/**
 * Regex patterns used for validation.
 */
object ValidationPatterns {
    /**
     * Usernames must start with a letter, end with a letter or digit, and so be at least two
     * characters; "a" alone does not match.
     */
    @JvmStatic
    val usernamePattern = "^[A-Za-z][A-Za-z0-9_]*[A-Za-z0-9]$"

    @JvmStatic
    val nonWordPattern = "[^A-Za-z0-9_]+"
}
