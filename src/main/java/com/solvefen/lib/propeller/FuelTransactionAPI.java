package com.solvefen.lib.propeller;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Communicates with the Fuel game currency transactions handler using socket.io.
 * 
 * A currency transaction consists of a query of the Fuel goods for the current user, receiving and processing the goods in the game,
 * before then acknowledging to the Fuel service that this was successfully completed.  This acknowledgement then clears the
 * transaction.
 * 
 * Failure at any point in the process should disconnect from the Fuel transaction handler, leaving any goods unacknowledged and unconsumed.
 */
final class FuelTransactionAPI implements IOCallback {
	private static FuelTransactionAPI sInstance = null;

	/**
	 * @param ctx Android Context object
	 * @param delegate Handler for receiving and processing transaction response messages 
	 * @param gameID Fuel game identifier
	 * @param gameSecret Fuel specific game secret
	 */	
	public static void init(Context ctx, FuelTransactionAPIListener delegate, String gameID, String gameSecret) {
		// Only the first call builds the instance; later calls are ignored, even with a different
		// delegate, game ID or secret.
		if (sInstance == null) {
			sInstance = new FuelTransactionAPI(ctx, delegate, gameID, gameSecret);
		}
	}
	
	/**
	 * @return Static class instance
	 */
	public static FuelTransactionAPI instance() {
		// Null until init has been called.
		return sInstance;
	}

	// Transaction client to server messages
	public enum VGServerMessage {
		VGSM_CONNECT,		// Initiate a connection to the Fuel transaction service
		VGSM_PROCESS,		// Acknowledge that all goods were consumed
		VGSM_QUERY,			// Query the Fuel goods for the current user
		VGSM_DISCONNECT,	// Close the connection to the Fuel transaction service
	}

	// Transaction server to client messages
	public enum VGServerResponse {
		/**
		 * Ordinals of these constants reach the delegate as the "type" field, so their order is
		 * part of the callback contract.
		 */
		VGSR_CONNECTED,		// Connection to the Fuel transaction service established
		VGSR_PROCESSED,		// All goods were acknowledged and consumed
		VGSR_QUERYRESULT,	// The Fuel goods for the user are ready for processing
		VGSR_CLOSED,		// Connection to the Fuel transaction service was closed
	}
	
	/**
	 * Private constructor for creating the singleton client connection to the Fuel VG service
	 * 
	 * @param ctx Android Context object
	 * @param delegate Handler for receiving and processing transaction response messages 
	 * @param gameID Fuel game identifier
	 * @param gameSecret Fuel specific game secret
	 */
	private FuelTransactionAPI(Context ctx, FuelTransactionAPIListener delegate, String gameID, String gameSecret) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "FuelTransactionAPI init");

		mVGDelegate = delegate;
		mVGTransactionID = null;
		mVGAcknowledgementTokens = null;
		mGameID = gameID;
		mGameSecret = gameSecret;
		socketio = null;
		mContext = ctx;
		mDisconnecting = false;
	}

	/**
	 * Build the user authentication query string for the connection URL
	 * 
	 * @param uid Currently cached user ID
	 * @param sessionToken Currently cached user session token
	 * @return String Unencoded user authentication part of the connection URL
	 */	
	private String addAuthentication(String uid, String sessionToken) {
		// Example: uid "u1", token "t9", game "g" gives "authuser=u1&authtoken=t9&authgame=g".
		String prependQuery = "authuser=" + uid + 
				  			  "&authtoken=" + sessionToken + 
				  			  "&authgame=" + mGameID;
		return prependQuery;
	}
	
	/**
	 * @return True if a transaction server client exists
	 */
	public boolean vgServerActive() {
		return (socketio != null);
	}
	
	/**
	 * @return Transaction ID received during a goods query response
	 */
	public String vgServerTransactionID() {
		return mVGTransactionID;
	}
	
	/**
	 * Method for client to Fuel transaction service messages
	 * 
	 * @param ctx Android Context object
	 * @param messageType Reference to action to be taken
	 * @return True if the message was successfully delivered
	 */
	public boolean sendMessageToVGServer(Context ctx, VGServerMessage messageType) {
		return sendMessageToVGServer(ctx, messageType, null);
	}

	/**
	 * Method for client to Fuel transaction service messages
	 * 
	 * @param ctx Android Context object
	 * @param messageType Reference to action to be taken
	 * @param data Optional data for processing as part of the message
	 * @return True if the message was successfully delivered
	 */
	public boolean sendMessageToVGServer(Context ctx, VGServerMessage messageType, Object data) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Processing transaction message: " + messageType.name());

		if (ctx == null) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "No Context");
			return false;		
		}
		// The latest Context is kept because socket callbacks later reuse mContext to send a
		// disconnect and to read dynamic data.
		mContext = ctx;

		Bundle userdata = PropellerSDKStorage.loadUserDetails(mContext);
		if (!PropellerSDKUtil.hasValidUser(userdata)) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "No User");
			return false;
		}

		// Handler for disconnecting - no action required
		if (mDisconnecting == true) {
			// While a disconnect is pending, a repeated disconnect counts as success so error
			// paths can request it freely. Everything else is refused until onDisconnect clears
			// the flag.
			switch (messageType) {
				case VGSM_DISCONNECT:
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Client is already in the process of being disconnected");
					return true;
				case VGSM_CONNECT:
				case VGSM_PROCESS:
				case VGSM_QUERY:
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Illegal transaction state. Client is in the process of being disconnected");
					return false;
				default:
					break;
			}
		}
		
		// Invalid protocol transaction request checking
		if (!vgServerActive()) {
			// Without a client, only CONNECT gets past this check.
			switch (messageType) {
				case VGSM_DISCONNECT:
				case VGSM_PROCESS:
				case VGSM_QUERY:
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Illegal transaction state. Client is not connected");
					return false;
				default:
					break;
			}
		}

		switch (messageType) {
		case VGSM_CONNECT:
			// Connect to the transaction server
			if (socketio == null) {
				socketio = new SocketIO();
				// The dynamic value must be a Long or this cast throws; it is scaled by 1000, so
				// 30 becomes 30000.
				long timeout = (Long) PropellerSDKDynamicData.SOCKET_IO_DEFAULT_HEARTBEAT_TIMEOUT.value(mContext) * 1000L;
				// This is a static default, so it is set before connect for the new client to pick
				// it up.
				SocketIO.setDefaultHeartbeatTimeout(timeout);
			}

			String s = addAuthentication(userdata.getString(PropellerSDKUserDetail.ID.value()), 
										 userdata.getString(PropellerSDKUserDetail.TOKEN.value()));
			URL url = null;
			
			try {
				url = new URL((String) PropellerSDKDynamicData.TRANSACTION_API_URL.value(mContext));
			} catch (MalformedURLException e) {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Connection URL error");
				return false;
			}
			
			try {
				// The query string has to be in place before connect so the credentials go with
				// the handshake.
				socketio.setQueryString(s);
				// Returning true here only means the attempt started; the outcome arrives later
				// through onConnect or onError.
				socketio.connect(url, this);				
			} catch (Exception e) {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Problem connecting to the transaction server");
				return false;
			}
			break;
			
		case VGSM_DISCONNECT:
			// Flag lets the error callback tell a requested disconnect from an abnormal one
			mDisconnecting = true;

			// Close the current connection to the transaction server
			JSONObject end = new JSONObject();
			try {
				// The server's close comes back through onDisconnect or onError. With
				// mDisconnecting set, onError also ends in onDisconnect.
				socketio.emit("end", end);
			} catch (NullPointerException npe) {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, npe, "Client is already disconnected");
			} catch (Exception e) {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem sending disconnect signal to the transaction server");				
				// If the end signal cannot be sent, local state is torn down at once rather than
				// waiting for the server.
				onDisconnect();
			}
			break;
			
		case VGSM_QUERY:
			// Query the transaction server for goods
			JSONObject query = new JSONObject();
			try {
				query.putOpt("currency", "goods");
			} catch (JSONException e) {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Query JSON construction error");
				return false;
			}
			
			try {
				socketio.emit("query", query);
			} catch (Exception e) {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Problem sending transaction query");
				return false;
			}
			break;
			
		case VGSM_PROCESS:
			// Acknowledge the processing of the goods, using the cached tokens when none are given
			JSONObject consume = new JSONObject();
			// Data, when given, must be a List of String. Null falls back to the tokens cached by
			// the last goods event.
			List<String> acknowledgementTokens = (List<String>)data;
			if (acknowledgementTokens == null) {
				acknowledgementTokens = mVGAcknowledgementTokens;
			}
			
			try {
				consume.putOpt("currency", "goods");
				// putOpt drops a null value, so before any goods event the transactionId key is
				// left out entirely.
				consume.putOpt("transactionId", mVGTransactionID);
				consume.putOpt("acknowledgementTokens", new JSONArray(acknowledgementTokens));
			} catch (JSONException e) {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Consume JSON construction error");
				return false;
			}
			
			try {
				socketio.emit("consume", consume);
			} catch (Exception e) {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Problem sending transaction acknowledgement");
				return false;
			}
			break;
			
		default:
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unsupported or unhandled transaction message type " + messageType.name());
			return false;
		}

		// True means the message was emitted, not that the server accepted it.
		return true;
	}

	/**
	 * IOCallback socket.io semantic override
	 * Handler for disconnection from the Fuel transaction service
	 * 
	 * @see io.socket.IOCallback#onDisconnect()
	 */
	@Override
	public void onDisconnect() {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Connection terminated.");

		// The null check makes a repeated call harmless. The delegate is still notified each time.
		if (socketio != null) {
			socketio.disconnect();
			socketio = null;
		}
		// Transaction has closed
		mVGTransactionID = null;
		mVGAcknowledgementTokens = null;
		mDisconnecting = false;
		
		// Notify client that the transaction service connection has been closed
		Bundle data = new Bundle();
		// The "type" value is the enum ordinal, so reordering VGServerResponse changes the numbers
		// every delegate receives.
		data.putInt("type", VGServerResponse.VGSR_CLOSED.ordinal());
		data.putBoolean("success", true);
		data.putBoolean("result", true);
		// The delegate given to init must not be null, or every callback throws here.
		mVGDelegate.fuelTransactionAPICallback(true, data);
	}

	/**
	 * IOCallback socket.io semantic override
	 * Handler for connection to the Fuel transaction service
	 * 
	 * @see io.socket.IOCallback#onConnect()
	 */
	@Override
	public void onConnect() {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Connection established");

		// Notify client that the transaction service connection has been made
		Bundle data = new Bundle();
		data.putInt("type", VGServerResponse.VGSR_CONNECTED.ordinal());
		data.putBoolean("success", true);
		data.putBoolean("result", true);
		mVGDelegate.fuelTransactionAPICallback(true, data);
	}

	/**
	 * IOCallback socket.io semantic override
	 * Handler for raw message strings from the transaction service
	 * 
	 * @see io.socket.IOCallback#onMessage(java.lang.String,
	 *      io.socket.IOAcknowledge)
	 */
	@Override
	public void onMessage(String data, IOAcknowledge ack) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Server said: " + data);
	}

	/**
	 * IOCallback socket.io semantic override
	 * Handler for JSON message objects from the transaction service
	 * 
	 * @see io.socket.IOCallback#onMessage(org.json.JSONObject,
	 *      io.socket.IOAcknowledge)
	 */
	@Override
	public void onMessage(JSONObject json, IOAcknowledge ack) {
		try {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Server said:" + json.toString(2));
		} catch (JSONException e) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Parsing server JSON message error");
		}
	}

	/**
	 * IOCallback socket.io semantic override
	 * Handler for transaction service events: 'goods' and 'consume'
	 * 
	 * @see io.socket.IOCallback#on(java.lang.String, io.socket.IOAcknowledge,
	 *      java.lang.Object[])
	 */
	@Override
	public void on(String event, IOAcknowledge ack, Object... args) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Server triggered event '" + event + "'");
		
		try {
			if (event.equals("goods")) {
				// Virtual good processing
				JSONObject datastream = (JSONObject)args[0];
				JSONObject result = datastream.getJSONObject("result");

				// The goods for the current transaction, passed on to the client as a JSON string
				JSONArray goods = result.getJSONArray("goods");
				String vgood = goods.toString();

				// Record transaction ID
				mVGTransactionID = result.getString("transactionId");
				
				// Cache the acknowledgement tokens; any malformed good aborts the transaction
				List<String> ackNow = new ArrayList<String>();
				// An empty goods array passes, giving an empty token list and the result string
				// "[]".
				for (int idx = 0; idx < goods.length(); idx++) {
					Object jsonObject = goods.get(idx);
					if (jsonObject instanceof JSONObject) {
						String token = ((JSONObject)jsonObject).optString("acknowledgementToken");
						if (!TextUtils.isEmpty(token)) {
							ackNow.add(token);
						} else {
							PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid payload format for '" + event + "' event. Missing expected 'acknowledgementToken' field");
							sendMessageToVGServer(mContext, VGServerMessage.VGSM_DISCONNECT);
							return;
						}
					} else {
						PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unexpected virtual good JSON field value datatype for '" + event + "' event");
						sendMessageToVGServer(mContext, VGServerMessage.VGSM_DISCONNECT);
						return;
					}
				}
				// Tokens are cached only after every good has passed, so a partial list is never
				// kept.
				mVGAcknowledgementTokens = ackNow;

				// Notify client that the goods query has completed successfully
				Bundle data = new Bundle();
				data.putInt("type", VGServerResponse.VGSR_QUERYRESULT.ordinal());
				// A missing "success" field throws JSONException, which disconnects instead of
				// notifying.
				data.putBoolean("success", datastream.getBoolean("success"));
				data.putString("result", vgood);
				mVGDelegate.fuelTransactionAPICallback(true, data);
			} else if (event.equals("consume")) {
				// Virtual good acknowledgement received
				JSONObject datastream = (JSONObject)args[0];
				JSONObject result = datastream.getJSONObject("result");

				// Check if the received acknowledgement is for the current transaction
				if (result.getString("transactionId").equals(mVGTransactionID)) {
					// Notify client that the goods were processed successfully
					Bundle data = new Bundle();
					data.putInt("type", VGServerResponse.VGSR_PROCESSED.ordinal());
					data.putBoolean("success", datastream.getBoolean("success"));
					data.putBoolean("result", true);
					mVGDelegate.fuelTransactionAPICallback(true, data);

					// The transaction has now closed on the server
					mVGTransactionID = null;
					mVGAcknowledgementTokens = null;
				} else {
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Transaction ID mismatch on '" + event + "' event");
					sendMessageToVGServer(mContext, VGServerMessage.VGSM_DISCONNECT);
				}
			}
			else {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Received unsupported '" + event + "' event");
				sendMessageToVGServer(mContext, VGServerMessage.VGSM_DISCONNECT);
			}
		} catch (JSONException e) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Parsing server JSON on<Event> error for '" + event + "' event");
			sendMessageToVGServer(mContext, VGServerMessage.VGSM_DISCONNECT);
		}
	}

	/**
	 * IOCallback socket.io semantic override
	 * Handler for transaction service errors
	 * 
	 * @see io.socket.IOCallback#onError(io.socket.SocketIOException)
	 */
	@Override
	public void onError(SocketIOException e) {
		Throwable cause = e.getCause();
		// The cause is logged when present, otherwise the exception itself.
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, (cause == null) ? e : cause, (cause == null) ? "Undefined socket state error" : e.getMessage());
		
		// Send analytic information about this error to the server
		PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
		if (analytics != null) {
			String errorMessage;
			Map<String, Object> data = new HashMap<String, Object>();
			if (cause != null) {
				errorMessage = e.getMessage();
				data.put(PropellerSDKAnalytics.ErrorDataField.DATA.value(), cause.getMessage());
			} else {
				errorMessage = "Undefined socket state error";
				data.put(PropellerSDKAnalytics.ErrorDataField.DATA.value(), e.getMessage());				
			}
			data.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), PropellerSDKDynamicData.TRANSACTION_API_URL.value(mContext));
			analytics.sendWarningAnalytics(mContext, PropellerSDKAnalytics.Event.TRANSACTION_SERVER_CONNECTION, errorMessage, data);
		}

		// Distinguish between normal disconnection and errors when notifying client
		if (mDisconnecting) {
			onDisconnect();
		} else {
			mVGDelegate.fuelTransactionAPICallback(false, null);
		}
	}

	private FuelTransactionAPIListener mVGDelegate;
	private String mVGTransactionID;
	private List<String> mVGAcknowledgementTokens;
	private String mGameID;
	private String mGameSecret;
	private SocketIO socketio;
	private Context mContext;
	private boolean mDisconnecting;	
}
