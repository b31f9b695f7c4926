package com.taldavo.android.member.activity.menudrawer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.activity.settings.SettingsActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen with a menu drawer (practices, settings, log out) beside the layout it sets with
 * {@link #setContentView(int)}. The drawer opens from the start edge or the home button while it
 * is enabled. Back closes an open drawer, otherwise goes to {@link #onBackPressedWithMenuDrawer()}.
 */
public abstract class AbsMenuDrawerActivity extends BaseApplicationFragmentActivity {

    private static final String LOG_OUT_DIALOG_TAG = "logOutDialog";

    /** The drawer entries. */
    protected List<AbsSimpleTextMenuDrawerItem> mMenuList;
    /** The title to show again when the drawer closes. */
    protected CharSequence lastTitle;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ArrayAdapter<AbsSimpleTextMenuDrawerItem> menuAdapter;

    /**
     * Puts the layout in the drawer's content area.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.menu_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.menu_drawer_layout);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.menu_drawer_content), true);

        mMenuList = buildMenuList();
        menuAdapter = new ArrayAdapter<AbsSimpleTextMenuDrawerItem>(this, android.R.layout.simple_list_item_1,
                mMenuList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getMenuTextId());
                return view;
            }
        };
        ListView menuListView = (ListView) findViewById(R.id.menu_drawer_list);
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                mMenuList.get(position).onClick(AbsMenuDrawerActivity.this);
            }
        });

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.menu_drawer_open,
                R.string.menu_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                onMenuDrawerOpened();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                onMenuDrawerClosed();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        updateMenuDrawerItemViews();
    }

    private List<AbsSimpleTextMenuDrawerItem> buildMenuList() {
        List<AbsSimpleTextMenuDrawerItem> items = new ArrayList<AbsSimpleTextMenuDrawerItem>();
        items.add(new AbsSimpleTextMenuDrawerItem(R.string.menu_practices_display, ShowPracticeProvidersActivity.class) {
            @Override
            public void onClick(AbsMenuDrawerActivity activity) {
                if (!(activity instanceof ShowPracticeProvidersActivity)) {
                    activity.startActivity(ShowPracticeProvidersActivity.makeIntent(activity, null));
                }
            }
        });
        items.add(new AbsSimpleTextMenuDrawerItem(R.string.menu_settings_display, SettingsActivity.class) {
            @Override
            public void onClick(AbsMenuDrawerActivity activity) {
                activity.startActivity(new Intent(activity, SettingsActivity.class));
            }
        });
        items.add(new AbsSimpleTextMenuDrawerItem(R.string.menu_log_out_display, null) {
            @Override
            public void onClick(AbsMenuDrawerActivity activity) {
                activity.showLogOut();
            }
        });
        return items;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    /**
     * Lets the member open the drawer.
     */
    protected void enableMenuDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle.setDrawerIndicatorEnabled(true);
    }

    /**
     * Closes the drawer and keeps it closed.
     */
    protected void disableMenuDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(false);
    }

    /**
     * Redraws the entries after their texts changed.
     */
    protected void updateMenuDrawerItemViews() {
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * @return the entry standing for the given screen, or null
     */
    protected AbsSimpleTextMenuDrawerItem getMenuDrawerItemForActivityClass(Class<?> activityClass) {
        for (AbsSimpleTextMenuDrawerItem item : mMenuList) {
            if (activityClass.equals(item.getActivityClass())) {
                return item;
            }
        }
        return null;
    }

    /**
     * The drawer opened: the screen title is kept in {@link #lastTitle} and the app name shown.
     */
    protected void onMenuDrawerOpened() {
        lastTitle = getTitle();
        setTitle(R.string.app_name);
        updateMenuDrawerItemViews();
    }

    /**
     * The drawer closed: the screen title comes back.
     */
    protected void onMenuDrawerClosed() {
        setTitle(lastTitle);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            onBackPressedWithMenuDrawer();
        }
    }

    /**
     * Back with the drawer closed: the default back action when {@link #allowSuperOnBackPressed()}.
     */
    public void onBackPressedWithMenuDrawer() {
        if (allowSuperOnBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * @return whether back with the drawer closed runs the default back action
     */
    public boolean allowSuperOnBackPressed() {
        return true;
    }

    /**
     * Asks the member to confirm logging out; on yes the account is cleared and the app starts
     * over from the login.
     */
    protected void showLogOut() {
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(getString(R.string.log_out_confirm), R.string.menu_log_out_display,
                R.string.misc_cancel, true);
        CustomAlertDialogFragment.showDialog(this, LOG_OUT_DIALOG_TAG, params,
                new CustomAlertDialogFragment.CustomAlertDialogListener() {
                    @Override
                    public void onPositiveClick(int requestCode) {
                        MemberAppData.getInstance().clearAccount();
                        requestLogin(false);
                    }

                    @Override
                    public void onNegativeClick(int requestCode) {
                    }
                });
    }
}
