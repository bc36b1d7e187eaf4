/*
 * Robolectric tests of the course list tab: each test logs a user in through TestSupport,
 * optionally fetches the content list with RemoteSync, then builds Screen1Tabs and inspects the
 * sections ListView, the course GridView inside each section row, and the empty-message views.
 * logIn sets the shared app field that fetchContentList and the @After logOut both use, so every
 * test calls logIn before anything else. The screen fills its views asynchronously, so assertions
 * first wait with TestSupport.waitFor until the adapter or message is present.
 */
package pl.garrevo.mlibro;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.garrevo.mlibro.activity.Screen1Tabs;
import pl.garrevo.mlibro.activity.Screen2MultiActivity;
import pl.garrevo.mlibro.activity.Screen2Table;
import pl.garrevo.mlibro.model.ChapterGroup;
import pl.garrevo.mlibro.model.Course;
import pl.garrevo.mlibro.sync.RemoteSync;
import pl.garrevo.mlibro.sync.ServerPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The course list, tab 0 of Screen1Tabs: sections with their courses, the empty messages, tap and long press. */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest {

    private Application app;

    @BeforeClass
    public static void startServer() {
        // Runs once before the class's tests, so the server the app talks to is ready before any
        // login.
        TestSupport.server();
    }

    private void logIn(String user) {
        app = RuntimeEnvironment.getApplication();
        // The password is derived from the user name, e.g. "student" gives "student-pass", so the
        // server's accounts must follow that pattern.
        TestSupport.logIn(app, user, user + "-pass");
    }

    @After
    public void logOut() {
        TestSupport.logOut(app);
    }

    /** Fetches the content list as the synchronization's first step does. */
    private void fetchContentList() {
        // fetchContents reports success as a boolean; asserting it here makes a failed fetch fail
        // at this point rather than later as a missing course on screen.
        assertTrue(new RemoteSync(app).fetchContents());
    }

    @Test
    public void coursesShowAfterFetchAndOpenTableOrInstaller() {
        logIn("student");
        fetchContentList();
        Screen1Tabs tabs = Robolectric.buildActivity(Screen1Tabs.class).setup().get();
        ListView sections = tabs.findViewById(android.R.id.list);
        // The adapter is set asynchronously after setup, so nothing below can be checked until it
        // exists.
        TestSupport.waitFor(() -> sections.getAdapter() != null);
        String shown = TestSupport.describe(tabs);
        // describe flattens the view tree into text; the fragment checks that the first section's
        // heading is followed by its course texts in that order.
        assertTrue(shown, shown.contains("Science\ntext: Physics 7\ntext: Garrevo Press\ntext: Mathematics 7"));
        // Exactly two sections: the first shown above and a second whose first chapter is "Class
        // notes 7B".
        assertEquals(2, sections.getAdapter().getCount());
        ChapterGroup second = (ChapterGroup) sections.getAdapter().getItem(1);
        assertEquals("Class notes 7B", second.getChapters().get(0).getTitle());

        // Row 0 is the first section; its own GridView holds that section's courses.
        GridView courses = sections.getChildAt(0).findViewById(R.id.gridView);
        // A tap on course position 0 must start Screen2Table carrying the tapped Course as a
        // serializable extra, here course 101.
        courses.performItemClick(courses.getChildAt(0), 0, 0);
        Intent table = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Screen2Table.class.getName(), table.getComponent().getClassName());
        assertEquals("101", ((Course) table.getSerializableExtra(Course.EXTRA_COURSE)).getId());

        // The long-click listener is invoked directly on position 1; a long press opens the
        // installer, not the table.
        courses.getOnItemLongClickListener().onItemLongClick(courses, courses.getChildAt(1), 1, 1);
        Intent installer = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Screen2MultiActivity.class.getName(), installer.getComponent().getClassName());
    }

    /** Without courses the web message links the server's structure page; with no list fetched yet, a plain message shows. */
    @Test
    public void emptyMessages() {
        // "newcomer" has no courses, and no content list has been fetched yet in this first half.
        logIn("newcomer");
        Screen1Tabs tabs = Robolectric.buildActivity(Screen1Tabs.class).setup().get();
        // Before any fetch the plain TextView message shows, and the loading progress must be
        // hidden.
        TextView notFetched = tabs.findViewById(R.id.textViewEmptyMessage);
        TestSupport.waitFor(() -> notFetched.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tabs.findViewById(R.id.courseProgress).getVisibility());

        ServerPrefs.fetchAllServers(app); // the server list, as the wizard fetches it
        fetchContentList();
        // A new activity is built so the screen is set up again with the fetched, empty list.
        Screen1Tabs fetched = Robolectric.buildActivity(Screen1Tabs.class).setup().get();
        WebView message = fetched.findViewById(R.id.webViewEmptyMessage);
        // The WebView content is loaded asynchronously with loadDataWithBaseURL; wait until
        // Robolectric has recorded that call.
        TestSupport.waitFor(() -> shadowOf(message).getLastLoadDataWithBaseURL() != null);
        // The expected link is the current server URL with "/structure" appended.
        String link = AppConfig.getServerUrl() + "/structure";
        assertTrue(shadowOf(message).getLastLoadDataWithBaseURL().data.contains("<a href='" + link + "'>"));
        // The WebView is the list's empty view, so it shows in place of the section list when
        // there are no sections.
        assertEquals(message, ((ListView) fetched.findViewById(android.R.id.list)).getEmptyView());
    }
}
