/*
 * Checked exception that carries only a message, with no extra state.
 */
package ar.com.lorvetro.controladores;

public class DriverNotFoundException extends Exception {

	private static final long serialVersionUID = -145355558206239566L;

	public DriverNotFoundException(String name) {
		super(name);
	}
	
}
