package com.talnora.android.followme;

import android.app.Fragment;

/**
 * The base of the app's screens that the schedule view opens others from.
 */
public class TimedFragment extends Fragment {
}
