package pl.garrevo.mlibro;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.auth0.android.jwt.JWT;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util.NotificationHelper;
import norretix.download.ArchiveDownloader;
import pl.garrevo.mlibro.api.ChapterGroupSet;
import pl.garrevo.mlibro.api.LessonTable;
import pl.garrevo.mlibro.data.DataSync;
import pl.garrevo.mlibro.model.Assignment;
import pl.garrevo.mlibro.model.Chapter;
import pl.garrevo.mlibro.model.ChapterGroup;
import pl.garrevo.mlibro.model.Course;
import pl.garrevo.mlibro.model.Ebook;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.request.ContentRequest;
import pl.garrevo.mlibro.sync.LoginHelper;
import pl.garrevo.mlibro.sync.RemoteSync;
import pl.garrevo.mlibro.sync.SpaceCheckingInstaller;
import pl.garrevo.mlibro.sync.SynchroManager;
import pl.garrevo.mlibro.sync.UserPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's own requests, parsers and sync classes against the content server stand-in: log in,
 * sections, a course table, the assignment list, a lesson archive. The score round trip is
 * SyncTest.itemRoundTripUploadsAndReadsBack.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    private Application app;

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void logIn() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.logIn(app, "student", "student-pass");
    }

    @After
    public void logOut() {
        TestSupport.logOut(app);
    }

    /** A login keeps the user and a JWT naming them; a wrong password gets the server's refusal. */
    @Test
    public void logInAndWrongPassword() {
        assertEquals("student", UserPreferences.getLogin(app));
        assertEquals("student", new JWT(UserPreferences.getToken(app)).getClaim("username").asString());
        assertEquals(400, LoginHelper.checkCredentials(app, "student", "wrong"));
        assertEquals(200, LoginHelper.checkCredentials(app, "teacher", "teacher-pass"));
    }

    /** The sections come down and parse into groups of courses; a bad token gets 401 and nothing is cached. */
    @Test
    public void sectionsFetchAndParse() {
        assertTrue(new RemoteSync(app).fetchContents());
        ChapterGroupSet sections = SynchroManager.parseContents(app);
        List<String> titles = new ArrayList<>();
        for (ChapterGroup group : sections.getGroups()) {
            titles.add(group.getTitle());
        }
        assertEquals(List.of("Science", "api.courses.unassigned_courses"), titles);
        List<String> courses = new ArrayList<>();
        for (Course course : sections.flattenChapters()) {
            courses.add(course.getId() + " " + course.getTitle());
        }
        assertEquals(List.of("101 Physics 7", "102 Mathematics 7", "201 Class notes 7B"), courses);

        new File(AppConfig.getUserFolder(), "content.json").delete();
        assertEquals(401, new DataSync(app, new ContentRequest("not-a-token")).fetch());
        assertEquals(null, SynchroManager.parseContents(app));
    }

    /** A course table parses into its chapters, lessons (with their archive addresses) and ebooks. */
    @Test
    public void courseTableFetchAndParse() {
        ArrayList<Course> courses = new ArrayList<>();
        courses.add(new Course("101", "Physics 7", null, null));
        assertTrue(new RemoteSync(app).fetchTables(courses));
        LessonTable table = SynchroManager.parseTable(app, "101");

        List<String> chapters = new ArrayList<>();
        for (Chapter chapter : table.getChapters()) {
            chapters.add(chapter.getTitle());
        }
        assertTrue(chapters.toString(), chapters.containsAll(List.of("Motion", "Energy")));
        List<String> lessons = new ArrayList<>();
        for (Lesson lesson : table.buildLessonList()) {
            lessons.add(lesson.getId());
        }
        assertEquals(List.of("5001", "5002"), lessons);
        assertEquals(TestSupport.server() + "/api/file/serve/9001", table.findLesson("5001").getDownloadUrl());
        ArrayList<Ebook> ebooks = table.ebookLessons();
        assertEquals(1, ebooks.size());
        assertEquals(5, table.getResources().size());
    }

    /** The received assignments come down and parse, each with its lesson; an untitled one takes the lesson's title. */
    @Test
    public void assignmentListFetchAndParse() {
        assertTrue(new RemoteSync(app).fetchAssignments());
        List<String> assignments = new ArrayList<>();
        for (Assignment assignment : SynchroManager.getAssignments(app)) {
            assignments.add(assignment.getId() + " " + assignment.getTitle() + " " + assignment.getLesson().getId());
        }
        assertEquals(List.of("301 Speed homework 5001", "302 Kinetic energy 5002"), assignments);
    }

    /** A lesson archive is downloaded and unpacked as the single-lesson installer does it, player files left out. */
    @Test
    public void lessonArchiveDownloadsAndUnpacks() {
        ArrayList<Course> courses = new ArrayList<>();
        courses.add(new Course("101", "Physics 7", null, null));
        assertTrue(new RemoteSync(app).fetchTables(courses));
        Lesson lesson = SynchroManager.parseTable(app, "101").findLesson("5001");

        new SpaceCheckingInstaller(app, new Handler(Looper.getMainLooper()), lesson, new NotificationHelper(app),
                ArchiveDownloader.PROGRESS_DOWNLOADER).install();

        assertTrue(lesson.hasStartFile());
        assertTrue(new File(lesson.getFolder(), "pages/main.xml").isFile());
        assertFalse(new File(lesson.getFolder(), "javascript").exists());
    }
}
