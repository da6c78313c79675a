/*
 * Checked exception that carries its constructor's message; prepareOutputContainer may throw it.
 */
package view.filter;

public class LoopException extends Exception {

	public LoopException(String loop_detected) {
		super(loop_detected);
	}

}
