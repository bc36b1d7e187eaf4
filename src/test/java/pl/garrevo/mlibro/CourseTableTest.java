/*
 * Robolectric tests of course 101's table. The tall screen qualifier lets all four chapter rows be
 * laid out as children, which the helpers search. Before each test the student logs in and the
 * course list and tables are fetched; after it the student logs out. The helpers find a chapter
 * row by its title, click an item in its grid and return the intent recorded in place of starting
 * an activity.
 */
package pl.garrevo.mlibro;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.garrevo.mlibro.activity.Screen2Table;
import pl.garrevo.mlibro.activity.Screen4File;
import pl.garrevo.mlibro.activity.Screen4Lesson;
import pl.garrevo.mlibro.data.FileDataLoader;
import pl.garrevo.mlibro.endpoint.CourseEbooksSource;
import pl.garrevo.mlibro.endpoint.CourseLessonsSource;
import pl.garrevo.mlibro.model.Course;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.model.Resource;
import pl.garrevo.mlibro.sync.SynchroManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The course table: chapters with their lessons, ebooks, files and links, their scores and taps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CourseTableTest {

    private Application app;

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void logIn() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.logIn(app, "student", "student-pass");
        TestSupport.fetchCourseListAndTables(app);
    }

    @After
    public void logOut() {
        TestSupport.logOut(app);
    }

    private Screen2Table openTable() {
        Course course = SynchroManager.findCourseById(app, "101");
        Intent intent = new Intent(app, Screen2Table.class).putExtra(Course.EXTRA_COURSE, course);
        Screen2Table table = Robolectric.buildActivity(Screen2Table.class, intent).setup().get();
        ListView rows = table.findViewById(android.R.id.list);
        // The helpers only search laid-out children, so the test waits until all four rows exist.
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getChildCount() == 4);
        return table;
    }

    /** The grid of the chapter row with this title. */
    private GridView chapter(Screen2Table table, String title) {
        ListView rows = table.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.rowTreeElementName);
            if (title.contentEquals(name.getText())) {
                return rows.getChildAt(i).findViewById(R.id.gridView);
            }
        }
        throw new AssertionError("no chapter " + title);
    }

    private Intent tap(Screen2Table table, String chapter, int item) {
        GridView grid = chapter(table, chapter);
        // The laid-out child at that position is passed as the clicked view, and the grid's item
        // listener records the intent.
        grid.performItemClick(grid.getChildAt(item), item, item);
        return shadowOf(table).getNextStartedActivity();
    }

    @Test
    public void tableShowsChaptersWithScoresAndOpensEachItem() throws Exception {
        // a score reached after the table was fetched comes with the course's score lists
        TestSupport.postToServer("/api/lessons/score/save/5002", "<lesson id=\"5002\" score=\"0.37\" errors-count=\"1\" checks-count=\"2\""
                + " mistake-count=\"0\" modified-date=\"\" version=\"1\" time=\"30\"></lesson>");
        assertEquals(200, new FileDataLoader(app, new CourseLessonsSource("101")).getStatusCode());
        assertEquals(200, new FileDataLoader(app, new CourseEbooksSource("101")).getStatusCode());

        Screen2Table table = openTable();
        String shown = TestSupport.describe(table);
        // The description is printed so a failed contains check can be read against the output.
        System.out.println(shown);
        assertTrue(shown, shown.contains("text: Physics 7\ntext: Motion, speed and energy for grade 7"));
        assertTrue(shown, shown.contains("text: Kinetic energy\ntext: Score: 37%"));

        Intent lesson = tap(table, "Energy", 0);
        assertEquals(Screen4Lesson.class.getName(), lesson.getComponent().getClassName());
        assertEquals("5002", ((Lesson) lesson.getSerializableExtra("mlibro.key.lesson.item")).getId());
        // An ebook opens with the same lesson extra, here id 5003.
        Intent ebook = tap(table, "Motion", 0);
        assertEquals("5003", ((Lesson) ebook.getSerializableExtra("mlibro.key.lesson.item")).getId());
        Intent file = tap(table, "Speed", 1);
        assertEquals(Screen4File.class.getName(), file.getComponent().getClassName());
        assertEquals("speed-worksheet.txt", ((Resource) file.getSerializableExtra("mlibro.key.file.item")).getFileName());
        // The link item opens an ACTION_VIEW intent with its address and no app screen.
        Intent link = tap(table, "Energy", 1);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.org/physics/energy", link.getDataString());
    }

    /** Only an installed lesson has a play button; it opens the lesson to play it at once. */
    @Test
    public void playButtonOfInstalledLesson() {
        // Only lesson 5001 is installed, so the Energy chapter's first lesson shows no play
        // button.
        TestSupport.installLesson(app, "5001");

        Screen2Table table = openTable();
        GridView speed = chapter(table, "Speed");
        assertEquals(View.GONE, chapter(table, "Energy").getChildAt(0).findViewById(R.id.rowPlayButton).getVisibility());
        speed.getChildAt(0).findViewById(R.id.rowPlayButton).performClick();
        Intent play = shadowOf(table).getNextStartedActivity();
        assertEquals(Screen4Lesson.class.getName(), play.getComponent().getClassName());
        // The lesson sent to the lesson screen has isFree set.
        assertTrue(((Lesson) play.getSerializableExtra("mlibro.key.lesson.item")).isFree());
    }
}
