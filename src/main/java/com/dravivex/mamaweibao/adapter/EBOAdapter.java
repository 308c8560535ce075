/*
 * List adapter contract adding a refresh() that redraws current data.
 */
package com.dravivex.mamaweibao.adapter;

import android.widget.ListAdapter;

public interface EBOAdapter extends ListAdapter
{
	public void refresh();
}
