package ixveria.com.br.meupoema.hotpoems

import f.c.d.z.a
import ixveria.com.br.meupoema.models.ProfileData

/**
 * Type token for appended next-page lists of ProfileData.
 */
internal class ProfileRefreshTypeToken : a<List<ProfileData>>()
