/*
 * Passes each Message argument that is not yet marked handled to the subclass's handleMessage; any
 * other observer argument is ignored.
 */
package app.thin.protocol;

import java.util.Observable;
import java.util.Observer;

public abstract class AbstractMessageHandler implements Observer {

    @Override
    public void update(Observable source, Object argument) {
        if (argument instanceof Message) {
            Message packet = (Message) argument;
            if (!packet.isHandled()) {
                handleMessage(packet);
            }
        }
    }

    protected abstract void handleMessage(Message packet);

}
