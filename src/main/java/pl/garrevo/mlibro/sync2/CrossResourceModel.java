/*
 * Gson target for resource-link JSON, holding only the "path" value that parseCrossResourcePath
 * returns.
 */
package pl.garrevo.mlibro.sync2;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

final class CrossResourceModel {

    public final String getPath() {
        return this.path;
    }

    public boolean equals(Object other) {
        if (this != other) {
            return other instanceof CrossResourceModel && Intrinsics.areEqual(this.path, ((CrossResourceModel)other).path);
        } else {
            return true;
        }
    }

    /**
     * Like equals, this rests on path alone, and a null path hashes to 0.
     */
    public int hashCode() {
        String path = this.path;
        return path != null ? path.hashCode() : 0;
    }

    public String toString() {
        return "CrossResourceModel(path=" + this.path + ")";
    }

    @SerializedName("path")
    private String path;

}
