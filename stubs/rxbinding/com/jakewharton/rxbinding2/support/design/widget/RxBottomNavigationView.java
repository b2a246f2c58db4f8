/*
 * Stand-in for RxBinding's RxBottomNavigationView: the served rxbinding-design 2.2.0 is typed for
 * the old support-library BottomNavigationView; this one takes Material's.
 */
package com.jakewharton.rxbinding2.support.design.widget;

import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.reactivex.Observable;

public final class RxBottomNavigationView {
    private RxBottomNavigationView() {
    }

    /** The selected item now, then each item the user or the code selects. */
    public static Observable<MenuItem> itemSelections(BottomNavigationView view) {
        return Observable.create(emitter -> {
            view.setOnNavigationItemSelectedListener(item -> {
                if (!emitter.isDisposed()) emitter.onNext(item);
                return true;
            });
            emitter.setCancellable(() -> view.setOnNavigationItemSelectedListener(null));
            Menu menu = view.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isChecked()) {
                    emitter.onNext(menu.getItem(i));
                    break;
                }
            }
        });
    }
}
