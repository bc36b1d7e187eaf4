/*
 * Holds a cross-lesson link that Gson reads from the JSON keys courseID, lessonID, page and type,
 * with value equality over all four strings.
 */
package pl.garrevo.mlibro.sync2;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class CrossLessonModel {

    public final String getLessonId() {
        return this.lessonId;
    }

    public final String getCourseId() {
        return this.courseId;
    }

    public final String getPage() {
        return this.page;
    }

    public final String getType() {
        return this.type;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof CrossLessonModel) {
                CrossLessonModel cross = (CrossLessonModel)other;
                // Intrinsics.areEqual treats two nulls as equal, so two models with nulls in the
                // same fields still compare equal.
                if (Intrinsics.areEqual(this.courseId, cross.courseId) && Intrinsics.areEqual(this.lessonId, cross.lessonId) && Intrinsics.areEqual(this.page, cross.page) && Intrinsics.areEqual(this.type, cross.type)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        String first = this.courseId;
        // Folds the four hashes in the order equals checks them, as ((c*31 + l)*31 + p)*31 + t,
        // with a null field counting as 0. For example, courseId "a" (hash 97) with the rest null
        // gives 97*29791 = 2889727. Larger values wrap around in int arithmetic.
        int result = (first != null ? first.hashCode() : 0) * 31;
        String field = this.lessonId;
        result = (result + (field != null ? field.hashCode() : 0)) * 31;
        field = this.page;
        result = (result + (field != null ? field.hashCode() : 0)) * 31;
        field = this.type;
        return result + (field != null ? field.hashCode() : 0);
    }

    public String toString() {
        return "CrossLessonModel(originalId=" + this.courseId + ", lessonId=" + this.lessonId + ", page=" + this.page + ", type=" + this.type + ")";
    }

    /**
     * Gson fills these private fields by reflection, so no constructor or setters are needed.
     */
    @SerializedName("courseID")
    private String courseId;
    @SerializedName("lessonID")
    private String lessonId;
    @SerializedName("page")
    private String page;
    @SerializedName("type")
    private String type;

}
