/*
 * A cross-node task that gets handlers, with the indicator ids whose rows it still needs and the
 * evaluation object they belong to.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class CrossTaskHandleVo {

    private DynamicObject task;

    private Set<Long> needAddIndSet;

    private Long evalObj;

    public static CrossTaskHandleVo newInstance(DynamicObject task, Set<Long> needAddIndSet, Long evalObj) {
        CrossTaskHandleVo vo = new CrossTaskHandleVo();
        vo.task = task;
        vo.needAddIndSet = needAddIndSet;
        vo.evalObj = evalObj;
        return vo;
    }

    public DynamicObject getTask() {
        return task;
    }

    public Set<Long> getNeedAddIndSet() {
        return needAddIndSet;
    }

    public Long getEvalObj() {
        return evalObj;
    }
}
