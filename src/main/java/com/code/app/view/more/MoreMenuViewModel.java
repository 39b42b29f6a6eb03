/*
 * Supplies a view model that loads nothing: fetch and reload are empty.
 */
package com.code.app.view.more;

import base.BaseViewModel;

public final class MoreMenuViewModel extends BaseViewModel {
    @Override
    public void fetch() {
    }

    @Override
    public void reload() {
    }
}
