/*
 * Runs a MIDlet through a splash screen, an optional purchase prompt, a game form and an exit
 * page, using one full-screen canvas and one form. The phase field links them: the canvas paint
 * switch reads it, while run() and commandAction set it. startApp builds the canvas and screen
 * once, then starts a thread whose run() repeats step() until screen.done and then shows the game
 * form. Choosing exit sets phase 3 and starts run() again, which takes the exit branch.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 示例MIDlet，扮演游戏：依次显示启动画面、购买提示、游戏画面和退出页。
 */
public final class ExampleMIDlet extends MIDlet implements Runnable,
		CommandListener {

	/**
	 * 阶段：0为启动画面，1为购买提示，2为游戏画面，3为退出页。
	 */
	private int phase = 0;

	private ActivationScreen screen;

	private Canvas canvas;

	/**
	 * 游戏画面。
	 */
	private Form gameForm;

	protected final void startApp() {
		// startApp can be called again after pauseApp, so this check stops a second canvas and
		// thread from being made.
		if (canvas != null) {
			return;
		}
		canvas = new Canvas() {
			protected final void paint(Graphics g) {
				switch (phase) {
				case 0:
					// 启动画面结束后不再绘制。
					if (!screen.done) {
						screen.paint(g);
					}
					break;
				case 1:
					screen.paintDialog(g);
					break;
				case 3:
					screen.paintExit(g);
					break;
				}
			}

			protected final void keyPressed(int keyCode) {
				// The key is only stored here, and the loops in run() read it through the screen's
				// handle methods.
				screen.pendingKey = keyCode;
			}
		};
		canvas.setFullScreenMode(true);
		// The screen is made after setFullScreenMode so that it gets the full-screen width and
		// height.
		screen = new ActivationScreen(canvas.getWidth(), canvas.getHeight());
		screen.configure(true, false, true, this);
		// 本机型的左右软键。
		screen.setSoftKeys(-6, -7);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(this).start();
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}

	public final void run() {
		// Any other phase means the exit page, because commandAction sets phase to 3 before it
		// restarts this thread.
		if (phase == 0) {
			// 启动画面。
			while (!screen.done) {
				step();
				screen.handleMenuKey();
			}
			// 未激活则弹出购买提示。
			if (!screen.activated) {
				phase = 1;
				// done is still true from the splash loop, so it must be cleared or the prompt
				// loop would not run.
				screen.done = false;
				screen.showPurchasePrompt();
				while (!screen.done) {
					step();
					screen.handleKey();
				}
			}
		} else {
			// 退出页。
			screen.done = false;
			while (!screen.done) {
				step();
				// A false result ends the app. If done turns true instead, the code falls through
				// to showGame and the form is shown again.
				if (!screen.handleExitKey()) {
					notifyDestroyed();
					return;
				}
			}
		}
		showGame();
	}

	/**
	 * 重绘一帧，约40毫秒。
	 */
	private void step() {
		canvas.repaint();
		canvas.serviceRepaints();
		try {
			Thread.sleep(40);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * 显示游戏画面。
	 */
	private void showGame() {
		phase = 2;
		// The form is built only once and is reused on each return from the exit page.
		if (gameForm == null) {
			gameForm = new Form("游戏");
			gameForm.append(screen.activated ? "游戏已激活" : "游戏未激活");
			String[] labels = new String[1];
			screen.setMoreGameLabel(labels, 0);
			if (labels[0] != null) {
				gameForm.addCommand(new Command(labels[0], Command.SCREEN, 1));
			}
			gameForm.addCommand(new Command("退出", Command.EXIT, 1));
			gameForm.setCommandListener(this);
		}
		Display.getDisplay(this).setCurrent(gameForm);
	}

	public final void commandAction(Command c, Displayable d) {
		// Only the more-games command has SCREEN type, so every other command is treated as exit.
		if (c.getCommandType() == Command.SCREEN) {
			screen.openMoreUrl();
		} else {
			// 显示退出页。
			phase = 3;
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(this).start();
		}
	}
}
