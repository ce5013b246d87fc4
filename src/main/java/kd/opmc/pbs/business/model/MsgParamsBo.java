/*
 * Input of the node-type notifiers: the evaluation object, the task to notify about and its
 * runtime process.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class MsgParamsBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObject actEvaObj;

    private DynamicObject task;

    private DynamicObject ruProc;

    public DynamicObject getActEvaObj() {
        return actEvaObj;
    }

    public void setActEvaObj(DynamicObject actEvaObj) {
        this.actEvaObj = actEvaObj;
    }

    public DynamicObject getTask() {
        return task;
    }

    public void setTask(DynamicObject task) {
        this.task = task;
    }

    public DynamicObject getRuProc() {
        return ruProc;
    }

    public void setRuProc(DynamicObject ruProc) {
        this.ruProc = ruProc;
    }
}
