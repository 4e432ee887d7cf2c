/*
 * Runs NetworkRequests on a fixed pool of background threads and can cancel them when network
 * conditions change. doGet and doPost set the HTTP method on a request and hand it to the
 * executor. The executor's beforeExecute and afterExecute hooks keep runningRequests holding the
 * requests currently executing. interruptRequests combines that set with the queued requests and
 * asks shouldInterrupt about each one. It then interrupts the worker thread of a running request
 * or removes a queued one, and listener callbacks come from the pool threads.
 */
package com.zenlerio.jio.jiocore.support.network;

import com.zenlerio.jio.jiocore.support.FileLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkManager {

	private static final FileLogger logger = FileLogger.getInstance();

	/**
	 * One core thread per available processor. Because the maximum equals the core size and the
	 * queue is unbounded, the pool never grows and extra requests wait in workQueue.
	 */
	private final static int corePoolSize = Runtime.getRuntime().availableProcessors();
	private final static TimeUnit keepAliveUnit = TimeUnit.SECONDS;
	/**
	 * Unbounded FIFO that interruptRequests reads directly to find requests that have not started.
	 */
	private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Synchronized because the hooks change it on pool threads while interruptRequests reads it on
	 * the caller's thread.
	 */
	private final Set<NetworkRequest> runningRequests = Collections.synchronizedSet(new HashSet<NetworkRequest>());
	private ThreadPoolExecutor executor;

	/**
	 * Listener that will receive notification from the NetworkManager when the
	 * request succeeds or fails. These callbacks are made on background thread,
	 * NOT the main thread.
	 */
	public interface ResponseListener {
		public void onSuccess(String requestId, NetworkResponse response);

		public void onFailure(String requestId, NetworkResponse response);
	}

	/**
	 * Holder idiom: class initialization creates INSTANCE once, on the first getInstance call.
	 */
	private static class InstanceHolder {
		private final static NetworkManager INSTANCE = new NetworkManager();
	}

	public static NetworkManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Public, so further managers can be built, each with its own pool and running set, apart from
	 * the shared one.
	 */
	public NetworkManager() {
		// The 1-second keep-alive only applies to threads above the core size, and this pool never
		// has any.
		executor = new ThreadPoolExecutor(corePoolSize, corePoolSize, 1, keepAliveUnit, workQueue) {
			@Override
			protected void beforeExecute(Thread t, Runnable r) {
				// The cast holds because the executor is private and only doGet and doPost submit
				// work, always NetworkRequests.
				runningRequests.add((NetworkRequest) r);
			}

			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				// ThreadPoolExecutor calls this even when run throws, so a failed request does not
				// stay in the set.
				runningRequests.remove(r);
			}
		};
	}

	public void doPost(NetworkRequest request) {
		logger.info("NetworkManager", "doPost:");
		request.setMethod("POST");
		executor.execute(request);
	}

    public void doGet(NetworkRequest request) {
        logger.info("NetworkManager", "doGet:");
		// encodeParams chooses its format from the method, and the method is only set here at
		// submit time, so set it yourself before encoding GET parameters.
		request.setMethod("GET");
		executor.execute(request);
	}

    public void interruptRequests(boolean networkAvailable, boolean networkP2P) {
        // Running and queued requests are examined, from a snapshot.
        int activeCount = executor.getActiveCount();
        logger.error("NetworkManager", "interrupt: there are " + activeCount + " requests active");
        logger.error("NetworkManager", "interrupt: there are " + workQueue.size() + " downloads");
        List<NetworkRequest> snapshot;
        // Iterating a synchronized set needs its lock held, or a concurrent hook could cause
        // ConcurrentModificationException.
        synchronized (runningRequests) {
            snapshot = new ArrayList<NetworkRequest>(runningRequests);
        }
        // The queue is read after the running set, so a request that starts in between can appear
        // in both lists.
        Collections.addAll(snapshot, workQueue.toArray(new NetworkRequest[0]));
        if (snapshot.isEmpty()) {
            return;
        }
        NetworkRequest[] requests = snapshot.toArray(new NetworkRequest[0]);
        final int n = requests.length;
        // Serializes interruptRequests calls on the shared singleton's monitor, even when this is
        // a separately built manager.
        synchronized (InstanceHolder.INSTANCE) {
            for (int i = 0; i < n; ++i) {
                NetworkRequest request = requests[i];
                boolean doInterrupt = shouldInterrupt(request, networkAvailable, networkP2P);
                if (doInterrupt) {
                    logger.error("NetworkManager", "we will try interrupt request: " + request.getRequestId() + " to " + request.getUrl() + "[APP LIST]");
                    Thread worker = request.getWorker();
                    // A request has a worker only while its run is executing; one still queued is
                    // taken off the queue.
                    if (worker != null) {
                        logger.error("NetworkManager", "interrupting [APP LIST]");
                        // The request's run loop checks Thread.interrupted before each attempt,
                        // and pause re-sets the flag, so the request stops at its next loop check.
                        worker.interrupt();
                    } else {
                        // Does nothing if the request has already left the queue.
                        executor.remove(request);
                    }
                } else {
                    logger.error("NetworkManager", "we will NOT interrupt request: " + request.getRequestId() + " to " + request.getUrl() + "[APP LIST]");
                }
            }
        }
    }

    /**
     * Example: with networkAvailable true and networkP2P false, open requests are interrupted
     * (true || true) but box ones are not (false || false). With networkAvailable false and
     * networkP2P true, only box requests are. Requests of neither type are never interrupted.
     */
    private boolean shouldInterrupt(NetworkRequest request, boolean networkAvailable, boolean networkP2P) {
        boolean doInterrupt = (request.isOpenNetwork() && (networkAvailable || !networkP2P))
                || (request.isBoxNetwork() && (!networkAvailable || networkP2P));
        return doInterrupt;
    }

}
