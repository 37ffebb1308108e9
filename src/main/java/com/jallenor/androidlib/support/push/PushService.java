/*
 * Keeps one persistent MQTT connection over TLS on port 8883 and turns start, stop, subscribe,
 * unsubscribe and publish intents into client calls. onStartCommand dispatches by action. Start
 * work goes through triggerStart and start2 into connect, which reuses or builds a Connection
 * registered in Connections under clientHandle. Results come back through onConnectResult,
 * onDisconnectResult and the other result methods, and a successful connect leads to the
 * subclass's subscribeToTopics. The started flag and clientHandle are shared by all of these, so
 * connect must have run before subscribe, publish or disconnect can find the connection.
 */
package com.jallenor.androidlib.support.push;

import com.jallenor.android.enterprisechat.R;
import app.http.PrefsCookieStore;
import app.mqtt.MqttDeliveryListener;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.jallenor.androidlib.RediffApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.handler.ActionListener;
import org.eclipse.paho.android.service.handler.ActivityConstants;
import org.eclipse.paho.android.service.handler.Connection;
import org.eclipse.paho.android.service.handler.Connections;
import org.eclipse.paho.android.service.handler.MqttCallbackHandler;
import org.eclipse.paho.android.service.handler.MqttTraceCallback;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public abstract class PushService extends Service{

	/**
	 * Set by connect from a string resource; being static, it is shared by every instance.
	 */
	static public String serverHost;
	/**
	 * Not final, but the action names below are built from it once, at class initialisation, so
	 * changing it later leaves them unchanged.
	 */
	static public String actionPrefix = "rediffedge";
	public static final String actionStart = actionPrefix+".START";
	public static final String actionStop = actionPrefix+".STOP";
	public static final String actionSubscribe = actionPrefix+".SUBSCRIBE";
	public static final String actionUnsubscribe = actionPrefix+".UNSUBSCRIBE";
	public static final String actionSubscribeMulti = actionPrefix+".SUB_MULTI";
	public static final String actionSubscribeMultiForce = actionPrefix+".SUB_MULTI_FORCE";
	public static final String actionPublish = actionPrefix+".PUBLISH";

	/**
	 * Bound to the thread that created the service. Message 0 restarts the connection through
	 * triggerStart and message 1 calls subscribeToTopics. stop and onDisconnectResult post message
	 * 0 with a 500 ms delay to reconnect.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				triggerStart(PushService.this);
			}else if (msg.what == 1) {
				subscribeToTopics();
			}


		}
	};
	public String deviceId;
  	public MqttAndroidClient client;
	public String clientHandle;
	/**
	 * Becomes true as soon as connect issues client.connect, before the broker answers;
	 * onConnectResult clears it on failure.
	 */
	public boolean started = false;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("JApp", "Creating Push service");
	}

	@Override
	public void onDestroy() {
		log("Service destroyed (started=" + started + ")");

		// Stop the services, if it has been started
		if (started) {
			// Passing true takes the delete path of stop, which can post a delayed restart through
			// handler.
			stop(true);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);
		deviceId = RediffApplication.deviceId;
		log("Service started with intent=" + intent);

		// A null intent is passed in if the service presumably crashed
		if (intent == null) {
			// Connecting runs on a new thread, so the key store file work in connect stays off the
			// thread that delivered the command.
			new Thread(new Runnable() {
				@Override
				public void run() {
					triggerStart(PushService.this);
				}
			}).start();
			return result;
		}

		// Do an appropriate action based on the intent.
		if(intent.getAction().equals(actionStop)){
			// The subclass hook runs before stopSelf, and onDestroy then calls stop(true) if
			// started is still true.
			onStopRequested(false);
			stopSelf();
		}
		else if(intent.getAction().equals(actionStart)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					triggerStart(PushService.this);
				}
			}).start();
		} else if(intent.getAction().equals(actionSubscribe) || intent.getAction().equals(actionUnsubscribe)) {
			// Without a cid extra, the subclass is told onStopRequested(true) instead.
			if(intent.getStringExtra("cid")!=null){
				// The topic is the literal rediffedge, then "/" and the cid, so cid 42 gives
				// rediffedge/42; it does not read actionPrefix.
				String TOPICS  = "rediffedge" + "/" + intent.getStringExtra("cid");

				try {
					String[] topics =new String[1];
					topics[0] = TOPICS;
					if(intent.getAction().equals(actionSubscribe)) {
						// Subscribes with QoS 2 through subscribe2, which does nothing when no
						// connection is registered under clientHandle.
						subscribe2(topics, new int[]{2});
					} else if(Connections.getInstance(this).getConnection(clientHandle)!=null) {
						Connections.getInstance(this).getConnection(clientHandle).getClient()
								.unsubscribe(TOPICS, this, new ActionListener(this, ActionListener.Action.UNSUBSCRIBE, Connections.getInstance(this).getConnection(clientHandle), this, topics));
					}

				} catch (MqttException e) {
					Log.e(this.getClass().getCanonicalName(), "Failed to unsubscribe to" + TOPICS + " the client with the handle " + clientHandle, e);

				}

			} else {
				onStopRequested(true);
			}
		}
		else if(intent.getAction().equals(actionSubscribeMulti)){
			Log.d("JApp", "PushService ACTION_SUBSCRIBE_MULTI");
			subscribeToTopics();
		}
		else if(intent.getAction().equals(actionSubscribeMultiForce)){
			Log.d("JApp", "PushService ACTION_SUBSCRIBE_MULTI_FORCE");
			subscribeForced(1);
		}
		else if(intent.getAction().equals(actionPublish)){
			// The message extra must be present: a null message throws NullPointerException at
			// getBytes, which sits outside both try blocks.
			String topic = intent.getStringExtra("topic");
			String message = intent.getStringExtra("message");
			MqttMessage mqttMessage = new MqttMessage(message.getBytes());
			// QoS 2 asks for exactly-once delivery.
			mqttMessage.setQos(2);
			try {

				MqttDeliveryListener delivery = new MqttDeliveryListener(this , message);

				try {
					// If no connection is registered under clientHandle, the exception from the
					// null lookup is caught and printed, and the message is not sent.
					IMqttDeliveryToken actionToken =Connections.getInstance(this).getConnection(clientHandle).getClient().publish(topic, mqttMessage, null, delivery);
					Log.d("DELIVERY", " delivery is " + actionToken.getMessage()
							+ " msgid: "+ actionToken.getMessageId()
							+ "exception :" + actionToken.getException());
				} catch (Exception ex){
					ex.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return result;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Restarts the service with the removed task's root intent, whose action then goes through
		// onStartCommand like any other.
		startService(rootIntent);
		super.onTaskRemoved(rootIntent);
	}


	
	/**
	 * Entry point for the handler and for the threads started in onStartCommand; it only forwards
	 * to start2, which skips a start when already connected.
	 */
	public static void triggerStart(PushService context) {
		context.start2();
	}

	/**
	 * Log a message
	 * @param message
	 */
	public void log(String message) {
		Log.i("EdgePushService", message);

	}

	public final void connect(){
		deviceId = RediffApplication.deviceId;
		if (deviceId == null) {
			log("Device ID not found.");
			return;
		}

		MqttConnectOptions connectOptions = new MqttConnectOptions();
		connectOptions.setAutomaticReconnect(true);

		String host = "";
		String sslHost = "";
		sslHost = "ssl://";
		Log.e("EdgePushService", "Doing an SSL Connect");

		// choose between 2 servers
		String lastChar = deviceId.substring((deviceId.length() - 1));
		// The last character of deviceId is read as hexadecimal. A deviceId ending in b gives 11,
		// and 11 % 2 = 1 is logged. A non-hex last character throws NumberFormatException and an
		// empty deviceId makes substring throw; neither is caught here.
		int t = Integer.parseInt(lastChar, 16);
		Log.d("EdgePushService", "install server: " + t % 2);

		// Both branches read R.string.host_mqtt_broker, so the parity does not change serverHost.
		if (t % 2 == 0) {
			serverHost = getString(R.string.host_mqtt_broker);
		} else {
			serverHost = getString(R.string.host_mqtt_broker);
		}

		host = sslHost + serverHost+":"+8883;
		clientHandle = host + deviceId;
		Log.d("EdgePushService", "client Handle is:" + clientHandle);
		Connection connection = Connections.getInstance(this).getConnection(clientHandle);
		// A registered Connection without an id is treated as absent, so a new client is created
		// and a new Connection is built further down.
		if (connection != null && connection.getId() == null) {
			connection = null;
		}
		if(connection != null) {
			client = connection.getClient();
		} else {
			client = Connections.getInstance(this).createClient(this, host, deviceId);
		}

		try {
			// An already connected client ends connect here. If isConnected throws
			// IllegalArgumentException, the exception is only printed and setup continues.
			if(clientHandle!=null && client.isConnected()) {
			 	return;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		// get a KeyStore that has our certificate and a password
		KeyStore ks;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// BKS is the Bouncy Castle key store format available on Android.
			ks = KeyStore.getInstance("BKS");
			// Load the key store

			File file = new File(getApplicationContext().getFilesDir()+"/mystore.bks");
			InputStream in = new FileInputStream(file);
			// This array unlocks the private keys for the KeyManagerFactory, while the store
			// itself is opened with the mystore_password resource.
			char[] keyPassphrase = {'C','H','A','N','G','E','_','M','E'};
			char[] passphrase = getApplicationContext()
					.getString(R.string.mystore_password)
					.toCharArray();
			ks.load(in, passphrase);
			in.close();

			// TrustManagerFactory default algorithm
			String algorithm = TrustManagerFactory.getDefaultAlgorithm();

			Log.d("EdgePushService", " default alog : " + algorithm);

			// Create a TrustManager that trusts the CAs in our KeyStore
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(algorithm);
			tmf.init(ks);
			// Only the first trust manager from the factory is used, and it is backed by the
			// certificates in ks.
			final X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

			// The wrapper forwards each check unchanged to defaultTrustManager, so a chain is
			// accepted exactly when that trust manager accepts it.
			TrustManager[] wrappedTrustManagers = new TrustManager[]{
					new X509TrustManager() {
						@Override
						public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
							defaultTrustManager.checkClientTrusted(certs, authType);
						}

						@Override
						public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
							defaultTrustManager.checkServerTrusted(certs, authType);
						}

						@Override
						public X509Certificate[] getAcceptedIssuers() {
							return defaultTrustManager.getAcceptedIssuers();

						}
					}

			};

			// Create an SSLContext that uses our TrustManager
			SSLContext context = SSLContext.getInstance("TLSv1.2");

			// The context is fixed to TLSv1.2, and its protocol is logged.
			Log.d("EdgePushService", "ssl protocol is : " + context.getProtocol());
			KeyManagerFactory kmf = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, keyPassphrase);
			// ks supplies the client keys, the wrapper supplies trust decisions, and null lets the
			// platform pick the random source.
			context.init(kmf.getKeyManagers(), wrappedTrustManagers, null);

			// Reached only when every step above succeeded; any other exception is printed and
			// connecting goes ahead with the default socket factory.
			connectOptions
					.setSocketFactory(context.getSocketFactory());

		} catch (FileNotFoundException e) {
			Log.e("EdgePushService", "MqttException Occured: SSL Key file not found", e);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both are ActivityConstants.empty, so the last-will check below is false, setWill is not
		// called and doConnect stays true.
		final String TEST_TOPIC = ActivityConstants.empty;
		final String WILL_MESSAGE = ActivityConstants.empty;
		String userName = "";
		String password = "";
		// Credentials are set only after a recorded login, and only when all four cookies Rl, Rsc,
		// Rm and Rt exist.
		if(RediffApplication.appHelper.getBoolean("rediffmp_login_done", false)){
		PrefsCookieStore ckstore = PrefsCookieStore.getInstance();
		String Rl = ckstore.getCookieValue("Rl");
		String Rsc = ckstore.getCookieValue("Rsc");
		String Rm = ckstore.getCookieValue("Rm");
		String Rt = ckstore.getCookieValue("Rt");

		if(Rl!=null && Rsc!=null  && Rt!=null && Rm!=null){
			// userName joins the four cookie values with colons, so Rl a, Rsc b, Rm c and Rt d
			// give a:b:c:d. The password is the Rm value alone.
			String DATA = Rl+":"+Rsc +":"+Rm+":"+Rt;
			userName = DATA;
			password = Rm;
		}
		}
		// When nothing was reusable, a new Connection is built for the handle with port 8883 and
		// the client chosen above.
		if(connection==null)
			connection = new org.eclipse.paho.android.service.handler.Connection(clientHandle, deviceId,
					serverHost, 8883,this, client, true);
		// The status is set to CONNECTING before the connect request is issued.
		connection.changeConnectionStatus(Connection.ConnectionStatus.CONNECTING);

		 // Clean start false means persistent client which stores received messages that qos > 0 on the server so when it comes back online it can get its messages
		connectOptions.setCleanSession(false);
		// Paho reads both values in seconds: up to 1000 s to connect, and a keep-alive interval of
		// 600 s.
		connectOptions.setConnectionTimeout(1000);
		connectOptions.setKeepAliveInterval(600);

		if(!userName.equals(ActivityConstants.empty)){
			connectOptions.setUserName(userName);
		}

		if(!password.equals(ActivityConstants.empty)){
			connectOptions.setPassword(password.toCharArray());
		}

		// Connect Action Listener
		if(client.getClientId()==null)
			log(connection.getId());
		ActionListener connectActionListener = new ActionListener(this, ActionListener.Action.CONNECT, connection, this,deviceId);
		boolean doConnect = true;
		if (((!TEST_TOPIC.equals(ActivityConstants.empty) || !WILL_MESSAGE
								.equals(ActivityConstants.empty)))) {
			// need to make a message since last will is set
			try {
				connectOptions.setWill(TEST_TOPIC, WILL_MESSAGE.getBytes(),
						0, false);
			} catch (Exception e) {
				Log.e("EdgePushService","Exception Occured", e);
				doConnect = false;
				// A setWill failure is reported through the listener's onFailure, and the connect
				// below is skipped.
				connectActionListener.onFailure(null, e);
			}
		}

		client.setCallback(new MqttCallbackHandler(this, clientHandle));
		client.setTraceCallback(new MqttTraceCallback());

		connection.addConnectionOptions(connectOptions);
		// The Connection is registered under clientHandle before connecting, which lets
		// subscribe2, disconnect and the publish path look it up.
		Connections.getInstance(this).addConnection(connection);

		Log.d("JApp",  doConnect + "");
		// Connect to the server
		if (doConnect) {
			try {
				Log.d("EdgePushService", "PushService -> connectAction calling MqttAsyncClient.connect()");
				client.connect(connectOptions, null,
						connectActionListener);
				// started becomes true once the connect request is issued, not when the connection
				// succeeds.
				setStarted(true);
			} catch (MqttException e) {
				Log.e("EdgePushService","MqttException Occured", e);

			}
		}
	}

	/**
	 * Synchronized, so start threads from onStartCommand and the handler run one after another
	 * instead of building clients at the same time.
	 */
	public final synchronized void start2() {
		Log.d("EdgePushService", "Push service start");
		Log.d("EdgePushService", "Push service start mStarted = " + started + "");
		if(client!=null) {
			Log.d("EdgePushService", "Push service start mConnection = " + client.toString());
			Log.d("EdgePushService", "Push service start mConnection.isConnected() = " + client.isConnected());
		}
		try {
			// A start is skipped only when started is true and the client reports connected. An
			// IllegalArgumentException from isConnected is printed and the start goes ahead.
			if (started && client != null && client.isConnected()) {
				Log.w("EdgePushService", "Attempt to start connection that is already active");
				return;
			}
		}catch (IllegalArgumentException e ){
			e.printStackTrace();
		}
		deviceId = RediffApplication.deviceId;
		if (deviceId == null) {
			log("Device ID not found.");
			return;
		}
		Log.d("EdgePushService", "connectAction calling");
		connect();
	}

	public void setStarted(boolean started) {
		Log.d("JApp", "started: "+started);
		RediffApplication.appHelper.setBoolean("isStarted",started);
		this.started = started;
	
	}
	
	/**
	 * Returns early only when started is false, a client exists and it is not connected; in that
	 * case, when onDelete is true, a reconnect is posted after 500 ms. In every other case started
	 * is cleared and disconnect runs.
	 */
	public synchronized void stop(boolean onDelete) {
		// Do nothing, if the service is not running.
		if (!started && client!=null && !client.isConnected()) {
			Log.w("EdgePushService", "Attempt to stop connection not active.");
			if(onDelete && handler!=null)
				handler.sendEmptyMessageDelayed(0, 500);
			return;
		}

		// Save stopped state in the preferences
		setStarted(false);

		disconnect(onDelete);

	}
	
	/**
	 * Looks up the registered Connection, so connect must have registered one under clientHandle
	 * first. A connection that is not connected ends the call with no change.
	 */
	public final void disconnect(boolean onDelete){
		Connection connection =Connections.getInstance(this).getConnection(clientHandle);

		if(!connection.isConnected()){
			return;
		}
		try {
			MqttAndroidClient client = connection.getClient();

			// onDisconnectResult treats a data array holding only "1" as the delete case, which
			// removes the connection and reconnects.
			String data = onDelete?"1":null;
			ActionListener disconnectActionListener = new ActionListener(
					this,
					ActionListener.Action.DISCONNECT,
					connection, PushService.this, data);
			client.disconnect(null, disconnectActionListener);
			// The status becomes DISCONNECTING only after the request is issued. A MqttException
			// leaves the status unchanged and records an action instead.
			connection.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTING);
		} catch (MqttException e) {
			Log.e(this.getClass().getCanonicalName(),
					"Failed to disconnect the client with the handle "
							+ clientHandle, e);
			connection.addAction("Client failed to disconnect");
		}

	}
	
	public void onDisconnectResult(boolean isOk, String[] data){
		if (isOk) {
			// Only the delete case, data exactly {"1"}, removes the Connection from Connections
			// and posts handler message 0 after 500 ms. Because no Connection is then registered,
			// connect builds a fresh one.
			if(data!=null && data.length==1 && data[0]!=null && data[0].equals("1")){
				Connection connection =Connections.getInstance(this).getConnection(clientHandle);
				Connections.getInstance(this).removeConnection(connection);
				
				if(handler!=null)
					handler.sendEmptyMessageDelayed(0, 500);


			}
			Log.d("EdgePushService", "Disconnected from server");
		} else {
			Log.d("EdgePushService", "DisConnection failed");
			// A failed disconnect clears started and stops the whole service.
			setStarted(false);
			stopSelf();
		}
	}
	
	public void onConnectResult(boolean isOk){
		if (isOk) {
			// Subscriptions are made only after a successful connect, through the subclass.
			subscribeToTopics();
			Log.d("EdgePushService", "Connected to server");

		} else {
			Log.d("EdgePushService", "Connection failed");
			setStarted(false);
		}
	}

	public void onSubscribeResult(boolean success, String[] topic) {
		if (success) {
			Log.d("EdgePushService", "Subscribed from " + Arrays.toString(topic));
		} else {
			// topic must hold at least one element here. A failed subscribe calls stop(true),
			// which disconnects and may post a reconnect.
			Log.d("EdgePushService", "Subscribed failed for " + topic[0]);
			stop(true);
		}
	}

	public void onUnsubscribeResult(boolean success, String[] topic) {
		if (success) {
			Log.d("EdgePushService", "Unsubscibed from " + Arrays.toString(topic));
		} else {
			Log.d("EdgePushService", "Unsubscribed failed for " + topic[0]);
		}
	}

	public void onPublishResult(boolean success) {
		if (success) {
			Log.d("EdgePushService", "Published to server");

		} else {
			Log.d("EdgePushService", "Published failed");
		}

	}


	/**
	 * topic and qos are parallel arrays, one QoS per topic. Nothing happens when no connection is
	 * registered under clientHandle, and a MqttException is only logged.
	 */
	public void subscribe2(String[] topic, int[] qos) {

		try {
			if(Connections.getInstance(this).getConnection(clientHandle)!=null) {

				Connections.getInstance(this).getConnection(clientHandle).getClient()
						.subscribe(topic, qos, null, new ActionListener(
								this,
								ActionListener.Action.SUBSCRIBE,
								Connections.getInstance(this).getConnection(
										clientHandle), this, topic));
			}
		} catch (MqttException e) {
			Log.e(this.getClass().getCanonicalName(),
					"Failed to subscribe to" + Arrays.toString(topic) + " the client with the handle "
							+ clientHandle, e);
		}
	}

	/**
	 * Called after a successful connect, for handler message 1, and for the SUB_MULTI action.
	 */
	public abstract void subscribeToTopics();
	/**
	 * Receives 1 from the SUB_MULTI_FORCE action.
	 */
	public abstract void subscribeForced(int multi);
	/**
	 * Called with false for the STOP action, and with true when a subscribe or unsubscribe intent
	 * lacks cid.
	 */
	public abstract void onStopRequested(boolean onReboot);

	public void unsubscribe2(String[] topics) {
		try {
			if(Connections.getInstance(this).getConnection(clientHandle)!=null) {
				// The last element is dropped before unsubscribing, so {a, b, x} unsubscribes a
				// and b, while the listener gets the full array. An empty array makes copyOfRange
				// throw IllegalArgumentException, which is not caught here.
				String [] realTopic= Arrays.copyOfRange(topics, 0, topics.length-1 );
				Connections.getInstance(this).
						getConnection(clientHandle).
						getClient().unsubscribe(realTopic, this, new ActionListener(this, ActionListener.Action.UNSUBSCRIBE,
						Connections.getInstance(this).getConnection(clientHandle), this, topics));
			}

		} catch (MqttException e) {
			Log.e(this.getClass().getCanonicalName(),
					"Failed to unsubscribe to" + topics.toString() + " the client with the handle "
							+ clientHandle, e);

		}
	}
}
