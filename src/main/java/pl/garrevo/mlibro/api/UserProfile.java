/*
 * Classifies the profile from the profile_type value that Gson fills in; a missing value stays 0,
 * so neither isTeacher nor isStudent holds.
 */
package pl.garrevo.mlibro.api;

import com.google.gson.annotations.SerializedName;

public class UserProfile implements ApiModel {

    /* 1 - teacher,2 - student*/
    @SerializedName("profile_type")
    private int profileType = 0;

    public boolean isTeacher() {
        return profileType == 1;
    }

    public boolean isStudent() {
        return profileType == 2;
    }

}
