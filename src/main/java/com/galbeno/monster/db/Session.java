package com.galbeno.monster.db;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class Session {

	protected static final long MAXAGE = 1000 * 60l;

	// shared with the tickers; cursors may hold null (a command that answers nothing)
	Map<Long, DBCursor> cursors = Collections.synchronizedMap(new HashMap<Long, DBCursor>());
	Map<Long, Long> cursorAge = new ConcurrentHashMap<Long, Long>();
	Map<Long, AtomicBoolean> cursorActive = new ConcurrentHashMap<Long, AtomicBoolean>();
	Thread ticker = null;

	private long id;

	public long lastTouch;

	private boolean remoteView;
	private List<Document> roles;
	private User user;

	private String lastStatement;
	public Session(final long id, User user, List<Document> roles) {
		this.id = id;
		this.user = user;
		this.roles = roles;

		lastTouch = System.currentTimeMillis();

		ticker = new Thread(new Runnable() {
			@Override
			public void run() {

				if (user != null) {
					System.out.println("Session Connected " + id + " as "
							+ user.identifier);
				} else {
					System.out.println("Session Connected " + id);
				}

				while (cursors.size() != -1) {
					try {
						for (long cur : cursorAge.keySet()) {

							if (cursors.containsKey(cur)) {
								if (cursorAge.get(cur) + MAXAGE < System
										.currentTimeMillis()) {
									if (!cursorActive.get(cur).get()) {
										dropCursor(cur);
									} else {
										//No update for a minute, but still generating data right now
										//Keep until it completes
										cursorAge.put(cur,
												System.currentTimeMillis());
									}
								}
							}
						}
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						System.out.println("Session ticker terminated " + id);
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		ticker.start();
	}

	public Session(long sessionid) {
		this(sessionid, null, null);		
	}

	public DBCursor getCursor(long cursor) {
		lastTouch = System.currentTimeMillis();
		return cursors.get(cursor);
	}

	public void removeCursor(long cursor) {		
		lastTouch = System.currentTimeMillis();
		dropCursor(cursor);
	}

	// destroys the cursor and forgets it; the ticker's expiry calls this too, without touching the session
	private void dropCursor(long cursor) {
		DBCursor c = cursors.remove(cursor);
		if (c != null) {
			c.destroy();			
		}
		cursorAge.remove(cursor);
		cursorActive.remove(cursor);
	}

	public void disconnect() {
		cursors.clear();
		ticker.interrupt();
		ticker = null;
		System.out.println("Session disconnected " + id);
	}

	public long execute(final ICollection coll, String command) {
		// Disable timeout while an update is being done
		lastTouch = -1;
		DBCursor cursor = coll.executeCommand(command, user, this);
		return addCursor(cursor, command);
	}

	public long execute(final Database db, String command) {
		// Disable timeout while an update is being done
		lastTouch = -1;
		db.setRemoteView(remoteView);
		DBCursor cursor = db.executeCommand(command, user, this);

		return addCursor(cursor, command);
	}

	public long execute(final Container container, String command) {
		// Disable timeout while an update is being done
		lastTouch = -1;
		container.setRemoteView(remoteView);
		DBCursor cursor = container.executeCommand(command, user, this);

		return addCursor(cursor, command);
	}

	public long addCursor(DBCursor cursor, String statement) {
		lastTouch = System.currentTimeMillis();
		lastStatement = statement;
		long id = UUID.randomUUID().getLeastSignificantBits();
		cursorAge.put(id, System.currentTimeMillis());
		
		AtomicBoolean inProgress = new AtomicBoolean(false);
		if (cursor != null) {
			cursor.setInProgress(inProgress);
			cursor.setStatement(statement);
		}

		cursors.put(id, cursor);
		cursorActive.put(id, inProgress);
		return id;
	}

	// the built-in guest (no users file) may; a user of the users file needs a role whose privileges' actions grant it
	public boolean allows(String action) {
		if (user == null) {
			return true;
		}
		for (Document role : roles) {
			for (Object priv : role == null ? Collections.emptyList() : role.getList("privileges")) {
				Document actions = new Document(priv).getAsDocument("actions");
				Object granted = actions == null ? null : actions.get(action);
				if (granted instanceof Number && ((Number) granted).intValue() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	public void isRemote(boolean remoteView) {
		this.remoteView = remoteView;

	}

}
