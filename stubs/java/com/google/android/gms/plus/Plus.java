/*
 * Stand-in for the Google+ people API. The stand-in sign-in has no profile, so, as the real
 * API does when no profile is available, getCurrentPerson answers null.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Object API = "plus";

    public interface People {
        Person getCurrentPerson(GoogleApiClient client);
    }

    public static final People PeopleApi = new People() {
        public Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }
    };
}
