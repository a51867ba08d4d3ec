/*
 * Feeds the frame pager one FrameSelectFragment per D_camera entry. Each entry is passed to its
 * page as a serializable "d_camera" argument. The page count is the array length. Returning
 * POSITION_NONE makes the pager rebuild its pages whenever the adapter reports a data change.
 */
package jp.quavono.camera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import jp.quavono.db.D_camera;

public class FrameSelectFragmentAdapter extends FragmentPagerAdapter {

	/**
	 * Holds the same array reference that CameraFrameFragment passes in.
	 */
	private D_camera[] d_camera;

	public FrameSelectFragmentAdapter(FragmentManager fragmentManager,
			D_camera[] d_camera) {
		super(fragmentManager);
		this.d_camera = d_camera;
	}

	@Override
	public Fragment getItem(int position) {
		FrameSelectFragment fragment = new FrameSelectFragment();
		Bundle args = new Bundle();
		// 画像のオブジェクトを渡す。
		args.putSerializable("d_camera", d_camera[position]);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return d_camera.length;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if(container instanceof ViewPager && object instanceof View) {
			((ViewPager)container).removeView((View)object);
		}
		// FragmentPagerAdapter's own destroyItem detaches the page fragment.
		super.destroyItem(container, position, object);
	}

	@Override
	public int getItemPosition(Object object) {
		// Treats every page as changed, so notifyDataSetChanged recreates pages instead of reusing
		// them.
		return POSITION_NONE;
	}

}
