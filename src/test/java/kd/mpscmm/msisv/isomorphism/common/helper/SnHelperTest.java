/*
 * Checks that enableSnCfg is true only for a source bill whose serial-number config is enabled:
 * true for demo_order, false for the disabled demo_inbound, and false for demo_receipt, which has
 * no config.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import static org.junit.Assert.assertEquals;

import kd.mpscmm.msisv.isomorphism.HostTestSupport;

import org.junit.Test;

public class SnHelperTest extends HostTestSupport {

    @Test
    public void snConfigIsEnabledOnlyForTheSourceOfAnEnabledConfig() {
        load("{'data':{'sbs_snbillconfig':[{'id':1,'srcbillobj':'demo_order','enable':true},"
                + "{'id':2,'srcbillobj':'demo_inbound','enable':false}]}}");
        assertEquals(true, SnHelper.enableSnCfg("demo_order"));
        assertEquals(false, SnHelper.enableSnCfg("demo_inbound"));
        assertEquals(false, SnHelper.enableSnCfg("demo_receipt"));
    }
}
