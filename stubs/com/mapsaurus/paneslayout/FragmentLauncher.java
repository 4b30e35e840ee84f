package com.mapsaurus.paneslayout;

/**
 * Stand-in for the PanesLayout library, which no package registry serves: marks an activity
 * that opens fragments in panes.
 */
public interface FragmentLauncher {
}
