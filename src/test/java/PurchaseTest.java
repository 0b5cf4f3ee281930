/*
 * Runs the purchase flow against a local HTTP billing server. Each test points [ACTIVEURL] at the
 * server, declines sound, confirms twice, then checks currentMessage, the activated field, the
 * recorded request and the ACTIVE record store. Answers are set with billing.answer before start;
 * otherwise the server replies hRet 1 and status 1100. A second Emulator given the first one's
 * RecordStoreManager checks that the saved flag is read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.RecordStoreManager;

/**
 * 购买激活和激活标记的保存，经示例MIDlet在MicroEmulator中按真实按键驱动，由计费平台的替身回答。
 */
public class PurchaseTest {

	/**
	 * Patched into [BUYOK] and [HADBUY], then compared with currentMessage.
	 */
	private static final String BUY_OK = "激活成功";

	private static final String HAD_BUY = "已购买过";

	private BillingServer billing;

	@Before
	public void startBilling() throws Exception {
		// Port 0 lets the system choose a free port, read back through port().
		billing = new BillingServer(0);
	}

	@After
	public void stopBilling() {
		billing.stop();
	}

	@Test
	public void unpaidShowsFailureWithStatusScrollsItAndSavesNothing() throws Exception {
		// 长到需要滚动、一行超过128字节的失败文字。
		final String fail = String.join("", Collections.nCopies(20, "激活失败，请稍后再试。"));
		final Emulator phone = start(null, "[BUYFAIL]", fail);
		buy(phone);
		// Expected text is the [BUYFAIL] text followed by the default status 1100 in parentheses.
		Emulator.waitFor("failure text", () -> (fail + "(状态码：1100)").equals(phone.screen("currentMessage")));
		assertEquals("GET /active?game=1", billing.lastRequest());
		assertFalse((Boolean) phone.screen("activated"));
		// A null list means the failed purchase created no record store.
		assertNull(phone.common.getRecordStoreManager().listRecordStores());
		// 滚动条，8下滚，2上滚。
		Emulator.waitFor("scroll bar", () -> Arrays.stream(Emulator.pixels()).anyMatch(p -> (p & 0xffffff) == 0xffcf00));
		final int[] top = Emulator.pixels();
		phone.press("8");
		Emulator.waitFor("scrolled down", () -> !Arrays.equals(top, Emulator.pixels()));
		phone.press("2");
		// Scrolling back up must restore exactly the first frame.
		Emulator.waitFor("scrolled up", () -> Arrays.equals(top, Emulator.pixels()));
		// 返回购买提示，再返回则结束。
		phone.press("SOFT2");
		Emulator.waitFor("purchase prompt", () -> (Boolean) phone.screen("confirmPending"));
		phone.press("SOFT2");
		Emulator.waitFor("game screen", () -> Emulator.current() instanceof Form);
	}

	@Test
	public void paidActivatesSavesAndNextStartSkipsThePrompt() throws Exception {
		// Set before start so the first request already gets hRet 0 and status 1000.
		billing.answer("0", "1000");
		final Emulator phone = start(null);
		buy(phone);
		Emulator.waitFor("buy ok text", () -> BUY_OK.equals(phone.screen("currentMessage")));
		assertTrue((Boolean) phone.screen("activated"));
		assertTrue(saved(phone.common.getRecordStoreManager()));
		phone.press("SOFT2");
		Emulator.waitFor("game screen", () -> Emulator.current() instanceof Form);

		// 下次启动读回激活标记，不再弹出购买提示。
		Emulator next = start(phone.common.getRecordStoreManager());
		// activated is already true before the sound question is answered.
		assertTrue((Boolean) next.screen("activated"));
		next.answerSound();
		Emulator.waitFor("game screen", () -> Emulator.current() instanceof Form);
		assertNull(next.screen("currentMessage"));
	}

	@Test
	public void boughtBeforeActivatesAndSaves() throws Exception {
		// hRet 1 with status 1301 must still activate and save.
		billing.answer("1", "1301");
		final Emulator phone = start(null);
		buy(phone);
		Emulator.waitFor("had buy text", () -> HAD_BUY.equals(phone.screen("currentMessage")));
		assertTrue((Boolean) phone.screen("activated"));
		assertTrue(saved(phone.common.getRecordStoreManager()));
	}

	/**
	 * 启动示例，[ACTIVEURL]指向替身。
	 */
	private Emulator start(RecordStoreManager records, String... settings) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList("[ACTIVEURL]",
				"http://127.0.0.1:" + billing.port() + "/active?game=1", "[GAMENAME]", "测试游戏",
				"[VENDOR]", "测试公司", "[PRICE]", "5", "[BUYOK]", BUY_OK, "[HADBUY]", HAD_BUY));
		all.addAll(Arrays.asList(settings));
		return new Emulator(records, all.toArray(new String[0]));
	}

	/**
	 * 关掉声音，在购买提示上确认，再确认购买。
	 */
	private static void buy(final Emulator phone) throws Exception {
		phone.answerSound();
		Emulator.waitFor("purchase prompt", () -> phone.screen("currentMessage") != null);
		String info = (String) phone.screen("currentMessage");
		// Passing info as the message shows the prompt text on failure.
		assertTrue(info, info.contains("测试游戏") && info.contains("测试公司") && info.contains("5元"));
		phone.press("SOFT1");
		// Read without waitFor, relying on press's 150 ms pause.
		assertTrue(((String) phone.screen("currentMessage")).startsWith("尊敬的客户"));
		phone.press("SOFT1");
	}

	/**
	 * 记录库ACTIVE中保存的激活标记。
	 */
	private static boolean saved(RecordStoreManager records) throws Exception {
		// Record id 1 is the first record added to a MIDP store; the false argument makes a
		// missing store throw instead of creating one.
		byte[] record = records.openRecordStore("ACTIVE", false).getRecord(1);
		return new DataInputStream(new ByteArrayInputStream(record)).readBoolean();
	}
}
