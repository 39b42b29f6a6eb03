/*
 * Declares what a paged list offers: its loaded items, the page size, the next page's token, and
 * ways to add, remove, copy and clear items.
 */
package com.code.domain.logic.model

/** A list loaded page by page: the items so far and the token of the next page. */
interface PagingData<T> {
    val items: MutableList<T>
    val pageSize: Int
    /** The next page's token; "-1" after the last page. */
    val nextToken: Any?

    fun canLoadMore(): Boolean
    fun clear()
    fun copyAsItemList(): List<T>
    fun appendItems(items: Collection<T>)
    fun removeItem(itemIndex: Int)
}
