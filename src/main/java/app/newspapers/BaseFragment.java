package app.newspapers;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    /**
     * Called by {@link app.activities.BaseActivity} when the user presses Back.
     *
     * @return {@code true} if this fragment handled it.
     */
    public boolean handleBackPress() {
        return false;
    }

    public void finishActivity() {
        getActivity().finish();
    }
}
