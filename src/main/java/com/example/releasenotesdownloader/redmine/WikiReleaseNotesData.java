package com.example.releasenotesdownloader.redmine;

import java.util.ArrayList;

/**
 * The release notes of a project, newest version first.
 */
public class WikiReleaseNotesData {

    private ArrayList<ApplicationVersionReleaseNote> data;

    public ArrayList<ApplicationVersionReleaseNote> getData() {
        return data;
    }
}
