package com.zaldevo.telecoms.shik.FileUtilities

class BitmapUtils {
    /**
     * Empty; members added here are called as BitmapUtils.name, with no instance.
     */
    companion object {
    }
}
