package au.com.obbetix.localsecurity.mas;

/**
 * One licence acquired from the licence server: the server's address and port, the caller's
 * session id and address, the keys of the logon, and the client whose open connection holds the
 * logon session.
 */
class CurrentMASClient {
    private String serverIPAddress;
    private int serverPort;
    private String sessionId;
    private String clientIPAddress;
    private String masKey;
    private String liveKey;
    private MASClient masClient;

    CurrentMASClient(String serverIPAddress, int serverPort, String sessionId, String clientIPAddress) {
        this.serverIPAddress = serverIPAddress;
        this.serverPort = serverPort;
        this.sessionId = sessionId;
        this.clientIPAddress = clientIPAddress;
    }

    String getServerIPAddress() {
        return serverIPAddress;
    }

    int getServerPort() {
        return serverPort;
    }

    String getSessionId() {
        return sessionId;
    }

    String getClientIPAddress() {
        return clientIPAddress;
    }

    void setMASKey(String masKey) {
        this.masKey = masKey;
    }

    void setLiveKey(String liveKey) {
        this.liveKey = liveKey;
    }

    MASClient getMASClient() {
        return masClient;
    }

    void setMASClient(MASClient masClient) {
        this.masClient = masClient;
    }
}
