package com.code.app.view.more.apps;

import app.view.download.BaseViewModel;

import com.code.domain.app.model.App;
import com.code.domain.app.model.AppConfig;

import config.SelectorConfig;

import java.util.ArrayList;

public final class MoreAppListViewModel extends BaseViewModel {
    @Override
    public void fetch() {
        AppConfig config = SelectorConfig.appConfig;
        ArrayList<App> apps = SelectorConfig.appConfig.getApps();
        // A null app list leaves the current value untouched. reload just repeats fetch.
        if (apps != null) {
            getReset().h(apps);
        }
    }

    @Override
    public void reload() {
        fetch();
    }
}
