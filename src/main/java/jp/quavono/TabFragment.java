/*
 * Shows one page of the tab menu pager and passes button taps on to the adapter that holds the tab
 * state. The view is inflated from the fragment_tab layout when the fragment is created and again
 * on resume. Each time, the selected index is read back from the adapter of the activity's
 * viewPagerTab. A tap counts only when a Button with the clicked view's id is found inside
 * viewPagerTab, and that id becomes the new selected index.
 */
package jp.quavono;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.DecimalFormat;

import jp.quavono.util.CustomViewPager;

public class TabFragment extends Fragment implements View.OnClickListener {
	
	private View view = null;
	private LinearLayout tabPosition;
	private CustomViewPager viewPagerMain;
	private CustomViewPager viewPagerTab;
	private Context mContext;
	private int positionCount = 0;
	private int currentPosition = 0;
	private int tabHeight = 0;
	private int selectedTabIndex = 0;
	private DecimalFormat df = new DecimalFormat("00");
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
        mContext = inflater.getContext();
		// Arguments are optional; without them tabHeight and currentPosition stay 0.
		if(getArguments()!= null){
			tabHeight = getArguments().getInt("tabHeight");
	        currentPosition = getArguments().getInt("position");
		}
		
        createView();
        
        return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
        createView();
	}

	@Override
	public void onDetach() {
		Log.d(TabFragment.class.getSimpleName(), "onDetach--------------");
		super.onDetach();
	}

	private void createView(){
		Log.d(TabFragment.class.getSimpleName(), "createView " + Runtime.getRuntime().freeMemory());
		
		// onCreateView returns whatever view this line stores in the field.
		view = getActivity().getLayoutInflater().inflate(R.layout.fragment_tab, null);
		
		// 選択中のメニューインデックスをセットする
		viewPagerTab = (CustomViewPager)getActivity().findViewById(R.id.viewPagerTab);
		// Expects the adapter of viewPagerTab to be a TabFragmentAdapter, since the cast fails
		// otherwise.
		selectedTabIndex = ((TabFragmentAdapter)viewPagerTab.getAdapter()).getSelectedTabIndex();
		
	}
	
	@Override
	public void onClick(View v) {
		Button button = null;
		// A matching view that is not a Button throws on the cast, and the tap is ignored, just
		// like a missing view at the null check.
		try {
			// 押されたボタンがタブ内のものか確認する
			button = (Button)viewPagerTab.findViewById(v.getId());
		} catch (Exception e) {
			return;
		}
		if(button == null)return;
		
		// The button's view id is used directly as the row index into the adapter's tab menu.
		selectedTabIndex = v.getId();
		((TabFragmentAdapter)viewPagerTab.getAdapter()).setSelectedTabIndex(selectedTabIndex);
		// The adapter's getItemPosition returns POSITION_NONE, so this call rebuilds every tab
		// page.
		viewPagerTab.getAdapter().notifyDataSetChanged();
		
	}
}
