/*
 * Starts the example MIDlet headless in MicroEmulator and lets tests press device buttons, sample
 * the latest painted frame, read MIDlet fields by reflection and poll for conditions. The
 * constructor builds a Common around an EmulatorContext whose display is a NoUiDisplayComponent. A
 * repaint listener copies each painted image into the static frame, which pixel and pixels read
 * from the test thread. Settings are applied by writing a patched copy of active.bin into a
 * temporary directory passed as --appclasspath, while arguments starting with -- go straight to
 * MicroEmulator. frame, platformRequests and MIDletBridge's current MIDlet are static, so a new
 * instance takes over from the previous one.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * 测试用：像 org.microemu.app.Headless 那样在无窗口的 MicroEmulator 默认机型（或给定的机型）中启动示例MIDlet，
 * 由 MicroEmulator 的类加载器加载项目的类，并按下机型的真实按键。
 */
final class Emulator {

	/**
	 * MIDlet交给 platformRequest 的地址。
	 */
	static final List<String> platformRequests = new Vector<String>();

	private final NoUiDisplayComponent display = new NoUiDisplayComponent();

	/**
	 * 每次启动用新的机型屏幕，画面随其大小。
	 */
	private final EmulatorContext context = new EmulatorContext() {
		// One input method, device display and font manager per context, created with each
		// Emulator.
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return display;
		}

		public InputMethod getDeviceInputMethod() {
			return inputMethod;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fontManager;
		}

		public InputStream getResourceAsStream(String name) {
			// Loads through the current MIDlet's class, so resources come from MicroEmulator's
			// class loader and its --appclasspath directory.
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			// Stores every address in the shared list and opens nothing, so tests only assert on
			// what was requested.
			platformRequests.add(url);
			return false;
		}
	};

	/**
	 * 最近画完的一帧。
	 */
	private static volatile BufferedImage frame;

	/**
	 * Exposed so tests can read its RecordStoreManager and pass it to a second start.
	 */
	final Common common;

	/**
	 * 示例MIDlet。
	 */
	final MIDlet midlet;

	/**
	 * 启动示例MIDlet。
	 *
	 * @param records 沿用的记录库，为null则新建。
	 * @param settings active.bin中要改的标记和值，成对给出；以--开头的是MicroEmulator的参数，如--resizableDevice和"宽 高"。
	 */
	Emulator(RecordStoreManager records, String... settings) throws Exception {
		common = new Common(context);
		common.setRecordStoreManager(records);
		// Cleared so a waitFor on pixels cannot match a frame left by an earlier instance; pixel
		// gives -1 until the first repaint.
		frame = null;
		display.addDisplayRepaintListener(image -> {
			BufferedImage painted = (BufferedImage) ((J2SEMutableImage) image).getImage();
			// copyData(null) makes a new raster, so later painting cannot change a frame a test
			// holds; PurchaseTest's Arrays.equals on frames relies on this.
			frame = new BufferedImage(painted.getColorModel(), painted.copyData(null),
					painted.isAlphaPremultiplied(), null);
		});
		// 每次都装入机型，默认为MicroEmulator的默认机型。
		List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--device",
				"org/microemu/device/default/device.xml"));
		// Without settings the unmodified active.bin on the normal class path is used.
		if (settings.length > 0) {
			// 改过的 active.bin 放在类路径的前面。
			String text = new String(Files.readAllBytes(new File("target/classes/bin/active.bin").toPath()), "UTF-8");
			// Settings come in pairs; an odd count fails with ArrayIndexOutOfBoundsException on
			// settings[i + 1].
			for (int i = 0; i < settings.length; i += 2) {
				if (settings[i].startsWith("--")) {
					// For example "--resizableDevice" and "128 160" become three arguments:
					// --resizableDevice, 128 and 160.
					params.addAll(Arrays.asList((settings[i] + " " + settings[i + 1]).split(" ")));
					continue;
				}
				// A value sits on the line after its tag: for "[STAR]\r\nx\r\n" start points just
				// past the tag's CRLF and "x" up to the next CRLF is replaced; a later pair for
				// the same tag overwrites an earlier one.
				int start = text.indexOf(settings[i] + "\r\n") + settings[i].length() + 2;
				text = text.substring(0, start) + settings[i + 1] + text.substring(text.indexOf("\r\n", start));
			}
			Path dir = Files.createTempDirectory("active");
			Path file = Files.createDirectories(dir.resolve("bin")).resolve("active.bin");
			Files.write(file, text.getBytes("UTF-8"));
			// deleteOnExit deletes in reverse order of registration, so the file goes first, then
			// bin, then the directory, each empty by then.
			dir.toFile().deleteOnExit();
			file.getParent().toFile().deleteOnExit();
			file.toFile().deleteOnExit();
			params.add("--appclasspath");
			params.add(dir.toString());
		}
		params.add("ExampleMIDlet");
		common.initParams(params, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// Starts the MIDlet; MIDletBridge then reports the new instance, kept for running and
		// screen.
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * 按下并松开机型上的一个键，如 SOFT1、SOFT2、2、8。
	 */
	void press(String name) throws InterruptedException {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		J2SEButton button = button(name);
		input.buttonPressed(button, '\0');
		input.buttonReleased(button, '\0');
		// Spaces key presses 150 ms apart, so a screen field can be read right after press.
		Thread.sleep(150);
	}

	/**
	 * 等到声音询问，按右软键关掉声音。
	 */
	void answerSound() throws Exception {
		// equals(0) compares against a boxed Integer; flag 0 is recognised by the yes image at
		// bottom-left, others by the soundask image, both at y 219 of a 220-high screen.
		final String question = screen("businessFlag").equals(0) ? "/bin/yes.png" : "/bin/sp/soundask.png";
		waitFor("sound question", () -> pixel(0, 219) == color(question, 0));
		press("SOFT2");
	}

	static J2SEButton button(String name) {
		for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
			J2SEButton button = (J2SEButton) e.nextElement();
			if (button.getName().equals(name)) {
				return button;
			}
		}
		// An unknown key name fails with the name as the message.
		throw new IllegalArgumentException(name);
	}

	/**
	 * 软键上的菜单项名，无则为null。
	 */
	static String softLabel(String name) {
		// Assumes the named button is a SoftButton; a button without a command gives null.
		return ((SoftButton) button(name)).getCommand() == null ? null
				: ((SoftButton) button(name)).getCommand().getLabel();
	}

	static Displayable current() {
		DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Before the MIDlet has a display this gives null, so instanceof checks keep waitFor
		// polling.
		return access == null ? null : access.getCurrent();
	}

	/**
	 * 示例MIDlet是否仍在运行。
	 */
	boolean running() {
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	/**
	 * 示例的ActivationScreen的字段。
	 */
	Object screen(String field) throws Exception {
		// Two reflective reads: the MIDlet's screen field, then the named field on that object;
		// primitives come back boxed, hence the tests' casts.
		return field(field(midlet, "screen"), field);
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField sees only fields declared by the object's own class, not inherited
		// ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * 屏幕上(x, y)处的颜色，尚未绘制或不在屏幕上则为-1。
	 */
	static int pixel(int x, int y) {
		BufferedImage image = frame;
		// The mask drops alpha, for example 0xffffffff becomes 0xffffff, to match color, which
		// masks the same way.
		return image == null || x >= image.getWidth() || y >= image.getHeight() ? -1
				: image.getRGB(x, y) & 0xffffff;
	}

	/**
	 * 最近画完的一帧的像素。
	 */
	static int[] pixels() {
		BufferedImage image = frame;
		// Values keep their alpha byte, so callers mask before comparing colors.
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/**
	 * 随附图片第一行x处的颜色。
	 */
	static int color(String resource, int x) throws Exception {
		// Reads the file under target/classes, not through a class loader, and samples only row 0.
		return ImageIO.read(new File("target/classes" + resource)).getRGB(x, 0) & 0xffffff;
	}

	/**
	 * 等到条件成立，至多20秒。
	 */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Deadline of 20 000 ms, polled every 40 ms; an exception from the condition ends the wait
		// at once.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				// AssertionError makes JUnit report a failure that names what was awaited.
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(40);
		}
	}
}
