/*
 * Without a session it sends the user to login and finishes. Otherwise it reads the syllabus
 * categories from the local database once and pages over them with a state-saving adapter, whose
 * pages a factory builds for the current user. A side drawer holds a menu whose options depend on
 * whether the user is a tutor, and the toolbar's home button opens it. setCurrentFragment lets the
 * visible category fragment intercept back presses.
 */
package com.norreto.sswing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.braranex.www.chat.mvp.view.activity.MainChatActivity;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.norreto.sos.core.android.activity.SOSActivity;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.tapsteps.TapEvents;
import com.norreto.sos.core.android.tapsteps.TapStep;
import com.norreto.sos.core.model.Categoria;
import com.norreto.sswing.CommonSOSApp;
import com.norreto.sswing.Preferencias;
import com.norreto.sswing.adapter.MainMenuAdapter;
import com.norreto.sswing.factory.CategoriaFragmentFactory;
import com.norreto.sswing.fragment.CategoriaFragment;
import com.sos.escolar.R;

import java.util.List;

/**
 * The main screen: a page for each category of the content, and the menu.
 */
public class MainActivity extends SOSActivity {
    private static final String TAG = "MainActivity";

    private CategoriaFragment currentFragment;
    private DrawerLayout drawer;
    private TabLayout tabs;

    /**
     * @param clearTask true when the main screen takes the place of the screens before it.
     */
    public static void start(Activity activity, boolean clearTask) {
        Intent intent = new Intent(activity, MainActivity.class);
        // Clearing the task removes every earlier activity, so back from here exits the app.
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        activity.startActivity(intent);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a signed-out launch never builds the UI. The return
        // stops the rest of onCreate after finish.
        if (authCookie == null) {
            ((CommonSOSApp) getApplication()).startLogin(this, true);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Categories are read once here. The pager's count and titles come from this snapshot, so
        // later database changes appear only after the activity is recreated.
        DB db = DB.newInstance(this);
        final List<Categoria> categorias = db.categoria.getSilabus();
        db.close();
        final CategoriaFragmentFactory factory = new CategoriaFragmentFactory(authCookie.user);
        ViewPager pager = findViewById(R.id.main_pager);
        // FragmentStatePagerAdapter drops off-screen page fragments and keeps only their saved
        // state, so getItem may be called again for a position and must build a new fragment each
        // time.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return factory.newInstance(categorias.get(position));
            }

            @Override
            public int getCount() {
                return categorias.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return categorias.get(position).nombre_categoria;
            }
        });
        tabs = findViewById(R.id.main_tabs);
        tabs.setupWithViewPager(pager);

        drawer = findViewById(R.id.main_drawer);
        ListView menu = findViewById(R.id.main_menu);
        final MainMenuAdapter menuAdapter = new MainMenuAdapter(getLayoutInflater(), authCookie.user.isTutor()
                ? MainMenuAdapter.MENU_OPTION_LIST_TUTOR : MainMenuAdapter.MENU_OPTION_LIST_STUDENT);
        menu.setAdapter(menuAdapter);
        // Only the settings and tutor-chat options act here. Any other item just closes the
        // drawer.
        menu.setOnItemClickListener((parent, view, position, id) -> {
            drawer.closeDrawers();
            if (menuAdapter.getItem(position).id == R.id.nav_configuracion) {
                startActivity(new Intent(this, ConfiguracionActivity.class));
            } else if (menuAdapter.getItem(position).id == R.id.nav_chat_tutor) {
                MainChatActivity.showAdmin(this, authCookie.user.email, authCookie.user.firstname, authCookie.user.id);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer(findViewById(R.id.main_menu));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setCurrentFragment(CategoriaFragment fragment) {
        currentFragment = fragment;
    }

    @Override
    public void onBackPressed() {
        // The fragment's onBackPressed returns false when it handled back itself, which stops
        // here. True, or no fragment set, falls through to the default.
        if (currentFragment != null && !currentFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Back from a lesson, the first time: shows where the tutor's chat is.
     */
    public void showOnBackFromLessonTapTargetView() {
        TapStep step = ((CommonSOSApp) getApplication()).findTapStep(TapEvents.EVENTS.ON_BACK_FROM_LESSON, TapEvents.ACTIONSS.CHAT_BUTTON);
        Preferencias preferencias = new Preferencias(this);
        // Shown at most once, because the step's id is a boolean preference set before showing.
        // Even a dismissed tutorial isn't repeated, and no matching step means nothing is shown.
        if (step == null || preferencias.getBoolean(step.getId(), false)) {
            return;
        }
        preferencias.setBoolean(step.getId(), true);
        // Points at the tab strip's first child, or at the whole tab layout when it has no
        // children yet.
        View target = tabs.getChildCount() > 0 ? tabs.getChildAt(0) : tabs;
        TapTargetView.showFor(this, TapTarget.forView(target, step.title, step.description)
                .cancelable(step.cancelable)
                .transparentTarget(true)
                .outerCircleColor(R.color.wizard_circle)
                .dimColor(R.color.black));
    }
}
