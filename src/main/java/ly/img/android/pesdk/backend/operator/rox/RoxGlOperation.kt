package ly.img.android.pesdk.backend.operator.rox

import requests.OperationResult
import requests.RoxRecyclableSourceInfo
import requests.SourceAnswer
import requests.SourceRequest
import textures.RoxGlTexture

abstract class RoxGlOperation : RoxOperation() {
    var isIncomplete = false
        private set

    fun flagAsIncomplete() {
        isIncomplete = true
    }

    override fun doOperation(requested: RoxRecyclableSourceInfo, result: OperationResult) {
        // Reset before rendering so the flag reflects only this pass. Source requests made inside
        // doOperation may set it again.
        isIncomplete = false
        val data = doOperation(requested)
        // A null result puts no texture but still marks the operation completed.
        if (data != null) {
            result.putTexture(data)
        }
        // Reports incomplete if any source answer lacked complete data or flagAsIncomplete was
        // called during this pass.
        result.markCompleted(!isIncomplete)
    }

    protected override fun requestSourceAnswer(requestI: SourceRequest): SourceAnswer {
        val answer: SourceAnswer = super.requestSourceAnswer(requestI)
        if (!answer.hasCompleteData()) {
            // Only a part of the needed data was available,
            // so the result of this operation is incomplete
            isIncomplete = true
        }
        return answer
    }

    override fun requestSourceAsTextureOrNull(requestI: SourceRequest): RoxGlTexture? {
        return super.requestSourceAsTextureOrNull(requestI)
    }

    /**
     * Renders the requested region.
     *
     * @param requested is the requested render settings
     * @return the resulting texture, or null if there is none
     */
    protected abstract fun doOperation(requested: RoxRecyclableSourceInfo): RoxGlTexture?

    /**
     * Called from [setup], here the gl config can be done.
     */
    protected open fun glSetup(): Boolean {
        return true
    }

    override fun setup() {
        // The Boolean returned by glSetup is ignored here.
        glSetup()
    }

    override fun toString(): String {
        return "RoxGlOperation{" + "id=" + javaClass.name + '}'
    }
}
