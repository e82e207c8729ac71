/*
 * Holds fixture JSON objects in display order and shows each one as either a date header or a
 * fixture row. Callers clear the adapter and then append rows through addSeparatorItem and
 * addItem, and each append refreshes the list. getView turns the fixture's UTCStartTime seconds
 * into shifted milliseconds and formats them with Utils.getDate. Fixture rows also show both
 * teams' icons and upper-cased handles, and the time reads LIVE when Global.lives marks the
 * fixture's id as live.
 */
package com.zalritro.afltv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The fixture list of Home and Schedule: date headers and fixture rows. A fixture row's tag is the
 * fixture's id and its click reaches MainActivity.showDetails (android:onClick in epg_item).
 */
public class EPGAdapter extends BaseAdapter {
	/**
	 * Row type values stay 0 and 1 because getViewTypeCount returns 2, and a ListView needs every
	 * type in the range 0 to count minus 1.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	/**
	 * These are the format modes for Utils.getDate: TIME for a fixture row and DATE for a header.
	 */
	private static final int TIME = 0, DATE = 1;

	private final Context mContext;
	/**
	 * The two lists run in parallel: entry i of mRowTypes is the type of entry i of mFixtures.
	 * Every add and clear changes both lists, so their sizes always match.
	 */
	private final ArrayList<JSONObject> mFixtures = new ArrayList<JSONObject>();
	private final ArrayList<Integer> mRowTypes = new ArrayList<Integer>();

	public EPGAdapter(Context context, int type) {
		// type is 0 for Home and 1 for Schedule; both show the same rows.
		mContext = context;
	}

	public void clear() {
		mFixtures.clear();
		mRowTypes.clear();
		notifyDataSetChanged();
	}

	/**
	 * A header row stores a whole fixture, but getView reads only its UTCStartTime to print the
	 * date.
	 */
	public void addSeparatorItem(JSONObject fixture) {
		mFixtures.add(fixture);
		mRowTypes.add(TYPE_SEPARATOR);
		notifyDataSetChanged();
	}

	public void addItem(JSONObject fixture) {
		mFixtures.add(fixture);
		mRowTypes.add(TYPE_ITEM);
		notifyDataSetChanged();
	}

	public int getCount() {
		return mFixtures.size();
	}

	public Object getItem(int position) {
		return mFixtures.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return mRowTypes.get(position);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject fixture = mFixtures.get(position);
		// UTCStartTime holds seconds, and appending "000" to the text makes milliseconds:
		// "1700000000" becomes 1700000000000 before Utils.addTimezone() is added. A missing field
		// gives "000", which parses as 0.
		String start = String.valueOf(Long.parseLong(fixture.optString("UTCStartTime") + "000")
				+ Utils.addTimezone());
		LayoutInflater inflater = LayoutInflater.from(mContext);
		if (getItemViewType(position) == TYPE_SEPARATOR) {
			// Because getItemViewType separates the two kinds, a recycled convertView already has
			// the layout that matches this row's type.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.epg_separator, parent, false);
			((TextView) convertView.findViewById(R.id.epg_date)).setText(Utils.getDate(start, DATE));
			return convertView;
		}
		if (convertView == null)
			convertView = inflater.inflate(R.layout.epg_item, parent, false);
		String id = fixture.optString("id");
		// The tag is set on every bind because a recycled row still carries the previous fixture's
		// id.
		convertView.setTag(id);
		((ImageView) convertView.findViewById(R.id.epg_team1_icon)).setImageResource(
				Utils.getResource(fixture.optInt("team1ID"), Utils.SMALL_RESOURCE_SIZE));
		((ImageView) convertView.findViewById(R.id.epg_team2_icon)).setImageResource(
				Utils.getResource(fixture.optInt("team2ID"), Utils.SMALL_RESOURCE_SIZE));
		((TextView) convertView.findViewById(R.id.epg_team1)).setText(fixture.optString("team1Handle").toUpperCase());
		((TextView) convertView.findViewById(R.id.epg_team2)).setText(fixture.optString("team2Handle").toUpperCase());
		// An id missing from Global.lives gives null, and the null check comes before unboxing, so
		// a missing id counts as not live.
		Boolean live = Global.lives.get(id);
		((TextView) convertView.findViewById(R.id.epg_time)).setText(
				live != null && live ? "LIVE" : Utils.getDate(start, TIME));
		return convertView;
	}
}
