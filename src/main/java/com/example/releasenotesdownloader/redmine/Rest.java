package com.example.releasenotesdownloader.redmine;

import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Path;
import rx.Observable;

/**
 * REST access to the release notes kept on the project forge. The forge address is the system
 * property "releasenotes.url", read once when the class loads.
 */
public class Rest {

    public static final String URL_PROPERTY = "releasenotes.url";
    public static final String DEFAULT_URL = "http://127.0.0.1:8089";

    public interface RedmineApiService {

        @GET("/projects/{project}/wiki/release_notes.json")
        Observable<WikiReleaseNotesData> getReleaseNotes(@Path("project") String project);

        @GET("/projects/{project}/wiki/beta_notes.json")
        Observable<WikiReleaseNotesData> getBetaNotes(@Path("project") String project);
    }

    public static final RedmineApiService redmineApiService = new RestAdapter.Builder()
            .setEndpoint(System.getProperty(URL_PROPERTY, DEFAULT_URL))
            .build()
            .create(RedmineApiService.class);
}
