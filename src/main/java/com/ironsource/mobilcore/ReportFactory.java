package com.ironsource.mobilcore;

import android.content.Context;

/**
 * Starts reports: fill the returned builder, then send it.
 */
final class ReportFactory {

    private ReportFactory() {
    }

    static ReportBuilder create(ReportConstants.ReportType type) {
        return create(MobileCore.getAppContext(), type);
    }

    static ReportBuilder create(Context context, ReportConstants.ReportType type) {
        return new ReportBuilder(context, type);
    }
}
