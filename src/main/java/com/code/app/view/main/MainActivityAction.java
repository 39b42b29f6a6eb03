/*
 * Packs several MainActivity callbacks into one Function2 chosen by id. Ids 0 and 1 take an
 * AppConfig and a Throwable and choose between the update dialog, initialization and the
 * promotion. Id 2 takes a dialog and a Boolean and resumes ads, and any other id starts a
 * ConfigUpdateTask with the given config or the SelectorConfig one.
 */
package com.code.app.view.main;


import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwnerKt;

import com.adsource.lib.AdManager;

import com.code.domain.app.model.AppConfig;

import app.premium.SelectorConfig;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;


public final class MainActivityAction implements Function2<Object, Object, Object> {
    public final int id;
    public final MainActivity activity;

    public MainActivityAction(MainActivity mainActivity, int id) {
        this.id = id;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        AppConfig appConfig;
        switch (this.id) {
            case 0:
                AppConfig appConfig2 = (AppConfig) obj;
                Throwable th = (Throwable) obj2;
                int flag = MainActivity.UNSET_FLAG;
                // Nothing runs once the activity is destroyed or finishing. The dialog needs
                // getForceUpdate true and a version strictly above 26010600: 26010601 shows it,
                // 26010600 does not, and a null config counts as version 0.
                if (!this.activity.isDestroyed() && !this.activity.isFinishing()) {
                    this.activity.initialize();
                    boolean z = appConfig2 != null && appConfig2.getForceUpdate();
                    // Force an update only when the config requires a version newer than this build.
                    if ((appConfig2 != null ? appConfig2.getForceUpdateVersion() : 0) > 26010600 && z) {
                        this.activity.showUpdateDialog();
                    }
                }
                return Unit.INSTANCE;
            case 1:
                AppConfig appConfig3 = (AppConfig) obj;
                Throwable th2 = (Throwable) obj2;
                int flag2 = MainActivity.UNSET_FLAG;
                if (!this.activity.isDestroyed() && !this.activity.isFinishing()) {
                    boolean z2 = appConfig3 != null && appConfig3.getForceUpdate();
                    // Unlike id 0, this case skips initialize and shows the promotion whenever the
                    // update dialog is not shown.
                    if ((appConfig3 != null ? appConfig3.getForceUpdateVersion() : 0) > 26010600 && z2) {
                        this.activity.showUpdateDialog();
                    } else {
                        this.activity.showPromotion();
                    }
                }
                return Unit.INSTANCE;
            case 2:
                DialogInterface dialogInterface = (DialogInterface) obj;
                // obj2 must be a non-null Boolean because it is unboxed; ads resume only when it
                // is false.
                boolean booleanValue = ((Boolean) obj2).booleanValue();
                int flag3 = MainActivity.UNSET_FLAG;
                if (!booleanValue) {
                    ((AdManager) this.activity.getAdManager().get()).resume();
                }
                return Unit.INSTANCE;
            default:
                AppConfig appConfig4 = (AppConfig) obj;
                Throwable th3 = (Throwable) obj2;
                if (appConfig4 == null) {
                    appConfig = SelectorConfig.getAppConfig();
                } else {
                    appConfig = appConfig4;
                }
                int flag4 = MainActivity.UNSET_FLAG;
                MainActivity mainActivity = this.activity;
                mainActivity.getClass();
                // lifecycleScope ties the task to the activity, so it is cancelled once the
                // activity's lifecycle is destroyed.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ConfigUpdateTask(mainActivity, appConfig));
                return Unit.INSTANCE;
        }
    }
}
