/*
 * Follows chapter parent links to list every descendant of a chapter in depth-first order.
 */
package pl.garrevo.mlibro.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pl.garrevo.mlibro.model.Chapter;

public final class ChapterTree {
    
    private final List<? extends Chapter> chapters;
    
    public ChapterTree(List<? extends Chapter> chapters) {
        this.chapters = chapters;
    }
    
    /**
     * Collects the direct children by parent id, then appends each child followed by its own
     * descendants. With B and C under A and D under B, findDescendants(A) gives B, D, C. A null
     * parentId matches chapters whose parent is null, and parent links must not form a cycle.
     */
    public final List<Chapter> findDescendants(String parentId) {
        List<Chapter> list = new ArrayList<>();
        List<Chapter> children = new ArrayList<>();
        for (Chapter chapter : chapters) {
            if (Objects.equals(chapter.getParentId(), parentId)) {
                children.add(chapter);
            }
        }
        for (Chapter chapterModel : children) {
            list.add(chapterModel);
            list.addAll(findDescendants(chapterModel.getId()));
        }
        return list;
    }
}
