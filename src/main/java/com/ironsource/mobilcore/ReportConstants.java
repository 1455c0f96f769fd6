package com.ironsource.mobilcore;

/**
 * The kinds of reports the SDK sends to the ad server. Each type and action carries the name it
 * has in the report's JSON.
 */
final class ReportConstants {

    private ReportConstants() {
    }

    enum ReportType {
        REPORT_TYPE_ERROR("error"),
        REPORT_TYPE_EVENT("event"),
        REPORT_TYPE_INIT("init"),
        REPORT_TYPE_RES("res"),
        REPORT_TYPE_NEW_REPORT("new_report"),
        REPORT_TYPE_USAGE("usage");

        final String value;

        ReportType(String value) {
            this.value = value;
        }
    }

    enum ReportAction {
        REPORT_ACTION_IMPRESSION("impression"),
        REPORT_ACTION_CLICK("click"),
        REPORT_ACTION_NO_THANKS("no_thanks");

        final String value;

        ReportAction(String value) {
            this.value = value;
        }
    }

    /**
     * The actions an ad unit performs; a failed one is reported for its triggers.
     */
    enum AdUnitAction {
        LOAD, SHOW
    }
}
