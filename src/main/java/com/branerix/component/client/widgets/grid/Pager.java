/*
 * Slices full data to one page and is told of page-size or page changes.
 */
package com.branerix.component.client.widgets.grid;

import java.util.List;

public interface Pager<T> {

	public List<T> pageData(List<T> fullData);
	public void onPageSizeChanged(int newSize);
	public void onPageChanged(int newPage);
	
}
