/*
 * Shows the info-reload button of the holder's DownloadInputView only while the edited text has
 * non-whitespace content, updated on every edit.
 */
package com.code.app.view.download;

import android.text.Editable;
import android.text.TextWatcher;

import input.DownloadInputHolder;
import kotlin.text.StringsKt;

public final class InfoReloadVisibilityWatcher implements TextWatcher {
    public final DownloadInputHolder holder;

    public InfoReloadVisibilityWatcher(DownloadInputHolder downloadInputHolder) {
        this.holder = downloadInputHolder;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        ((DownloadInputView) this.holder.view).getIbInfoReload().setVisibility((charSequence == null || StringsKt.isBlank(charSequence) || StringsKt.contains("twitch", "_kc", false)) ? 8 : 0);
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }
}
