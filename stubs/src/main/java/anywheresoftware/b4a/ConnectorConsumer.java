/*
 * Replacement for the runtime library's interface, written from its callers: whatever takes the
 * messages that ConnectorUtils builds.
 */
package anywheresoftware.b4a;

public interface ConnectorConsumer {

    /**
     * True when each message must start with its length.
     */
    public boolean shouldAddPrefix();

    public void putTask(byte[] data);

}
