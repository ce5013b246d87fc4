/*
 * A running calibration process with its nodes in index order. The calibration application reads
 * it, changes node handlers and hands it back to have them applied.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CalibrationWFRunBo {

    private DynamicObject flowruproc;

    private List<CalibrationRuNodeBo> calibrationRuNodeBoList;

    public DynamicObject getFlowruproc() {
        return flowruproc;
    }

    public void setFlowruproc(DynamicObject flowruproc) {
        this.flowruproc = flowruproc;
    }

    public List<CalibrationRuNodeBo> getCalibrationRuNodeBoList() {
        return calibrationRuNodeBoList;
    }

    public void setCalibrationRuNodeBoList(List<CalibrationRuNodeBo> calibrationRuNodeBoList) {
        this.calibrationRuNodeBoList = calibrationRuNodeBoList;
    }
}
