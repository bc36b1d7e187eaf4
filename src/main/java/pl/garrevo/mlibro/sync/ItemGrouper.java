/*
 * Turns a lesson table into a flat list of display items: an optional chapter header, then one
 * group per sub-chapter, then a trailing untitled group. Resources are first bucketed by their
 * parent-chapter key. buildItems then looks up each bucket by sub-chapter key, and the bucket
 * under the string "null" becomes the untitled group.
 */
package pl.garrevo.mlibro.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.garrevo.mlibro.model.Chapter;
import pl.garrevo.mlibro.api.LessonResource;
import pl.garrevo.mlibro.api.LessonTable;
import pl.garrevo.mlibro.model.ChapterItem;
import pl.garrevo.mlibro.model.Course;
import pl.garrevo.mlibro.model.GroupItem;
import pl.garrevo.mlibro.model.Item;
import pl.garrevo.mlibro.model.ValueItem;

public class ItemGrouper {

    /**
     * Keeps resource order within each bucket; e.g. parents A, A, "null" give {A: [r1, r2],
     * "null": [r3]}.
     */
    private Map<String, ArrayList<Item>> groupByKey(List<LessonResource> listFiles) {
        Map<String, ArrayList<Item>> myData = new HashMap<>();

        for (LessonResource listFile : listFiles) {
            String key = listFile.getParentChapter();
            if (myData.containsKey(key)) {
                myData.get(key).add(listFile.toListItem());
            } else {
                ArrayList<Item> list = new ArrayList<>();
                list.add(listFile.toListItem());
                myData.put(key, list);
            }
        }
        return myData;
    }

    public ArrayList<Item> buildItems(LessonTable table) {
        List<Chapter> listFolders = table.getChapters();
        List<LessonResource> listFiles = table.getResources();
        ArrayList<Item> data = new ArrayList<>();

        Course chapter = table.getChapter();
        if (chapter != null) {
            data.add(new ChapterItem(chapter));
        }

        Map<String, ArrayList<Item>> myData = groupByKey(listFiles);

        if (listFolders.isEmpty()) {
            ArrayList<Item> items = myData.get("null");
            if (items != null) {
                data.add(new GroupItem(null, items));
            }
        } else {
            for (Chapter subChapter : listFolders) {
                // A sub-chapter with no resources gets a GroupItem whose list is null. A bucket
                // whose key matches no sub-chapter and is not "null" is never shown.
                GroupItem groupItem = new GroupItem(new ValueItem(subChapter.getTitle()), myData.get(subChapter.getKey()));
                data.add(groupItem);
            }
            // For sub-chapters [A, B] and the buckets above, the result ends Group(A, [r1, r2]),
            // Group(B, null), Group(untitled, [r3]).
            ArrayList<Item> items = myData.get("null");
            if (items != null) {
                data.add(new GroupItem(null, items));
            }
        }
        return data;
    }
}
