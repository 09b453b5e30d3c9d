/*
 * A single-method supplier of new VdoInitParams; it may return null.
 */
package com.ralronia.aegis.ui.view

import com.ralronia.aegis.player.VdoInitParams

fun interface VdoParamsGenerator {
    fun getNewVdoInitParams(): VdoInitParams?
}
