/*
 * Groups five string constants for use as keys; the class holds no state and has no methods.
 */
package com.branerix.gwtui.shared;

public class PersistKeys {

	public static final String RUN_PROGRAM_HISTORY = "RunProgramHistory";

	public static final String RECENTLY_USED_HISTORY = "RecentlyUsedHistory";

	public static final String BOOKMARKS = "Bookmarks";

	public static final String LANDING_PAGE_LAYOUT = "LandingPageLayout";

	public static final String FAVORITES = "Favorites";

}
