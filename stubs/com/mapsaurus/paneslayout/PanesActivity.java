package com.mapsaurus.paneslayout;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Stand-in for the PanesLayout library, which no package registry serves: two panes side by side,
 * a menu pane as wide as its content and a content pane that fills the rest.
 */
public class PanesActivity extends Activity implements FragmentLauncher {

	public static final int MENU_PANE = 1;
	public static final int CONTENT_PANE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout panes = new LinearLayout(this);
		FrameLayout menu = new FrameLayout(this);
		menu.setId(MENU_PANE);
		panes.addView(menu, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		FrameLayout content = new FrameLayout(this);
		content.setId(CONTENT_PANE);
		panes.addView(content, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		setContentView(panes);
	}

	/**
	 * Shows f in the content pane. Opened after another fragment, it goes on the back stack;
	 * opened after none, it is the first screen.
	 */
	public void addFragment(Fragment prev, Fragment f) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(CONTENT_PANE, f);
		if (prev != null) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	public void addFragment(Fragment f) {
		addFragment(getActiveFragment(), f);
	}

	public void openInMenu(Fragment f) {
		getFragmentManager().beginTransaction().replace(MENU_PANE, f).addToBackStack(null).commit();
	}

	public Fragment getActiveFragment() {
		return getFragmentManager().findFragmentById(CONTENT_PANE);
	}
}
