/*
 * Provides one retained fragment with no UI per activity, found by a fixed tag.
 * getRestServiceHelper returns the fragment already registered under that tag or adds a new one,
 * and onCreate marks it retained.
 */
package com.brimevik.plugin.kioskconnect;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class KioskConnectServiceFragment extends Fragment {
    private static final String FRAGMENT_TAG = "KioskConnectServiceFragment";

    public static KioskConnectServiceFragment getRestServiceHelper(FragmentActivity activity) {
        final FragmentManager fragmentMgr = activity.getSupportFragmentManager();
        Fragment prev = fragmentMgr.findFragmentByTag(FRAGMENT_TAG);

        // The instanceof check also fails on a null lookup, so when no fragment is registered a
        // new one is added.
        if (prev instanceof KioskConnectServiceFragment) {
            return (KioskConnectServiceFragment) prev;
        } else {
            final KioskConnectServiceFragment newFragment = new KioskConnectServiceFragment();
            final FragmentTransaction ft = fragmentMgr.beginTransaction();
            ft.add(newFragment, FRAGMENT_TAG);
            ft.commit();
            return newFragment;
        }
    }


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance survives activity recreation, so a later tag lookup returns this
		// same object.
		this.setRetainInstance(true);
	}

}
