package com.cynerel.cadreo.ui.alert;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.ui.adapter.AlertsAdapter;

/**
 * The user's alerts, or the device's when nobody is logged in. A row opens the alert's results;
 * its button opens the alert for editing.
 */
public class AlertsFragment extends ACustomFragment {
	AlertsAdapter adapter = null;
	ListView list = null;

	/** Reads the stored alerts again whenever this screen is back on top, since an edit may have changed them. */
	private final FragmentManager.OnBackStackChangedListener reloadWhenOnTop = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			if (getFragmentManager().findFragmentById(R.id.content_frame) == AlertsFragment.this) {
				adapter = new AlertsAdapter(getActivity());
				list.setAdapter(adapter);
			}
		}
	};

	public AlertsFragment() {
		googleAnalyticsTracking = "/alerts";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentTitle = getResources().getString(R.string.alerts_title);
		fragmentTitleColorIsGreen = true;

		View view = inflater.inflate(R.layout.alerts_fragment, container, false);
		list = (ListView) view.findViewById(R.id.list);
		adapter = new AlertsAdapter(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AlertDetailFragment fragment = new AlertDetailFragment();
				Bundle bundle = new Bundle();
				bundle.putParcelable("alert", adapter.getItem(position));
				fragment.setArguments(bundle);
				getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment)
						.addToBackStack(null).commit();
			}
		});
		getFragmentManager().addOnBackStackChangedListener(reloadWhenOnTop);
		return view;
	}

	@Override
	public void onDestroyView() {
		getFragmentManager().removeOnBackStackChangedListener(reloadWhenOnTop);
		super.onDestroyView();
	}
}
