// Stand-in for android.support.v4.app.Fragment (Android support library v4). The framework
// android.app.Fragment cannot be its superclass (its getActivity, getChildFragmentManager and
// getParentFragment are final with framework return types), so each support fragment is carried
// by a framework fragment, Fragment.Host, that the framework FragmentManager manages and that
// passes its lifecycle on to the support fragment.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    /** Argument key holding the support fragment's class, so a restored Host can rebuild it. */
    private static final String KEY_CLASS = "android.support.v4.app.Fragment.class";

    Host mHost;

    public Fragment() {
        mHost = new Host();
        mHost.mFragment = this;
        Bundle args = new Bundle();
        args.putString(KEY_CLASS, getClass().getName());
        mHost.setArguments(args);
    }

    /** The framework fragment that stands for a support fragment in a framework FragmentManager. */
    public static class Host extends android.app.Fragment {

        Fragment mFragment;

        public Host() {
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (mFragment == null) {
                // Re-created by the framework from saved state: rebuild the support fragment.
                try {
                    mFragment = (Fragment) Class.forName(getArguments().getString(KEY_CLASS)).newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Unable to re-create fragment", e);
                }
                mFragment.mHost = this;
            }
            mFragment.onAttach(activity);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mFragment.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return mFragment.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            mFragment.onStart();
        }

        @Override
        public void onStop() {
            super.onStop();
            mFragment.onStop();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            mFragment.onDestroyView();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mFragment.onDestroy();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mFragment.onDetach();
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();
            mFragment.onLowMemory();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Returns the support fragment a framework fragment stands for, or null. */
    static Fragment of(android.app.Fragment fragment) {
        return fragment instanceof Host ? ((Host) fragment).mFragment : null;
    }

    public void setArguments(Bundle args) {
        // Unlike the support library, this puts the class key into the caller's own bundle, so
        // getArguments returns one more entry than was set.
        args.putString(KEY_CLASS, getClass().getName());
        mHost.setArguments(args);
    }

    public final Bundle getArguments() {
        return mHost.getArguments();
    }

    public final FragmentActivity getActivity() {
        return (FragmentActivity) mHost.getActivity();
    }

    public Context getContext() {
        return mHost.getContext();
    }

    public final Resources getResources() {
        return mHost.getResources();
    }

    public final String getString(int resId) {
        return mHost.getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return mHost.getString(resId, formatArgs);
    }

    public final boolean isAdded() {
        return mHost.isAdded();
    }

    /** The manager of this fragment's child fragments. */
    public final FragmentManager getChildFragmentManager() {
        return new FragmentManager(mHost.getChildFragmentManager());
    }

    public final Fragment getParentFragment() {
        return of(mHost.getParentFragment());
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        mHost.setUserVisibleHint(isVisibleToUser);
    }

    /** The result comes back to onActivityResult of this fragment. */
    public void startActivityForResult(Intent intent, int requestCode) {
        mHost.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onLowMemory() {
    }
}
