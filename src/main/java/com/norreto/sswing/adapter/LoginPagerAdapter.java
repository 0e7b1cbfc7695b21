/*
 * Pages the login flow, which has two modes. In login mode there are two pages: the email fragment
 * and the password fragment, each created on first request and then reused. In registration mode
 * the email page stays at position 0 and the caller's registration fragments fill the positions
 * after it. setModoRegistro switches mode and refreshes the pager. POSITION_NONE makes the pager
 * drop its old pages, and getItemId gives the two modes different ids, so the pager looks up
 * different fragments in each.
 */
package com.norreto.sswing.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.norreto.sswing.fragment.LoginEmailFragment;
import com.norreto.sswing.fragment.LoginPasswordFragment;

import java.util.List;

public class LoginPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = "LoginPagerAdapter";
    private List<Fragment> registroFragments;

    private boolean registro;
    private LoginEmailFragment loginEmailFragment;
    private LoginPasswordFragment loginPasswordFragment;


    public LoginPagerAdapter(FragmentManager fm, List<Fragment> registroFragments) {
        super(fm);
        // The adapter starts in login mode.
        registro=false;
        this.registroFragments=registroFragments;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        if (position == 0){
            if(loginEmailFragment==null)
                loginEmailFragment=new LoginEmailFragment();
            fragment = loginEmailFragment;
        }
        else if (position == 1 && !registro) {
            if (loginPasswordFragment == null)
                loginPasswordFragment = new LoginPasswordFragment();
            fragment=loginPasswordFragment;
        }
        else {
            // Reached for positions from 1 onward in registration mode, where position p shows
            // list entry p-1; with three registration fragments, positions 1 to 3 use entries 0 to
            // 2.
            fragment=registroFragments.get(position - 1);
        }
        Log.d(TAG,"SectionsPagerAdapter.getItem position: "+position+", registro: "+registro+", fragment: "+fragment.toString());
        return fragment;
    }

    @Override
    public long getItemId(int position) {

        // Position 0 keeps id 0 in both modes. In registration mode the later ids are shifted up
        // by one, so position 1 gets id 2 and never reuses id 1, which belongs to the password
        // page. FragmentPagerAdapter finds existing fragments by this id.
        long id;
        if(position==0)
            id=0;
        else
           id=registro?position+1:position;

        Log.d(TAG,"SectionsPagerAdapter.getItemId position: "+position+", registro: "+registro+", id: "+id);


        return id;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every refresh discards all current pages, so a mode change rebuilds the pager from
        // getItem.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return registro ? registroFragments.size() + 1 : 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "Pagina "+position;
    }

    public void setModoRegistro(boolean registro) {
        // Calls that pass the current mode are ignored, which avoids a needless refresh.
        if(registro!=this.registro){
            this.registro=registro;
            this.notifyDataSetChanged();
        }
    }
}
