package brivedex;

// A listening local TCP port and the process that owns it.
class ConnectionEntry extends ProcessEntry {
    public int port = 0;

    public ConnectionEntry(int port, String pid, String name) {
        super(pid, name);
        this.port = port;
    }
}
