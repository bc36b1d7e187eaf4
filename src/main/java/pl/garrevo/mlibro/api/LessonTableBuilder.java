/*
 * Orders a LessonTable's resources by chapter. Chapters are walked depth-first from the top level,
 * and for each chapter the resources whose parentChapter equals its id are appended. lessonsOnly
 * then keeps just the author and instructor lessons, in that order. Resources whose parentChapter
 * matches no chapter in the walk are left out.
 */
package pl.garrevo.mlibro.api;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import pl.garrevo.mlibro.model.Chapter;

public final class LessonTableBuilder {
    private final LessonTable tableItem;

    public LessonTableBuilder(LessonTable tableItem) {
        this.tableItem = tableItem;
    }

    // Collects the chapters below the given parent, each followed by its own descendants.
    private final Chapter[] chaptersFor(String parentId) {
        Chapter[] arr = new Chapter[0];
        ArrayList<Chapter> tmp = new ArrayList<>();

        // A null parent and the literal string "null" both select top-level chapters. Example:
        // with A top-level, B under A and C top-level, the walk gives A, B, C.
        if (parentId != null && !Intrinsics.areEqual(parentId, "null")) {
            for (Chapter chapter : tableItem.getChapters()) {
                if (Intrinsics.areEqual(chapter.getParentId(), parentId)) {
                    tmp.add(chapter);
                }
            }
        } else {
            for (Chapter chapter : tableItem.getChapters()) {
                if (chapter.getParentId() == null || Intrinsics.areEqual(chapter.getParentId(), "null")) {
                    tmp.add(chapter);
                }
            }
        }

        // Each child is followed at once by its whole subtree, which gives a pre-order list;
        // tableItem.getChapters is recomputed at every level of the recursion.
        for (Chapter childChapter : tmp) {
            arr = ArraysKt.plus(ArraysKt.plus(arr, childChapter), chaptersFor(childChapter.getId()));
        }

        return arr;
    }

    public final List<LessonResource> lessonsOnly() {
        LessonResource[] resources = collectResources();
        ArrayList<LessonResource> filtered = new ArrayList<>();
        for (LessonResource res : resources) {
            // Intrinsics.areEqual keeps a null type from throwing; such resources are dropped.
            if (Intrinsics.areEqual(res.getType(), "mauthor_lesson") || Intrinsics.areEqual(res.getType(), "minstructor_lesson")) {
                filtered.add(res);
            }
        }
        return filtered;
    }

    private final LessonResource[] collectResources() {
        // Because chapters are visited in pre-order, resources come out grouped by chapter in that
        // order; a resource is repeated if several walked chapters share its parentChapter id.
        Chapter[] chapters = chaptersFor(null);
        LessonResource[] arr = new LessonResource[0];
        for (Chapter chapter : chapters) {
            ArrayList<LessonResource> matching = new ArrayList<>();
            for (LessonResource resource : tableItem.getResources()) {
                // A resource is attached to a chapter through its parentChapter field.
                if (Intrinsics.areEqual(resource.getParentChapter(), chapter.getId())) {
                    matching.add(resource);
                }
            }

            arr = ArraysKt.plus(arr, matching);
        }
        return arr;
    }
}
