package obmelio.command;

import app.layout.ActionButton;

/**
 * The state a zone keeps of a device behind it, answered to buttons: parse takes a reported
 * message, appendCommand builds the command of a button, matches and valueText show its state.
 */
public interface CommandSource {
	int parse(byte[] contents, int idx, int max);

	void resetFlags();

	boolean appendCommand(ActionButton.ButtonParams pms, StringBuilder sb);

	String valueText(ActionButton.ButtonParams pms);

	boolean matches(ActionButton.ButtonParams pms);
}
