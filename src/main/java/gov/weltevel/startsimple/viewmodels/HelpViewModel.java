/*
 * Supplies the help drawer: the constructor publishes a fixed three-item menu, and clickMenu turns
 * a tapped item's index into one of three navigation events that the view observes. The menu is
 * held in a BehaviorSubject, so a view that subscribes after construction still receives it.
 */
package gov.weltevel.startsimple.viewmodels;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.ui.adapters.DrawerAdapter;
import gov.weltevel.startsimple.ui.adapters.data.MenuData;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public interface HelpViewModel {

    interface Input {
    }

    interface Output {
        Observable<List<MenuData>> menu();
        Observable<Boolean> feedback();
        Observable<Boolean> startSupportActivity();
        Observable<Boolean> startFaqActivity();
    }

    /**
     * Also serves as the DrawerAdapter delegate, so taps on menu rows arrive here directly.
     */
    final class ViewModel extends SSViewModel implements Input, Output, DrawerAdapter.Delegate {


        private final BehaviorSubject<List<MenuData>> menuSubject = BehaviorSubject.create();
        private final PublishSubject<Boolean> feedbackSubject = PublishSubject.create();
        private final PublishSubject<Boolean> startSupportActivitySubject = PublishSubject.create();
        private final PublishSubject<Boolean> startFaqActivitySubject = PublishSubject.create();


        @Override
        public Observable<List<MenuData>> menu() { return menuSubject; }

        @Override
        public void clickMenu(MenuData menu) {
            // The cases match the indexes given to the items in the constructor: 0 is feedback, 1
            // is FAQs and 2 is support. Any other index is ignored.
            switch (menu.index) {
                case 0:
                    feedbackSubject.onNext(true);
                    break;
                case 1:
                    startFaqActivitySubject.onNext(true);
                    break;
                case 2:
                    startSupportActivitySubject.onNext(true);
                    break;
            }
        }

        @Override
        public void clickLater(MenuData later) {}

        @Override
        public Observable<Boolean> feedback() { return feedbackSubject; }

        @Override
        public Observable<Boolean> startSupportActivity() { return startSupportActivitySubject; }

        @Override
        public Observable<Boolean> startFaqActivity() {
            return startFaqActivitySubject;
        }


        public final Input input = this;
        public final Output output = this;


        public ViewModel(SSApplication application) {

            super(application);

            // The items are built in index order, and each index must match a case in clickMenu
            // for its tap to do anything.
            List<MenuData> menuDataList = new ArrayList<>();
            menuDataList.add(
                    new MenuData(
                            0,
                            R.drawable.ic_feedback,
                            "Feedback",
                            false,
                            false,
                            false,
                            false
                    )
            );
            menuDataList.add(
                    new MenuData(
                            1,
                            R.drawable.ic_faq,
                            "FAQs",
                            false,
                            false,
                            false,
                            false
                    )
            );
            menuDataList.add(
                    new MenuData(
                            2,
                            R.drawable.ic_support,
                            "Support Center",
                            false,
                            false,
                            false,
                            false
                    )
            );
            // Emitted once into the BehaviorSubject, which replays it to every later subscriber.
            menuSubject.onNext(menuDataList);
        }

    }
}
