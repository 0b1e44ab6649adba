/*
 * List adapter over Conditions records, each shown by a ConditionsView. Records are keyed by
 * getId: addItem replaces entries with the same id or appends, and list ids come from the same
 * getId.
 */
package com.sylara.handwx.currentconditions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class ConditionsListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Conditions> mItems;

	public ConditionsListAdapter(Context context) {
		mContext = context;
		mItems = new ArrayList<Conditions>();
	}
	
	/**
	 * The loop keeps running after a match, so every entry with that id is replaced; the list is
	 * appended to only when none matched.
	 */
	public void addItem(Conditions conditions) {
		boolean isNewItem = true;
		// Replace any record with the same id; otherwise add the new one.
		for (int i=0; i<mItems.size(); i++) {
			Conditions mConditions = mItems.get(i);
			if (mConditions.getId() == conditions.getId()) {
				mItems.set(i, conditions);
				isNewItem = false;
			}
		}
		if (isNewItem) {
		   mItems.add(conditions);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Uses the caller's list directly, so later adds and removes change that list.
	 */
	public ConditionsListAdapter(Context context, ArrayList<Conditions> conditions) {
		mContext = context;
		mItems = conditions;
	}
	
	public int size() {
		return mItems.size();
	}
	
	/**
	 * Removes by the list's equality check, not by id as addItem does.
	 */
	public void removeItem(Conditions conditions) {
		mItems.remove(conditions);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Conditions getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConditionsView cv;
		// Reuses a recycled row only when it is a ConditionsView, refreshing its widgets instead
		// of inflating the layout again.
		if (convertView == null || !(convertView instanceof ConditionsView)) {
			cv = new ConditionsView(mContext, mItems.get(position));
		} else {
			cv = (ConditionsView) convertView;
			cv.update(mItems.get(position));
		}
		return cv;
	}

	/**
	 * Ids come from getId, which addItem keeps unique by replacing entries.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public boolean isEmpty () {
		if (mItems == null) {
			return true;
		} else if (mItems.size() > 0) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public long getItemId(int position) {
		return mItems.get(position).getId();
	}

}
