/*
 * Supplies FlyerInformationFragment pages to a ViewPager and makes a list of items behave like an
 * endless carousel. With two or more items, the adapter reports MAX_PAGE_NUM pages and wraps every
 * position around the array, counting from the middle page. The pager can therefore start near
 * MAX_PAGE_NUM / 2 and be swiped either way for a long time. With a single item there is exactly
 * one page.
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

public class FlyerInformationFragmentAdapter extends FragmentPagerAdapter {
    // 定数
    public static final int MAX_PAGE_NUM = 100000;

    // フラグメントに渡される変数
    private D_information[] d_information;
    private boolean wideInformation;

    public FlyerInformationFragmentAdapter(FragmentManager fm, D_information[] d_information, boolean wideInformation) {
        super(fm);
        this.d_information = d_information;
        this.wideInformation = wideInformation;
    }

    @Override
    public Fragment getItem(int position) {
        FlyerInformationFragment fragment = new FlyerInformationFragment();
        Bundle bundle = new Bundle();
        if (d_information != null && d_information.length >= 1) {
            if (d_information.length == 1) {
                bundle.putSerializable("d_information", d_information[0]);
            }
            else {
                // Position MAX_PAGE_NUM / 2 maps to item 0. With 3 items, 50001 gives 1 and 49999
                // gives -1; Java's % keeps the dividend's sign, so the next step turns -1 into 2.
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
        // This is reached only for a null or empty array, where getCount is 0, so the pager has no
        // page to request.
        return null;
    }

    @Override
    public int getCount() {
        // With one item there is only one page and no looping; with none there is no page.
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
        // POSITION_NONE makes the ViewPager treat every page as changed on notifyDataSetChanged,
        // so it rebuilds its pages instead of keeping the old ones.
        return POSITION_NONE;
    }
}
