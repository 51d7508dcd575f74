/*
 * Gson type token for a List of ProfileData, used by fetchProfiles.
 */
package ixveria.com.br.meupoema.hotpoems

import com.google.gson.reflect.TypeToken
import ixveria.com.br.meupoema.models.ProfileData

internal class ProfilePageTypeToken : TypeToken<List<ProfileData>>()
