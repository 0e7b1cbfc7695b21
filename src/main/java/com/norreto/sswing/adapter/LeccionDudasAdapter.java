/*
 * Serves two or three caller-built fragments to a pager. Position 0 is the LeccionFragment and 1
 * is the dudas fragment. Position 2 is the AttachmentsFragment, present only when one was passed
 * in. getPageTitle follows the same positions.
 */
package com.norreto.sswing.adapter;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.norreto.sos.core.android.fragment.LeccionFragment;
import com.norreto.sswing.fragment.AttachmentsFragment;

public class LeccionDudasAdapter extends FragmentPagerAdapter {

    public final LeccionFragment leccionFragment;
    public final Fragment dudasFragment;
    public final AttachmentsFragment attachmentsFragment;

    public LeccionDudasAdapter(FragmentManager fm, LeccionFragment leccionFragment, Fragment dudasFragment, @Nullable AttachmentsFragment attachmentsFragment) {
        super(fm);
        this.leccionFragment = leccionFragment;
        this.dudasFragment = dudasFragment;
        this.attachmentsFragment=attachmentsFragment;
    }

    @Override
    public int getCount() {
        // Passing null for attachmentsFragment limits the pager to two pages, so position 2 is
        // never requested in that case.
        return attachmentsFragment==null?2:3;
    }

    @Override
    public Fragment getItem(int position) {
        // Fragments are returned exactly as given and never created here, so each position always
        // gets the same instance.
        if (position == 0)
            return leccionFragment;
        else if (position == 1)
            return dudasFragment;
        else if(position==2)
            return attachmentsFragment;
        else
            return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "Conceptos Base";
            case 1:
                return "Tutorias";
            case 2:
                return "Adjuntos";
            // Positions above 2 get an empty title, matching the null that getItem returns for
            // them.
            default:
                return "";
        }
    }

}
