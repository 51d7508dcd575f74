/*
 * Holds one shared in-memory interstitial count, starting at 0 in each process, with a fixed
 * frequency of 3.
 */
package ixveria.com.br.meupoema.settings

class InterstitialCounter private constructor() {
    private var count = 0
    val frequency = 3

    fun getCount(): Int {
        return count
    }

    fun setCount(count: Int) {
        this.count = count
    }

    companion object {
        private val instance = InterstitialCounter()

        fun getInstance(): InterstitialCounter {
            return instance
        }
    }
}
