// Stand-in for the platform: ids of the version rows a version change saved.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

public class VersionChangeRespData {
    private final List<Long> versionIds;

    public VersionChangeRespData(List<Long> versionIds) {
        this.versionIds = versionIds;
    }

    public List<Long> getVersionIds() {
        return versionIds;
    }
}
