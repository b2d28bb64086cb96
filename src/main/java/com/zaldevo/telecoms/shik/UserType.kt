/*
 * Lists the kinds of entry a User can stand for.
 */
package com.zaldevo.telecoms.shik

enum class UserType {
    USER,
    PUBLIC_GROUP,
    PRIVATE_GROUP,
    MEETING,
    TOPIC,
}
