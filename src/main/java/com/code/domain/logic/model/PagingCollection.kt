/*
 * Keeps a growing list of fetched page items plus the token for the next page; callers append each
 * page and take snapshot copies through copyAsItemList.
 */
package com.code.domain.logic.model

class PagingCollection<T : Any> : BasePagingData<T> {
    override var items: MutableList<T> = arrayListOf()
    override var pageSize: Int = 20
    override var nextToken: Any? = null

    constructor()
    constructor(pageSize: Int) : super() {
        this.pageSize = pageSize
    }

    constructor(
        items: MutableList<T>, nextOffset: String
    ) : super() {
        this.items = items
        this.nextToken = nextOffset
    }

    override fun canLoadMore(): Boolean {
        return "-1" != nextToken
    }

    override fun clear() {
        items.clear()
        // Null, unlike "-1", makes canLoadMore return true, so loading is allowed again after a
        // reset.
        nextToken = null
    }

    override fun copyAsItemList(): List<T> {
        return ArrayList(items)
    }

    override fun appendItems(items: Collection<T>) {
        this.items.addAll(items)
    }

    override fun removeItem(itemIndex: Int) {
        items.removeAt(itemIndex)
    }
}
