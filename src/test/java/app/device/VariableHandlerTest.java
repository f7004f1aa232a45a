package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.device2.Device;
import app.logging.ZoneManager;
import com.jalraren.mobile.JalrarenHelper;
import expression.RemoteVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A variable report from the controller, parsed by VariableHandler into the value a macro or a
 * display reads.
 */
@RunWith(RobolectricTestRunner.class)
public class VariableHandlerTest {
	private static final String VARIABLE = "0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9";

	/** A 0xAE report of an integer variable: value, its uuid, type 1, flags, max and min. */
	private static byte[] report(int value, int flags, int max, int min) {
		byte[] m = new byte[57];
		m[0] = (byte) 0xAE;
		m[1] = (byte) m.length;
		m[3] = 4;
		putInt(m, 5, value);
		System.arraycopy(JalrarenHelper.uuidFromString(VARIABLE), 0, m, 9, 16);
		m[41] = 1;
		m[42] = (byte) flags;
		putInt(m, 45, max);
		putInt(m, 49, min);
		return m;
	}

	private static void putInt(byte[] m, int at, int v) {
		for (int i = 0; i < 4; i++)
			m[at + i] = (byte) (v >> (8 * i));
	}

	@Test
	public void aReportReachesTheVariableThatAskedForIt() {
		Device device = new Device("00112233-4455-6677-8899-aabbccddeeff", null);
		VariableHandler handler = new VariableHandler(device);
		RemoteVariable variable = new RemoteVariable(VARIABLE, 0);
		handler.subscribe(variable.nameBytes, variable);
		// without a connection the request waits in the buffer
		assertEquals((byte) 0xAF, handler.buffer[0]);

		byte[] m = report(-42, 0, 1000, -1000);
		handler.processIncoming(m, 0, m.length);
		ZoneManager.Attribute attribute = variable.state;
		assertEquals(-42, variable.evaluate(null));
		assertEquals(1000, attribute.max);
		assertEquals(-1000, attribute.min);
		assertEquals(0, attribute.maxIndex);

		m = report(7, 0, 1000, -1000);
		handler.processIncoming(m, 0, m.length);
		assertEquals(7, variable.evaluate(null));
	}

	@Test
	public void aShortReportIsSkipped() {
		VariableHandler handler = new VariableHandler(new Device("00112233-4455-6677-8899-aabbccddeeff", null));
		RemoteVariable variable = new RemoteVariable(VARIABLE, 0);
		handler.subscribe(variable.nameBytes, variable);
		byte[] m = report(5, 0, 10, 0);
		// the declared data and fields do not fit the message length
		m[1] = 50;
		handler.processIncoming(m, 0, 50);
		assertNull(variable.state);
	}
}
