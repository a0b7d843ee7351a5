package com.example.releasenotesdownloader.redmine;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * One version of the app: its name, its release date (epoch milliseconds) and the tasks done in it.
 */
public class ApplicationVersionReleaseNote {

    private String versionName;
    private Long versionDate;
    private ArrayList<VersionTaskData> completedTasksData;

    public String getVersionName() {
        return versionName;
    }

    public Long getVersionDate() {
        return versionDate;
    }

    public ArrayList<VersionTaskData> getCompletedTasksData() {
        return completedTasksData;
    }

    /**
     * A done task: a default title and its titles by language code.
     */
    public static class VersionTaskData {

        private String title;
        private Map<String, String> localizedTitles;

        /**
         * The title in the locale's language, or the default title when there is none in it.
         */
        public String getTaskTitle(Locale locale) {
            String localized = localizedTitles == null ? null : localizedTitles.get(locale.getLanguage());
            return localized != null && !localized.isEmpty() ? localized : title;
        }
    }
}
