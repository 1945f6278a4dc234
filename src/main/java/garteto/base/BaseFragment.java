package garteto.base;

import android.app.Fragment;

/**
 * Base of the app's fragments: the platform Fragment, as the hosting activities use the platform
 * fragment manager.
 */
public abstract class BaseFragment extends Fragment {
}
