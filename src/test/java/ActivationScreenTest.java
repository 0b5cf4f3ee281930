/*
 * Drives the example MIDlet through its splash, sound question, purchase prompt, exit page and
 * more-games soft key by pressing real device keys. It checks screen pixels against colors read
 * from bundled images, and reads the screen object's private fields by reflection. Each test
 * starts a fresh Emulator with [BUSINESSFLAG] patched into active.bin: flag 0 and flags 1 or 2
 * expect different splashes, exit-page keys and soft-key menus. toGame and exitPage bring the
 * MIDlet to the game Form and then to the exit Canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/**
 * 启动画面、退出页和更多游戏菜单项，经示例MIDlet在MicroEmulator中按真实按键驱动。
 */
public class ActivationScreenTest {

	/**
	 * Address the more-games tests expect as the first recorded platform request.
	 */
	private static final String MORE_URL = "http://wap.moregames.example/";

	@Before
	public void clearRequests() {
		// platformRequests is static and shared by every Emulator, so an earlier test's request
		// would otherwise break isEmpty and get(0).
		Emulator.platformRequests.clear();
	}

	@Test
	public void flagZeroSplashAsksSoundAndRightKeyTurnsItOff() throws Exception {
		// No record store is carried over; the pair sets [BUSINESSFLAG] to 0.
		final Emulator phone = new Emulator(null, "[BUSINESSFLAG]", "0");
		// 白底的cmbox logo。
		Emulator.waitFor("cmbox logo", () -> Emulator.pixel(0, 0) == 0xffffff
				&& Emulator.pixel(88, 110) == Emulator.color("/bin/sp/cmbox-logo.png", 0));
		// 声音询问：左下为是，右下为否。
		Emulator.waitFor("sound question", () -> Emulator.pixel(0, 219) == Emulator.color("/bin/yes.png", 0)
				&& Emulator.pixel(175, 219) == Emulator.color("/bin/no.png", 0));
		// Right soft key answers no, so chosenYes must be false once the purchase prompt has a
		// message.
		phone.press("SOFT2");
		Emulator.waitFor("purchase prompt", () -> phone.screen("currentMessage") != null);
		assertFalse((Boolean) phone.screen("chosenYes"));
	}

	@Test
	public void flagAboveZeroSplashLightsStarsThenLeftKeyTurnsSoundOn() throws Exception {
		final Emulator phone = new Emulator(null, "[BUSINESSFLAG]", "2", "[STAR]", "3");
		Emulator.waitFor("sound question", () -> Emulator.pixel(0, 219) == Emulator.color("/bin/sp/soundask.png", 0));
		// 五颗星中亮三颗。
		assertEquals(3, runs(Emulator.color("/bin/sp/star.png", 0)));
		// Three runs of the star image's first pixel and two of its pixel at x 31 give the five
		// stars, three lit.
		assertEquals(2, runs(Emulator.color("/bin/sp/star.png", 31)));
		// Left soft key answers yes; the background image at the top-left corner marks the
		// animation shown before the prompt.
		phone.press("SOFT1");
		Emulator.waitFor("animation", () -> Emulator.pixel(0, 0) == Emulator.color("/bin/sp/bg.png", 0));
		Emulator.waitFor("purchase prompt", () -> phone.screen("currentMessage") != null);
		assertTrue((Boolean) phone.screen("chosenYes"));
	}

	@Test
	public void smallScreenWithFlagAsksSoundAndLeftKeyGoesOn() throws Exception {
		// Emulator splits "128 160" into separate MicroEmulator arguments, so the soft-key labels
		// are checked on the last row and column, y 159 and x 127.
		final Emulator phone = new Emulator(null, "--resizableDevice", "128 160", "[BUSINESSFLAG]", "1");
		// 小屏只显示静态logo，再问声音：左下为是，右下为否。
		Emulator.waitFor("sound question", () -> Emulator.pixel(0, 159) == Emulator.color("/bin/yes.png", 0)
				&& Emulator.pixel(127, 159) == Emulator.color("/bin/no.png", 0));
		phone.press("SOFT1");
		Emulator.waitFor("purchase prompt", () -> phone.screen("currentMessage") != null);
		assertTrue((Boolean) phone.screen("chosenYes"));
	}

	@Test
	public void flagZeroExitPageNoReturnsAndYesEnds() throws Exception {
		final Emulator phone = toGame("0");
		// 没有更多游戏菜单项。
		assertNull(Emulator.softLabel("SOFT2"));
		exitPage(phone);
		// On the flag-0 exit page the right key returns to the game, and the left key later ends
		// the MIDlet without any platform request.
		phone.press("SOFT2");
		Emulator.waitFor("game screen", () -> Emulator.current() instanceof Form);
		exitPage(phone);
		phone.press("SOFT1");
		// running turns false once MIDletBridge no longer holds this MIDlet.
		Emulator.waitFor("end", () -> !phone.running());
		assertTrue(Emulator.platformRequests.isEmpty());
	}

	@Test
	public void flagAboveZeroExitPageOpensMoreGamesAndEnds() throws Exception {
		final Emulator phone = toGame("1");
		exitPage(phone);
		// With flag 1 the keys are swapped: left returns, right opens the more-games page and the
		// MIDlet keeps running until the left key there.
		phone.press("SOFT1");
		Emulator.waitFor("game screen", () -> Emulator.current() instanceof Form);
		exitPage(phone);
		phone.press("SOFT2");
		Emulator.waitFor("more games page", () -> (Boolean) phone.screen("moreGamesShown"));
		assertTrue(phone.running());
		phone.press("SOFT1");
		Emulator.waitFor("end", () -> !phone.running());
		assertEquals(MORE_URL, Emulator.platformRequests.get(0));
	}

	@Test
	public void moreGamesMenuItemOpensMoreUrl() throws Exception {
		Emulator phone = toGame("1");
		assertEquals("更多游戏", Emulator.softLabel("SOFT2"));
		phone.press("SOFT2");
		// Polls until the context's platformRequest callback has stored an address.
		Emulator.waitFor("platform request", () -> !Emulator.platformRequests.isEmpty());
		assertEquals(MORE_URL, Emulator.platformRequests.get(0));
	}

	/**
	 * 以给定的业务标记启动，关掉声音，在购买提示上返回，到游戏画面。
	 */
	private static Emulator toGame(String flag) throws Exception {
		final Emulator phone = new Emulator(null, "[BUSINESSFLAG]", flag);
		// Declines sound; the right soft key on the purchase prompt then goes back to the game
		// Form.
		phone.answerSound();
		Emulator.waitFor("purchase prompt", () -> phone.screen("currentMessage") != null);
		phone.press("SOFT2");
		Emulator.waitFor("game screen", () -> Emulator.current() instanceof Form);
		return phone;
	}

	/**
	 * 在游戏画面上选退出，到退出页。
	 */
	private static void exitPage(Emulator phone) throws Exception {
		assertEquals("退出", Emulator.softLabel("SOFT1"));
		phone.press("SOFT1");
		// The exit page is recognised only as a Canvas replacing the game Form.
		Emulator.waitFor("exit page", () -> Emulator.current() instanceof Canvas);
	}

	/**
	 * 屏幕上某颜色在一行中连成的段数，取最多的一行。
	 */
	private static int runs(int color) {
		int most = 0;
		// Scans a fixed 176 by 220 area; outside a smaller frame pixel gives -1, which never
		// equals a 24-bit color.
		for (int y = 0; y < 220; y++) {
			int runs = 0;
			for (int x = 0; x < 176; x++) {
				// A run starts where the color appears at x 0 or after a different pixel; a row A
				// A B A gives 2 runs of A.
				if (Emulator.pixel(x, y) == color && (x == 0 || Emulator.pixel(x - 1, y) != color)) {
					runs++;
				}
			}
			most = Math.max(most, runs);
		}
		return most;
	}
}
