package cn.uc.android.lib.valuebinding.mvvm;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

/**
 * View models scoped to an activity or a fragment; AndroidViewModel subclasses get the
 * Application in their constructor.
 */
public final class VmProviders {

    private VmProviders() {
    }

    public static ViewModelProvider of(FragmentActivity activity) {
        return new ViewModelProvider(activity,
                ViewModelProvider.AndroidViewModelFactory.getInstance(activity.getApplication()));
    }

    /**
     * The fragment must be attached.
     */
    public static ViewModelProvider of(Fragment fragment) {
        return new ViewModelProvider(fragment,
                ViewModelProvider.AndroidViewModelFactory.getInstance(fragment.requireActivity().getApplication()));
    }
}
