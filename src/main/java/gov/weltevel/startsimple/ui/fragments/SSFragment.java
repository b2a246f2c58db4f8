package gov.weltevel.startsimple.ui.fragments;

import androidx.fragment.app.Fragment;

import gov.weltevel.startsimple.SSApplication;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base fragment: reaches the application's services, and keeps the fragment's subscriptions until
 * its view is destroyed.
 */
public abstract class SSFragment extends Fragment {
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    protected SSApplication application() {
        return (SSApplication) requireActivity().getApplication();
    }

    protected void addDisposable(Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    @Override
    public void onDestroyView() {
        compositeDisposable.clear();
        super.onDestroyView();
    }
}
