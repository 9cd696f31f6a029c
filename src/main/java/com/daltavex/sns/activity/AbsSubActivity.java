package com.daltavex.sns.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of a screen that runs as one tab of an AbsActivityGroup. Inside the group getParent() is
 * the tab host, to which such a screen hands the keys it does not handle itself; started on its
 * own, getParent() is null and it behaves as an ordinary screen.
 */
public class AbsSubActivity extends FragmentActivity {

}
