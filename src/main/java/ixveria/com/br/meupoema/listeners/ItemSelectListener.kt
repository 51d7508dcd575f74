/*
 * Callback that passes the community chosen from a list.
 */
package ixveria.com.br.meupoema.listeners

import ixveria.com.br.meupoema.models.Community

interface ItemSelectListener {
    fun onItemSelected(community: Community)
}
