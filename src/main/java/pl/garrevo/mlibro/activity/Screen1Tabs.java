/*
 * Main screen with two tabs, courses and assignments, in a ViewPager. On create it passes any
 * cross-lesson course and resource ids from the intent to LessonLauncher.openCourse, then builds
 * the pager on the tab named by an intent extra. A local receiver, registered in onResume and
 * removed in onPause, reloads the matching fragment's list when a synchronization-finished
 * broadcast arrives while the screen is in front.
 */
package pl.garrevo.mlibro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import norretix.exception.NorretixException;
import app.util.AndroidUtils;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.launcher.LessonLauncher;

public class Screen1Tabs extends AppCompatActivity {

    private BroadcastReceiver synchroReceiver;
    private IntentFilter receiverFilter;
    private NavigationDrawer navigationDrawer;
    private TabsAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppConfig.initApp(this);
        super.onCreate(savedInstanceState);

        try {
            // Runs before the layout is set; extras missing from the intent are passed on as null.
            handleCrossLessonLink();
            setContentView(R.layout.common_view_pager_no_title_bar);
            navigationDrawer = new NavigationDrawer(this,1);
            setupPager();
            synchroReceiver = createSynchroReceiver();
            receiverFilter = createReceiverFilter();
        }
        catch (Exception e) {
            new NorretixException(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reruns initApp so setupLanguage puts the app locale back over the new system
        // configuration.
        AppConfig.initApp(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AndroidUtils.registerLocalReceiver(this, this.synchroReceiver, this.receiverFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        AndroidUtils.unregisterLocalReceiver(this, this.synchroReceiver);
    }

    @Override
    public void onBackPressed() {
        if (navigationDrawer.isDrawerOpen()) {
            navigationDrawer.closeDrawer();
        }
        else {
            moveTaskToBack(true);
        }
    }

    public void selectTab(int tab) {
        ViewPager pager = findViewById(R.id.pager);
        // Changing the tab fires onPageSelected, which updates the title and the drawer selection.
        pager.setCurrentItem(tab);
    }

    private void handleCrossLessonLink() {
        String courseId = getIntent().getStringExtra("cross-lesson-course-id");
        String lessonId = getIntent().getStringExtra("cross-lesson-resource-id");
        LessonLauncher.openCourse(this, courseId, lessonId);
    }

    private BroadcastReceiver createSynchroReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                try {
                    // The casts rely on position 0 holding CoursesFragment and position 1 holding
                    // AssignmentsFragment; any exception is caught below.
                    if (action.equals("mlibro.action.synchro.list.course.finished")) {
                        CoursesFragment courses = (CoursesFragment) pagerAdapter.getItem(0);
                        courses.loadCourses();
                    }
                    else if (action.equals("mlibro.action.synchro.list.assignments.finished")) {
                        AssignmentsFragment assignments = (AssignmentsFragment) pagerAdapter.getItem(1);
                        assignments.loadAssignments();
                    }
                }
                catch (Exception e) {
                    new NorretixException(e);
                }
            }
        };
    }

    private IntentFilter createReceiverFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("mlibro.action.synchro.list.course.finished");
        filter.addAction("mlibro.action.synchro.list.assignments.finished");
        return filter;
    }

    private void setupPager() {
        pagerAdapter = new TabsAdapter();
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(pagerAdapter);
        // With two pages the limit is 1, so both tabs stay created and can be reloaded by the
        // receiver.
        pager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        // The extra name is the package name plus ".screen1.pager"; a missing extra selects tab 0,
        // courses.
        String intentTabName = AppConfig.getPackageName() + ".screen1.pager";
        int intentTab = getIntent().getIntExtra(intentTabName, 0);
        // Called directly so the title and drawer match the starting tab, including tab 0, where
        // setting the current item changes no page.
        pagerAdapter.updateTitle(intentTab);
        pager.setCurrentItem(intentTab);
    }

    /**
     * Serves both fragments and listens for page changes; each fragment is created once per
     * adapter.
     */
    private class TabsAdapter extends FragmentPagerAdapter
            implements ViewPager.OnPageChangeListener  {

        private int pageCount = 2;
        private CoursesFragment courseFragment = new CoursesFragment();
        private AssignmentsFragment assignmentFragment = new AssignmentsFragment();

        public TabsAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return courseFragment;
                case 1:
                    return assignmentFragment;
            }

            // Any position other than 0 or 1 falls back to the courses fragment.
            return courseFragment;
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            updateTitle(position);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }

        private void updateTitle(int position) {
            // The drawer item index is the tab position; positions beyond 1 show the app name as
            // title.
            navigationDrawer.setSelectedItem(position);
            if (position == 0) {
                NavigationHelper.setTitleRes(Screen1Tabs.this, R.string.my_content);
            }
            else if (position == 1) {
                NavigationHelper.setTitleRes(Screen1Tabs.this, R.string.my_assignments);
            }
            else {
                NavigationHelper.setTitleRes(Screen1Tabs.this, R.string.app_name);
            }
        }
    }
}
