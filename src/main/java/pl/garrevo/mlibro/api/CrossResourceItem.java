/*
 * Carries the redirection URL of a cross-linked resource, filled by Gson from JSON, with value
 * equality on that one field.
 */
package pl.garrevo.mlibro.api;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class CrossResourceItem implements ApiModel {

    /**
     * Gson reads this from the JSON key redirection_url; there is no setter or constructor, so
     * only deserialization fills it.
     */
    @SerializedName("redirection_url")
    private String redirectionUrl;

    public final String getRedirectionUrl() {
        return redirectionUrl;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof CrossResourceItem) {
                CrossResourceItem item = (CrossResourceItem)other;
                if (Intrinsics.areEqual(this.redirectionUrl, item.redirectionUrl)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * A null URL hashes to 0, which matches equals treating two null URLs as equal.
     */
    @Override
    public int hashCode() {
        String value = this.redirectionUrl;
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "CrossResourceItem(redirectionUrl=" + this.redirectionUrl + ")";
    }
}
