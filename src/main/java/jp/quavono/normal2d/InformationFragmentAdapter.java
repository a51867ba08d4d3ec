/*
 * Feeds InformationFragment pages to a ViewPager as a looping carousel. When there is more than
 * one item, getCount reports MAX_PAGE_NUM pages and getItem folds each position back into the
 * array relative to the middle page, so swiping in either direction cycles through the items. A
 * single item gives one fixed page, and a null or empty array gives none. Each page's Bundle
 * carries the selected item and the wideInformation flag.
 */
package jp.quavono.normal2d;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import jp.quavono.db.D_information;

public class InformationFragmentAdapter extends FragmentPagerAdapter {
    // 定数
    public static final int MAX_PAGE_NUM = 100000;

    // フラグメントに渡される変数
    private D_information[] d_information;
    private boolean wideInformation;

    public InformationFragmentAdapter(FragmentManager fm, D_information[] d_information, boolean wideInformation) {
        super(fm);
        this.d_information = d_information;
        this.wideInformation = wideInformation;
    }

    @Override
    public Fragment getItem(int position) {
        InformationFragment fragment = new InformationFragment();
        Bundle bundle = new Bundle();
        if (d_information != null && d_information.length >= 1) {
            if (d_information.length == 1) {
                bundle.putSerializable("d_information", d_information[0]);
            }
            else {
                // The middle page, MAX_PAGE_NUM / 2, is item 0. With 4 items, position 50005 gives
                // 1 and 49998 gives -2, which the correction below turns into 2, because Java's %
                // can return a negative result.
                position = (position - (MAX_PAGE_NUM / 2)) % d_information.length;
                if (position < 0) {
                    position = position + d_information.length;
                }
                bundle.putSerializable("d_information", d_information[position]);
            }
            bundle.putBoolean("wideInformation", wideInformation);
            fragment.setArguments(bundle);
            return fragment;
        }
        // A null fragment is only produced when there are no items, and then getCount is 0.
        return null;
    }

    @Override
    public int getCount() {
        // A single item gets one page with no looping, and no item gets no page.
        if (d_information != null && d_information.length > 1) {
            return MAX_PAGE_NUM;
        }
        else {
            return d_information != null ? d_information.length : 0;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (container instanceof ViewPager && object instanceof View) {
            ((ViewPager) container).removeView((View) object);
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every object forces the pager to recreate all pages when the
        // data set changes.
        return POSITION_NONE;
    }
}
