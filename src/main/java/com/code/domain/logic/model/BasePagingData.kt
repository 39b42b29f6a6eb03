/*
 * Default paging behaviour for subclasses holding items and nextToken: loading continues until
 * nextToken is the string "-1"; clear empties items.
 */
package com.code.domain.logic.model

abstract class BasePagingData<T> : PagingData<T> {

    override fun canLoadMore(): Boolean {
        return nextToken != "-1"
    }

    override fun clear() {
        items.clear()
    }

    override fun copyAsItemList(): List<T> {
        return arrayListOf()
    }

    override fun appendItems(items: Collection<T>) {

    }

    override fun removeItem(itemIndex: Int) {

    }
}
