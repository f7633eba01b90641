/*
 * Supplies a list view with one text row per country, built from a list it holds by reference.
 * Each row is inflated once, then reused when the list view passes it back, and only its text is
 * reset.
 */
package com.rentalix.gops.coolsense.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rentalix.gops.coolsense.R;
import com.rentalix.gops.coolsense.model.Country;

import java.util.ArrayList;

public final class CountryCodeAdapter extends BaseAdapter implements ListAdapter {
	private ArrayList<Country> countries;
	private Context context;

	public CountryCodeAdapter(ArrayList<Country> countries, Context context) {
		this.countries = countries;
		this.context = context;
	}

	public final int getCount() {
		return countries.size();
	}

	public final Object getItem(int index) {
		return countries.get(index);
	}

	public final long getItemId(int index) {
		return 0;
	}

	@SuppressLint("InflateParams")
	public final View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_country_code_list, null);
		}
		TextView txtName = (TextView) view.findViewById(R.id.txtCountryName);
		// The row text joins three fields with no space before the parenthesis. For example,
		// country "India", code "IN" and phone code "+91" show as "India(IN) +91".
		txtName.setText(countries.get(position).country + "("
				+ countries.get(position).countryCode + ") "
				+ countries.get(position).phoneCode);
		return view;
	}
}
