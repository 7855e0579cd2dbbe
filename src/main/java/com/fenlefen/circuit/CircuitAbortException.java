package com.fenlefen.circuit;

/**
 * Thrown by a message processor to abort the circuit it runs in. The engine then records the
 * exception on the message under "circuit.exception" and runs the fault handler.
 */
public class CircuitAbortException extends Exception {

    private static final long serialVersionUID = 1L;

    public CircuitAbortException() {
        super();
    }

    public CircuitAbortException(String message) {
        super(message);
    }

    public CircuitAbortException(String message, Throwable cause) {
        super(message, cause);
    }

    public CircuitAbortException(Throwable cause) {
        super(cause);
    }
}
