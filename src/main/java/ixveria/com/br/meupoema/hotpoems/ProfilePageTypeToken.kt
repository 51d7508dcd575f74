package ixveria.com.br.meupoema.hotpoems

import f.c.d.z.a
import ixveria.com.br.meupoema.models.ProfileData

/**
 * Type token for the first-page/refresh list of ProfileData.
 */
internal class ProfilePageTypeToken : a<List<ProfileData>>()
