package com.rentalix.gops.coolsense;

import org.junit.After;
import org.junit.Before;

import stubs.Hosts;

/** Tests of jobs that reach boards: the broker, the boards and the phone's Wi-Fi come up too. */
public abstract class DeviceTestBase extends AppTestBase {
    protected Hosts hosts;

    @Before
    public void startHosts() throws Exception {
        hosts = new Hosts(cloud, app);
    }

    @After
    public void stopHosts() throws Exception {
        hosts.stop();
    }
}
