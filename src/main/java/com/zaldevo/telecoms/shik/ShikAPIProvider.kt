/*
 * Builds a new ShikRepository over a fresh NetworkManager on each call.
 */
package com.zaldevo.telecoms.shik

object ShikAPIProvider {
    fun provideSearchRepository() = ShikRepository(
        NetworkManager()
    )
}
