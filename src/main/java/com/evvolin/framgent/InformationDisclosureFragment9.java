/*
 * Sets the inherited url to the relative path rest/disclosure/partners, then lets
 * BaseInformationDisclosureFragment build the view, so the path is in place before the super call
 * runs.
 */
package com.evvolin.framgent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class InformationDisclosureFragment9 extends
		BaseInformationDisclosureFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		url = "rest/disclosure/partners";
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
