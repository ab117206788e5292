/*
 * Common base for the family reports: passes the type string to AbsReport and reports source 20
 * for every subclass.
 */
package com.ksyun.family.data;

import cn.sybedor.android.log.AbsReport;

public abstract class FamilyAbsReport extends AbsReport {

    private static final int FAMILY_SOURCE = 20;
    
    protected FamilyAbsReport(String type) {
        super(type);
    }

    @Override
    protected int getSource() {
        return FAMILY_SOURCE;
    }

}
