/*
 * Holds feed paging state: a count, a limit starting at 12, a saved count, and flags for loading,
 * refreshing, requesting and having no further results.
 */
package ixveria.com.br.meupoema.models.response

import androidx.annotation.Keep

@Keep
class FeedParams {
    var feedCount = 0
    var feedCountLimit = 12
    /**
     * Copies feedCount once at construction, so it starts at 0 and does not follow later changes
     * to feedCount.
     */
    var tempFeedCount = feedCount
    var isLoadingMore = false
    var noMoreResults = false
    var isRefreshing = false
    var isLoadingMoreFinished = true
    var isRequesting = false

    /**
     * Mirrors the initializers, so change both together to keep a reset object matching a new one.
     */
    fun reset(){
        feedCount = 0
        feedCountLimit = 12
        tempFeedCount = 0
        isLoadingMore = false
        noMoreResults = false
        isRefreshing = false
        isLoadingMoreFinished = true
        isRequesting = false
    }

    override fun toString(): String {
        return "SearchParams(feedCount=$feedCount, feedCountLimit=$feedCountLimit, tempFeedCount=$tempFeedCount, isLoadingMore=$isLoadingMore, noMoreResults=$noMoreResults, isRefreshing=$isRefreshing, isLoadingMoreFinished=$isLoadingMoreFinished, isRequesting=$isRequesting)"
    }
}
