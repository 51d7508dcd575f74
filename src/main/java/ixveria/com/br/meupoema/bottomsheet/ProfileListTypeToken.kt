package ixveria.com.br.meupoema.bottomsheet

import com.google.gson.reflect.TypeToken
import ixveria.com.br.meupoema.models.ProfileData

/**
 * Gson type of the [ProfileData] list returned when loading the first page.
 */
internal class ProfileListTypeToken : TypeToken<List<ProfileData>>()
