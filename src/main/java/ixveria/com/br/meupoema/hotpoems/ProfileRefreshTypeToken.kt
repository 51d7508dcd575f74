/*
 * Gson type token for a List of ProfileData, used by loadNextPage.
 */
package ixveria.com.br.meupoema.hotpoems

import com.google.gson.reflect.TypeToken
import ixveria.com.br.meupoema.models.ProfileData

internal class ProfileRefreshTypeToken : TypeToken<List<ProfileData>>()
