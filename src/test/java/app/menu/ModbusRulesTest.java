/*
 * Checks how the slave answers each Modbus function by handing requests straight to the model's
 * request handler, with no socket or serial link in between. Registers are added with the
 * RegistersTest helpers and set on the event thread. Responses are compared byte by byte as
 * unsigned values, and refused requests by the exception code they raise. The coil and discrete
 * input tests map bit addresses onto registers, so the same register values are read back as
 * packed bits.
 */
package app.menu;

import static app.menu.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import data.Data;
import data.Settings;
import modbus.protocol.ModbusException;
import modbus.protocol.ModbusExtendedProcessor;
import modbus.protocol.ModbusRequest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The function codes and exception codes of the slave, as the connection hands requests to it.
 */
class ModbusRulesTest
{
    @BeforeEach
    void setUp() throws Exception
    {
        start();
    }

    static ModbusRequest request(int unit, int fc, int... data) throws ModbusException
    {
        // Each int is cut to its low eight bits, so 0xFF and -1 give the same byte.
        ModbusRequest request = new ModbusRequest(unit, fc);
        for (int b : data)
            request.writeByte((byte)b);
        return request;
    }

    static int[] send(int unit, int fc, int... data) throws ModbusException
    {
        // Only the data part of the response is compared, as unsigned bytes.
        return TcpSlaveTest.unsigned(MainFrame.getModbusSlave().sendRequest(request(unit, fc, data)).getData());
    }

    static int refused(int unit, int fc, int... data)
    {
        return assertThrows(ModbusException.class, () -> send(unit, fc, data)).getErrorCode();
    }

    static void writable(int row) throws Exception
    {
        onEdt(() -> Data.getRegister(row).setWritable(true));
    }

    static double value(int row)
    {
        return Data.getRegister(row).getValue();
    }

    @Test
    void holdingAndInputRegistersAreReadAndWritten() throws Exception
    {
        RegistersTest.addInt16("100", "4");
        for (int row = 0; row < 4; row++)
        {
            int r = row;
            onEdt(() -> Data.getRegister(r).setValue(r + 1));
            writable(row);
        }
        // Rows 0 to 3 are addresses 100 to 103 holding 1 to 4. Reading two registers from 100
        // answers a byte count of 4, then 1 and 2 as high-byte-first words.
        assertArrayEquals(new int[] {4, 0, 1, 0, 2}, send(1, 3, 0, 100, 0, 2));
        // Function 4 reads the same registers, so address 102 answers 3.
        assertArrayEquals(new int[] {2, 0, 3}, send(1, 4, 0, 102, 0, 1));
        assertArrayEquals(new int[] {0, 100, 0xFF, 0xFE}, send(1, 6, 0, 100, 0xFF, 0xFE));
        // The 0xFFFE written by function 6 reads back as -2, its value as a signed 16-bit number.
        assertEquals(-2, value(0));
        assertArrayEquals(new int[] {0, 101, 0, 2}, send(1, 16, 0, 101, 0, 2, 4, 0, 7, 0, 8));
        // The reply gives start 101 and count 2, and the four data bytes fill 101 and 102.
        assertEquals(7, value(1));
        assertEquals(8, value(2));
        // mask write: (value & and) | (or & ~and)
        assertArrayEquals(new int[] {0, 103, 0, 0xF0, 0, 0x05}, send(1, 22, 0, 103, 0, 0xF0, 0, 0x05));
        // Register 103 held 4, so (4 & 0xF0) | (0x05 & ~0xF0) = 0 | 5 = 5; the reply echoes the
        // request.
        assertEquals(0x05, value(3));
        // read/write: the write comes first
        assertArrayEquals(new int[] {4, 0, 9, 0, 8}, send(1, 23, 0, 101, 0, 2, 0, 101, 0, 1, 2, 0, 9));
        // Register 101 becomes 9 before 101 and 102 are read, so the reply holds 9 and the 8
        // written by function 16.
        assertEquals(9, value(1));
        // a broadcast is carried out too
        send(0, 6, 0, 100, 0, 1);
        assertEquals(1, value(0));
    }

    @Test
    void littleEndianMaskWriteEchoesTheRequestBytes() throws Exception
    {
        RegistersTest.add("100", "1", "Integer 32-bit", "16", "ffffffff");
        waitUntil("register", () -> Data.size() == 1);
        writable(0);
        MainFrame.getSettings().setLittleEndian(true);
        applySettings();
        // and mask 0x0000FFFF, or mask 0: words are sent low word first
        assertArrayEquals(new int[] {0, 100, 0xFF, 0xFF, 0, 0, 0, 0, 0, 0},
                          send(1, 22, 0, 100, 0xFF, 0xFF, 0, 0, 0, 0, 0, 0));
        // The register held 0xFFFFFFFF, and the AND mask 0x0000FFFF keeps its low word, giving
        // 0xFFFF; the reply is the request's ten data bytes.
        assertEquals(0xFFFF, value(0));
    }

    @Test
    void theOtherFunctionCodesAnswer() throws Exception
    {
        mapCoilsAndDiscreteInputs(false);
        // Function 7 answers the byte of coils 0 to 7, which without swapping is the high byte
        // 0x00 of 0x0005.
        assertArrayEquals(new int[] {0x00}, send(1, 7));
        // Diagnostics sub-function 0 echoes its data.
        assertArrayEquals(new int[] {0, 0, 0x12, 0x34}, send(1, 8, 0, 0, 0x12, 0x34));
        // clear counters, then the event counter counts nothing
        assertArrayEquals(new int[] {0, 10, 0, 0}, send(1, 8, 0, 10, 0, 0));
        assertArrayEquals(new int[] {0, 0, 0, 0}, send(1, 11));
        int[] id = send(1, 17);
        // The first three data bytes are skipped, and the rest is the identification text.
        assertEquals("Example Devices", new String(toBytes(id), 3, id.length - 3));
    }

    static byte[] toBytes(int[] values)
    {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte)values[i];
        return bytes;
    }

    @Test
    void exceptionCodes() throws Exception
    {
        RegistersTest.addInt16("100", "1");
        // Codes seen below: 1 for an unknown function or diagnostics sub-function, 2 for an
        // address with no register or a register without the Write flag, 3 for a zero count or a
        // request cut short, and 10 for another unit id.
        assertEquals(1, refused(1, 99));
        assertEquals(2, refused(1, 3, 0, 200, 0, 1));
        assertEquals(3, refused(1, 3, 0, 100, 0, 0));
        assertEquals(3, refused(1, 3, 0, 100, 0));
        // the Write flag is off
        assertEquals(2, refused(1, 6, 0, 100, 0, 1));
        assertEquals(0, value(0));
        // another slave id
        assertEquals(10, refused(2, 3, 0, 100, 0, 1));
        assertEquals(1, refused(1, 8, 0, 99, 0, 0));
    }

    /** Coils at 2000 and 2001, discrete inputs at 3000, sixteen bits to a register. */
    static void mapCoilsAndDiscreteInputs(boolean swapBytes) throws Exception
    {
        // Registers 2000 and 2001 hold coils 0 to 31, and the register at 3000 holds discrete
        // inputs 0 to 15.
        Settings settings = MainFrame.getSettings();
        settings.setCoilBase(2000);
        settings.setCoilSize(32);
        settings.setDiscreteBase(3000);
        settings.setDiscreteSize(16);
        settings.setSwapBytes(swapBytes);
        applySettings();
        RegistersTest.addInt16("2000", "2");
        RegistersTest.addInt16("3000", "1");
        onEdt(() -> {
            Data.getRegister(0).setValue(0x0005);
            Data.getRegister(2).setValue(0x0100);
        });
        writable(0);
        writable(1);
    }

    @Test
    void coilsAndDiscreteInputsArePackedInRegisters() throws Exception
    {
        mapCoilsAndDiscreteInputs(false);
        // Without swapping, coils 0 to 7 are the high byte and coils 8 to 15 the low byte of
        // 0x0005. Coils 9 to 11 are bits 1 to 3 of 0x05, that is 0, 1 and 0, packed as 0x02.
        assertArrayEquals(new int[] {2, 0x00, 0x05}, send(1, 1, 0, 0, 0, 16));
        assertArrayEquals(new int[] {1, 0x02}, send(1, 1, 0, 9, 0, 3));
        assertArrayEquals(new int[] {1, 0x01}, send(1, 2, 0, 0, 0, 8));
        // Setting coil 0 sets bit 0 of the high byte, giving 0x0105; clearing coil 8 then clears
        // bit 0 of the low byte, giving 0x0104.
        assertArrayEquals(new int[] {0, 0, 0xFF, 0}, send(1, 5, 0, 0, 0xFF, 0));
        assertEquals(0x0105, value(0));
        assertArrayEquals(new int[] {0, 8, 0, 0}, send(1, 5, 0, 8, 0, 0));
        assertEquals(0x0104, value(0));
        // Coils 16 to 19 are bits 0 to 3 of the high byte of register 2001, so 0x0F becomes
        // 0x0F00.
        assertArrayEquals(new int[] {0, 16, 0, 4}, send(1, 15, 0, 16, 0, 4, 1, 0x0F));
        assertEquals(0x0F00, value(1));
        // A single-coil value other than 0xFF00 or 0x0000 gives code 3; coil 32 lies past the 32
        // coils mapped and gives code 2.
        assertEquals(3, refused(1, 5, 0, 0, 0x12, 0x34));
        assertEquals(2, refused(1, 1, 0, 32, 0, 1));
    }

    @Test
    void swapBytesSwapsTheBytesOfEachCoilRegister() throws Exception
    {
        mapCoilsAndDiscreteInputs(true);
        // With swapping, coils 0 to 7 are the low byte, so 0x0005 reads 0x05 first. Discrete
        // inputs 0 to 7 read the low byte 0x00 of 0x0100, and inputs 8 to 15 read its high byte
        // 0x01.
        assertArrayEquals(new int[] {2, 0x05, 0x00}, send(1, 1, 0, 0, 0, 16));
        assertArrayEquals(new int[] {1, 0x00}, send(1, 2, 0, 0, 0, 8));
        assertArrayEquals(new int[] {1, 0x01}, send(1, 2, 0, 8, 0, 8));
        send(1, 5, 0, 1, 0xFF, 0);
        // Coil 1 is bit 1 of the low byte, so 0x0005 becomes 0x0007, and function 7 then answers
        // 0x07.
        assertEquals(0x0007, value(0));
        send(1, 15, 0, 16, 0, 4, 1, 0x0F);
        // Coils 16 to 19 land in the low byte too, giving 0x000F.
        assertEquals(0x000F, value(1));
        assertArrayEquals(new int[] {0x07}, send(1, 7));
    }

    @Test
    void extendedWritesTakeOnlyTheBitsAndBytesTheRequestCarries() throws Exception
    {
        mapCoilsAndDiscreteInputs(false);
        RegistersTest.addInt16("100", "2");
        // Rows are kept in address order: after 100 and 101 are added, register 100 is row 0 and
        // the input register at 3000 is row 4.
        ModbusExtendedProcessor extended = new ModbusExtendedProcessor(MainFrame.getDataModel(), 1, false);
        // function 66: bits 0-3 of the discrete input register, padding bits set
        extended.sendRequest(request(1, 66, 0, 0, 0, 4, 1, 0xF2));
        // Only the low four bits of 0xF2 are taken, so bits 0 to 3 of the high byte of 0x0100
        // become 0010, giving 0x0200. The padding bits 4 to 7 leave the high nibble at 0.
        assertEquals(0x0200, value(4));
        // function 65: two registers but the bytes of one
        ModbusException e = assertThrows(ModbusException.class,
            () -> extended.sendRequest(request(1, 65, 0, 100, 0, 2, 2, 0, 7)));
        // A count of 2 with a byte count of 2 does not match, so the request gets code 3 and
        // register 100 stays 0.
        assertEquals(3, e.getErrorCode());
        assertEquals(0, value(0));
    }
}
