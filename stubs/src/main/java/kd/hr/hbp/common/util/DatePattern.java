// Stand-in for the platform: date format patterns.
package kd.hr.hbp.common.util;

public class DatePattern {
    public static final String YYYY_MM_DD_HH_MM_MS = "yyyy-MM-dd HH:mm:ss.SSS";
}
