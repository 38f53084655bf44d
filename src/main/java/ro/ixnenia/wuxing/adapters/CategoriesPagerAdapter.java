/*
 * Turns a list of CarouselDataItem entries into swipeable pages, one CategoryItemFragment per
 * entry. Each fragment receives the entry's id, text, image path and its associated category's
 * minimum price as arguments, and the page count follows the list size.
 */
package ro.ixnenia.wuxing.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import ro.ixnenia.wuxing.models.CarouselDataItem;
import ro.ixnenia.wuxing.ui.CategoryItemFragment;

public class CategoriesPagerAdapter extends FragmentPagerAdapter {

    private List<CarouselDataItem> dataList;
    
    public CategoriesPagerAdapter(FragmentManager fm, List<CarouselDataItem> dataList) {
        super(fm);
        this.dataList = dataList;
    }

    @Override
    public Fragment getItem(int position) {
        // Values go in as fragment arguments rather than constructor parameters, so the fragment
        // can read them back after it is recreated.
        Fragment newFragment = new CategoryItemFragment();
        Bundle args = new Bundle();
        args.putInt(CategoryItemFragment.ARG_CATEGORY_ID, dataList.get(position).getID());
        args.putString(CategoryItemFragment.ARG_CATEGORY_NAME, dataList.get(position).getDocText());
        args.putString(CategoryItemFragment.ARG_IMAGE_PATH, dataList.get(position).getImgPath());

        args.putDouble(CategoryItemFragment.ARG_MIN_PRICE, dataList.get(position).getAssocCategory().min_price);
        newFragment.setArguments(args);

        return newFragment;

    }

    @Override
    public int getCount() {
        return   dataList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Null means the pages have no titles.
        return null;
    }


}
