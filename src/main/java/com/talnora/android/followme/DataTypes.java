/*
 * Holds the row type that SyncEngine reads from the themeVariables table.
 */
package com.talnora.android.followme;

public class DataTypes {

	/**
	 * A theme setting from the event database; its name is the key it is stored under.
	 */
	public static class ThemeVariable {
		public String value;
	}
}
