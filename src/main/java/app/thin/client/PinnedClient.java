/*
 * Wraps one ThinControl connection with the pinned-client message set. A TypeRoutingHandler
 * observes the connection and is given five reader objects, which decode incoming messages and
 * fire signals. Three private writers encode and send outgoing messages through authenticate,
 * unpin and updateStats. The readers are public so callers can listen to the signals they fire.
 */
package app.thin.client;

import app.thin.pinned.AuthFailureReader;
import app.thin.pinned.AuthSuccessReader;
import app.thin.pinned.AuthWriter;
import app.thin.pinned.RequestStatsUpdate;
import app.thin.pinned.StartSession;
import app.thin.pinned.StatsUpdateWriter;
import app.thin.pinned.UnpinReader;
import app.thin.pinned.UnpinWriter;
import app.thin.protocol.ResponseType;
import app.thin.protocol.ThinControl;
import app.thin.protocol.TypeRoutingHandler;

public class PinnedClient {
    private final UnpinWriter unpinWriter;

    private final StatsUpdateWriter statsUpdate;

    private final AuthWriter authWriter;

    public final AuthSuccessReader authSuccess;

    public final AuthFailureReader authFailure;

    public final UnpinReader unpinReader;

    public final StartSession startSession;

    public final RequestStatsUpdate requestStats;

    public PinnedClient(ThinControl connection) {
        TypeRoutingHandler router = new TypeRoutingHandler();
        // The router is attached to the connection, then each reader is registered with it; every
        // reader is a MessageHandler whose getType names the message type it takes.
        connection.addObserver(router);
        this.authSuccess = new AuthSuccessReader(connection);
        this.authFailure = new AuthFailureReader(connection);
        this.unpinReader = new UnpinReader(connection);
        this.startSession = new StartSession(connection);
        this.requestStats = new RequestStatsUpdate(connection);
        router.register(this.authSuccess);
        router.register(this.authFailure);
        router.register(this.unpinReader);
        router.register(this.startSession);
        router.register(this.requestStats);
        this.authWriter = new AuthWriter(connection);
        this.statsUpdate = new StatsUpdateWriter(connection);
        this.unpinWriter = new UnpinWriter(connection);
    }

    /**
     * All three strings go through the secret string codec, so debug logs show only asterisks. As
     * in unpin and updateStats, the request id is always 0 and the response type always
     * RESPONSE_TIMEOUT.
     */
    public void authenticate(String companyName, String clientKey, String deviceModel) {
        this.authWriter.write(companyName, clientKey, deviceModel, 0, ResponseType.RESPONSE_TIMEOUT);
    }

    public void unpin(String value) {
        this.unpinWriter.write(value, 0, ResponseType.RESPONSE_TIMEOUT);
    }

    public void updateStats(String value) {
        this.statsUpdate.write(value, 0, ResponseType.RESPONSE_TIMEOUT);
    }
}
