/*
 * Checks that SysUserServiceHelper.getSysUserInfo returns one map per requested bos_user id. Each
 * map holds every stored field when no field list is given, and only the named fields otherwise.
 */
package kd.opmc.pbs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.host.Store;

class SysUserServiceHelperTest {

    @Test
    void readsTheAskedFieldsOfEachUser() {
        Store.clear();
        Store.load("{\"bos_user\":[{\"id\":11,\"number\":\"u11\",\"name\":\"Li\",\"enable\":\"1\"},"
                + "{\"id\":12,\"number\":\"u12\",\"name\":\"Wang\",\"enable\":\"0\",\"isforbidden\":true}]}");

        // User 12 is disabled and forbidden yet still returned, so neither flag filters the
        // result. The id comes back as a Number, hence the conversion below.
        List<Map<String, Object>> users = SysUserServiceHelper.getSysUserInfo(Arrays.asList(11L, 12L), null);
        assertEquals(2, users.size());
        Map<String, Object> wang = users.stream().filter(u -> "u12".equals(u.get("number"))).findFirst().get();
        assertEquals(Arrays.asList("enable", "id", "isforbidden", "name", "number"), wang.keySet().stream().sorted().toList());
        assertEquals(12L, ((Number) wang.get("id")).longValue());
        assertEquals("0", wang.get("enable"));
        assertEquals(Boolean.TRUE, wang.get("isforbidden"));

        List<Map<String, Object>> numbers = SysUserServiceHelper.getSysUserInfo(Collections.singletonList(11L), new String[]{"number"});
        assertEquals(Collections.singletonList(Collections.singletonMap("number", "u11")), numbers);

        // An empty id list gives an empty result.
        assertTrue(SysUserServiceHelper.getSysUserInfo(Collections.emptyList(), null).isEmpty());
    }
}
