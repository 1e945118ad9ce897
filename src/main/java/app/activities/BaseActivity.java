/*
 * Lets the fragments in the support fragment manager consume a back press before the activity
 * handles it. They are checked in list order, and the first BaseFragment whose handleBackPress
 * returns true stops the search.
 */
package app.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import app.newspapers.BaseFragment;

import haibison.android.fad7.ActivityWithFragments;

import java.util.List;

public class BaseActivity extends ActivityWithFragments {

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Both a null manager and a null fragment list fall through to the default back handling.
        List<Fragment> fragments = fragmentManager == null ? null : fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseFragment
                        && ((BaseFragment) fragment).handleBackPress()) {
                    return;
                }
            }
        }
        // Reached only when no BaseFragment claimed the press.
        super.onBackPressed();
    }
}
