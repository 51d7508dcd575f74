/*
 * Plain holder of nullable path, info, name, id and author strings.
 */
package ixveria.com.br.meupoema.models

class MediaFile {
    var filePath: String? = null
    var fileInfo: String? = null
    var name: String? = null
    var id: String? = null
    var authorName: String? = null
}
