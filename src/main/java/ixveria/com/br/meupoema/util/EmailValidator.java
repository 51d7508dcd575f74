/*
 * Matches the whole input against Android's Patterns.EMAIL_ADDRESS; a partial match is rejected.
 */
package ixveria.com.br.meupoema.util;

import android.util.Patterns;

public class EmailValidator
{
    public static boolean isValidEmail(CharSequence target)
    {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
