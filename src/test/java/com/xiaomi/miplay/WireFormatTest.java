/*
 * Checks the command codec through CommandFactory: commands are built with their setters, encoded,
 * decoded and compared field by field. Register-device bytes are also matched against an exact hex
 * string and parsed into a MiPlayDevice by DeviceManager. Before every test the registry is
 * cleared and the quick Miracast service registered, because the extras of service 4 are decoded
 * by the service registered for it. Null, short, padded and miscounted input must decode to null
 * rather than throw.
 */
package com.xiaomi.miplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xiaomi.miplay.service.miracast.MiracastQuickRequestExtra;
import com.xiaomi.miplay.service.miracast.MiracastQuickService;
import com.xiaomi.miplay.service.miracast.MiracastResponseExtra;
import com.xiaomi.miplay.transfer.command.AbstractCommand;
import com.xiaomi.miplay.transfer.command.CommandFactory;
import com.xiaomi.miplay.transfer.command.RegisterDeviceCommand;
import com.xiaomi.miplay.transfer.command.RequestServiceCommand;
import com.xiaomi.miplay.transfer.command.RespondDeviceListCommand;
import com.xiaomi.miplay.transfer.command.RespondServiceCommand;
import com.xiaomi.miplay.transfer.command.bean.DeviceInfo;
import com.xiaomi.miplay.transfer.command.bean.ServiceFormatInfo;
import com.xiaomi.miplay.transfer.command.bean.ServiceInfo;
import com.xiaomi.miplay.utils.ByteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * Commands survive encode / decode with their 4-, 8- and 16-bit fields, on and off byte
 * boundaries; damaged data decodes to null.
 */
@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {

    @Before
    public void registerQuickService() {
        // Clearing first keeps a service registered by another test from being used to decode
        // extras here.
        CoreHarness.resetStatics();
        // the extras of service 4 are decoded by the registered service
        ServiceRegistry.registerService(new MiracastQuickService());
    }

    @SuppressWarnings("unchecked")
    private static <T extends AbstractCommand> T roundTrip(T command) {
        // The cast is unchecked. A decode to another class fails with ClassCastException where the
        // caller assigns the result, and a null decode fails when the result is first used.
        return (T) CommandFactory.decodeCommand(CommandFactory.encodeCommand(command));
    }

    /**
     * Version 0.1, device type 2 and services 1 and 4; shared by the request and device-list
     * commands.
     */
    private static DeviceInfo deviceInfo(int id, String name, String desc) {
        DeviceInfo info = new DeviceInfo();
        info.setMajorVersion(0);
        info.setSubVersion(1);
        info.setDeviceType(2);
        // the 4-bit service count puts the 16-bit id and the strings half a byte off the boundary
        info.setServiceInfoList(Arrays.asList(ServiceInfo.createDefault(1), ServiceInfo.createDefault(4)));
        info.setDeviceId(id);
        info.setDeviceName(name);
        info.setDeviceDesc(desc);
        return info;
    }

    @Test
    public void registerDeviceHasBigEndianNibbles() {
        // Type 2 creates a register-device command.
        RegisterDeviceCommand command = (RegisterDeviceCommand) CommandFactory.createCommand(2);
        command.setMajorVersion(0);
        command.setSubVersion(1);
        command.setDeviceId(0xBEEF);
        command.setDeviceType(3);
        // each service is its type and its format list: a count, then codec and format type
        ServiceInfo withFormat = ServiceInfo.createDefault(1);
        ServiceFormatInfo format = new ServiceFormatInfo();
        format.setCodecId(7);
        format.setFormatType(0);
        withFormat.setFormatInfoList(Collections.singletonList(format));
        command.setServiceInfoList(Arrays.asList(withFormat, ServiceInfo.createDefault(4), ServiceInfo.createDefault(6)));
        byte[] data = CommandFactory.encodeCommand(command);
        // The whole encoding is pinned byte for byte; the id 0xBEEF appears as BE then EF, high
        // byte first.
        assertEquals("02 09 01 BE EF 33 11 07 00 40 60", ByteUtils.toPrintString(data));

        // The same bytes are parsed as an advertisement from endpoint 9: id, type and services
        // come from the bytes, and the name comes from the JSON.
        MiPlayDevice device = DeviceManager.parse(9, "{\"name\":\"tv\",\"ip\":\"127.0.0.1\"}", data);
        assertEquals(0xBEEF, device.getId());
        assertEquals(9, device.getEndPointId());
        assertEquals(3, device.getDeviceType());
        assertEquals(6, device.getServiceInfoList().get(2).getType());
        assertEquals(7, device.getServiceInfoList().get(0).getFormatInfoList().get(0).getCodecId());
        assertEquals("tv", device.getName());
    }

    @Test
    public void serviceCommandsRoundTrip() {
        // Type 6 creates a service request; its extra is decoded by the service registered in
        // setup.
        RequestServiceCommand request = (RequestServiceCommand) CommandFactory.createCommand(6);
        request.setMajorVersion(0);
        request.setSubVersion(1);
        // Both bytes of 0xA5C3 mix set and clear nibbles, so the id only survives if every nibble
        // lands back in place.
        request.setDeviceInfo(deviceInfo(0xA5C3, "phone", "127.0.0.1"));
        request.setServiceType(4);
        MiracastQuickRequestExtra requestExtra = new MiracastQuickRequestExtra();
        requestExtra.setMac("02:00:00:00:0b:02");
        requestExtra.setFreq("2437");
        request.setExtra(requestExtra);
        // A missing registration for service 4 would lose the extra, so the MAC and frequency
        // checks below depend on setup.
        RequestServiceCommand decodedRequest = roundTrip(request);
        assertEquals(0xA5C3, decodedRequest.getDeviceInfo().getDeviceId());
        assertEquals("phone", decodedRequest.getDeviceInfo().getDeviceName());
        assertEquals("127.0.0.1", decodedRequest.getDeviceInfo().getDeviceDesc());
        assertEquals(4, decodedRequest.getDeviceInfo().getServiceInfoList().get(1).getType());
        assertEquals(4, decodedRequest.getServiceType());
        assertEquals("02:00:00:00:0b:02", ((MiracastQuickRequestExtra) decodedRequest.getExtra()).getMac());
        assertEquals("2437", ((MiracastQuickRequestExtra) decodedRequest.getExtra()).getFreq());

        RespondServiceCommand respond = (RespondServiceCommand) CommandFactory.createCommand(7);
        // 0xFFFF is the top of the 16-bit range; decode must read it unsigned and return 65535,
        // not -1.
        respond.setDeviceId(0xFFFF);
        respond.setServiceType(4);
        respond.setRespondCode(5);
        respond.setDelay(3);
        MiracastResponseExtra respondExtra = new MiracastResponseExtra();
        respondExtra.setP2pMac("02:00:00:00:0a:01");
        respond.setExtra(respondExtra);
        RespondServiceCommand decodedRespond = roundTrip(respond);
        assertEquals(0xFFFF, decodedRespond.getDeviceId());
        assertEquals(5, decodedRespond.getRespondCode());
        assertEquals(3, decodedRespond.getDelay());
        assertEquals("02:00:00:00:0a:01", ((MiracastResponseExtra) decodedRespond.getExtra()).getP2pMac());

        // Type 5 creates a device list, here with one entry.
        RespondDeviceListCommand list = (RespondDeviceListCommand) CommandFactory.createCommand(5);
        list.setDeviceInfoList(Collections.singletonList(deviceInfo(0x0102, "tv", "")));
        assertEquals(0x0102, roundTrip(list).getDeviceInfoList().get(0).getDeviceId());

        // These types round-trip with no fields set and must come back as the same class.
        for (int type : new int[] {1, 3, 4, 8, 9}) {
            AbstractCommand command = CommandFactory.createCommand(type);
            assertEquals(command.getClass(), roundTrip(command).getClass());
        }
    }

    @Test
    public void badDataDecodesToNull() {
        RegisterDeviceCommand command = (RegisterDeviceCommand) CommandFactory.createCommand(2);
        command.setMajorVersion(0);
        command.setSubVersion(1);
        command.setDeviceId(1);
        command.setDeviceType(3);
        command.setServiceInfoList(Collections.singletonList(ServiceInfo.createDefault(4)));
        byte[] good = CommandFactory.encodeCommand(command);
        assertTrue(CommandFactory.decodeCommand(good) instanceof RegisterDeviceCommand);

        // Null, a single byte, the pair 10, 0, and a valid command with one extra trailing byte
        // all decode to null, so both short and over-long input are refused.
        assertNull(CommandFactory.decodeCommand(null));
        assertNull(CommandFactory.decodeCommand(new byte[] {2}));
        assertNull(CommandFactory.decodeCommand(new byte[] {10, 0}));
        assertNull(CommandFactory.decodeCommand(Arrays.copyOf(good, good.length + 1)));
        // a register command with more services than its bytes hold
        byte[] wrongCount = good.clone();
        // Overwriting the second-to-last byte raises the service count above what the remaining
        // bytes carry, and decode returns null.
        wrongCount[good.length - 2] = (byte) 0x33;
        assertNull(CommandFactory.decodeCommand(wrongCount));
    }
}
