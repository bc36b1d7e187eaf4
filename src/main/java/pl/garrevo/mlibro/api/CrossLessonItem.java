/*
 * Immutable pair of a course id and a resource id, with value-based equals, hashCode and toString;
 * either id may be null.
 */
package pl.garrevo.mlibro.api;

import kotlin.jvm.internal.Intrinsics;

public final class CrossLessonItem {
    private final String courseId;

    private final String resourceId;

    public CrossLessonItem(String courseId, String resourceId) {
        this.courseId = courseId;
        this.resourceId = resourceId;
    }

    public final String getCourseId() {
        return courseId;
    }

    public final String getResourceId() {
        return resourceId;
    }

    @Override
    public boolean equals(Object other) {
        // The same instance is equal at once; otherwise both ids must match, and
        // Intrinsics.areEqual treats two nulls as equal.
        if (this != other) {
            if (other instanceof CrossLessonItem) {
                CrossLessonItem item = (CrossLessonItem)other;
                if (Intrinsics.areEqual(this.courseId, item.courseId) && Intrinsics.areEqual(this.resourceId, item.resourceId)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        String value = this.courseId;
        // Computed as 31 * hash(courseId) + hash(resourceId), with a null id counting as 0, so
        // equal pairs hash equally; two null ids give 0.
        int result = (value != null ? value.hashCode() : 0) * 31;
        value = this.resourceId;
        return result + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "CrossLessonItem(courseId=" + this.courseId + ", resourceId=" + this.resourceId + ")";
    }
}
