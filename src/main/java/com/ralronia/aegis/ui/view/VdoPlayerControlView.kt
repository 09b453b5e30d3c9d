/*
 * Public view over PlayerControlView with XML-friendly overloaded constructors; the context must
 * be non-null or construction throws, and setVdoParamsGenerator only forwards to the parent.
 */
package com.ralronia.aegis.ui.view

import android.content.Context
import android.util.AttributeSet
import com.ralronia.aegis.ui.view.internal.PlayerControlView

class VdoPlayerControlView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null, defStyle: Int = 0) : PlayerControlView(context!!, attrs, defStyle) {

    override fun setVdoParamsGenerator(vdoParamsGenerator: VdoParamsGenerator?) {
        super.setVdoParamsGenerator(vdoParamsGenerator)
    }
}
