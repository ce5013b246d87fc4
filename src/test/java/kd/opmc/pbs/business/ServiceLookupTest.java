/*
 * Checks how the module finds service implementations: ServiceFactory by class or by name,
 * LocalServiceInvokeHelper by cloud, app, service and method name, and CustomSerService's
 * message-send switch, which is read from pbs_customservice rows. Each test starts on a reset
 * ExampleHost with stored user 11 as the current user, and sets the request context to null
 * afterwards so that no user carries over into the next test.
 */
package kd.opmc.pbs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.host.ExampleHost;
import kd.host.Store;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.common.ICustomTerminologyService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyServiceImpl;
import kd.opmc.pbs.business.domain.customservice.service.CustomSerService;
import kd.opmc.pbs.business.domain.msg.extpoint.IMsgSendService;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.localinvoke.LocalServiceInvokeHelper;

class ServiceLookupTest {

    @BeforeEach
    void start() {
        ExampleHost.reset();
        Store.load("{\"bos_user\":[{\"id\":11,\"number\":\"u11\",\"name\":\"Li\"}]}");
        RequestContext.get().setCurrUserId(11L);
    }

    @AfterEach
    void end() {
        RequestContext.copyAndSet(null);
    }

    /**
     * Each getService call builds a fresh object, so two calls give different instances of the
     * same class. An interface resolves to its implementation class, and an unknown name fails
     * with a RuntimeException that names the service.
     */
    @Test
    void serviceFactoryBuildsANewInstanceOfTheMappedClass() {
        PerfLevelEntityService levels = ServiceFactory.getService(PerfLevelEntityService.class);
        assertSame(PerfLevelEntityService.class, levels.getClass());
        assertNotSame(levels, ServiceFactory.getService(PerfLevelEntityService.class));
        assertSame(CustomTerminologyServiceImpl.class, ServiceFactory.getService(ICustomTerminologyService.class).getClass());
        assertSame(MsgSendDomainService.class, IMsgSendService.getInstance().getClass());

        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        assertEquals("未找到“NoSuchService”对应的服务实现。", e.getMessage());
    }

    @Test
    void localInvokeReachesTheMethodByNameAndArgumentCount() {
        // Row 91 is read back through the named service method, so the helper resolves the method
        // and passes 91L as its only argument.
        Store.load("{\"epa_actevalobj\":[{\"id\":91}]}");
        DynamicObject obj = LocalServiceInvokeHelper.getServiceInstanceMethod("opmc", "epa", "IEPAActevalobjService",
                "getActevalobjById", 91L);
        assertEquals(91L, obj.getLong("id"));

        // A blank service name is refused with IllegalArgumentException. A wrong argument count or
        // an unknown method name ends in KDBizException instead, because methods are matched by
        // name and argument count.
        assertThrows(IllegalArgumentException.class,
                () -> LocalServiceInvokeHelper.getServiceInstanceMethod("opmc", "epa", "", "getActevalobjById", 91L));
        KDBizException e = assertThrows(KDBizException.class, () -> LocalServiceInvokeHelper.getServiceInstanceMethod(
                "opmc", "epa", "IEPAActevalobjService", "getActevalobjById", 91L, 92L));
        assertTrue(e.getMessage().endsWith("的方法getActevalobjById。"), e.getMessage());
        assertThrows(KDBizException.class, () -> LocalServiceInvokeHelper.getServiceInstanceMethod(
                "opmc", "epa", "IEPAActevalobjService", "noSuchMethod"));
    }

    @Test
    void messageSendIsDisabledOnlyByTheEnabledCustomService() {
        // The same switch instance is asked again after each row change, so the result follows the
        // current rows on every call. Only an enabled row naming a reachable method turned sending
        // off here.
        CustomSerService switchService = CustomSerService.getInstance();
        assertFalse(switchService.whetherDisableMessageSend());

        Store.load("{\"pbs_customservice\":[{\"id\":900301,\"number\":\"msg\",\"cloudid\":\"opmc\",\"appid\":\"pbstest\","
                + "\"servicename\":\"MessageSwitchService\",\"method\":\"isMessageOff\",\"enable\":\"1\"}]}");
        assertTrue(switchService.whetherDisableMessageSend());

        HRBaseServiceHelper rows = new HRBaseServiceHelper("pbs_customservice");
        DynamicObject row = rows.loadSingle(900301L);
        row.set("method", "noSuchMethod");
        // A row naming a method that does not exist leaves sending on instead of failing the
        // caller.
        rows.saveOne(row);
        assertFalse(switchService.whetherDisableMessageSend());
        row.set("method", "isMessageOff");
        // With the method restored but enable set to 0, the row no longer counts.
        row.set("enable", "0");
        rows.saveOne(row);
        assertFalse(switchService.whetherDisableMessageSend());
    }
}
