package id.pritafen.laguindiaoffline;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestCodes {
    // Seeded from the clock: PendingIntents made with flags 0 outlive the process, and a code
    // reused after a restart would hand back an old intent with its old extras.
    private static final AtomicInteger nextCode = new AtomicInteger((int) System.currentTimeMillis());

    public static int next() {
        // getAndIncrement keeps codes distinct across threads until the int wraps around.
        return nextCode.getAndIncrement();
    }
}
