/*
 * Stores "rest/disclosure/info" in the inherited url before
 * BaseInformationDisclosureFragment.onCreateView runs, so the base class sees this path while it
 * creates the view.
 */
package com.evvolin.framgent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class InformationDisclosureFragment3 extends BaseInformationDisclosureFragment {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        url = "rest/disclosure/info";
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
