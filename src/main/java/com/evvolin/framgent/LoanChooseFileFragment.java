/*
 * Declares an empty platform Fragment with no views or behaviour.
 */
package com.evvolin.framgent;

import android.app.Fragment;

public class LoanChooseFileFragment extends Fragment {

}
