package dalrono.simplyscan.Fragments;

import android.app.Fragment;

/**
 * Marks the document list screen; the list itself is MainActivity's documentListView, so this
 * fragment has no view of its own.
 */
public class ListFragment extends Fragment {

    public static ListFragment newInstance() {
        return new ListFragment();
    }
}
