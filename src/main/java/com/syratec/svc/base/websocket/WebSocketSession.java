/*
 * Wraps one javax.websocket session tied to an application Session and user, and sends outgoing
 * text to it through an asynchronous queue, one message at a time. The sendMessage overloads check
 * that the socket is open, that the message's token matches the session's token and that the
 * message is not a recent duplicate, then append it to msgQueue. The head of the queue is the
 * message currently being sent, and each completion callback removes it and starts the next.
 * Liveness combines client ping events (lastPingReceived), protocol pings sent by ping() and pongs
 * recorded by the handler from addPongMessageHandler. Closing sets closeReason first, which turns
 * every later send into a no-op, and puts off the real close until the queue drains.
 */
package com.syratec.svc.base.websocket;

import com.syratec.core.app.Session;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.svc.common.UnicodeUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.validation.constraints.NotNull;
import javax.websocket.CloseReason;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Websocket session implementation. It is responsible for sending messages.
 */
public class WebSocketSession {

    /**
     * Minimum gap between client ping events, checked by pingRateExceeded.
     */
    public static final long MIN_DELAY_BETWEEN_PINGS = TimeUnit.SECONDS.toMillis(1);

	private static final Logger LOG = LogManager.getLogger(WebSocketSession.class);
    
    /** The default window size (in msecs) for tracking and dropping duplicate events of interest. */
    private static final long DEFAULT_TIME_WINDOW_SIZE_MS = 3000L;
    private static final String EVENT_INTERACTION_SESSION_CREATED = "32";
    /** The event ID-s to consider when evaluating messages for duplicates. */
    private static final Set<String> eventsTrackedForDuplicates = new HashSet<>();

    /**
     * Shared duplicate-tracking key for every raw string message, so on that path only the most
     * recent raw message is remembered, whatever its content.
     */
    private static final String PASS_THROUGH_MESSAGE_EVENT_ID = "PTMSG";

    static {
        eventsTrackedForDuplicates.add(String.valueOf(1000L));
        eventsTrackedForDuplicates.add(String.valueOf(1001L));
        eventsTrackedForDuplicates.add(String.valueOf(1002L));
        eventsTrackedForDuplicates.add(String.valueOf(1003L));
        eventsTrackedForDuplicates.add(String.valueOf(1004L));

        eventsTrackedForDuplicates.add(EVENT_INTERACTION_SESSION_CREATED);
        eventsTrackedForDuplicates.add(String.valueOf(28));
        eventsTrackedForDuplicates.add(String.valueOf(17));
    }

    /**
     * Queued outgoing message. creationTime is taken when the message is queued and is used only
     * to log how long sending took. A blank id is replaced with a "WSEV_ID:" prefix plus a random
     * UUID, so log lines can still name the message.
     */
    private static class WsMessageData { 
    	final long creationTime = System.currentTimeMillis();
    	final String id;
    	final String message;
    	
    	WsMessageData(String message, String id) {
    		this.message = message;
    		this.id = StringUtils.isBlank(id) ? 
    				new StringBuilder("WSEV_ID:").append(UUID.randomUUID().toString()).toString() : id;
    	}
    }    	
    
    /**
     * Pending outgoing messages. It is also the monitor for the send and close hand-off, so the
     * head is sent or removed only under this lock.
     */
    private final LinkedList<WsMessageData> msgQueue = new LinkedList<>();
    /**
     * Last payload hash and time per event ID, used for duplicate detection. It is guarded by its
     * own monitor and cleared on close.
     */
    private final Map<String, LastSent> lastSentMap = new HashMap<>();
    private final String url;
    private final String wsKey;
    private final Session session;
    private final String userRole;
    private javax.websocket.Session websocket;
    /**
     * Set once when closing begins. While it is non-null, isClosed is true even though the socket
     * may still be open and draining queued messages.
     */
    private CloseReason closeReason;
    /**
     * volatile because pingReceived writes it from sending threads, and the liveness checks read
     * it without taking lock.
     */
    private volatile long lastPingReceived;

	/**
	 * Guards pingSent, pongReceived and endpointCanPong, which ping(), isSessionAlive and the pong
	 * handler thread all touch.
	 */
	private Lock lock = new ReentrantLock();
	private long pingSent;
	private long pongReceived;

	/**
	 * Becomes true on the first pong. Until then isSessionAlive never applies the pong timeout, so
	 * an endpoint that never pongs is judged only by client ping events.
	 */
	private boolean endpointCanPong = false;

    public WebSocketSession(@NotNull javax.websocket.Session websocket, Session session
                                , String url, String wsKey, String userRole) {
        Preconditions.checkNotNull(websocket, "Websocket session cannot be null");
        Preconditions.checkNotNull(session, "Session cannot be null");
        Preconditions.checkNotNull(session.getUser(), "session.user cannot be null");

		this.websocket = websocket;
        this.session = session;
        this.url = url;
        this.wsKey = wsKey;
        this.userRole = userRole;
		// Start buffer example: a session created at t=0 gets lastPingReceived=3000. The no-ping
		// timeout therefore counts from 3 s after creation, and pingRateExceeded stays true until
		// t=4000, since 3999-3000=999 is below 1000.
		this.lastPingReceived = System.currentTimeMillis() + LAST_PING_START_TIME_BUFFER;
		this.pongReceived = 0;
		this.pingSent = 0;
        LOG.info(toString());
    }
    
    /**
     * Serialize a message and send it to the web socket queue (non-blocking op)
     * @param wsMsg
     */
    public void sendMessage(WebSocketMessage wsMsg) {
        LOG.debug("sendMessage: wsId={}, wsMsg={}, wsMsg.id={}", this.getSessionId(), wsMsg, wsMsg.getContext().getCorrelationId());

        if (this.isClosed()) {
            LOG.warn("Can't send message, WebSocket session is not open.");
            return;
        }

		// A client ping event refreshes lastPingReceived before any filtering, even if the message
		// itself is then refused.
		if (PING_EVENT_ID.equals(wsMsg.getContext().getEventId())) {
			pingReceived();
		}

        // A serialization failure throws out of WebSocketUtil.serialize, so nothing is queued. The
        // serialized text is what gets hashed for the duplicate check and what gets sent.
        String message = WebSocketUtil.serialize(wsMsg);

        if(this.canSendMessage(message, wsMsg)) {
            this.sendRawMessage(new WsMessageData(message, wsMsg.getContext().getCorrelationId()));
        }
        else {
            LOG.error("Message can't be sent. message:{}", message);
        }
    }

    /**
     * Send a raw string to the web socket queue (non-blocking op)
     * @param message
     * @param tokenId
     */
    public void sendMessage(String message, String tokenId) {
        // Only whether the raw message is null is logged here, not its content.
        LOG.debug("sendMessage: wsId={}, message={}, tokenId={}", this.getSessionId(), message==null?"null":"not null", tokenId);

        if (this.isClosed()) {
            LOG.warn("Can't send message, WebSocket session is not open.");
            return;
        }

        // Every raw message goes through the duplicate check under the shared
        // PASS_THROUGH_MESSAGE_EVENT_ID key. Typed messages are checked only when their event ID
        // is tracked.
        if(this.canSendMessage(message, tokenId)) {
            this.sendRawMessage(new WsMessageData(message, tokenId));
        }
        else {
            LOG.error("Message can't be sent. message:{}", message);
        }
    }

    private void sendRawMessage(WsMessageData wsMsgData) {
    	if (this.isClosed()) {
    		return;
    	}
        LOG.info("sendRawMessage: wsId={}, wsMsg.id={} is offered to msgQueue", this.getSessionId(), wsMsgData.id);
        synchronized(this.msgQueue) {
    		if (!this.msgQueue.offer(wsMsgData)) {
                LOG.warn("WS queue of user:{} is full. The message will not be sent.", this.getUserName());
    			return;
    		}
	        // A size of 1 means the queue was empty before this offer, so no send is in flight and
	        // one must be started. Otherwise the running completion callback will reach this
	        // message. Starting the send under the same lock the callback takes keeps at most one
	        // sendText outstanding.
	        if (this.msgQueue.size() == 1) {
	        	this.doSendMessage();
	        }
        }
    }
    
    /**
     * Send the message at the head of the queue. Once it is sent, it is removed from the queue and
     * async message sending continues through the synchronized callback if the queue is not empty.
     */
    private void doSendMessage() {
    	// Peek, not poll: the entry stays at the head until its send completes, which is how
    	// sendRawMessage can tell that a send is in flight.
    	final WsMessageData wsMsgData = this.msgQueue.peek();
    	if (wsMsgData == null) {
    		// An empty queue with closeReason set means close(Executor, ...) found messages
    		// pending and left the socket close to be done here once the last one was sent.
    		if (this.closeReason != null) {
    			// cleanup async close
    			this.close();
    		}
    		return;
    	}
        // The completion callback may run on a container thread. It takes the msgQueue lock before
        // removing the head so that it cannot interleave with offers from sendRawMessage.
        this.websocket.getAsyncRemote().sendText(UnicodeUtils.fixSurrogates(wsMsgData.message), result -> {
            if (result.isOK()) {
                LOG.debug("doSendMessage: wsId={}, wsMsg.id={}  was sent in {} msecs", 
                		this.getSessionId(), wsMsgData.id, System.currentTimeMillis() - wsMsgData.creationTime);
                synchronized(this.msgQueue) {
                	this.msgQueue.poll(); // remove message
                	this.doSendMessage(); // send next message
                }
            }
            else {
                // On failure the session closes at once with CLOSED_ABNORMALLY. Messages still
                // queued are never sent, and because closeReason is now set, isClosed drops later
                // sends.
                LOG.catching(result.getException());
                this.closeReason = new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, result.getException().getMessage());
                this.close();
            }
        });
    }

    private boolean isClosed() {
    	return this.closeReason != null || !this.websocket.isOpen();
    }
    
	/**
	 * Asynchronous close. The reason is recorded immediately so new sends stop. The executor task
	 * then closes the socket only if nothing is queued; otherwise doSendMessage closes it after
	 * the last queued message is sent. A call on an already closed session only logs.
	 */
	public void close(Executor executor, CloseReason.CloseCode closeCode, String reasonPhrase) {
		LOG.info("close: wsId={}, closeCode={}, reasonPhrase={}", getSessionId(), closeCode, reasonPhrase);

		// Don't close twice
		if(!isClosed()){
			closeReason = new CloseReason(closeCode, reasonPhrase);
			executor.execute(() -> {
				synchronized(msgQueue) {
					// can close immediately if message queue is empty
					if (msgQueue.isEmpty()) {
						close();
					}
				}
			});
		}
	}

	/**
	 * Closes the socket with the stored closeReason. lastSentMap is cleared whether or not the
	 * close throws.
	 */
	private void close() {
		try {
			this.websocket.close(this.closeReason);
		}
		catch (IOException ex) {
			LOG.catching(ex);
		}
		finally {
			// clear references to the store of messages
			synchronized (lastSentMap) {
				lastSentMap.clear();
			}
		}
	}

	/**
	 * Ping expiry is skipped only for anonymous users, and only when the manager's
	 * isIgnorePingForAnonUsers is on.
	 */
	public boolean isSessionAlive(WebSocketSessionManager manager) {
		return isSessionAlive(manager,
		                      manager.isIgnorePingForAnonUsers()
		                      && getUserPrincipal().isAnnonymousUser());
	}

    /**
     * Returns false if no client ping event came within getNoPingTimeout, or if the endpoint is
     * known to pong and a recorded ping waited longer than getNoPongTimeout with no pong.
     * Otherwise the result is whether a new protocol ping could be sent. Example: with a timeout
     * of 30000, a last ping event at t=10000 and a check at t=41000, 31000 > 30000, so the result
     * is false.
     */
    public boolean isSessionAlive(WebSocketSessionManager manager, boolean ignorePingExpiration) {
        if (!ignorePingExpiration) {
            if (System.currentTimeMillis() - lastPingReceived > manager.getNoPingTimeout()) {
                return false;
            }
            long pongTimeout = manager.getNoPongTimeout();
            lock.lock();
            try {
                // a ping was sent and no pong has arrived within the timeout
                if (endpointCanPong
                        && pingSent != 0
                        && pongReceived == 0
                        && System.currentTimeMillis() - pingSent > pongTimeout) {
                    return false;
                }
            } finally {
                lock.unlock();
            }
        }
        // Every check that passes also sends a ping, so the caller's check interval doubles as the
        // ping interval.
        return ping();
    }

	/**
	 * Declared after the constructor, but set during class initialization, which finishes before
	 * any instance is built.
	 */
	private static final long LAST_PING_START_TIME_BUFFER;
	private static final String PING_EVENT_ID;
	static {
		LAST_PING_START_TIME_BUFFER = TimeUnit.SECONDS.toMillis(3);
		PING_EVENT_ID = String.valueOf(1202L);
	}

	/**
	 * Sends a protocol ping carrying the bytes of "ping". Returns whether the send raised no
	 * exception, and false when the session is closed.
	 */
	public boolean ping() {
		boolean ping;
		if (!this.isClosed()) {
			lock.lock();
			try {
				try {
					String ping1 = "ping";
					ByteBuffer buf = ByteBuffer.wrap(ping1.getBytes());
					websocket.getAsyncRemote().sendPing(buf);
					// pingSent restarts only after a pong answered the previous ping. While a pong
					// is pending, pingSent keeps the time of the unanswered ping and the timeout
					// keeps counting from it. Before the first pong, pingSent stays 0, so no pong
					// timeout applies.
					if (pongReceived != 0) {
						pingSent = System.currentTimeMillis();
						pongReceived = 0;
					}
					ping = true;
				} catch (Exception e) {
					ping = false;
					LOG.catching(e);
				}
			} finally {
				lock.unlock();
			}
		} else {
			ping = false;
		}
		return ping;
	}

	/**
	 * True when the last client ping event came less than MIN_DELAY_BETWEEN_PINGS ago. For
	 * example, with the event at t=5000, a check at t=5600 gives 600 < 1000, so the rate is
	 * exceeded.
	 */
	public boolean pingRateExceeded() {
		return System.currentTimeMillis() - lastPingReceived < MIN_DELAY_BETWEEN_PINGS;
	}

	public void pingReceived() {
        lastPingReceived = System.currentTimeMillis();
    }

    /**
     * Pong tracking works only after this is called; without it endpointCanPong stays false.
     * Registration failures are logged and swallowed.
     */
    public void addPongMessageHandler() {
        try {
            this.websocket.addMessageHandler(new MessageHandler.Whole<PongMessage>() {
                @Override
                public void onMessage(PongMessage msg) {
	                lock.lock();
	                try {
		                endpointCanPong = true;
		                pongReceived = System.currentTimeMillis();
		                LOG.debug("receive pong msg {} {} {} {}", pongReceived, getTokenId(), url, getWsKey());
	                } finally {
		                lock.unlock();
	                }
                }

            });
        } catch (Exception ex) {
            LOG.catching(ex);
        }
    }

    private boolean canSendMessage(String message, WebSocketMessage wsMsg)
    {
        if(this.isClosed()) {
            LOG.warn("Can't send message, WebSocket session is closed.");
            return false;
        }

        String msgTokenId = wsMsg.getContext().getTokenId();
        // A message carrying another session's token is refused; a null token passes.
        if(msgTokenId != null && !msgTokenId.equals(this.getTokenId())) {
            LOG.warn("Ws message isn't realted to ws session. Ws message token id: {}; ws session token id: {}",
                    msgTokenId, this.getTokenId());
            return false;
        }

        // Only tracked event IDs are deduplicated, keyed by event ID and by the hash of the
        // serialized text.
        if(canCheckDuplicateEventId(wsMsg)) {
            String eventId = wsMsg.getContext().getEventId();

            if(eventId != null && message != null) {
                int payloadHash = message.hashCode();
                if(isDuplicateMessage(eventId, payloadHash)) {
                    LOG.warn("Can't send duplicate message. eventId:{}, payloadHash:{}", eventId, payloadHash);
                    return false;
                }
            }
        }

        return true;
    }

    private boolean canSendMessage(String message, String tokenId)
    {

        if(tokenId != null && !tokenId.equals(this.getTokenId())) {
            LOG.warn("Ws message isn't realted to ws session. Ws message token id: {}; ws session token id: {}",
                    tokenId, this.getTokenId());
            return false;
        }

        String eventId = PASS_THROUGH_MESSAGE_EVENT_ID;
        int payloadHash = message.hashCode();

        if(isDuplicateMessage(eventId, payloadHash))
        {
            LOG.warn("Can't send duplicate message. {}", message);
            return false;
        }

        return true;
    }

    /**
     * Non-null IDs get the 3000 ms window and null gets 0, though isDuplicateMessage returns
     * before using the window when the ID is null.
     */
    private static long trackMsgWindowSizeInMillis(String eventId) {
        return eventId != null ? DEFAULT_TIME_WINDOW_SIZE_MS : 0L;
    }

    private boolean canCheckDuplicateEventId(WebSocketMessage wsMsg)
    {
        return wsMsg != null && wsMsg.getContext() != null && wsMsg.getContext().getEventId() != null && eventsTrackedForDuplicates.contains(wsMsg.getContext().getEventId());
    }

    /**
     * A message is a duplicate when its event ID and payload hash match the last recorded entry
     * for that ID, recorded less than the window ago. The entry is overwritten on every check,
     * even for a refused message, so repeats keep pushing the window forward. Sends with the same
     * hash at t=0, 2000 and 4500: the second is a duplicate (0+3000-2000>0), and so is the third
     * (2000+3000-4500=500>0).
     */
    private boolean isDuplicateMessage(String eventId , int payloadHash)
    {
        // A negative hash is never reported as a duplicate and is not recorded.
        if(eventId == null || payloadHash < 0) {
            return false;
        }

        long trackMsgWindowSizeInMillis = trackMsgWindowSizeInMillis(eventId);
        boolean duplicate = false;
        long now = System.currentTimeMillis();
        LastSent lastsent;

        // The new entry is stored and the previous one read in a single put under the lock, so
        // concurrent checks each see a distinct previous entry.
        synchronized (lastSentMap) {
            // replace last values with the new one
            lastsent = lastSentMap.put(eventId, new LastSent(payloadHash, now));
        }

        // duplicate if the last message is the same and its window has not passed yet
        if (lastsent != null
                && lastsent.hash == payloadHash
                && (lastsent.timestamp + trackMsgWindowSizeInMillis - now) > 0L) {
            duplicate = true;
        }

        return duplicate;
    }

    public String getSessionId() { return this.websocket.getId();  }
    public UserPrincipal getUserPrincipal() {   return this.session.getUser();  }
    public javax.websocket.Session getWebsocket() {  return websocket;  }
    public String getWsKey() {  return wsKey;  }
    public String getTokenId() {  return this.session.getTokenId();  }
    public String getUrl() { return url; }
    public String getUserId() {  return this.getUserPrincipal().getId();  }
    public String getUserName() {
        return this.getUserPrincipal().getUsername(); }
    public String getUserRole() {
        return userRole;
    }

    /**
     * Identity is the underlying websocket session ID, matching equals, so set membership in
     * WebSocketSessionMap follows that ID.
     */
    @Override
    public int hashCode() {
        return this.websocket.getId() == null ? 0 : this.websocket.getId().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (this.getClass() != obj.getClass())
            return false;
        WebSocketSession other = (WebSocketSession) obj;
        if (this.websocket.getId() == null) {
            if (other.websocket.getId() != null)
                return false;
        }
        else if (!this.websocket.getId().equals(other.websocket.getId()))
            return false;
        return true;
    }

    
    
    @Override
    public String toString() {
        return "WebSocketSession [url=" + this.url + ", userName=" + this.getUserName() 
        		+ ", tokenId=" + this.getTokenId() + ", wsKey=" + this.wsKey + ", wsId=" + this.getSessionId() + "]";
    }



	/**
	 * Hash and time of the last message checked for one event ID.
	 */
	private static class LastSent {
        public final int hash;
        public final long timestamp;

        public LastSent(int hash, long timestamp) {
            this.hash = hash;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return hash + "-" + timestamp;
        }
    }


}
