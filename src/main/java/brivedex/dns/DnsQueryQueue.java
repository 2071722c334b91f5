package brivedex.dns;

import java.util.concurrent.ArrayBlockingQueue;

public class DnsQueryQueue extends ArrayBlockingQueue<String> {
    public DnsQueryQueue(int capacity) {
        super(capacity);
    }
}
