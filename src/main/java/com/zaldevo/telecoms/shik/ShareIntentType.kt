/*
 * Lists three kinds of shared content: images, text and files.
 */
package com.zaldevo.telecoms.shik

enum class ShareIntentType {
    IMAGE, TEXT, FILE
}
