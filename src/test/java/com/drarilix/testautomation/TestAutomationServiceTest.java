/*
 * Drives the test automation service on a simulated head unit, both through shell commands run by
 * HeadUnit.run and through TestAutomationManager. setUp boots the unit before each test, so each
 * test starts from a fresh instance. The tests check the enable flag and the system property it is
 * persisted in. They also check that listening starts only after a wait lets the network interface
 * come up, that injected packets reach only listeners registered for their command, that
 * sendPacket is refused while disabled, and the shell's listener, dump and error commands. Effects
 * are checked by searching the log text that HeadUnit.run returns.
 */
package com.drarilix.testautomation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import drarilix.testautomation.TestAutomationCmdListener;
import drarilix.testautomation.TestAutomationManager;
import host.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class TestAutomationServiceTest {
    /**
     * Prefix for shell commands addressed to the service; the trailing space lets a subcommand be
     * appended directly.
     */
    private static final String CMD = "cmd mobistestautomationservice ";

    private TestAutomationManager mManager;
    /**
     * Last packet delivered to mListener; it stays null until a matching packet arrives, which is
     * how the routing test detects that nothing was delivered.
     */
    private byte[] mReceived;
    private final TestAutomationCmdListener mListener = new TestAutomationCmdListener() {
        @Override
        public void onPacketReceived(byte[] data) {
            mReceived = data;
        }
    };

    @Before
    public void setUp() throws Exception {
        Context context = HeadUnit.boot();
        mManager = TestAutomationManager.getInstance(context);
    }

    @Test
    public void enableAndDisableFromTheShell() throws Exception {
        // The service starts disabled, so the query reports it is not enabled before any set.
        assertTrue(HeadUnit.run(CMD + "get-testautomation-enable").contains("is not enabled"));
        HeadUnit.run(CMD + "set-testautomation-enable true");
        // Enabling through the shell is expected to persist as this system property, which the
        // manager then reports as enabled.
        assertEquals("true", SystemProperties.get("persist.sys.testautomation.enabled"));
        assertTrue(mManager.isTestAutomationEnabled());
        assertTrue(HeadUnit.run(CMD + "get-testautomation-enable").contains("TestAutomation is enabled"));
        mManager.setTestAutomationEnable(false);
        assertFalse(mManager.isTestAutomationEnabled());
    }

    @Test
    public void listeningStartsOnlyWhenEnabledAndTheInterfaceIsReady() throws Exception {
        String output = HeadUnit.run(CMD + "set-testautomation-enable true");
        assertFalse(output.contains("startListening"));
        // The set command's own output has no startListening; only after a 2000 ms wait does the
        // log show eth1 getting its address and the daemon starting to listen.
        output = HeadUnit.run("wait 2000");
        assertTrue(output.contains("netd: interfaceAddAddress eth1 192.168.105.1/16"));
        assertTrue(output.contains("testautomationd: startListening"));
        output = HeadUnit.run(CMD + "set-testautomation-enable false");
        assertTrue(output.contains("testautomationd: stopListening"));
    }

    @Test
    public void packetsReachTheListenersOfTheirCommandOnly() throws Exception {
        mManager.setTestAutomationEnable(true);
        HeadUnit.run("wait 2000");
        // Registers for commands 160 and 230 (0xa0 and 0xe6) only, so a1ff, whose first byte is
        // 161, leaves mReceived null, while a0ff is delivered whole, first byte included.
        mManager.registerCmdListener(mListener, new int[] {160, 230});
        HeadUnit.run("ta a1ff");
        assertNull(mReceived);
        HeadUnit.run("ta a0ff");
        assertArrayEquals(new byte[] {(byte) 0xa0, (byte) 0xff}, mReceived);
        mManager.unregisterCmdListener(mListener);
        // Cleared so the next assertion can tell a new delivery from the earlier one.
        mReceived = null;
        HeadUnit.run("ta a0ff");
        assertNull(mReceived);
    }

    @Test
    public void sendPacketReachesTheDaemonOnlyWhileEnabled() throws Exception {
        // Still disabled here, so even a one-byte packet is refused with false.
        assertFalse(mManager.sendPacket(new byte[] {(byte) 0xe6}));
        mManager.setTestAutomationEnable(true);
        assertTrue(mManager.sendPacket(new byte[] {(byte) 0xe6, 0x31}));
        // The bytes that were sent are expected in the daemon's log as the hex string e631.
        assertTrue(HeadUnit.run("wait 0").contains("testautomationd: sendPacket e631"));
    }

    @Test
    public void shellListenerCommandsAndDump() throws Exception {
        assertTrue(HeadUnit.run(CMD + "list-supported-cmds").contains("CMD_CONTROLL_TIMESYNC"));
        // Listeners can also be registered by command name; exit 0 marks success, and the dump
        // then lists each named command.
        assertTrue(HeadUnit.run(CMD + "register-cmd-listener CMD_GETVERSION NOTI_CONNECTED")
                .contains("exit 0"));
        String dump = HeadUnit.run("dumpsys mobistestautomationservice");
        assertTrue(dump.contains("Command: CMD_GETVERSION"));
        assertTrue(dump.contains("Command: NOTI_CONNECTED"));
        HeadUnit.run(CMD + "unregister-cmd-listener");
        // Unregistering with no arguments is expected to leave zero callbacks in the dump, and an
        // unknown subcommand exits with 1.
        assertTrue(HeadUnit.run("dumpsys mobistestautomationservice").contains("callbacks: 0"));
        assertTrue(HeadUnit.run(CMD + "bogus").contains("exit 1"));
    }
}
