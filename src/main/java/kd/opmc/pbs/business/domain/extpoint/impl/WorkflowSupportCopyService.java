/*
 * Default of the carbon-copy extension point: no approval type gets extra copy handling.
 */
package kd.opmc.pbs.business.domain.extpoint.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.extpoint.IWorkflowSupportCopyService;

public class WorkflowSupportCopyService implements IWorkflowSupportCopyService {

    @Override
    public void supportCopy(DynamicObject billObj, boolean isAuditor) {
    }
}
