/*
 * Builds the book's closing page from a layout chosen by the screen orientation, with one store
 * button whose size and top margin are scaled by a factor given at creation. newInstance stores
 * that factor, and onCreateView reads it back before sizing the button. A tap on the button opens
 * a publisher search in the store app, or on the web store when no store app is present.
 */
package com.welbebex.android.qbook.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.kiwadigital.android.qbook.R;

public class EndPageFragment extends Fragment 
{
	private double scaleFactor;

	/**
	 * The scale factor goes in the arguments Bundle, so a fragment recreated by the system keeps
	 * it.
	 */
	public static EndPageFragment newInstance(double scaleFactor) {
		EndPageFragment fragment = new EndPageFragment();
		Bundle arguments = new Bundle();
		arguments.putDouble("scaleFactor", scaleFactor);
		fragment.setArguments(arguments);
        return fragment;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		View view;
		ImageButton btnPlayStore;
		// Expects the fragment to have been made through newInstance, because the plain
		// constructor leaves no arguments to read here.
		scaleFactor = getArguments().getDouble("scaleFactor");
		
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			view = inflater.inflate(R.layout.endpage_portrait_layout, container, false);
			btnPlayStore = (ImageButton) view.findViewById(R.id.btnPlayStore);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnPlayStore.getLayoutParams();		
			// The sizes are multiplied by the factor and truncated: a factor of 0.5 gives width
			// (int) 269.5 = 269 and height (int) 86.5 = 86.
			params.width = (int) (539 * scaleFactor);
			params.height = (int) (173 * scaleFactor);
			params.topMargin = (int) (650 * scaleFactor);
		} else {
			view = inflater.inflate(R.layout.endpage_landscape_layout, container, false);
			btnPlayStore = (ImageButton) view.findViewById(R.id.btnPlayStore);
			
			// The existing LayoutParams are edited in place before the view is laid out, so the
			// new sizes take effect at its first layout.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnPlayStore.getLayoutParams();
			params.width = (int) (439 * scaleFactor);
			params.height = (int) (145 * scaleFactor);
			params.topMargin = (int) (411 * scaleFactor);
		}
		
		btnPlayStore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

	            String vendorName = getActivity().getString(R.string.vendorNamePlayStore);
	            try {
	                // The market scheme needs an app that can handle it; without one startActivity
	                // throws, and the catch opens the same search as a web URL instead.
	                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + vendorName)));
	            } catch (ActivityNotFoundException anfe) {
	                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:" + vendorName)));
	            }
				
			}
		});
		
        return view;
    }
	
}
