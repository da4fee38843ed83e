/*
 * Handles the raw result of one candidate's request. A successful response is parsed into a
 * snapshot and offered to dispatchCandidateCompleteIfValid. If that declines, the request
 * continues through dispatchCandidateRequestPostFallback, which receives the index, the candidate
 * list and a label saying why the attempt fell through.
 */
package com.pribenia.flix

private class EpgDispatchCandidateHandler(
                private val candidateStreamId: Int?,
                private val primaryKey: EpgManager.RequestKey,
                private val req: EpgManager.EpgRequest,
                private val index: Int,
                private val candidates: List<Int>
) : (EpgTransport.RawResult) -> Unit {
    override fun invoke(result: EpgTransport.RawResult) {
        val snapshot = if (result.successful) EpgManager.parseSnapshot(result.body) else null
        val data = snapshot
        // Label precedence: a transport error gives get_<error>; otherwise an unsuccessful
        // response gives get_http_<code>, such as get_http_404; a successful response that was
        // rejected gives get_vazio.
        val resultLabel = result.error?.let { "get_$it" } ?: if (!result.successful) "get_http_${result.code}" else "get_vazio"
        // A true result ends handling here and skips the fallback. A failed response still reaches
        // this check, with null data.
        if (EpgManager.dispatchCandidateCompleteIfValid(
                context = candidateStreamId,
                key = primaryKey,
                data = data,
                result = "get_okhttp_direct"
            )
        ) return
        EpgManager.dispatchCandidateRequestPostFallback(
            req = req,
            context = candidateStreamId,
            key = primaryKey,
            index = index,
            candidates = candidates,
            result = resultLabel
        )
    }
}
