/*
 * Default of the custom-terminology extension point: with no plugin registered, every term keeps
 * its original wording.
 */
package kd.opmc.pbs.business.domain.common.service;

import kd.opmc.pbs.business.domain.common.ICustomTerminologyService;

public class CustomTerminologyServiceImpl implements ICustomTerminologyService {

    @Override
    public String getCusTerminology(String srcTerm) {
        return srcTerm;
    }
}
