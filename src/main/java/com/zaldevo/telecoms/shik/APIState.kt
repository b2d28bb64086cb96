package com.zaldevo.telecoms.shik

/**
 * How a request to the server ended.
 */
enum class APIState {
    SUCCESS,
    FAILURE,
}
