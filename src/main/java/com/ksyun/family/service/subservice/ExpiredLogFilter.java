/*
 * Accepts only regular files older than the service's mReportLogExistDuration, measured in
 * milliseconds; with a duration of 3600000, a file last modified two hours ago passes.
 */
package com.ksyun.family.service.subservice;

import java.io.File;
import java.io.FileFilter;

class ExpiredLogFilter implements FileFilter {
    final ReportService service;

    ExpiredLogFilter(ReportService service) {
        this.service = service;
    }
    
    /* (non-Javadoc)
     * @see java.io.FileFilter#accept(java.io.File)
     */
    @Override
    public boolean accept(File file) {
        return file.isFile() &&
                (System.currentTimeMillis() - file.lastModified()) > service.mReportLogExistDuration;
    }
}
