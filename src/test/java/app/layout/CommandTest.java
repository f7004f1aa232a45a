package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.ConsumerIrManager;
import android.media.AudioManager;

import app.device.CommandQueue;
import app.device.IpCommandThread;
import app.device.IrCommandThread;
import app.device.MacroRunner;
import app.device2.Device;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobileapp.R;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;

/**
 * IP and IR commands of a page. Their action strings (IP_COMMAND, IR_COMMAND) are split by
 * JalrarenHelper.pattern, a lost constant (empty), so the tests start the command threads as
 * runActions does with the split. Both stay behind the controller gate until the test puts a
 * controller into the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {CommandTest.IrEmitter.class, CommandTest.Clicks.class})
public class CommandTest {
	/** The phone's IR emitter: Robolectric 4.18 has no shadow of ConsumerIrManager. */
	@Implements(ConsumerIrManager.class)
	public static class IrEmitter {
		static final List<int[]> sent = new ArrayList<>();
		static int frequency;

		@Implementation
		protected void __constructor__(android.content.Context context) {
		}

		@Implementation
		protected boolean hasIrEmitter() {
			return true;
		}

		@Implementation
		protected void transmit(int carrierFrequency, int[] pattern) {
			synchronized (sent) {
				frequency = carrierFrequency;
				sent.add(pattern);
			}
		}
	}

	/** Robolectric's AudioManager, counting the key clicks it is asked to play. */
	@Implements(AudioManager.class)
	public static class Clicks extends ShadowAudioManager {
		static int played;

		@Implementation
		protected void playSoundEffect(int effect, float volume) {
			if (effect == AudioManager.FX_KEY_CLICK)
				played++;
		}
	}

	static MainActivity start() throws Exception {
		return Screen.start("<DEFINITIONS><HSIZE>480</HSIZE><VSIZE>800</VSIZE><ORIENTATION>0</ORIENTATION><HOMEPAGE>1</HOMEPAGE></DEFINITIONS>",
				"<LAYOUT><PAGE><ID>1</ID></PAGE></LAYOUT>");
	}

	static void addController() throws Exception {
		JalrarenHelper.session.devices.add(new Device("c0c1c2c3-d0d1-e0e1-f0f1-f2f3f4f5f6f7", InetAddress.getByName("127.0.0.1")));
	}

	@Test(timeout = 60000)
	public void ipCommandGoesToItsHostOverTcpAndUdpWithAController() throws Exception {
		MainActivity activity = start();
		try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// "fPNKd" is the basE91 text of "test"
			IpCommandThread free = new IpCommandThread("TCP", "127.0.0.1:" + tcp.getLocalPort(), "fPNKd");
			free.start();
			free.join();
			Screen.waitFor(() -> activity.getString(R.string.ip_free).equals(ShadowToast.getTextOfLatestToast()));

			addController();
			new IpCommandThread("TCP", "127.0.0.1:" + tcp.getLocalPort(), "fPNKd").start();
			tcp.setSoTimeout(10000);
			try (Socket s = tcp.accept()) {
				InputStream in = s.getInputStream();
				byte[] got = new byte[4];
				for (int n = 0; n < 4; )
					n += in.read(got, n, 4 - n);
				assertEquals("test", new String(got));
			}
			new IpCommandThread("UDP", "127.0.0.1:" + udp.getLocalPort(), "fPNKd").start();
			udp.setSoTimeout(10000);
			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			udp.receive(packet);
			assertEquals("test", new String(packet.getData(), 0, packet.getLength()));
		}
	}

	@Test(timeout = 60000)
	public void irCommandTransmitsTheProntoCodeWithAController() throws Exception {
		MainActivity activity = start();
		// Pronto: raw, period 0x006D (38 kHz), one burst pair, no repeat pairs, then the burst
		String pronto = "0000 006D 0001 0000 0010 0020";
		IrCommandThread free = new IrCommandThread(activity, pronto, 1);
		free.start();
		free.join();
		Screen.waitFor(() -> activity.getString(R.string.ir_free).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(IrEmitter.sent.isEmpty());

		addController();
		IrCommandThread ir = new IrCommandThread(activity, pronto, 1);
		ir.start();
		ir.join();
		// sent once and repeated once
		assertEquals(2, IrEmitter.sent.size());
		assertEquals((int) (1000000.0 / (0x6D * 0.241246)), IrEmitter.frequency);
		assertEquals(2, IrEmitter.sent.get(1).length);
	}

	@Test(timeout = 60000)
	public void macrosOfTheLayoutAreFoundByTheirNumber() throws Exception {
		MainActivity activity = Screen.start("<DEFINITIONS><HSIZE>480</HSIZE><VSIZE>800</VSIZE><ORIENTATION>0</ORIENTATION><HOMEPAGE>1</HOMEPAGE></DEFINITIONS>",
				"<LAYOUT><PAGE><ID>1</ID></PAGE></LAYOUT>",
				"<MACROS><MACRO><ID>10</ID><COMMAND>PLAY_SOUND chime.mp3</COMMAND></MACRO>"
				+ "<MACRO><ID>11</ID><COMMAND>DELAY 200</COMMAND><COMMAND>IP_COMMAND TCP 127.0.0.1:9 fPNKd</COMMAND></MACRO></MACROS>");
		List<CommandQueue> macros = JalrarenHelper.session.commandQueues;
		assertEquals(2, macros.size());
		// what MACRO_COMMAND 1 starts; its first step stops at the lost pattern (MacroRunner.command)
		MacroRunner runner = new MacroRunner(activity, 1, null);
		runner.join();
		assertSame(macros.get(1), runner.queue);
		assertEquals("DELAY 200", ((CommandQueue.NameItem) runner.queue.items.get(0)).name);
		assertEquals("IP_COMMAND TCP 127.0.0.1:9 fPNKd", ((CommandQueue.NameItem) runner.queue.items.get(1)).name);
	}

	@Test(timeout = 60000)
	public void pressPlaysTheKeyClick() throws Exception {
		// taken afresh by the new activity, as at the start of the app
		JalrarenHelper.audioManager = null;
		MainActivity activity = Screen.start("<DEFINITIONS><HSIZE>480</HSIZE><VSIZE>800</VSIZE><ORIENTATION>0</ORIENTATION><HOMEPAGE>1</HOMEPAGE></DEFINITIONS>",
				"<LAYOUT><PAGE><ID>1</ID><BUTTON><ID>1</ID><LEFT>20</LEFT><TOP>20</TOP><WIDTH>100</WIDTH><HEIGHT>50</HEIGHT></BUTTON></PAGE></LAYOUT>");
		Clicks.played = 0;
		Screen.tap(Screen.find(activity, 65535 + 1));
		assertTrue(Clicks.played > 0);
	}
}
