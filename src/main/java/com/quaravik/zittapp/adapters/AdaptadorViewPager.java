/*
 * Feeds a ViewPager from two parallel lists filled by addFrag, where index i holds both a fragment
 * and its tab title. getItem, getCount and getPageTitle read those lists by position. Pages must
 * therefore be added before the adapter is given to a ViewPager.
 */
package com.quaravik.zittapp.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pestañas de fragments; cada fragment recibe sus datos en los argumentos, bajo "datos".
 */
public class AdaptadorViewPager extends FragmentPagerAdapter {

    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    private final ArrayList<String> mTitulos = new ArrayList<>();

    public AdaptadorViewPager(FragmentManager manager) {
        super(manager);
    }

    public void addFrag(Fragment fragment, String titulo, Bundle datos) {
        // Any arguments the fragment already had are replaced by this new bundle.
        Bundle args = new Bundle();
        args.putBundle("datos", datos);
        fragment.setArguments(args);
        mFragments.add(fragment);
        mTitulos.add(titulo);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitulos.get(position);
    }
}
