/*
 * Lets a File report an assigned name in place of its path's name.
 */
package com.obrovio.core.data

import java.io.File

class CustomFile(path: String) : File(path){
    private var name: String = ""
    fun setName(name: String){
        this.name = name
    }

    override fun getName(): String {
        return name.ifEmpty { super.getName() }
    }
}
