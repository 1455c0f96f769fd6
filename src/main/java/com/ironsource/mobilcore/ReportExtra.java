package com.ironsource.mobilcore;

/**
 * Extra values that go with a report.
 */
final class ReportExtra {

    private ReportExtra() {
    }

    /**
     * One extra: a key and its value.
     */
    static final class Pair {
        final String key;
        final String value;

        Pair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
