/*
 * Kinds of post, each given an integer code from 0 to 3.
 */
package ixveria.com.br.meupoema.type

enum class PostType(code: Int) {
    TEXT(0), HASH_TAG(1), CATEGORY(2), PERSON(3)
}
