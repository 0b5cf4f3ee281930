/*
 * Runs a mobile game's startup splash and sound prompt, a paid activation dialog and an exit page,
 * all drawn into a Graphics the host passes in. The constructor reads tagged settings from
 * /bin/active.bin and a saved flag from a record store, then loads images for one of two layouts
 * chosen by businessFlag and screen width. The host stores a raw key code in pendingKey and calls
 * the matching handler (handleMenuKey, handleKey or handleExitKey), which consumes it and changes
 * a set of boolean flags; the matching paint method reads those flags on the next repaint, and the
 * host watches done and keepRunning. Activation sends an HTTP GET, on a worker thread when
 * allowed, takes status and hRet from the reply, and saves activated=true to the record store on
 * success.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The static fields, including keepRunning, panelRect and buttonX, are shared by all instances, so
 * values set by one instance (the cached panelRect, or buttonX changed in loadImages) stay in
 * effect for the next.
 */
public final class ActivationScreen {

	/**
	 * 启动画面状态：0为logo，1为声音询问，2为动画。
	 */
	private int splashState = 0;

	/**
	 * 图片帧索引。
	 */
	private int frameCount = 0;

	/**
	 * Set to true when the current page has finished: after the logo or animation ends, after a
	 * sound choice, when the purchase dialog is left, or when the exit page returns to the game;
	 * the host polls it.
	 */
	public boolean done = false;

	/**
	 * 按键极性。
	 */
	private int keyPolarity;

	/**
	 * 左软键。
	 */
	private int leftKey = -6;

	/**
	 * 右软键。
	 */
	private int rightKey = -7;

	/**
	 * 屏幕宽。
	 */
	private int screenWidth;

	/**
	 * 屏幕高。
	 */
	private int screenHeight;

	/**
	 * 声音否选项。
	 * false为否。
	 */
	public boolean chosenYes = false;

	/**
	 * 是否在后台线程中激活。
	 */
	private boolean allowActivation = true;

	/**
	 * 是否在新线程中打开更多游戏页面。
	 */
	private boolean openInNewThread = false;

	/**
	 * 是否有更多游戏页面。
	 */
	private boolean hasMoreGames = false;

	/**
	 * 待处理的按键。
	 */
	public int pendingKey = 0;

	/**
	 * 游戏名称。
	 */
	private String gameName;

	/**
	 * 厂商。
	 */
	private String vendor;

	/**
	 * 价格。
	 */
	private String price;

	/**
	 * 更多游戏链接。
	 */
	private String moreUrl;

	/**
	 * 激活链接。
	 */
	private String activeUrl;

	/**
	 * 是否已购买激活过。
	 */
	private boolean alreadyPurchased = false;

	/**
	 * 激活优否。
	 * true则不弹出购买提示页。
	 */
	public boolean activated = false;

	/**
	 * True while the purchase information (infoText) waits for confirm or back; set by
	 * showPurchasePrompt and cleared on confirm or when activation finishes.
	 */
	private boolean confirmPending = false;

	/**
	 * Result of the last requestActivation, forced true when the server reported an earlier
	 * purchase.
	 */
	private boolean activateOk = false;

	/**
	 * The negation of activateOk after an attempt; it selects the failure page, where back returns
	 * to the purchase prompt.
	 */
	private boolean activateFailed = false;

	/**
	 * True while an activation request is in progress; handleKey then ignores soft keys and both
	 * button labels are blank.
	 */
	private boolean working = false;

	/**
	 * True while the second confirmation page (purchaseText) is shown; confirm there starts
	 * activation.
	 */
	private boolean confirmShown = false;

	/**
	 * 激活提示文字。
	 */
	private String infoText;

	/**
	 * Built in loadGameInfo; each '|' in it is a line break for drawWrappedText.
	 */
	private String purchaseText;

	/**
	 * Value of the [BUYOK] line of the settings resource, shown after a successful activation.
	 */
	private String buyOkText;

	/**
	 * Value of the [HADBUY] line, shown when the server reports status 1301.
	 */
	private String hadBuyText;

	/**
	 * Value of the [BUYFAIL] line; the threaded activation path appends the status code to it.
	 */
	private String buyFailText;

	/**
	 * 是否使用user agent。
	 */
	private boolean useUserAgent;

	/**
	 * 业务标记。
	 */
	public int businessFlag = 0;

	/**
	 * Value of [STAR]: the number of leading star cells drawn from the left half of the star image
	 * in paintSplash, where 0 replaces the star row with a centred logoImages[2].
	 */
	private static int starCount = 0;

	/**
	 * 内容面板宽。
	 */
	private static int panelWidth;

	/**
	 * 内容面板高。
	 */
	private static int panelHeight;

	/**
	 * 状态码，供调试用。
	 */
	private String statusCode = "-1";

	/**
	 * Computed on the first paintDialog as centring offsets; since panelWidth is screenWidth - 20
	 * this is 10, so a 240x320 screen gets panelX 10 and panelY 10.
	 */
	private int panelX;

	private int panelY;

	/**
	 * Cached {x, y, width, height} of the dialog panel, filled once on the first paintDialog;
	 * being static it keeps the first screen size.
	 */
	public static int[] panelRect;

	/**
	 * Text area inside the panel, inset 15 on each side, 20 at the top and 30 at the bottom: a
	 * 220x300 panel at (10,10) gives {25, 30, 190, 250}.
	 */
	private int[] textRect;

	/**
	 * 滚动偏移。
	 */
	private int scrollOffset = 0;

	/**
	 * 文本超出显示区域的高度。
	 */
	public static int scrollRange = 0;

	/**
	 * Pixels for the 10x10 tile used by fillTiled; the first entry records which colour the cached
	 * tileImage was built from.
	 */
	private int[] tilePixels = new int[100];

	private Image tileImage = null;

	/**
	 * Text shown by paintDialog; replaced as the dialog moves through prompt, confirmation,
	 * progress and result.
	 */
	private String currentMessage;

	/**
	 * 激活响应内容。
	 */
	private String responseBody;

	/**
	 * True once the exit page has moved on to the more-games screen.
	 */
	private boolean moreGamesShown = false;

	/**
	 * Loaded on first use by paintExit and dropped when the user quits from the more-games screen.
	 */
	private Image moreGameImage;

	/**
	 * Cleared when the user chooses to quit or after a more-games URL request; handleExitKey
	 * returns it and paintExit draws nothing once it is false.
	 */
	public static boolean keepRunning = true;

	/**
	 * Set by configure and needed by openUrl for platformRequest, so configure has to run before
	 * openMoreUrl.
	 */
	private MIDlet midlet;

	/**
	 * 是否询问声音。
	 */
	public boolean askSound = false;

	private Image backgroundImage;

	/**
	 * The array size and which slots are filled depend on the layout: 4 slots with two loaded for
	 * businessFlag 0, 6 slots on the full layout, 4 slots with three loaded on small screens;
	 * unfilled slots stay null.
	 */
	private Image[] logoImages;

	private Image gameLogo;

	private Image soundAskImage;

	private Image yesImage;

	private Image noImage;

	private Image starImage;

	/**
	 * Drawn by paintAnimation for a slot whose image code is 5, chosen by that slot's offset.
	 */
	private Image logo51Image;

	private Image logo52Image;

	/**
	 * Position of the logoImages[2] and star row in paintSplash, set in loadImages.
	 */
	private static int rowStartX;

	private static int rowY;

	/**
	 * Gap in pixels between star cells, assigned 2 in loadImages.
	 */
	private static int starSpacing;

	/**
	 * Extra values added to the animation's y positions for some screen heights in loadImages;
	 * they stay 0 for other heights.
	 */
	private static int logoOffsetY;

	private static int logoOffsetX;

	private static int frameDelay = 40;

	/**
	 * Horizontal centres of the three animation slots for the default layout; loadImages
	 * overwrites them for known screen heights.
	 */
	public static int[] buttonX = { 35, 88, 140 };

	/**
	 * Vertical offsets referenced by animFrames; paintAnimation draws an image at offset + 100 +
	 * logoOffsetY.
	 */
	public static int[] jumpOffsets = { 16, 14, 5, 1, -3, -2, 2 };

	/**
	 * Offsets used by animFrames rows with image code 5; paintAnimation compares the offset with
	 * the first three entries to pick logo51Image, logoImages[5] or logo52Image, and draws nothing
	 * for the fourth.
	 */
	public static int[] flipOffsets;

	/**
	 * 动画动作帧序列。
	 */
	public static int[][] animFrames;

	/**
	 * 动画动作索引。
	 */
	private int animIndex = 0;

	/**
	 * Created by loadSound only on the non-zero businessFlag path; when it is null playSound does
	 * nothing.
	 */
	private Player player = null;

	/**
	 * 激活标记记录库名。
	 */
	private static String recordStoreName;

	static {
		flipOffsets = new int[] { 18, 15, -2, 0 };
		// Each row is one animation frame: three (image code, vertical offset) pairs for the slots
		// in buttonX, then a delay value, with one more trailing value on two rows. Code -1 leaves
		// the slot empty, 5 picks a flip image by offset, and every other code indexes logoImages,
		// with 3 and 4 also moving the image to the first or last slot.
		animFrames = new int[][] {
				{ 2, jumpOffsets[6], 0, jumpOffsets[6], 1, jumpOffsets[6], 500 },
				{ 2, jumpOffsets[2], 0, jumpOffsets[2], 1, jumpOffsets[2], frameDelay },
				{ 2, jumpOffsets[1], 0, jumpOffsets[1], 1, jumpOffsets[1], frameDelay },
				{ 2, jumpOffsets[0], 0, jumpOffsets[0], 1, jumpOffsets[0], frameDelay, 2 },
				{ -1, flipOffsets[0], -1, flipOffsets[0], -1, flipOffsets[0], frameDelay },
				{ -1, flipOffsets[0], 5, flipOffsets[0], -1, flipOffsets[0], frameDelay },
				{ -1, flipOffsets[0], 5, flipOffsets[1], -1, flipOffsets[0], frameDelay },
				{ -1, flipOffsets[0], 5, flipOffsets[2], -1, flipOffsets[0], frameDelay },
				{ -1, flipOffsets[0], 5, flipOffsets[3], -1, flipOffsets[0], frameDelay },
				{ -1, flipOffsets[0], 5, flipOffsets[0], -1, flipOffsets[0], frameDelay },
				{ -1, flipOffsets[0], 5, flipOffsets[1], 5, flipOffsets[0], frameDelay, 1 },
				{ -1, flipOffsets[0], 5, flipOffsets[2], 5, flipOffsets[1], frameDelay },
				{ 5, flipOffsets[0], 5, flipOffsets[3], 5, flipOffsets[2], frameDelay },
				{ 5, flipOffsets[1], 5, flipOffsets[0], 5, flipOffsets[3], frameDelay },
				{ 5, flipOffsets[2], 5, flipOffsets[1], 5, flipOffsets[0], frameDelay },
				{ 5, flipOffsets[3], 5, flipOffsets[2], 5, flipOffsets[1], frameDelay },
				{ 5, flipOffsets[0], 5, flipOffsets[3], 5, flipOffsets[2], frameDelay },
				{ 5, flipOffsets[1], 5, flipOffsets[0], 5, flipOffsets[3], frameDelay },
				{ 5, flipOffsets[2], 2, jumpOffsets[0], 5, flipOffsets[0], frameDelay },
				{ 5, flipOffsets[3], 2, jumpOffsets[1], 5, flipOffsets[1], frameDelay },
				{ 5, flipOffsets[0], 2, jumpOffsets[2], 5, flipOffsets[2], frameDelay },
				{ 5, flipOffsets[1], 2, jumpOffsets[3], 5, flipOffsets[3], frameDelay },
				{ 5, flipOffsets[2], 2, jumpOffsets[4], 5, flipOffsets[0], frameDelay },
				{ 5, flipOffsets[3], 2, jumpOffsets[5], 5, flipOffsets[1], frameDelay },
				{ 3, jumpOffsets[0], 2, jumpOffsets[6], 5, flipOffsets[2], frameDelay },
				{ 3, jumpOffsets[1], 2, jumpOffsets[6], 5, flipOffsets[3], frameDelay },
				{ 3, jumpOffsets[2], 2, jumpOffsets[6], 5, flipOffsets[0], frameDelay },
				{ 3, jumpOffsets[3], 2, jumpOffsets[6], 5, flipOffsets[1], frameDelay },
				{ 3, jumpOffsets[4], 2, jumpOffsets[6], 5, flipOffsets[2], frameDelay },
				{ 3, jumpOffsets[5], 2, jumpOffsets[6], 5, flipOffsets[3], frameDelay },
				{ 4, jumpOffsets[0], 2, jumpOffsets[6], 3, jumpOffsets[6], frameDelay },
				{ 4, jumpOffsets[1], 2, jumpOffsets[6], 3, jumpOffsets[6], frameDelay },
				{ 4, jumpOffsets[2], 2, jumpOffsets[6], 3, jumpOffsets[6], frameDelay },
				{ 4, jumpOffsets[6], 2, jumpOffsets[6], 3, jumpOffsets[6], 1000 } };
		// Record 1 of this store holds the saved activated flag.
		recordStoreName = "ACTIVE";
	}

	public ActivationScreen(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		// askSound is set before initLayout and loadImages so the sound prompt image and player
		// get loaded.
		askSound = true;

		// 加载游戏信息。
		initLayout();
		// businessFlag is only known after initLayout has read the settings resource, so this
		// branch must stay after that call.
		if (businessFlag == 0) {
			logoImages = new Image[4];
			logoImages[0] = loadImage("/bin/sp/cmbox-logo.png");
			logoImages[1] = loadImage("/bin/sp/logo_3.png");
			if (askSound) {
				soundAskImage = loadImage("/bin/needSound.png");
				yesImage = loadImage("/bin/yes.png");
				noImage = loadImage("/bin/no.png");
			}
		} else {
			// Screens narrower than 176 pixels get the static-logo layout, the same test paint and
			// handleMenuKey use.
			loadImages(screenWidth < 176);
		}
	}

	/**
	 * 绘制激活页。
	 */
	public final void paint(Graphics g) {
		// paint serves only the startup pages; paintDialog and paintExit draw the purchase and
		// exit pages.
		if (businessFlag == 0) {
			frameCount++;
			// 绘制。
			paintLogo(g);
		} else {
			switch (splashState) {
			case 0:
				paintSplash(g, screenWidth < 176);
				break;
			case 1:
				paintSoundAsk(g);
				break;
			case 2:
				paintAnimation(g);
				break;
			}
		}
	}

	/**
	 * Draws the purchase dialog from currentMessage and the state flags; the panel and text
	 * rectangles are worked out on the first call and then reused.
	 */
	public final void paintDialog(Graphics g) {
		//清屏。
		fillBackground(g, 0);

		if (panelX == 0 || panelY == 0) {
			panelX = (screenWidth - panelWidth) / 2;
			panelY = (screenHeight - panelHeight) / 2;
		}
		if (panelRect == null) {
			panelRect = new int[4];
			panelRect[0] = panelX;
			panelRect[1] = panelY;
			panelRect[2] = panelWidth;
			panelRect[3] = panelHeight;
		}
		paintPanelFrame(g, panelRect);

		if (textRect == null) {
			textRect = new int[4];
			textRect[0] = panelRect[0] + 15;
			textRect[1] = panelRect[1] + 20;
			textRect[2] = panelRect[2] - 30;
			textRect[3] = panelRect[3] - 50;
		}

		if (currentMessage != null) {
			// scrollRange becomes text height minus visible height, so it is positive only when
			// the text overflows; while working the text is centred. Example: three lines in a
			// 14-pixel font use 3 * (14 + 5) = 57, and with a 250-pixel area scrollRange is -193,
			// so no bar appears.
			scrollRange = drawWrappedText(g, currentMessage, scrollOffset, textRect,
					working ? (Graphics.TOP | Graphics.HCENTER) : 0, 0xffaf00) - textRect[3];
		}

		// 如果需要显示滚动条。
		if (scrollRange > 0) {
			// 绘出滚动条。
			int[] bar = new int[4];
			// The bar sits 3 pixels right of the text area, and its 6-pixel width fits inside the
			// 15-pixel right inset.
			bar[0] = textRect[0] + textRect[2] + 3;
			bar[1] = textRect[1] + 5;
			bar[2] = 6;
			bar[3] = textRect[3] - 15;
			drawScrollBar(g, bar);
		}

		// Resets the clip left by drawWrappedText so the labels at the panel's bottom corners are
		// not cut off.
		g.setClip(0, 0, screenWidth, screenHeight);

		// 如果有左菜单。
		String[] labels = getButtonLabels();
		// A null label means no button; an empty string passes this test but draws nothing
		// visible.
		if (labels[0] != null) {
			drawOutlinedText(g, labels[0], panelX + 5, panelHeight + panelY - 5,
					Graphics.BOTTOM | Graphics.LEFT, 0xffaf00, 0x000000);
		}
		// 右菜单。
		if (labels[1] != null) {
			drawOutlinedText(g, labels[1], panelX + panelWidth - 5, panelHeight + panelY - 5,
					Graphics.BOTTOM | Graphics.RIGHT, 0xffaf00, 0x000000);
		}
	}

	/**
	 * 绘制滚动条。
	 */
	private void drawScrollBar(Graphics g, int[] bar) {
		// 颜色。
		g.setColor(0xffcf00);
		// The thumb is a quarter of the bar and moves over the other three quarters in proportion
		// to scrollOffset / scrollRange: with bar height 235 and scrollOffset at -scrollRange it
		// moves down 176 pixels and is 58 tall, ending at the bottom.
		g.setClip(0, 0, screenWidth, screenHeight);
		// 绘出矩形框。
		g.drawRect(bar[0], bar[1], bar[2], bar[3]);
		// 填充滚动块。
		g.fillRect(bar[0], bar[1]
				+ Math.abs(scrollOffset * (bar[3] * 3 / 4) / scrollRange), bar[2],
				bar[3] / 4);
		// 绘出上三角形。
		g.fillTriangle(bar[0], bar[1] - 1, bar[0]
				+ bar[2] / 2, bar[1] - bar[2] - 1, bar[0] + bar[2],
				bar[1] - 1);
		// 绘出下三角形。
		g.fillTriangle(bar[0], bar[1] + bar[3] + 2, bar[0] + bar[2]
				/ 2, bar[1] + bar[3] + 2 + bar[2], bar[0] + bar[2], bar[1]
				+ bar[3] + 2);
	}

	/**
	 * 按键处理。
	 */
	public final void handleKey() {
		// The key is read and cleared first so each key is handled once; 0 means nothing is
		// pending.
		int key = pendingKey;
		pendingKey = 0;
		if (key == 0) {
			return;
		}
		// 如果显示滚动条。
		if (scrollRange > 0) {
			// 尝试上下滚动屏幕。
			if (scroll(key)) {
				// Scrolling is checked before the working test, so text can scroll during
				// activation, and a scroll key never reaches the soft-key logic.
				return;
			}
		}

		// 正常按键值。
		int left = leftKey;
		int right = rightKey;
		// With keyPolarity 1 the left and right codes are swapped, matching the swapped labels
		// from getButtonLabels.
		if (keyPolarity == 1) {
			// 置换左右键值。
			left = rightKey;
			right = leftKey;
		}
		// 如果正在激活。
		if (working) {
			// Soft keys are ignored during activation. The branches below follow the dialog pages
			// in order: info prompt, confirmation, success or earlier purchase, failure.
			return;
		}

		// 如果显示购买提示。
		if (confirmPending) {
			// 如果点确认。
			if (key == left) {
				// 初始化滚动。
				scrollOffset = 0;
				confirmShown = true;
				currentMessage = purchaseText;
				confirmPending = false;
			}
			// 如果点返回。
			else if (key == right) {
				// 复位滚动条。
				scrollOffset = 0;
				// Back from the first prompt ends the dialog without activating.
				done = true;
			}
		} else if (confirmShown) {
			// 如果点确认购买。
			if (key == left) {
				// 隐藏确认对话框。
				confirmShown = false;
				// 复位滚动条。
				scrollOffset = 0;
				// 开始激活。
				startActivation();
			}
			// 如果点返回。
			else if (key == right) {
				// 重新显示激活页面。
				showPurchasePrompt();
			}
		} else if (activateOk || alreadyPurchased) {
			// 如果点返回。
			if (key == right) {
				// 复位滚动条。
				scrollOffset = 0;
				// After success the only action is back, which ends the dialog.
				done = true;
			}
		} else if (activateFailed) {
			// 如果点返回。
			if (key == right) {
				// 显示购买页面。
				showPurchasePrompt();
			}
		}
	}

	/**
	 * 开始激活流程。
	 */
	private void startActivation() {
		// With allowActivation the request runs on a new thread while paint shows progress;
		// otherwise it runs on the caller's thread, blocking it for the request plus a 5-second
		// sleep.
		try {
			if (allowActivation) {
				// 激活。
				new Thread() {
					public final void run() {
						// The worker writes working, the result flags and currentMessage, which
						// handleKey and paintDialog read from other threads.
						working = true;
						currentMessage = "请稍等游戏激活中...";
						// 激活否。
						activateOk = requestActivation();
						// A reported earlier purchase (status 1301) counts as success even when
						// hRet is not 0.
						activateOk = activateOk || alreadyPurchased;
						working = false;
						// 如果激活失败。
						activateFailed = !activateOk;
						// 如果已购买过。
						if (alreadyPurchased) {
							currentMessage = null;
							currentMessage = hadBuyText;
							// Both success paths save activated=true, so loadActivated reports it
							// on later starts.
							activated = true;
							// 保存激活标记。
							saveActivated();
						} else if (activateOk) {
							// 置激活标记。
							activated = true;
							// 保存激活标记。
							saveActivated();
							currentMessage = null;
							currentMessage = buyOkText;
						} else {
							currentMessage = buyFailText + "(状态码："
									+ statusCode + ")";
						}
						// Leaves only activateOk or activateFailed set, which selects the result
						// labels and key handling.
						confirmPending = false;
					}
				}.start();
			} else {
				// Same sequence without a thread; here the failure text carries no status code.
				working = true;
				currentMessage = "请稍等游戏激活中...";
				// 激活否。
				activateOk = requestActivation();
				try {
					Thread.sleep(5000);
				} catch (Exception e) {
				}
				activateOk = activateOk || alreadyPurchased;
				working = false;
				// 如果激活失败。
				activateFailed = !activateOk;
				// 如果已购买过。
				if (alreadyPurchased) {
					currentMessage = null;
					currentMessage = hadBuyText;
					activated = true;
					// 保存激活标记。
					saveActivated();
				} else if (activateOk) {
					// 置激活标记。
					activated = true;
					// 保存激活标记。
					saveActivated();
					currentMessage = null;
					currentMessage = buyOkText;
				} else {
					currentMessage = buyFailText;
				}
				confirmPending = false;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 滚动。
	 *
	 * @return 按键是否与滚动有关。
	 */
	private boolean scroll(int key) {
		// scrollOffset runs from 0 (top) down to -scrollRange in steps of 10, clamped at both
		// ends. Example with scrollRange 25: down gives -10, -20, then -25; up from -25 gives -15,
		// -5, then 0.
		switch (key) {
		case Canvas.KEY_NUM2:
		case Canvas.UP:
			// 上滚。
			scrollOffset = (scrollOffset + 10 >= 0 ? 0 : scrollOffset + 10);
			return true;

		case Canvas.KEY_NUM8:
		case Canvas.DOWN:
			// 下滚。
			scrollOffset = (-scrollOffset >= scrollRange - 10 ? -scrollRange : scrollOffset - 10);
			return true;
		default:
			// Other keys go on to the soft-key handling in handleKey.
			return false;
		}
	}

	/**
	 * Keys are compared with the raw leftKey and rightKey here, without the keyPolarity swap used
	 * by handleKey.
	 */
	public final void handleMenuKey() {
		int key = pendingKey;
		pendingKey = 0;
		// 小屏只显示静态logo和声音询问，按键同无业务标记。
		if (businessFlag == 0 || screenWidth < 176) {
			// 如果点左键。
			if (key == leftKey) {
				chosenYes = true;
				// 播放声音。
				playSound();
				// On this path there is no animation after the prompt, so images are released and
				// the page ends at once.
				releaseImages();
				done = true;
			}
			// 如果点右键。
			else if (key == rightKey) {
				chosenYes = false;
				releaseImages();
				done = true;
			}
		} else if (splashState == 1) {
			// 若显示声音询问。
			if (key == leftKey) {
				// On the full layout either choice leads to the animation (splashState 2), which
				// sets done when it ends; keys in splashState 0 or 2 are ignored.
				chosenYes = true;
				// 播放声音。
				playSound();
				// 显示动画。
				splashState = 2;
			} else if (key == rightKey) {
				chosenYes = false;
				splashState = 2;
			}
		}
	}

	/**
	 * 绘制启动画面。
	 *
	 * @param g 图形上下文。
	 * @param small 是否为小屏。
	 */
	private void paintSplash(Graphics g, boolean small) {
		// frameCount counts paints; on the full layout the splash stays for 30 paints before
		// moving on.
		frameCount++;
		// 如果屏太小。
		if (small) {
			// 则只显示静态logo。
			paintLogo(g);
		} else {
			// 清空背景。
			fillBackground(g, 0);
			// starCount 0 replaces the star row with logoImages[2] centred under the game logo.
			if (starCount == 0) {
				// 画出游戏logo。
				g.drawImage(gameLogo,
						(screenWidth - gameLogo.getWidth()) >> 1,
						(screenHeight / 2 - gameLogo.getHeight()) >> 1,
						Graphics.TOP | Graphics.LEFT);

				int y = ((screenHeight / 2 - gameLogo.getHeight()) >> 1)
						+ gameLogo.getHeight();
				y += logoImages[2].getHeight() / 2;
				g.drawImage(logoImages[2], screenWidth / 2, y, Graphics.HCENTER
						| Graphics.TOP);
			} else {
				// 画出游戏logo。
				g.drawImage(gameLogo,
						(screenWidth - gameLogo.getWidth()) >> 1,
						(screenHeight / 2 - gameLogo.getHeight()) >> 1,
						Graphics.TOP | Graphics.LEFT);
				// 画出logo2。
				g.drawImage(logoImages[2], rowStartX, rowY,
						Graphics.TOP | Graphics.LEFT);
				// 画出星。
				int y = rowY + ((logoImages[2].getHeight() - starImage.getHeight()) >> 1);
				// Five star cells; the star image holds two half-width states side by side, and
				// stars at index >= starCount are shifted by half a width to show the right half.
				// Example: starCount 3 shows the left half for stars 0 to 2 and the right half for
				// 3 and 4.
				for (int i = 0; i < 5; i++) {
					drawStar(rowStartX + logoImages[2].getWidth() + starSpacing
							+ i * (starSpacing + (starImage.getWidth() >> 1)),
							y, i >= starCount ? (starImage.getWidth() >> 1) : 0,
							0, g);
				}
			}
			// 如果第一个动画过去了。
			if (frameCount > 30) {
				// 如果询问声音。
				if (askSound) {
					// 则显示声音询问图片。
					splashState = 1;
				} else {
					splashState = 2;
				}
			}
		}
	}

	/**
	 * 绘出一颗星。
	 *
	 * @param x 左x。
	 * @param y 上y。
	 * @param negativeX 图片在x方向的偏移。
	 * @param negativeY 图片在y方向的偏移。
	 */
	private void drawStar(int x, int y, int negativeX, int negativeY, Graphics g) {
		// 星的区域。
		g.setClip(x, y, (starImage.getWidth() >> 1), starImage.getHeight());
		// 绘出星形状态。
		g.drawImage(starImage, x - negativeX, y - negativeY, Graphics.TOP
				| Graphics.LEFT);
		// The clip limits drawing to one half-width cell, so shifting the image left by negativeX
		// picks which half shows; the clip is then reset to the full screen.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * 绘logo。
	 */
	private void paintLogo(Graphics g) {
		// Each logo gets 20 paints: slots 0 to 3 cover frames 0-19, 20-39, 40-59 and 60-79, and a
		// null slot adds 20 so the next block runs in the same call. Example with businessFlag 0,
		// where only slots 0 and 1 are loaded: at frame 40 slot 2 is null and frameCount jumps to
		// 60, slot 3 is null and it jumps to 80, and the sound question is drawn in that same
		// paint.
		if (frameCount < 20) {
			// The first logo gets a white background only when businessFlag is 0.
			fillBackground(g, businessFlag == 0 ? 0xffffff : 0x000000);
			if (logoImages[0] != null) {
				g.drawImage(logoImages[0], screenWidth / 2, screenHeight / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				// 跳过一个logo。
				frameCount += 20;
			}
		}
		if (frameCount >= 20 && frameCount < 40) {
			fillBackground(g, 0);
			if (logoImages[1] != null) {
				g.drawImage(logoImages[1], screenWidth / 2, screenHeight / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				// 跳过一个logo。
				frameCount += 20;
			}
		}
		if (frameCount >= 40 && frameCount < 60) {
			fillBackground(g, 0xffffff);
			if (logoImages[2] != null) {
				g.drawImage(logoImages[2], screenWidth / 2, screenHeight / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				// 跳过一个logo。
				frameCount += 20;
			}
		}
		if (frameCount >= 60 && frameCount < 80) {
			fillBackground(g, 0xffffff);
			if (logoImages[3] != null) {
				g.drawImage(logoImages[3], screenWidth / 2, screenHeight / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				// 跳过一个logo。
				frameCount += 20;
			}
		}
		// The sound question stays until handleMenuKey sets done; without askSound the page ends
		// at once.
		if (frameCount >= 80) {
			// 如果询问声音。
			if (askSound) {
				// 清屏。
				fillBackground(g, 0);
				// 绘出询问声音否图片。
				g.drawImage(soundAskImage, screenWidth / 2, screenHeight / 2 - 30,
						Graphics.HCENTER | Graphics.VCENTER);
				// 并在下方画出是和否。
				g.drawImage(yesImage, 0, screenHeight,
						Graphics.LEFT | Graphics.BOTTOM);
				g.drawImage(noImage, screenWidth, screenHeight,
						Graphics.RIGHT | Graphics.BOTTOM);
			} else {
				// 释放图片。
				releaseImages();
				done = true;
			}
		}
	}

	/**
	 * 显示声音提示，可选是或否。
	 *
	 * @param g 图形上下文。
	 */
	private void paintSoundAsk(Graphics g) {
		// 绘制启动画面。
		paintSplash(g, false);
		// 底部画出声音询问图片。
		g.drawImage(soundAskImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
	}

	/**
	 * Resets the clip to the whole screen before filling, so the clear covers the screen whatever
	 * clip was left.
	 */
	private void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws one row of animFrames per call and advances animIndex, so the speed follows how often
	 * the host repaints, plus the sleeps made here.
	 */
	private void paintAnimation(Graphics g) {
		// 画出背景。
		g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2,
				Graphics.HCENTER | Graphics.VCENTER);
		for (int i = 0; i < 3; i++) {
			try {
				// Only row 1 has code 0 or 1 at offset jumpOffsets[2], in two slots, so that frame
				// blocks paint for about one second.
				if (animFrames[animIndex][i * 2] == 0
						|| animFrames[animIndex][i * 2] == 1) {
					if (animFrames[animIndex][i * 2 + 1] == jumpOffsets[2]) {
						Thread.sleep(500);
					}
				}
			} catch (Exception e) {
			}
			// Code -1 leaves this slot empty for the frame.
			if (animFrames[animIndex][i * 2] == -1) {
				continue;
			}
			int x = buttonX[i];
			if (animFrames[animIndex][i * 2] == 3) {
				x = buttonX[0];
			} else if (animFrames[animIndex][i * 2] == 4) {
				x = buttonX[2];
			}
			if (animFrames[animIndex][i * 2] == 5) {
				// Code 5 images use a fixed y plus logoOffsetX, and the flip images shift 1 pixel
				// left in slots 1 and 2.
				int[] xAdjust = new int[] { 0, -1, -1 };
				if (animFrames[animIndex][i * 2 + 1] == flipOffsets[0]) {
					g.drawImage(logo51Image, x + xAdjust[i], 73 + logoOffsetX,
							Graphics.HCENTER | Graphics.TOP);
				} else if (animFrames[animIndex][i * 2 + 1] == flipOffsets[1]) {
					g.drawImage(logoImages[animFrames[animIndex][i * 2]], x,
							100 + logoOffsetY,
							Graphics.VCENTER | Graphics.HCENTER);
				} else if (animFrames[animIndex][i * 2 + 1] == flipOffsets[2]) {
					g.drawImage(logo52Image, x + xAdjust[i], 72 + logoOffsetX,
							Graphics.HCENTER | Graphics.TOP);
				}
			} else {
				g.drawImage(logoImages[animFrames[animIndex][i * 2]], x,
						animFrames[animIndex][i * 2 + 1] + 100
								+ logoOffsetY, Graphics.VCENTER
								| Graphics.HCENTER);
			}
		}
		animIndex++;

		// After the last row the images are released and, after a one-second pause, done is set.
		if (animIndex >= animFrames.length) {
			releaseImages();
			try {
				Thread.sleep(1000);
				done = true;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 在x,y处描画外面有outlineColor的字符串。
	 *
	 * @param s 字符串。
	 * @param x x。
	 * @param y y。
	 * @param anchor 锚点。
	 * @param color 颜色。
	 * @param outlineColor 外围颜色。如果为负值则认为不画外围颜色。
	 */
	private static final void drawOutlinedText(Graphics g, String s, int x,
			int y, int anchor, int color, int outlineColor) {
		// 当前颜色。
		int c = g.getColor();
		// The text is drawn four times offset by one pixel in outlineColor, then once on top in
		// color; the caller's colour is restored afterwards.
		if (outlineColor >= 0) {
			g.setColor(outlineColor);
			// 边框颜色。
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		}
		// 正常颜色。
		g.setColor(color);
		g.drawString(s, x, y, anchor);
		// 还原颜色。
		g.setColor(c);
	}

	/**
	 * 绘制内容面板的框架。
	 *
	 * @param g 图形上下文。
	 * @param rect 面板矩形。
	 */
	private void paintPanelFrame(Graphics g, int[] rect) {
		drawFrame(g, rect[0], rect[1], rect[2], rect[3]);
		// 外边框。
		g.setColor(0xa6a6a6);
		g.drawRect(rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * Fills the panel with the translucent tile, then draws nested rounded borders and guide lines
	 * over it.
	 */
	private void drawFrame(Graphics g, int x, int y, int width, int height) {
		// 主体色。
		fillTiled(g, x, y, width, height, 0x850b4c19);

		// 镶边。
		g.setColor(0x1b4c69);
		g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 2, 2);

		// 阴影。
		g.setColor(0x482038);
		g.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 2, 2);

		// 内框和线条。
		g.setColor(0x482038);
		g.drawRoundRect(x + 5, y + 5, width - 10, height - 10, 2, 2);
		g.drawLine(x + 5, y + 12, width - 10, y + 12);
		g.drawLine(x + 5, y + 19, width * 2 / 3, y + 19);
		g.drawLine(x + 12, y + 5, x + 12, height - 10);
	}

	/**
	 * 用半透明的平铺块填充区域。
	 */
	private final void fillTiled(Graphics g, int x, int y, int width,
			int height, int color) {
		// The clip keeps the last partial tiles inside the rectangle.
		g.setClip(x, y, width, height);
		// The tile is rebuilt only when the requested colour differs from the cached one;
		// createRGBImage with processAlpha true takes the top byte of color as alpha, so 0x85
		// gives a translucent fill.
		if (tilePixels[0] != color) {
			// 释放原平铺块图像，并准备新的平铺块图像。
			tileImage = null;
			for (int i = tilePixels.length - 1; i >= 0; i--) {
				tilePixels[i] = color;
			}
			tileImage = Image.createRGBImage(tilePixels, 10, 10, true);
		}
		// Tiles are drawn every 10 pixels: a 220x300 panel takes 22 columns by 30 rows.
		for (int j = 0; j < height; j += 10) {
			for (int k = 0; k < width; k += 10) {
				g.drawImage(tileImage, x + k, y + j, 0);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * 绘制多行文本。'&'和'|'为换行符。
	 *
	 * @param offset 垂直滚动偏移。
	 * @param rect 文本的描画区域矩形。顺序为，左上x、y和最大宽、最大高。
	 * @param anchor 改描画区域的锚点。
	 * @return 绘制过的文本的高度。
	 */
	private int drawWrappedText(Graphics g, String s, int offset,
			int[] rect, int anchor, int color) {
		// Walks the string one character at a time, summing glyph widths; a line ends at '&' or
		// '|', when the width would pass rect[2], or at the last character. The return value is
		// the height used, font height plus 5 per line.
		char c;
		// 字符串顶部的y坐标。
		int textY = rect[1];
		// 内容宽。
		int availableWidth = rect[2];
		int width = 0;
		// 当前字符的宽。
		int currentCharWidth;
		// 每行的字符串。
		String line = null;
		int lineY = 0;

		// 行首索引。
		int lastIndex = 0;

		// Clipping to the text rectangle hides lines scrolled past its edges; offset is negative
		// when scrolled down.
		g.setClip(rect[0], rect[1], rect[2], rect[3]);

		int[] pos;
		for (int k = 0; k < s.length(); k++) {
			// 取出第k个字符。
			c = s.charAt(k);
			// 当前字符的宽度。
			currentCharWidth = g.getFont().stringWidth(c + "");
			width += currentCharWidth;

			// 如果当前字符为分隔符。
			if (s.charAt(k) == '&' || s.charAt(k) == '|') {
				// The separator itself is dropped; the text before it is held in line and drawn
				// when the next ordinary character is processed.
				line = s.substring(lastIndex, k);
				lastIndex = k + 1;
				width = 0;
			} else {
				if (width > availableWidth) {
					// 当前行不包括第k个字符，第k个字符放到下一行。
					k--;
					line = s.substring(lastIndex, k + 1);
					// 当前无字符。
					width = 0;
					lastIndex = k + 1;
				} else {
					if (k == s.length() - 1) {
						// 到最后一个字符为止的字符串。
						line = s.substring(lastIndex, k + 1);
						width = 0;
					}
				}
				// 如果获得了一整行或者以上符号结束的字符串。
				if (line != null) {
					// 获得描画文字的起始位置。
					pos = computeTextPos(rect, anchor);
					// 设置颜色。
					g.setColor(color);
					// 画字符串。
					g.drawString(line, pos[0], textY + offset, anchor);
					// 下一行的y。
					textY += g.getFont().getHeight() + 5;
					// lineY is the bottom of the last line without the scroll offset, so the
					// returned height is the full text height.
					lineY = textY;
					line = null;
				}
			}
		}
		return lineY - rect[1];
	}

	/**
	 * 计算文本的描画起始位置。
	 *
	 * @param rect 描画的目标矩形。
	 * @param anchor 在目标描画区域内描画的锚点。
	 * @return 描画的起始位置。
	 */
	private int[] computeTextPos(int[] rect, int anchor) {
		// Only BOTTOM changes y, and HCENTER takes priority over RIGHT. Example: rect {25, 30,
		// 190, 250} with TOP|HCENTER gives (120, 30).
		int[] pos;
		pos = new int[2];
		// 上x值。
		pos[0] = rect[0];
		// 上y值。
		pos[1] = rect[1];
		// 底部对齐。
		if ((anchor & Graphics.BOTTOM) != 0) {
			pos[1] += rect[3];
		}
		// 水平居中对齐。
		if ((anchor & Graphics.HCENTER) != 0) {
			pos[0] += rect[2] >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			// 靠右对齐。
			pos[0] += rect[2];
		}
		return pos;
	}

	/**
	 * 获取按钮标签。
	 *
	 * @return 按钮标签。如果不显示某个按钮，则它的值为null。第0个为左按钮。
	 */
	private String[] getButtonLabels() {
		// States are checked in priority order: confirmation, working, first prompt, success,
		// failure. With none set both entries stay null and paintDialog draws no labels.
		String[] labels = new String[2];
		if (confirmShown) {
			// 如果按键极性与内置按键极性一致。
			if (keyPolarity == 0) {
				labels[0] = "确认";
				labels[1] = "返回";
			} else {
				labels[0] = "返回";
				labels[1] = "确认";
			}
		} else if (working) {
			labels[0] = "";
			labels[1] = "";
		} else if (confirmPending) {
			// 如果按键极性与内置按键极性一致。
			if (keyPolarity == 0) {
				labels[0] = "确认";
				labels[1] = "返回";
			} else {
				labels[0] = "返回";
				labels[1] = "确认";
			}
		} else if (alreadyPurchased || activateOk) {
			// 如果按键极性与内置按键极性一致。
			if (keyPolarity == 0) {
				labels[0] = "";
				labels[1] = "返回";
			} else {
				labels[0] = "返回";
				labels[1] = "";
			}
		} else if (activateFailed) {
			// 如果按键极性与内置按键极性一致。
			if (keyPolarity == 0) {
				labels[0] = "";
				labels[1] = "返回";
			} else {
				labels[0] = "返回";
				labels[1] = "";
			}
		}
		return labels;
	}

	/**
	 * 联网请求激活。
	 *
	 * @return 是否激活成功。
	 */
	private boolean requestActivation() {
		InputStream stream = null;
		HttpConnection connection = null;
		try {
			// Opens activeUrl for reading with timeout exceptions enabled; a non-200 response
			// fails without parsing.
			connection = (HttpConnection) Connector.open(activeUrl, Connector.READ, true);
			connection.setRequestMethod("GET");
			// The X-Online-Host header is added only with useUserAgent; the other headers are
			// always sent.
			if (useUserAgent) {
				connection.setRequestProperty("X-Online-Host", "gmp.i139.cn");
			}
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "text/xml");
			if (connection.getResponseCode() != 200) {
				return false;
			}
			stream = connection.openInputStream();
			responseBody = readStream(stream);
			stream.close();
			connection.close();
			// status= gives statusCode and hRet=0 means success. Example: a body with lines hRet=0
			// and status=1301, each ending in CR LF, yields statusCode 1301, sets alreadyPurchased
			// and returns true.
			statusCode = extractValue(responseBody, "status=", "\r");
			// A missing status value keeps statusCode at -1 and leaves alreadyPurchased as it was.
			if (statusCode.equals("")) {
				statusCode = "-1";
			} else {
				// 1301表示已购买过。
				alreadyPurchased = statusCode.equals("1301");
			}
			return extractValue(responseBody, "hRet=", "\r").equals("0");
		} catch (Exception e) {
			// Any exception, including a timeout, counts as a failed activation.
			return false;
		} finally {
			// Closing again in finally covers the early return and exception paths; the normal
			// path has already closed both.
			try {
				if (stream != null) {
					stream.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 取出key之后到terminator之前的内容。
	 *
	 * @return 内容，找不到则为空串。
	 */
	private String extractValue(String s, String key, String terminator) {
		// Example: s "a=12" followed by CR, key "a=" gives start 2, the terminator is found at 4,
		// and the result is "12".
		int start;
		if ((start = s.indexOf(key)) > -1) {
			start += key.length();
		}
		int end = s.indexOf(terminator, start + 1);
		if (start > -1 && end > -1) {
			return s.substring(start, end);
		}
		return "";
	}

	/**
	 * 逐字节读取流的全部内容。
	 */
	private String readStream(InputStream stream) throws IOException {
		// Each byte becomes one char from 0 to 255, so ASCII keys such as hRet= can be found in
		// the result.
		StringBuffer buffer = new StringBuffer();
		int read;
		while ((read = stream.read()) != -1) {
			buffer.append((char) read);
		}
		return buffer.toString();
	}

	/**
	 * 退出页的按键处理。
	 *
	 * @return 是否继续运行。
	 */
	public final boolean handleExitKey() {
		// Returns keepRunning so the host can stop once it turns false.
		int key = pendingKey;
		pendingKey = 0;
		if (key == 0) {
			return keepRunning;
		}
		// With businessFlag 0 the keys follow keyPolarity, matching the swapped labels in
		// paintExit; the other path uses raw key codes.
		if (businessFlag == 0) {
			int left = leftKey;
			int right = rightKey;
			if (keyPolarity == 1) {
				left = rightKey;
				right = leftKey;
			}
			if (key == right) {
				done = true;
			} else if (key == left) {
				keepRunning = false;
			}
		} else if (!moreGamesShown) {
			if (key == leftKey) {
				done = true;
			} else if (key == rightKey) {
				// Without a more-games page, choosing exit quits at once.
				if (hasMoreGames) {
					moreGamesShown = true;
				} else {
					keepRunning = false;
				}
			}
		} else if (key == leftKey) {
			// openMoreUrl clears keepRunning itself, at once or after 3 seconds on a thread.
			openMoreUrl();
		} else if (key == rightKey) {
			keepRunning = false;
			moreGameImage = null;
		}
		return keepRunning;
	}

	/**
	 * 绘制退出页。
	 */
	public final void paintExit(Graphics g) {
		// Nothing is drawn once the program is stopping.
		if (!keepRunning) {
			return;
		}
		fillBackground(g, 0);
		if (businessFlag == 0) {
			drawOutlinedText(g, "确认退出", screenWidth / 2, screenHeight / 2,
					Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 0);
			// keyPolarity 1 swaps which corner shows yes and no, matching the swapped keys in
			// handleExitKey.
			drawOutlinedText(g, keyPolarity == 1 ? "是" : "否", screenWidth - 5, screenHeight - 5,
					Graphics.BOTTOM | Graphics.RIGHT, 0xffffff, 0);
			drawOutlinedText(g, keyPolarity == 1 ? "否" : "是", 5, screenHeight - 5,
					Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 0);
			return;
		}
		if (moreGameImage == null) {
			moreGameImage = loadImage("/bin/sp/moregame.png");
		}
		String[] lines = new String[3];
		g.setColor(0xffffff);
		if (moreGamesShown) {
			g.drawImage(moreGameImage, screenWidth / 2, screenHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			lines[0] = "更多精彩游戏";
			lines[1] = "尽在游戏频道";
			lines[2] = "wap.moregames.example";
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], screenWidth / 2,
						screenHeight / 2 + i * (g.getFont().getHeight() + 1),
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			drawOutlinedText(g, "确认", 5, screenHeight - 5,
					Graphics.BOTTOM | Graphics.LEFT, 0, 0xff0000);
			drawOutlinedText(g, "退出", screenWidth - 5, screenHeight - 5,
					Graphics.BOTTOM | Graphics.RIGHT, 0, 0x00ff00);
			return;
		}
		drawOutlinedText(g, "确认退出", screenWidth / 2, screenHeight / 2,
				Graphics.BOTTOM | Graphics.HCENTER, 0, 0xffffff);
		drawOutlinedText(g, "是", screenWidth - 5, screenHeight - 5,
				Graphics.BOTTOM | Graphics.RIGHT, 0, 0xff0000);
		drawOutlinedText(g, "否", 5, screenHeight - 5,
				Graphics.BOTTOM | Graphics.LEFT, 0, 0x00ff00);
	}

	/**
	 * 显示购买提示页。
	 */
	public final void showPurchasePrompt() {
		// Overwrites any queued key with -1, which matches neither default soft key nor a scroll
		// key, then resets the confirmation and result flags so the info prompt is the only dialog
		// state.
		pendingKey = -1;
		currentMessage = infoText;
		confirmPending = true;
		scrollOffset = 0;
		confirmShown = false;
		activateOk = false;
		alreadyPurchased = false;
		activateFailed = false;
	}

	/**
	 * 设置选项。
	 */
	public final void configure(boolean hasMoreGames, boolean openInNewThread,
			boolean allowActivation, MIDlet midlet) {
		// allowActivation chooses threaded or blocking activation in startActivation, and midlet
		// is needed by openUrl.
		this.hasMoreGames = hasMoreGames;
		this.allowActivation = allowActivation;
		this.openInNewThread = openInNewThread;
		this.midlet = midlet;
	}

	private void loadImages(boolean small) {
		try {
			// 加载声音提示。
			if (askSound) {
				// loadSound runs only here, so on the businessFlag 0 path there is no player and
				// playSound does nothing.
				loadSound();
				soundAskImage = loadImage("/bin/sp/soundask.png");
			}
			if (!small) {
				// 加载logo0到logo5。
				logoImages = new Image[6];
				// Full layout: six logos logo0 to logo5 plus game logo, star, background and the
				// two flip images.
				gameLogo = loadImage("/bin/sp/gamelogo.png");
				starImage = loadImage("/bin/sp/star.png");
				for (int i = 0; i < logoImages.length; i++) {
					StringBuffer nameBuffer = new StringBuffer();
					nameBuffer.append("/bin/sp/logo");
					nameBuffer.append(i);
					nameBuffer.append(".png");
					logoImages[i] = loadImage(nameBuffer.toString());
				}
				backgroundImage = loadImage("/bin/sp/bg.png");
				logo51Image = loadImage("/bin/sp/logo51.png");
				logo52Image = loadImage("/bin/sp/logo52.png");
				// 设置按钮坐标。
				switch (screenHeight) {
				case 307:
				case 320:
				case 308:
				case 309:
				case 310:
					buttonX[0] = 49;
					buttonX[1] = 120;
					buttonX[2] = 190;
					logoOffsetY = 58;
					logoOffsetX = 38;
					break;
				case 208:
					if (screenWidth == 208) {
						buttonX[0] = 40;
						buttonX[1] = 102;
						buttonX[2] = 165;
					}
					break;
				case 360:
					buttonX[0] = 110;
					buttonX[1] = 180;
					buttonX[2] = 250;
					logoOffsetY = 88;
					logoOffsetX = 88;
					break;
				case 240:
					buttonX[0] = 75;
					buttonX[1] = 160;
					buttonX[2] = 245;
					logoOffsetY = 20;
					break;
				}
				// Centres the row of logoImages[2] and five half-width stars: free width minus row
				// width, halved, since >> binds after the subtractions.
				rowStartX = screenWidth - 5 * (starSpacing + starImage.getWidth() / 2)
						- logoImages[2].getWidth() - starSpacing >> 1;
				rowY = screenHeight >> 1;
				starSpacing = 2;
			} else {
				// 加载logo1到logo3。
				logoImages = new Image[4];
				// Small screens load three logos into four slots; slot 3 stays null, so paintLogo
				// skips it.
				logoImages[0] = loadImage("/bin/sp/logo_1.png");
				logoImages[1] = loadImage("/bin/sp/logo_2.png");
				logoImages[2] = loadImage("/bin/sp/logo_3.png");
				// 小屏的声音询问画出是和否。
				yesImage = loadImage("/bin/yes.png");
				noImage = loadImage("/bin/no.png");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 加载图像。
	 *
	 * @param path 图像路径。
	 * @return 图像。
	 */
	private static Image loadImage(String path) {
		// Returns null when the resource can't be loaded; paintLogo checks slots for null, while
		// other painters draw images directly.
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception ex) {
			// 图像加载失败。
			ex.printStackTrace();
		}
		return image;
	}

	/**
	 * 加载声音。
	 */
	private boolean loadSound() {
		// The WAV is read from the jar through the String class's resource lookup; any failure
		// leaves player null and returns false.
		try {
			player = Manager.createPlayer("".getClass()
					.getResourceAsStream("/bin/sp/logo_soud.wav"),
					"audio/x-wav");
		} catch (Exception e) {
		}
		if (player != null) {
			return true;
		}
		return false;
	}

	/**
	 * 播放声音。
	 */
	private void playSound() {
		try {
			// 如果player不为空。
			if (player != null) {
				// 如果不在播放中。
				if (player.getState() != Player.STARTED) {
					// Loop count 1 plays the sound once; a player already in STARTED is left
					// alone.
					player.setLoopCount(1);
					// 播放音乐。
					player.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 释放图片。
	 */
	private void releaseImages() {
		// Drops the references so the images and player can be garbage collected; logoImages must
		// still be non-null when this runs.
		gameLogo = null;
		soundAskImage = null;
		yesImage = null;
		noImage = null;
		starImage = null;
		backgroundImage = null;
		for (int i = 0; i < logoImages.length; i++) {
			logoImages[i] = null;
		}
		logoImages = null;
		logo51Image = null;
		logo52Image = null;

		player = null;
	}

	/**
	 * 初始化版面。
	 */
	private void initLayout() {
		// 初始化内容面板。
		panelWidth = screenWidth - 20;
		// Panels leave a 10-pixel margin on each side once centred; the settings are read before
		// the stored activation flag.
		panelHeight = screenHeight - 20;

		// 读取游戏信息。
		loadGameInfo();
		// 读取是否激活过。
		loadActivated();
	}

	/**
	 * 读取游戏信息。
	 */
	private void loadGameInfo() {
		// 每行内容。
		Vector contentLines = new Vector();

		try {
			// The settings resource is text made of tag lines, each followed by its value line.
			DataInputStream stm = new DataInputStream("/bin/active.bin"
					.getClass().getResourceAsStream("/bin/active.bin"));
			// 缓存索引。
			int bufferIndex = 0;

			byte[] bytes = new byte[3];
			// The first three bytes are compared with byte-order marks to choose the charset for
			// decoding lines.
			stm.read(bytes);
			// 文本编码。
			String encoding;
			if (bytes[0] == -1 && bytes[1] == -2) {
				encoding = "UNICODE";
			} else if (bytes[0] == -2 && bytes[1] == -1) {
				encoding = "UNICODE";
			} else if (bytes[0] == -17 && bytes[1] == -69 && bytes[2] == -65) {
				encoding = "UTF-8";
			} else {
				encoding = "US-ASCII";
			}

			byte[] buffer = new byte[128];
			int ch;
			// A line is stored only when CR LF is read, so each value line must end with CR LF.
			// Bytes are buffered per line and decoded whole, so multi-byte characters are not
			// split.
			while ((ch = stm.read()) != -1) {
				// 遇到\r\n就断行。
				if (13 == ch && stm.read() == 10) {
					contentLines.addElement(new String(buffer, 0, bufferIndex, encoding));
					bufferIndex = 0;
					continue;
				}
				buffer[bufferIndex++] = (byte) ch;
				// 缓存满了，则加大缓存，整行读完再解码，以免拆开一个字的字节。
				if (bufferIndex == buffer.length) {
					// Doubling keeps lines longer than 128 bytes intact.
					byte[] larger = new byte[buffer.length * 2];
					System.arraycopy(buffer, 0, larger, 0, bufferIndex);
					buffer = larger;
				}
			}
		} catch (IOException ie) {
		}

		// 每个标记的下一行为它的值。
		for (byte i = 0; i < contentLines.size(); i++) {
			String str = (String) contentLines.elementAt(i);
			// Tags are matched by substring, and the value is taken from the line after the tag.
			if (str.indexOf("[GAMENAME]") >= 0) {
				gameName = (String) contentLines.elementAt(++i);
			} else if (str.indexOf("[VENDOR]") >= 0) {
				vendor = (String) contentLines.elementAt(++i);
			} else if (str.indexOf("[PRICE]") >= 0) {
				price = (String) contentLines.elementAt(++i);
			} else if (str.indexOf("[BUYOK]") >= 0) {
				buyOkText = (String) contentLines.elementAt(++i);
			} else if (str.indexOf("[HADBUY]") >= 0) {
				hadBuyText = (String) contentLines.elementAt(++i);
			} else if (str.indexOf("[BUYFAIL]") >= 0) {
				buyFailText = (String) contentLines.elementAt(++i);
			} else if (str.indexOf("[MOREURL]") >= 0) {
				moreUrl = (String) contentLines.elementAt(++i);
			} else if (str.indexOf("[ACTIVEURL]") >= 0) {
				activeUrl = (String) contentLines.elementAt(++i);
			} else if (str.indexOf("[USEAGENT]") >= 0) {
				useUserAgent = ((String) contentLines.elementAt(++i))
						.equals("true");
			} else if (str.indexOf("[BUSINESSFLAG]") >= 0) {
				// A non-numeric value makes Integer.parseInt throw NumberFormatException, which is
				// not caught in this method.
				businessFlag = Integer.parseInt((String) contentLines
						.elementAt(++i));
			} else if (str.indexOf("[STAR]") >= 0) {
				starCount = Integer.parseInt((String) contentLines
						.elementAt(++i));
			}
		}
		// 设置提示信息。
		infoText = "游戏名称：" + gameName + "|" + "服务提供商：" + vendor + "|" + "资费说明："
				+ price + "元" + "|" + "点击确认按钮确认购买。一次激活，"
				+ "终身使用，激活需联网，如您曾激活过本游戏则此次激活不扣费";
		// Both texts use '|' as line breaks for drawWrappedText; a missing tag leaves its field
		// null, which appears as the word null.
		purchaseText = "尊敬的客户，您即将购买：|" + "游戏名称：" + gameName + "|"
				+ "服务提供商：" + vendor + "|" + "资费说明：" + price
				+ "元" + "|" + "点击确认按钮确认购买。|" + "中国移动";
	}

	/**
	 * 保存激活标记。
	 */
	private void saveActivated() {
		RecordStore recordStore = null;

		try {
			// 打开记录库。
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
		} catch (Exception e) {
		}

		// When the store does not exist it is created with a one-byte placeholder so record 1
		// exists for setRecord below.
		if (recordStore == null) {
			try {
				recordStore = RecordStore.openRecordStore(recordStoreName,
						true);
				recordStore.addRecord(new byte[] { 0 }, 0, 1);
			} catch (Exception e) {
			}
		}

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				// The flag is written as DataOutputStream's one-byte boolean, which loadActivated
				// reads back with readBoolean.
				dos.writeBoolean(activated);
			} catch (Exception e) {
			}
			dos.close();

			byte[] stateBytes = baos.toByteArray();
			recordStore.setRecord(1, stateBytes, 0, stateBytes.length);
			// 关闭记录库。
			recordStore.closeRecordStore();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取是否激活过。
	 */
	private void loadActivated() {
		RecordStore recordStore = null;

		try {
			// 打开记录库。
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
		} catch (Exception e) {
		}

		// No store means activation was never saved.
		if (recordStore == null) {
			activated = false;
			return;
		}

		try {
			byte[] stateBytes = recordStore.getRecord(1);
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(stateBytes));
			activated = dis.readBoolean();
			dis.close();
			// 关闭记录库。
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * 打开更多游戏链接
	 */
	public final void openMoreUrl() {
		openUrl(openInNewThread);
	}

	/**
	 * 打开url。
	 *
	 * @param openInNewThread 是否在新线程中打开。
	 */
	private void openUrl(boolean openInNewThread) {
		// Both branches call platformRequest with moreUrl and clear keepRunning in finally, so the
		// program stops even if the request throws; the threaded branch waits 3 seconds first.
		if (openInNewThread) {
			new Thread() {

				public void run() {
					try {
						midlet.platformRequest(moreUrl);
						Thread.sleep(3000);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						keepRunning = false;
					}
				}
			}.start();
		} else {
			try {
				midlet.platformRequest(moreUrl);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				keepRunning = false;
			}
		}
	}

	/**
	 * 设置更多游戏标签。
	 *
	 * @param labels 标签。
	 * @param index 标签索引。
	 */
	public final void setMoreGameLabel(String[] labels, int index) {
		// Writes into the caller's array: the more-games label when businessFlag is positive,
		// otherwise null.
		if (businessFlag > 0) {
			labels[index] = "更多游戏";
		} else {
			labels[index] = null;
		}
	}

	/**
	 * 设置左右软键的键值。
	 */
	public final void setSoftKeys(int leftKey, int rightKey) {
		this.leftKey = leftKey;
		this.rightKey = rightKey;
		// keyPolarity is 0 when the left code is 6 or -6 and 1 otherwise; handleKey,
		// handleExitKey, getButtonLabels and paintExit then swap sides. Example: setSoftKeys(-7,
		// -6) gives 1, so handleKey treats -6 as the left action.
		keyPolarity = Math.abs(leftKey) == 6 ? 0 : 1;
	}

}
