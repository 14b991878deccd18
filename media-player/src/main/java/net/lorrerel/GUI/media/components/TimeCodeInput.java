/*
 * Provides a hidden overlay panel where the user types a time code with digit keys, either as an
 * absolute value or as an offset to add to or subtract from the current one. Keys arrive through
 * the InputAdapter key listener or through the shared static ProxyAction, which turns action
 * commands into synthetic KeyEvents for whichever host updateFormat last registered. Typed digits
 * are right-aligned over an eight-digit pattern, formatted with separators and shown in the label
 * after a mode prefix. Enter stores the computed target in the host and fires a property change;
 * Escape discards. The panel's visibility is the only flag for whether input is active.
 */
package net.lorrerel.GUI.media.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.MenuItem;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

import net.lorrerel.wghelpers.timecode.TimeCode;

public class TimeCodeInput extends JPanel {
	/**
	 * Fired on Enter with the new TimeCode as new value and null as old value, so listeners are
	 * notified even when the code did not change.
	 */
	public static final String PROPERTY_TIME_CODE_INPUT_NEW_TIME_CODE = "TimeCodeInput.new.timeCode";

	/**
	 * The mode string prefixes the label; a retainable mode keeps its typed offset in
	 * retainedBuffer so a later plus or minus can reuse it.
	 */
	private enum InputMode {
		ADD("+ ") {
			@Override
			public boolean isRetainable() {
				return true;
			}
		},
		SUBTRACT("- ") {
			@Override
			public boolean isRetainable() {
				return true;
			}
		},
		DIRECT("  ") {
			@Override
			public boolean isRetainable() {
				return false;
			}
		};

		private final String modeString;

		InputMode(String modeString) {
			this.modeString = modeString;
		}

		abstract public boolean isRetainable();

		public String getModeString() {
			return modeString;
		}
	}

	/**
	 * One action is shared by all instances; it drives only the host set through setCurrentHost,
	 * which updateFormat calls.
	 */
	static final ProxyAction PROXY_ACTION = new ProxyAction();

	private JPanel contentPanel;
	private InputAdapter keyAdapter;
	/**
	 * Placeholder only; initComponent replaces it with the text of the current time code.
	 */
	private final JLabel textLabel = new JLabel("__;__;__;__");
	private boolean dropFrame;
	private float frameRate;
	private TimeCode timeCode;
	private InputMode inputMode = InputMode.DIRECT;

	public TimeCodeInput(float frameRate, boolean dropFrame) {
		super(new GridBagLayout());
		this.dropFrame = dropFrame;
		this.frameRate = frameRate;
		// Starts at frame 0 so getText in initComponent has a value to show.
		timeCode = TimeCode.valueOf(frameRate, dropFrame, 0);
		setOpaque(false);
		initComponent();
		setFocusable(false);
		keyAdapter = new InputAdapter(this);
		// Stays hidden until a key or showAtTimeCode activates it.
		setVisible(false);
	}

	private void initComponent() {
		contentPanel = new JPanel(new BorderLayout());
		contentPanel.setOpaque(false);
		Font font = textLabel.getFont();
		int size = font.getSize();
		font = font.deriveFont(Font.BOLD);
		// Bold and three points larger than the label's default font.
		font = font.deriveFont((float) (size + 3));
		textLabel.setFont(font);
		textLabel.setText(getText());
		textLabel.setHorizontalAlignment(SwingConstants.CENTER);
		textLabel.setForeground(Color.WHITE);
		textLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		contentPanel.add(textLabel);
		contentPanel.setBorder(new TransparentRoundBorder());
		add(contentPanel, new GridBagConstraints());
	}

	/**
	 * Returns a flag if is in an input state or not, i.e. if the user is currently inputting a exact time code, or adjusting a previous value.
	 */
	public boolean valueIsAdjusting() {
		// activateAndInitInCase sets the panel visible, and Enter, Escape and reset hide it again.
		return isVisible();
	}

	public void setTimeCode(TimeCode code) {
		timeCode = code;
	}

	/**
	 * The string is parsed at the current frame rate; on a parse error nothing changes and the
	 * input stays as it was. On success the input opens with an empty buffer, and inputMode is
	 * left as it was.
	 */
	public void showAtTimeCode(String timeCode) {
		try {
			this.timeCode = TimeCode.valueOf(frameRate, timeCode);
			keyAdapter.activateAndInitInCase(false);
			keyAdapter.updateLabel(false);
		} catch (ParseException e) {
		}
	}

	/**
	 * Also makes this instance the target of the shared PROXY_ACTION; the label is not refreshed
	 * until the next key.
	 */
	public void updateFormat(float fps, boolean dropFrame, TimeCode initTimeCode) {
		frameRate = fps;
		this.dropFrame = dropFrame;
		timeCode = initTimeCode;
		PROXY_ACTION.setCurrentHost(this);
	}

	@Override
	public void addNotify() {
		super.addNotify();
	}

	/**
	 * Removes only listeners for the new-time-code property, plus every key listener on this
	 * panel, then hides the input.
	 */
	public void reset() {
		PropertyChangeListener[] propertyChangeListeners = getPropertyChangeListeners(PROPERTY_TIME_CODE_INPUT_NEW_TIME_CODE);
		for (PropertyChangeListener l : propertyChangeListeners) {
			removePropertyChangeListener(PROPERTY_TIME_CODE_INPUT_NEW_TIME_CODE, l);
		}
		KeyListener[] keyListeners = getKeyListeners();
		for (KeyListener kl : keyListeners) {
			removeKeyListener(kl);
		}
		setVisible(false);
	}

	public KeyListener getKeyListener() {
		return keyAdapter;
	}

	/**
	 * Keys meant to be bound to getAction; Enter and Delete are not in this list.
	 */
	public static List<KeyStroke> getKeyStrokes() {
		ArrayList<KeyStroke> keyStrokes = new ArrayList<>();
		keyStrokes.add(KeyStroke.getKeyStroke('0'));
		keyStrokes.add(KeyStroke.getKeyStroke('1'));
		keyStrokes.add(KeyStroke.getKeyStroke('2'));
		keyStrokes.add(KeyStroke.getKeyStroke('3'));
		keyStrokes.add(KeyStroke.getKeyStroke('4'));
		keyStrokes.add(KeyStroke.getKeyStroke('5'));
		keyStrokes.add(KeyStroke.getKeyStroke('6'));
		keyStrokes.add(KeyStroke.getKeyStroke('7'));
		keyStrokes.add(KeyStroke.getKeyStroke('8'));
		keyStrokes.add(KeyStroke.getKeyStroke('9'));
		keyStrokes.add(KeyStroke.getKeyStroke('+'));
		keyStrokes.add(KeyStroke.getKeyStroke('-'));
		keyStrokes.add(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		return keyStrokes;
	}

	public static Action getAction() {
		return PROXY_ACTION;
	}

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
	}

	private String getText() {
		return timeCode.toString();
	}

	/**
	 * Holds the typed digits and turns each key into a mode change, buffer edit or commit, then
	 * refreshes the host's label.
	 */
	private static final class InputAdapter extends KeyAdapter {
		private StringBuilder inputBuffer = new StringBuilder();
		private StringBuilder retainedBuffer = new StringBuilder();
		/**
		 * Set when plus or minus opens the input with restored digits; the first digit then clears
		 * them, so typing replaces the old offset while Enter alone reuses it.
		 */
		private boolean justStartingPlusMinus = false;
		private TimeCodeInput host;

		private InputAdapter(TimeCodeInput host) {
			this.host = host;
		}

		private boolean isEnabled() {
			return true;
		}

		@Override
		public void keyPressed(KeyEvent keyEvent) {
			if (!isEnabled()) {
				return;
			}
			// Digits, plus and minus are matched by key char; Escape, Enter and Delete by key
			// code.
			if (Character.isDigit(keyEvent.getKeyChar())) {
				handleDigit(keyEvent.getKeyChar());
			} else if ('+' == keyEvent.getKeyChar()) {
				handlePlus();
			} else if ('-' == keyEvent.getKeyChar()) {
				handleMinus();
			} else if (KeyEvent.VK_ESCAPE == keyEvent.getKeyCode()) {
				handleEscape();
			} else if (KeyEvent.VK_ENTER == keyEvent.getKeyCode()) {
				handleEnter(keyEvent);
			} else if (KeyEvent.VK_DELETE == keyEvent.getKeyCode()) {
				handleDelete();
			}
			// Runs after every key, including unhandled ones, so the label always mirrors the
			// buffer and mode.
			updateLabel(false);
		}

		private void handleDigit(char keyChar) {
			// Moves focus to the host or its nearest focusable ancestor; the host itself is not
			// focusable.
			checkAndTransferFocus(host);
			// A digit that opens the input always starts a fresh absolute entry.
			if (activateAndInitInCase(false)) {
				host.inputMode = InputMode.DIRECT;
			}
			if (justStartingPlusMinus) {
				clearBuffer();
				justStartingPlusMinus = false;
			}
			inputBuffer.append(keyChar);
		}

		private void handleEnter(KeyEvent keyEvent) {
			// Must run before fireTimeCode, since the correcting update is what writes the target
			// into host.timeCode.
			updateLabel(true);
			fireTimeCode();
			keyEvent.consume();
			host.setVisible(false);
			// Clearing after hiding still saves the digits when the mode is ADD or SUBTRACT.
			clearBuffer();
		}

		private void handleDelete() {
			// An empty buffer is left as it is.
			if (inputBuffer.length() > 0) {
				inputBuffer.deleteCharAt(inputBuffer.length() - 1);
			}
		}

		private void handleEscape() {
			clearBuffer();
			host.setVisible(false);
		}

		private void handleMinus() {
			// Retention depends on the mode before switching: opening from ADD or SUBTRACT
			// restores the saved digits, opening from DIRECT starts empty. Once open, minus
			// toggles SUBTRACT and DIRECT, and turns ADD into SUBTRACT.
			if (activateAndInitInCase(host.inputMode.isRetainable())) {
				host.inputMode = InputMode.SUBTRACT;
				justStartingPlusMinus = true;
			} else if (host.inputMode == InputMode.SUBTRACT) {
				host.inputMode = InputMode.DIRECT;
			} else {
				host.inputMode = InputMode.SUBTRACT;
			}
		}

		private void handlePlus() {
			// Mirrors handleMinus: opens in ADD, or toggles ADD and DIRECT, or turns SUBTRACT into
			// ADD.
			if (activateAndInitInCase(host.inputMode.isRetainable())) {
				host.inputMode = InputMode.ADD;
				justStartingPlusMinus = true;
			} else if (host.inputMode == InputMode.ADD) {
				host.inputMode = InputMode.DIRECT;
			} else {
				host.inputMode = InputMode.ADD;
			}
		}

		/**
		 * returns true, if mode was deactivated before, else returns false.
		 */
		private boolean activateAndInitInCase(boolean retainInput) {
			// Returns true only on the hidden-to-visible change, so callers can set the starting
			// mode just once.
			if (!host.isVisible()) {
				host.setVisible(true);
				if (!retainInput) {
					inputBuffer = new StringBuilder();
				} else {
					inputBuffer = new StringBuilder(retainedBuffer.toString());
				}
				return true;
			}
			return false;
		}

		private void updateLabel(boolean withTcCorrection) {
			// With a drop-frame code 01;23;45;15 in DIRECT mode, buffer "12" gives "01234512" and
			// so "01;23;45;12".
			String timeCodeString = timeCodeStringFromCurrent();
			TimeCode tc = determineTargetTimeCode();
			try {
				tc = timeCodeFromCurrent(timeCodeString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// On commit the label shows the buffer's value as re-rendered by TimeCode, and
			// host.timeCode takes the mode's computed target.
			if (withTcCorrection) {
				timeCodeString = tc.toString();
				host.timeCode = determineTargetTimeCode();
			}
			String modeString = host.inputMode.getModeString();
			host.textLabel.setText(modeString + timeCodeString);
		}

		private TimeCode timeCodeFromCurrent(String timeCodeString) throws ParseException {
			return TimeCode.valueOf(host.frameRate, timeCodeString);
		}

		private String timeCodeStringFromCurrent() {
			String normalized = toNormalized(inputBuffer.toString());
			return toTimeCodeString(normalized);
		}

		private String toTimeCodeString(String normalized) {
			StringBuilder builder = new StringBuilder();
			//	digits    hh    :    mm    :    ss    : ff
			//	0    1   2     3     4     5     6     7
			for (int i = 0; i < 7; i += 2) {
				builder.append(normalized.charAt(i));
				builder.append(normalized.charAt(i + 1));
				if (i < 6) {
					builder.append(getSeparatorChar());
				}
			}
			return builder.toString();
		}

		private String toNormalized(TimeCode timeCode) {
			String tc = timeCode.toString();
			StringBuilder result = new StringBuilder();
			// Keeps only the digits of the time code's text to serve as the DIRECT pattern.
			for (int idx = 0; idx < tc.length(); idx++) {
				char c = tc.charAt(idx);
				if (Character.isDigit(c)) {
					result.append(c);
				}
			}
			return result.toString();
		}

		private String toNormalized(String s) {
			if (s.length() >= 8) {
				// Longer input keeps its last eight digits: "123456789" becomes "23456789".
				return s.substring(s.length() - 8);
			}
			StringBuilder builder = new StringBuilder(getPattern());
			int startIdx = 8 - s.length();
			// Digits fill the pattern from the right: in ADD mode "123" gives startIdx 5 and
			// "00000123", shown as "00:00:01:23".
			builder.replace(startIdx, startIdx + s.length(), s);
			return builder.toString();
		}

		private String getPattern() {
			// In DIRECT mode untyped positions keep the current code's digits; offsets are padded
			// with zeros.
			if (host.inputMode == InputMode.DIRECT) {
				return toNormalized(host.timeCode);
			}
			return "00000000";
		}

		private void clearBuffer() {
			if (host.inputMode.isRetainable()) {
				// The copy is taken before clearing and only in ADD or SUBTRACT, so Escape also
				// keeps an offset for the next plus or minus.
				retainedBuffer = new StringBuilder(inputBuffer.toString());
			}
			inputBuffer.delete(0, inputBuffer.length());
		}

		private void checkAndTransferFocus(Component comp) {
			if (comp == null) {
				return;
			}
			if (comp.isFocusable()) {
				comp.requestFocusInWindow();
			} else {
				// Walks up the parents until one is focusable; stops quietly at the top of the
				// hierarchy.
				checkAndTransferFocus(comp.getParent());
			}
		}

		private void fireTimeCode() {
			host.firePropertyChange(PROPERTY_TIME_CODE_INPUT_NEW_TIME_CODE, null, host.timeCode);
		}

		private TimeCode determineTargetTimeCode() {
			// Each branch reparses the buffer; any parse failure returns the host's current time
			// code unchanged.
			TimeCode tc = host.timeCode;
			switch (host.inputMode) {
			case ADD:
				try {
					TimeCode timeCodeToAdd = timeCodeFromCurrent(timeCodeStringFromCurrent());
					// The offset is parsed at the host frame rate, then added to the current code.
					tc = tc.add(timeCodeToAdd);
				} catch (ParseException e) {
					// failing silently, keeping the current time code
				}
				break;
			case SUBTRACT:
				try {
					TimeCode timeCodeToSub = timeCodeFromCurrent(timeCodeStringFromCurrent());
					tc = tc.sub(timeCodeToSub);
				} catch (ParseException e) {
					// failing silently, keeping the current time code
				}
				break;
			case DIRECT:
				try {
					tc = timeCodeFromCurrent(timeCodeStringFromCurrent());
				} catch (ParseException e) {
					// failing silently, keeping the current time code
				}
				break;
			}
			return tc;
		}

		/**
		 * This method generates the separator character of the time code (colon : or semicolon ;)
		 *
		 * @return the character separator character
		 */
		public char getSeparatorChar() {
			// Semicolon for drop-frame, colon otherwise.
			return host.dropFrame ? ';' : ':';
		}
	}

	/**
	 * Lets key bindings drive the input without a key listener, by replaying the command as a key
	 * press on the current host.
	 */
	public static final class ProxyAction extends AbstractAction {
		private TimeCodeInput currentHost;

		public TimeCodeInput getCurrentHost() {
			return currentHost;
		}

		public void setCurrentHost(TimeCodeInput currentHost) {
			this.currentHost = currentHost;
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			if (currentHost != null && checkFocusOwner(actionEvent)) {
				char keyChar = actionEvent.getActionCommand().charAt(0);
				// The char value doubles as the key code, so Escape (27) and Delete (127) match
				// their KeyEvent constants in keyPressed.
				int keyCode = keyChar;
				if (keyCode == KeyEvent.VK_DELETE && !currentHost.isVisible()) {
					// Ignore delete while the input is not shown.
					return;
				}
				// The synthetic event goes straight to the host's adapter, whatever component the
				// binding belongs to.
				currentHost.getKeyListener().keyPressed(new KeyEvent(currentHost, actionEvent.getID(), actionEvent.getWhen(), actionEvent.getModifiers(), keyCode, keyChar));
			}
		}

		private boolean checkFocusOwner(ActionEvent e) {
			// check if this is a key-related action. Necessary to avoid text input components with this enabler.
			if (e.getModifiers() != 0 || e.getSource() instanceof MenuItem) {
				// modifier and menu actions are always processed
				return true;
			}
			// Plain key actions are skipped while an AWT or Swing text component holds focus, so
			// typing into fields is not captured.
			final Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

			// skip text components for key based actions.
			return !(comp instanceof TextComponent) && !(comp instanceof JTextComponent);
		}
	}

	/**
	 * Demo window: a focusable panel forwards its key events to a 29.97 fps drop-frame input set
	 * to 01;23;45;15.
	 */
	private static final class TestFrame extends JFrame {
		private TestFrame() throws HeadlessException, ParseException {
			super("TestFrame");
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			getContentPane().setBackground(Color.BLACK);
			getContentPane().setLayout(new BorderLayout());
			JPanel contentPanel = new JPanel(new BorderLayout());
			contentPanel.setFocusable(true);
			TimeCodeInput timeCodeInput = new TimeCodeInput(29.97f, true);
			timeCodeInput.setTimeCode(TimeCode.valueOf(29.97f, "01;23;45;15"));
			contentPanel.addKeyListener(timeCodeInput.getKeyListener());
			contentPanel.add(timeCodeInput);
			getContentPane().add(contentPanel);
		}
	}

	public static void main(String[] args) throws ParseException {
		TestFrame frame = new TestFrame();
		frame.setBackground(Color.RED);
		frame.pack();
		frame.setVisible(true);

		// A separate 25 fps non-drop input at frame 0 in DIRECT mode, used only to print
		// normalization results.
		InputAdapter inputAdapter = new InputAdapter(new TimeCodeInput(25, false));

		// One to eleven ones: short inputs are padded on the left from the zero code's digits, and
		// anything past eight keeps the last eight.
		System.out.println(inputAdapter.toNormalized("1"));
		System.out.println(inputAdapter.toNormalized("11"));
		System.out.println(inputAdapter.toNormalized("111"));
		System.out.println(inputAdapter.toNormalized("1111"));
		System.out.println(inputAdapter.toNormalized("11111"));
		System.out.println(inputAdapter.toNormalized("111111"));
		System.out.println(inputAdapter.toNormalized("1111111"));
		System.out.println(inputAdapter.toNormalized("11111111"));
		System.out.println(inputAdapter.toNormalized("111111111"));
		System.out.println(inputAdapter.toNormalized("1111111111"));
		System.out.println(inputAdapter.toNormalized("11111111111"));

		// The same inputs formatted, for example "111" as "00:00:01:11" and eleven ones as
		// "11:11:11:11".
		System.out.println(inputAdapter.toTimeCodeString(inputAdapter.toNormalized("1")));
		System.out.println(inputAdapter.toTimeCodeString(inputAdapter.toNormalized("11")));
		System.out.println(inputAdapter.toTimeCodeString(inputAdapter.toNormalized("111")));
		System.out.println(inputAdapter.toTimeCodeString(inputAdapter.toNormalized("1111")));
		System.out.println(inputAdapter.toTimeCodeString(inputAdapter.toNormalized("11111")));
		System.out.println(inputAdapter.toTimeCodeString(inputAdapter.toNormalized("111111")));
		System.out.println(inputAdapter.toTimeCodeString(inputAdapter.toNormalized("1111111")));
		System.out.println(inputAdapter.toTimeCodeString(inputAdapter.toNormalized("11111111")));
		System.out.println(inputAdapter.toTimeCodeString(inputAdapter.toNormalized("111111111")));
		System.out.println(inputAdapter.toTimeCodeString(inputAdapter.toNormalized("1111111111")));
		System.out.println(inputAdapter.toTimeCodeString(inputAdapter.toNormalized("11111111111")));

		System.out.println();
	}
}
