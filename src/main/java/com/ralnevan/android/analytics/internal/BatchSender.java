/*
 * Batches serialized analytics events into one CRLF-separated string and ships it through an
 * EventTransport. A batch goes out when the buffer reaches 32768 characters or when a one-shot
 * timer fires. After each send attempt the timer is rescheduled: a confirmed success resets the
 * delay to one second, and each other reschedule doubles it, up to one minute. Failed batches are
 * stored in the RequestQueue under the analytics key, and each send first tries to replay the
 * oldest stored batch, chaining replays while they succeed.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.network.ResponseHandler;
import com.ralnevan.ww.android.network.auth.QueuedRequest;
import com.ralnevan.ww.android.network.auth.RequestQueue;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class BatchSender implements EventSender {

    /**
     * Pending events, each followed by CRLF; cleared only by takeBatch.
     */
    StringBuilder batchBuffer = new StringBuilder();
    EventTransport sender;
    private RequestQueue requestStore;
    private ResponseHandler listener;
    /**
     * True while a size-triggered batch is in flight. The timer task will not send while it is
     * set; only send sets it, and only the handler built in send clears it.
     */
    AtomicBoolean sending = new AtomicBoolean(false);
    /**
     * At most one pending one-shot Timer; null means no flush is scheduled.
     */
    Timer timer = null;
    /**
     * Current backoff in milliseconds; 0 makes the next nextRetryDelay call start over at 1000.
     */
    long retryDelay = 0;

    public BatchSender(EventTransport sender, RequestQueue requestStore) {
        this(sender, requestStore, null);
    }

    private BatchSender(EventTransport sender, RequestQueue requestStore, ResponseHandler listener) {
        this.sender = sender;
        this.requestStore = requestStore;
        this.listener = listener;
        // The first flush is scheduled one second after construction, provided the transport
        // already reports itself open.
        rescheduleTimer(nextRetryDelay());
    }

    /**
     * Timer.cancel also lets the Timer's background thread end. Nulling the field lets
     * ensureTimerScheduled see that nothing is pending.
     */
    final synchronized void cancelTimer() {
        if (timer != null) {
            DebugLog.logDebug(BatchSender.class.getSimpleName(), "ensureTimerCanceled: Timer canceled.");
            timer.cancel();
            timer = null;
        }
    }

    /**
     * An existing timer is left alone and keeps its original delay. When none exists, one is
     * scheduled with the next backoff step, which doubles retryDelay.
     */
    final synchronized void ensureTimerScheduled() {
        if (timer == null) {
            DebugLog.logDebug(BatchSender.class.getSimpleName(), "ensureTimerIsScheduled: no timer scheduled - reschedule.");
            rescheduleTimer(nextRetryDelay());
        }
        else {
            DebugLog.logDebug(BatchSender.class.getSimpleName(), "ensureTimerIsScheduled:  timer scheduled - nop.");
        }
    }

    /**
     * The current timer is always cancelled first, so at most one task is pending. Once the
     * transport reports it is closed no new timer is created, which ends all automatic flushing.
     */
    private void rescheduleTimer(long delay) {
        DebugLog.logDebug(BatchSender.class.getSimpleName(), "#### Enter _rescheduleTimer with a delay of[" + delay/1000 + "] seconds.");
        cancelTimer();

        if (!sender.isOpen()) {
            DebugLog.logDebug(BatchSender.class.getSimpleName(), "_rescheduleTimer: Sender is closing. Don't reschedule anymore.");
            return;
        }

        DebugLog.logDebug(BatchSender.class.getSimpleName(), "#### Rescheduling with a delay of[" + delay/1000 + "] seconds.");
        timer = new Timer();

        // Runs on the Timer thread and holds the sender's monitor for the whole run, so it cannot
        // interleave with send, shutdown or another reschedule.
        class SendTask extends TimerTask {
            private BatchSender batchSender = null;
            SendTask(BatchSender batchSender) {
                this.batchSender = batchSender;
            }
            @Override
            public final void run() {
                synchronized(batchSender) {
                    // The task is one-shot, so its own timer is cleared first; otherwise
                    // ensureTimerScheduled below would see a timer and schedule nothing.
                    batchSender.cancelTimer();
                    DebugLog.logDebug(BatchSender.class.getSimpleName(), "#### Sending:" + batchSender.batchBuffer);
                    // With an empty buffer nothing is sent and no new timer is set; the next send
                    // call schedules one again through ensureTimerScheduled.
                    if (batchSender.batchBuffer.length() > 0) {
                        if (!batchSender.sending.get()) {
                            // Timer flushes requeue on failure and use an empty handler, so they
                            // never touch the sending flag. The reschedule after the response
                            // comes from sendBatch.
                            batchSender.sendBatch(takeBatch(), true, new ResponseHandler() {});
                        }
                        else {
                            DebugLog.logInfo(BatchSender.class.getSimpleName(), "#### Can't send events, because we are sending. Try again later.");
                            // A size-triggered batch is still in flight, so the buffer is kept and
                            // retried by a new timer with the next, doubled delay.
                            batchSender.ensureTimerScheduled();
                        }
                    }
                }
            }
        };

        timer.schedule(new SendTask(this), delay);
    }

    /**
     * Worked sequence: 0 gives 1000, then 2000, 4000, 8000, 16000, 32000; the next doubling to
     * 64000 is capped to 60000, which then repeats. Setting the field back to 0 makes the next
     * call return 1000.
     */
    private long nextRetryDelay() {
        if (retryDelay == 0) {
            retryDelay = 1000;
        } else {
            retryDelay *= 2;
            if (retryDelay > 60000) {
                retryDelay = 60000;
            }
        }
        return retryDelay;
    }

    /**
     * Flushes buffered events with requeue enabled, then cancels the timer and shuts the transport
     * down. Once the transport reports closed, callbacks from that flush no longer schedule
     * timers.
     */
    public final synchronized void shutdown() throws Exception {
        if (batchBuffer.length() > 0) {
            this.sendBatch(takeBatch(), true, new ResponseHandler() {});
        }
        DebugLog.logDebug(BatchSender.class.getSimpleName(), "startClosing: Sender is closing. Don't reschedule anymore.");
        cancelTimer();
        sender.shutdown();
    }

    public final boolean isOpen() {
        return sender.isOpen();
    }

    /**
     * Each call first tries to replay one stored batch, then appends the event with a CRLF
     * terminator.
     */
    public final synchronized void send(final String event, final ResponseHandler handler) throws Exception {
        retryFailedRequests(null);
        batchBuffer.append(event).append("\r\n");
        // Example: an event that takes the buffer from 32700 to 32790 characters sends all 32790
        // at once. If a size-triggered send is already in flight, the event instead waits in the
        // buffer for the timer.
        if (batchBuffer.length() >= 32768 && !sending.get()) {
            DebugLog.logDebug(BatchSender.class.getSimpleName(), "Sending batch because we reach max size.");
            // Set before sending so that another large append during the flight cannot start a
            // parallel size-triggered batch. All three callbacks below clear it, which also covers
            // paths that report only onFinish.
            sending.set(true);
            sendBatch(takeBatch(), true, new ResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    sending.set(false);
                }
                @Override
                public void onFailure(Throwable e, String response) {
                    sending.set(false);
                }
                @Override
                public void onFinish() {
                    sending.set(false);
                }
            });
        } else {
            // Below the size limit the event waits for the timer; an already scheduled timer keeps
            // its delay.
            ensureTimerScheduled();
        }
    }

    /**
     * Wraps the caller's handler: transport callbacks are logged, passed to the optional listener
     * and followed by a reschedule with backoff. requeueOnFailure decides whether a failed payload
     * is stored for replay; replays pass false because their payload is still queued.
     */
    final void sendBatch(final String payload, final boolean requeueOnFailure, final ResponseHandler handler) {
        try {
            DebugLog.logDebug(BatchSender.class.getSimpleName(), "sendRequests:" + payload);
            sender.send(payload, new ResponseHandler() {
                @Override
                public void onStart() {
                    DebugLog.logInfo(BatchSender.class.getSimpleName(), "Start sendRequests...");
                }

                @Override
                public void onSuccess(String response) {
                    DebugLog.logInfo(BatchSender.class.getSimpleName(), response);
                    if (listener != null)
                        listener.onSuccess(response);

                    try {
                        // A transport success counts only if the body parses as a JSON object
                        // whose success field is true. Any other body falls through to the branch
                        // below, which reschedules and reports BAD_REQUEST to the handler without
                        // storing the payload.
                        if (response != null && new JSONObject(response).optBoolean("success", false)) {
                            handler.onSuccess(response);
                            synchronized(BatchSender.this) {
                                // A confirmed success resets the backoff, so the next timer fires
                                // after one second.
                                retryDelay = 0;
                                rescheduleTimer(nextRetryDelay());
                            }
                            return;
                        }
                    } catch (JSONException e) {
                        DebugLog.logErrorWithThrowable(BatchSender.class.getSimpleName(), "JSON result cannot be parsed",
                                e);
                    }

                    // either if JSON cannot be parsed or it contains a failure we come here to reschedule the batch
                    DebugLog.logError(BatchSender.class.getSimpleName(),
                            "Analytics server did not signal successful reporting. Request:" + payload
                            + " Response: " + response);

                    synchronized(BatchSender.this) {
                        rescheduleTimer(nextRetryDelay());
                    }

                    handler.onFailure(new Error(ErrorMap.BAD_REQUEST), response);
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    // Only the first 128 characters of the payload are logged.
                    DebugLog.logErrorWithThrowable(BatchSender.class.getSimpleName(),
                            "Could not send event. Error response content: "
                                    + payload.substring(0, Math.min(payload.length(), 128)),
                            e);
                    if (requeueOnFailure) {
                        // Stored under the analytics key, the same key the session factory merges
                        // at startup.
                        requestStore.enqueue("analytics", payload);
                    }
                    synchronized(BatchSender.this) {
                        rescheduleTimer(nextRetryDelay());
                    }
                    handler.onFailure(e, response);
                    if (listener != null)
                        listener.onFailure(e, response);
                }

                @Override
                public void onError(Throwable e, String response) {
                    // Transport errors take exactly the failure path, including the optional
                    // requeue.
                    onFailure(e, response);
                }

                @Override
                public void onFinish() {
                    DebugLog.logDebug(BatchSender.class.getSimpleName(), "OnFinish");
                    // The caller's handler hears onFinish before the listener; for a
                    // size-triggered batch this is one of the callbacks that clears the sending
                    // flag.
                    handler.onFinish();
                    if (listener != null)
                        listener.onFinish();
                }
            });
        } catch (Exception e) {
            DebugLog.logErrorWithThrowable(BatchSender.class.getSimpleName(), "Exception occurred when sending request",
                    e);
            // A send that throws fails like one the transport reports: the batch is stored and the
            // handler ends, which clears its sending flag or releases its queue lock.
            if (requeueOnFailure) {
                requestStore.enqueue("analytics", payload);
            }
            handler.onFailure(e, null);
            handler.onFinish();
        }
    }

    /**
     * Replays stored batches one at a time while holding the queue's lock. The lock is taken here
     * and released in the replay's success or failure callback, and each success removes the
     * request and starts the next replay. When the queue is empty, onFinish reaches the listener
     * and the handler. If the lock is already held, for example by a replay in flight, the call
     * returns at once without notifying the handler.
     */
    public final void retryFailedRequests(final ResponseHandler handler) {
        if (!requestStore.tryLock()) {
            DebugLog.logDebug(BatchSender.class.getSimpleName(), "retryFailedRequests failed to aquire read lock");
            return;
        }

        try {
            // Only the head of the queue is tried; it stays stored until a replay of it succeeds.
            final QueuedRequest request = requestStore.peek();
            if (request == null) {
                DebugLog.logInfo(BatchSender.class.getSimpleName(), "No requests to resend");
                // The lock is released before notifying. Exceptions from the callbacks are logged
                // and swallowed so that the outer catch does not unlock a second time.
                requestStore.unlock();
                try {
                    if (listener != null)
                        listener.onFinish();
                    if (handler != null)
                        handler.onFinish();
                } catch (Throwable t) {
                    DebugLog.logErrorWithThrowable(BatchSender.class.getSimpleName(),
                            "exception in test response handler onFinish ignored! ", t);
                }

                return;
            }

            // The replay passes requeueOnFailure false, since the payload is still in the queue.
            DebugLog.logInfo(BatchSender.class.getSimpleName(), "Retry sending failed requests.");
            // Try again
            sendBatch(request.getPayload(), false, new ResponseHandler() {

                @Override
                public void onSuccess(String response) {
                    DebugLog.logInfo(BatchSender.class.getSimpleName(), "Successfully sent previously failed request ["
                            + response + "]");
                    try {
                        // Clean up the request
                        requestStore.remove(request.getId());
                    } catch (Exception e) {
                        DebugLog.logErrorWithThrowable(BatchSender.class.getSimpleName(), "Error deleting request from DB", e);
                    } finally {
                        requestStore.unlock();
                    }
                    // Continues with the next head after the lock is released; this call may
                    // re-acquire the lock or return at once if another caller took it first.
                    retryFailedRequests(handler);
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    DebugLog.logError(BatchSender.class.getSimpleName(),
                            "Failed to send previously failed request [" + e.getMessage() + "] - Content: ["
                                    + response + "]");
                    // A failed replay ends the chain; the request stays queued for the next send
                    // call.
                    requestStore.unlock();
                }

                @Override
                public void onFinish() {
                    // Unlocked in the appropriate branch above.
                }

            });
        } catch (Throwable t) {
            // Any throw while the lock is held releases it before being rethrown unchecked, so
            // later retries are not blocked.
            requestStore.unlock();
            throw new RuntimeException(t);
        }
    }

    /**
     * Copies and clears the buffer in one synchronized step, so events appended afterwards go into
     * the next batch.
     */
    private synchronized String takeBatch() {
        String batch = batchBuffer.toString();
        batchBuffer.setLength(0);
        return batch;
    }
}
