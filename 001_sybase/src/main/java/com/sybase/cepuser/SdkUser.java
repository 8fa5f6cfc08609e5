/*
 * Exercises an event-stream client library against running servers and projects, with one public
 * method per scenario: connecting and reading metadata, subscribing by stream or SQL, publishing
 * generated rows, using callbacks, deploying applications and driving the debugger. Most scenarios
 * call SDK.getInstance().start() first, build Credentials and a Uri, get a Server, Project,
 * Publisher or Subscriber from the SDK singleton, connect it, and then read or write. The
 * publishing scenarios fill each row column by column from the stream's effective schema, so the
 * generated values follow whatever column types the stream has. The static proc field is shared
 * between sdkStart and the worker thread it spawns, and main runs a single scenario and always
 * stops the SDK afterwards.
 */
package com.sybase.cepuser;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.ProjectEvent;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.ServerController;
import com.sybase.esp.sdk.ServerEvent;
import com.sybase.esp.sdk.ServerOptions;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.sdk.data.BigDatetime;
import com.sybase.esp.sdk.data.MessageReader;
import com.sybase.esp.sdk.data.MessageWriter;
import com.sybase.esp.sdk.data.Publisher;
import com.sybase.esp.sdk.data.PublisherOptions;
import com.sybase.esp.sdk.data.RelativeRowWriter;
import com.sybase.esp.sdk.data.RowReader;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.Subscriber;
import com.sybase.esp.sdk.data.SubscriberEvent;
import com.sybase.esp.sdk.data.SubscriberOptions;
import com.sybase.esp.sdk.debugger.Debugger;
import com.sybase.esp.sdk.exception.DebuggerErrorException;
import com.sybase.esp.sdk.exception.EntityNotFoundException;
import com.sybase.esp.sdk.exception.ServerErrorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.security.auth.login.LoginException;

public class SdkUser {
	/**
	 * Holds the server process started by the worker thread in sdkStart, so the calling thread can
	 * destroy it in its finally block; it stays null if the launch failed or has not yet run.
	 */
	static Process proc;

	/*
	 * Standard access mode, with connection callback.
	 */
	public void approach1() throws EntityNotFoundException,
			InterruptedException, IOException, LoginException,
			ServerErrorException {

	    // A PROJECT-type Uri names both the project and the server; a separate SERVER-type Uri is
	    // built below for the server connection itself.
	    Uri uri = new Uri.Builder(Uri.UriType.PROJECT).
		    setProject("esp-host.example:9600").
		    setServer("esp_default:0000").
		    create();
	    
		Credentials credentials = new Credentials.Builder(Credentials.Type.USER_PASSWORD)
		.create();		
	    
		// connect SDK to server
	    Uri serverUri = new Uri.Builder(Uri.UriType.SERVER).
	    	setServer("esp_default:0000").
		    create();		
		// The server is connected before the project proxy is requested, and both use the same
		// credentials object.
		Server server = SDK.getInstance().getServer(serverUri, credentials);
		server.connect();

		// get project proxy using same credentials
		Project project = SDK.getInstance().getProject(uri, credentials);
		
		// EnumSet.allOf registers the handler for every project event type, so any newly added
		// type is also delivered to it.
		project.setCallback(
				EnumSet.allOf(ProjectEvent.Type.class), new ProjectHandler("PHandler"));
		System.out.println("Got project: " + project.getUri());
		
	}
	
	
	/*
	 * Testing the basic, regular subscribe functionality.
	 */
	public void regularSubscribe() throws EntityNotFoundException,
				IOException, LoginException, ServerErrorException {
		 
	    // The SDK is started before any proxy is created, and the matching stop at the end of the
	    // method closes the connection.
	    SDK.getInstance().start();
		Credentials credentials = new Credentials.Builder(Credentials.Type.USER_PASSWORD)
			.create();		
	
		Uri uri = new Uri.Builder(Uri.UriType.PROJECT).
			    setServer("esp-host.example:19011").
		    	setWorkspace("ws1").
		    	setProject("p1").
			    create();		    
		Project project = SDK.getInstance().getProject(uri, credentials);		
		// Connects with a timeout of 60000 in the library's units; the subscriber below is created
		// only from a connected project.
		project.connect(60000);
		System.out.println("Deployment:"+ project.getCurrentDeployment());
		
		// Subscriber options are left at their defaults here, which differs from
		// callbackSubscribe, where CALLBACK access is requested and events arrive through a
		// handler instead of getNextEvent.
		Subscriber subscriber = project.createSubscriber(new SubscriberOptions.Builder()
			.create());
		
		subscriber.connect();

		 // subscribe
		Stream stream = project.getStream("WIN1");
		
		// The subscription runs after subscriber.connect(); callbackSubscribe uses the opposite
		// order, subscribing first and then connecting.
		subscriber.subscribeStreams(new Stream[] {stream});
		
		System.out.println();
		

		// read and print events until disconnected
		boolean done = false;
		// Counts only DATA messages that arrive as blocks, so the first block prints "Block:1" and
		// plain single-row messages leave it unchanged.
		int numBlocks = 0;
		// getNextEvent is polled in a loop, and the only exit is a DISCONNECTED event; errors and
		// stream exits are printed but do not end the loop.
		while (!done) {
			SubscriberEvent event = subscriber.getNextEvent();
			switch (event.getType()) {
			case SYNC_START:
				System.out.println("<syncstart>");
				break;
			case SYNC_END:
				System.out.println("<syncend>");
				break;
			case DATA:
				MessageReader reader = event.getMessageReader();
				Stream eventStream = event.getStream();
				// isBlock is checked both before and after the rows, so a block's rows are
				// bracketed by "Block:n" and "<endblock>", while non-block messages print rows
				// only.
				if (reader.isBlock()) {
					System.out.println("Block:" + ++numBlocks);
				}
				while (reader.hasNextRow()) {
					RowReader rowReader = reader.nextRowReader();
					System.out.println(rowReader.toXmlString("WIN1"));
				}
				if(reader.isBlock()){
				  System.out.println("<endblock>");
				}
				break;
			case CONNECTED:
				System.out.println("<connected>");
				break;
			// Setting done here ends the loop, and the SDK is then stopped.
			case DISCONNECTED:
				System.out.println("<disconnected>");
				done = true;
				break;
			case ERROR:
				System.out.println("<error>");
				break;
			case SUBSCRIBED:
				System.out.println("<subscribed>");
				break;
			case DATA_INVALID:
				System.out.println("<data invalid>");
				break;
			case STREAM_EXIT:
				System.out.println("<stream exit>");
				break;
			}
			
		}

		 // done, close connection
	    SDK.getInstance().stop();
		
	}
	
 
	/*
	 * Callback access mode for the server connection.
	 */
	public void approach3() throws EntityNotFoundException,
			InterruptedException, IOException, LoginException {
		
		Credentials credentials = new Credentials.Builder(Credentials.Type.USER_PASSWORD)
		.create();		
	
		// connect SDK to server
	    Uri uri = new Uri.Builder(Uri.UriType.SERVER).
		    setServer("esp_default:0000").
		    create();
	
	    ServerOptions options;
	    // CALLBACK access mode is set in the options passed to getServer, so it applies when the
	    // server proxy is created, and the handler is attached after connect.
	    options = new ServerOptions.Builder().
	    	setAccessMode(SDK.AccessMode.CALLBACK).
	    	create();
	    
	    SDK.getInstance().start();
		Server server = SDK.getInstance().getServer(uri, credentials, options);
		server.connect();
		server.setCallback(
				EnumSet.allOf(ServerEvent.Type.class), new ServerHandler("CHandler1"));
		
		
		// A semaphore created with zero permits makes acquire block until some other thread
		// releases a permit; no release happens in this method, so the thread stays parked while
		// the callbacks run.
		Semaphore semaphore = new Semaphore(0);
		semaphore.acquire();
		semaphore.wait();
		
		SDK.getInstance().stop();
		
	}
	
	

	public void publishToStandalone(int timeout) throws EntityNotFoundException,
			IOException, InterruptedException, LoginException,
			ServerErrorException {
		SDK.getInstance().start();

		Credentials credentials = new Credentials.Builder(Credentials.Type.USER_PASSWORD)
		.create();	

		Project standalone = SDK.getInstance().getProject("esp-host.example", 9600, credentials);
		standalone.connect(60000);
		
		// Publisher options set exit-on-close, a timeout of 10000 with a finalizer statement that
		// deletes from WIN1, and an exit timeout of 10000.
		PublisherOptions publisherOptions = new PublisherOptions.Builder()
		.setExitOnClose(true)
		.setFinalizerOnTimeout(10000,"delete from WIN1")
		.setExitOnTimeout(10000)
		.create();
		Publisher publisher = standalone.createPublisher(publisherOptions);
		publisher.connect();

		Stream stream = publisher.getProject().getStream("WIN2");
		Schema schema = stream.getEffectiveSchema();
		// Column types come from the stream's effective schema and are indexed by column position,
		// matching the relative row writer, which fills columns in order.
		com.sybase.esp.sdk.data.Schema.DataType[] schemaTypes = schema.getColumnTypes();
		MessageWriter wr = publisher.getMessageWriter(stream);
		
		RelativeRowWriter rowWriter =  wr.getRelativeRowWriter();
		
		// Writes 100 transactions of 10 rows each, so 1000 INSERT rows in total.
		int loopCount = 100;
		int countInt = 0;
		double countDbl = 0.0;
		long countLong = 0L;
		Date ts;
	    
	    ts = new Date();		

		int row = 0;
	    int blockSz = 10;
		while(row<loopCount){
			// Each pass opens a transaction, writes blockSz rows, closes it with endBlock and
			// publishes the whole writer, so each publish call carries one 10-row block.
			wr.startTransaction(0);
			for (int i = 0; i < blockSz; i++) {
				rowWriter.startRow();
				rowWriter.setOperation(Stream.Operation.INSERT);
				for (int col = 0; col < schema.getColumnCount(); col++) {
					switch (schemaTypes[col]) {
					case BOOLEAN:
						rowWriter.setBoolean(false);
						break;
					case INTEGER:
						// countInt is shared by every INTEGER column and keeps counting across
						// rows; with two INTEGER columns, row one gets 0 and 1 and row two gets 2
						// and 3.
						rowWriter.setInteger(countInt++);
						break;
					case DOUBLE:
						rowWriter.setDouble(countDbl);
						countDbl++;
						break;
					case LONG:
						// countLong feeds both LONG and INTERVAL columns, so those columns draw
						// from one rising sequence.
						rowWriter.setLong(countLong++);
						break;
					case STRING:
						rowWriter.setString("Hello");
						break;
					case INTERVAL:
						// INTERVAL values come from the same long counter as LONG, which is
						// incremented here as well.
						rowWriter.setInterval(countLong++);
						break;
					case BIGDATETIME:
						// ts is read once before the loop, so every BIGDATETIME cell gets the same
						// value: the millisecond clock times 1000 plus 11, for example 1,000 ms
						// gives 1,000,011.
						rowWriter.setBigDatetime(BigDatetime.valueOf(ts.getTime()*1000L + 11L));
						break;
					default:
						rowWriter.setNull();
						
					}
				}
				rowWriter.endRow();
			}
			// Any column type not listed, such as DATE or TIMESTAMP in this method, is written as
			// null through the default branch.
			wr.endBlock();
			publisher.publish(wr);
			row++;
			// Prints after every tenth block, so with 100 blocks the "Queued" line appears ten
			// times, from 10 to 100.
			if(0 == row % 10) System.out.println("Queued:" + row + " blocks");
		}
		
		System.out.println("Published");
		
	}	
 

	public void publishToProjectOnServer() throws EntityNotFoundException,
	IOException, InterruptedException, LoginException,
	ServerErrorException {
		SDK.getInstance().start();

		Credentials credentials = new Credentials.Builder(Credentials.Type.USER_PASSWORD)
		.create();	
		
		
		
		File file = new File("C:/cygwin/home/devuser/FM/CEP/esp/dev/r5/main/src/java/interfaces/sdk/test/data/newalltypes.ccx");
		 InputStream input = new FileInputStream(file); 
		 // The buffer is sized from file.length() cast to int, and a single read call fills it
		 // with the application's definition before it is deployed.
		 byte[] data = new byte[(int)file.length()]; 
		 try {
			 input.read(data);
		 } finally { if (input != null) { input.close();} }
		 
		 Uri adminUri = new Uri.Builder("esp://esp-host.example:19011").create();
		 Server server = SDK.getInstance().getServer(adminUri, credentials);
		 
		 server.connect();		 
		 
		 ServerController controller = server.getServerController();
		 // The configuration names workspace W1 and application sdk_user, which are the same path
		 // segments the project Uri below uses to reach the started project.
		 ServerController.ApplicationConfig config = ServerController.ApplicationConfig.newInstance("W1", "sdk_user", Server.Application.Type.ESP_PROJECT, data);
		 controller.addApplication(config);
		 // The application is added and then started with a timeout of 6000 before any publisher
		 // tries to reach it.
		 controller.startApplication(config, 6000);	
		
		// Asynchronous publishing is turned off here, unlike publishToStandalone, and both the
		// finalizer and exit timeouts are raised to 1000000.
		PublisherOptions publisherOptions = new PublisherOptions.Builder()
		.setExitOnClose(true)
		.setFinalizerOnTimeout(1000000,"delete from WIN1")
		.setExitOnTimeout(1000000)
		.setAsyncPublishing(false)
		.create();
		Uri projUri = new Uri.Builder("esp://esp-host.example:19011/W1/sdk_user").create();
				
		// The publisher is created directly from the SDK with the project Uri, with no Project
		// proxy obtained first; its project is then reached through publisher.getProject().
		Publisher publisher = SDK.getInstance().createPublisher(
				projUri, credentials,  publisherOptions);
		publisher.connect();

		Stream stream = publisher.getProject().getStream("WIN2");
		Schema schema = stream.getEffectiveSchema();
		com.sybase.esp.sdk.data.Schema.DataType[] schemaTypes = schema.getColumnTypes();
		MessageWriter wr = publisher.getMessageWriter(stream);
		
		RelativeRowWriter rowWriter =  wr.getRelativeRowWriter();
		
		int loopCount = 100;
		int countInt = 0;
		double countDbl = 0.0;
		long countLong = 0L;
		Date ts;
	    
	    ts = new Date();		

		int row = 0;
	    int blockSz = 10;
		// Uses the same 100-by-10 block loop, counters and type switch as publishToStandalone, so
		// the rows it produces match.
		while(row<loopCount){
			wr.startTransaction(0);
			for (int i = 0; i < blockSz; i++) {
				rowWriter.startRow();
				rowWriter.setOperation(Stream.Operation.INSERT);
				for (int col = 0; col < schema.getColumnCount(); col++) {
					switch (schemaTypes[col]) {
					case BOOLEAN:
						rowWriter.setBoolean(false);
						break;
					case INTEGER:
						rowWriter.setInteger(countInt++);
						break;
					case DOUBLE:
						rowWriter.setDouble(countDbl);
						countDbl++;
						break;
					case LONG:
						rowWriter.setLong(countLong++);
						break;
					case STRING:
						rowWriter.setString("Hello");
						break;
					case INTERVAL:
						rowWriter.setInterval(countLong++);
						break;
					case BIGDATETIME:
						// As before, every BIGDATETIME cell carries the single timestamp read
						// before the loop, scaled by 1000 with 11 added.
						rowWriter.setBigDatetime(BigDatetime.valueOf(ts.getTime()*1000L + 11L));
						break;
					default:
						rowWriter.setNull();
						
					}
				}
				rowWriter.endRow();
			}
			wr.endBlock();
			publisher.publish(wr);
			row++;
			// Reports every tenth of the 100 blocks, giving ten progress lines.
			if(0 == row % 10) System.out.println("Queued:" + row + " blocks");
		}
		
		System.out.println("Published");
		
	}	
	
	/*
	 * Rapid publish test.
	 */
	public void approach6(int timeout) throws EntityNotFoundException,
			IOException, InterruptedException, LoginException,
			ServerErrorException {
		SDK.getInstance().start();

		Credentials credentials = new Credentials.Builder(Credentials.Type.USER_PASSWORD)
		.create();	
		
		Uri uri = new Uri.Builder(Uri.UriType.PROJECT).
		setServer("esp_default:0000").
		setProject("esp-host.example:9700").
			    create();		    
		Project project = SDK.getInstance().getProject(uri, credentials);
		System.out.println("Deployed model:" + project);
		project.connect(60000);
		
		// The high-performance publisher options are used, and rows are written with no
		// transaction or block calls; all 100000 rows go out through the single commit after the
		// loop.
		PublisherOptions publisherOptions = new PublisherOptions.Builder()
		.setHighPerformance()
		.create();
		Stream stream = project.getStream("allTypes");
		String streamString = stream.getUri().toString();

		Schema schema = stream.getEffectiveSchema();
		Publisher publisher = project.createPublisher(publisherOptions);
		// The message writer is obtained from the publisher before publisher.connect() is called.
		MessageWriter wr = publisher.getMessageWriter(stream);
		publisher.connect();

		Schema.DataType[] schemaTypes = schema.getColumnTypes();
		
		int countInt = 0;
		double countDbl = 0.0;
		long countLong = 0L;

		// ts starts at the current milliseconds and is increased once per DATE or TIMESTAMP cell,
		// so successive cells are one millisecond apart.
		long ts = System.currentTimeMillis();
		int row = 0;
		RelativeRowWriter rowWriter =  wr.getRelativeRowWriter();
		long startTime = System.currentTimeMillis();
		int count = 0;
		// Writes 100000 rows and prints progress every 10000, so ten "Formatted" lines appear
		// before the final summary.
		while(row<100000){
				rowWriter.startRow();
				rowWriter.setOperation(Stream.Operation.INSERT);
				for (int col = 0; col < schema.getColumnCount(); col++) {
					switch (schemaTypes[col]) {
			            case INTEGER:
			                rowWriter.setInteger(countInt++);
			                break;
						case DOUBLE:
							rowWriter.setDouble(countDbl);
							countDbl++;
							break;
						case LONG:
							rowWriter.setLong(countLong++);
							break;
						case STRING:
							// countDbl is a double, so the strings read "Hello0.0", "Hello1.0" and
							// so on, following the value of the last DOUBLE column written.
							rowWriter.setString("Hello"+countDbl);
							break;
						case DATE:
						case TIMESTAMP:
							// DATE and TIMESTAMP share one branch, and each such cell advances ts
							// before it is wrapped in a Date.
							ts++;
							rowWriter.setTimestamp(new Date(ts));
							break;
						default:
							rowWriter.setNull();
					}
				}
				row++;
				rowWriter.endRow();
				if (0 == row % 10000)
					System.out.println("Formatted:" + row + " rows ");
	
		}
		// The timer stops after commit, so the measured time covers both formatting the rows and
		// committing them.
		publisher.commit();
		long endTime = System.currentTimeMillis();
		
		// Rows per second equals rows times 1000 divided by elapsed milliseconds; for example
		// 100000 rows in 2000 ms gives 50000.0, and an elapsed time of 0 yields Infinity through
		// double division.
		System.out.println("Formatted:" + row + " Throughput:" + row*1000.0/(endTime-startTime));
			    
		// The zero-permit semaphore blocks here, so the disconnect and stop calls below run only
		// if another thread releases it.
		Semaphore lock = new Semaphore(0);
		lock.acquire();
		publisher.disconnect();
		SDK.getInstance().stop();
	}
	
	
	/*
	 * Use callback for server connection, all use defaults
	 */
	public void approach7() throws EntityNotFoundException,
			InterruptedException, IOException {
		
		Credentials credentials = new Credentials.Builder(Credentials.Type.USER_PASSWORD)
		.create();		
	
		// connect SDK to server
	    Uri uri = new Uri.Builder(Uri.UriType.SERVER).
		    setServer("esp_default:0000").
		    create();
	
	    ServerOptions options;
	    options = new ServerOptions.Builder().
	    	setAccessMode(SDK.AccessMode.CALLBACK).
	    	create();
	    // Unlike approach3, the callback is set without calling server.connect(), and the SDK is
	    // started only after the handler is registered.
	    Server server = SDK.getInstance().getServer(uri, credentials, options);
			server.setCallback(
				EnumSet.allOf(ServerEvent.Type.class), new ServerHandler("CHandler1"));
			
	    // The SDK is started after the server proxy is created here, the reverse of approach3.
	    SDK.getInstance().start();
	    Semaphore semaphore = new Semaphore(0);
		semaphore.acquire();
		semaphore.wait();	    
		
	}
	
	/*
	 * Connect, and use callback to receive subscription events.
	 */
	public void callbackSubscribe() throws EntityNotFoundException,
			IOException, InterruptedException, LoginException,
			ServerErrorException {
		System.out.println("SdkUser approach 8");
		Uri projectUri = new Uri.Builder("esp://esp-host.example:19011/W1/NOTHA").create();

		Credentials credentials = new Credentials.Builder(Credentials.Type.USER_PASSWORD)
		.create();
		
		// CALLBACK access mode means events reach the SubscriberHandler registered below rather
		// than being pulled with getNextEvent.
		SubscriberOptions subscriberOptions = new SubscriberOptions.Builder()
				.setAccessMode(SDK.AccessMode.CALLBACK)
				.create();
		Subscriber subscriber = SDK.getInstance().createSubscriber(projectUri, credentials, subscriberOptions);
		// The lock starts with no permits and is handed to the handler, so the acquire below waits
		// until a release happens through that handler.
		Semaphore lock = new Semaphore(0);		
		subscriber.setCallback(
				EnumSet.allOf(SubscriberEvent.Type.class), new SubscriberHandler(lock));
			// The SDK is started after the subscriber and its callback are set up, and before the
			// stream lookup and subscription.
			SDK.getInstance().start();
		Stream[] streamsToSubscribe = new Stream[]{subscriber.getProject().getStream("_ESP_Streams_Monitor")};
		subscriber.subscribeStreams(streamsToSubscribe);	
		subscriber.connect();
		// After five seconds the project is disconnected while the subscriber is still registered,
		// which drives the handler through the disconnect events it receives.
		Thread.sleep(5000);
		subscriber.getProject().disconnect();
		// Blocks until the handler releases the shared lock, and only then stops the SDK.
		lock.acquire();
		SDK.getInstance().stop();
		
	}
	
	
	/*
	 * Testing connection state and how the client reacts on disconnection
	 */
	public void disconnection() throws IOException,
			EntityNotFoundException, LoginException,
			ServerErrorException {
	    Uri uri = new Uri.Builder(Uri.UriType.PROJECT).
	    	setProject("esp-host.example:9600").
		    setServer("esp_default:0000").
		    create();	
	    File file = new File("C:/cygwin/home/devuser/FM/CEP/esp/dev/r5/main/src/java/interfaces/sdk/test/keys/testuser.private.der");
	    // PROJECT_RSA credentials pair a user name with a private key read from a DER file,
	    // instead of the USER_PASSWORD credentials used elsewhere.
	    Credentials credentials = new Credentials.Builder(Credentials.Type.PROJECT_RSA)
	    .setUser("testuser")
	    .setPrivateKeyFile(file)
	    .create();		    
		Project project = SDK.getInstance().getProject(uri, credentials);		
		project.connect(60000);
		System.out.println("Got project: " + project.getUri());
		// The stream names are fetched, a stream is looked up, and the names are fetched again
		// before the project is disconnected.
		String[] streamNames = project.getModelledStreamNames();
		Stream stream = project.getStream("allTypes");
		streamNames = project.getModelledStreamNames();
		project.disconnect();
	}


	public void approach9() throws EntityNotFoundException, IOException,
			LoginException, ServerErrorException {

			Credentials credentials = new Credentials.Builder(
					Credentials.Type.USER_PASSWORD).create();

			// The whole path is given as one string: server, then workspace, then project.
			Uri modelUri = new Uri.Builder("esp://esp_default:0000/default/esp-host.example:9600").create();	// direct to project
			
			System.out.println("Getting model...");
			Project standalone = SDK.getInstance().getProject(modelUri, credentials);
			System.out.println("Connecting model...");
			standalone.connect(60000);
			// get all modelled streams
			String[] namesSet = standalone.getModelledStreamNames();
			// Prints one modelled stream name per line; an empty array prints nothing.
			for(String name : namesSet){
				System.out.println(name);
			}
			Stream s = standalone.getStream("Trades2");
			Schema schema = s.getEffectiveSchema();
			System.out.println(schema);
			SDK.getInstance().stop();
		}

	public void standaloneProject() throws IOException,
			EntityNotFoundException, LoginException,
			ServerErrorException {
		SDK.getInstance().start();
		Credentials credentials = new Credentials.Builder(Credentials.Type.USER_PASSWORD)
		.create();	
		// The host-and-port overload of getProject reaches a standalone project without building a
		// Uri.
		Project ctp = SDK.getInstance().getProject("esp-host.example", 9600, credentials);
		ctp.connect(6000);
		ctp.getModelledStreamNames();
	}
	
	
	// Connects to two projects with different credentials sets, to be sure
	// that we're caching based on uri AND credentials, and not only uri.
	public void connect2projects() throws EntityNotFoundException,
			IOException, LoginException,
			ServerErrorException {
		SDK.getInstance().start();
		File file = new File("C:/cygwin/home/devuser/FM/CEP/esp/dev/r5/main/src/java/interfaces/sdk/keys/devuser.private.der");
		// The first project uses RSA key credentials, and the second uses USER_PASSWORD
		// credentials on a different port.
		Credentials credentials = new Credentials.Builder(Credentials.Type.PROJECT_RSA)
				.setUser("devuser").setPrivateKeyFile(file).create();
		Uri uri = new Uri.Builder("esp://esp_default:0000/default/esp-host.example:9600").create();
		System.out.println("Getting model...");
		Project	project = SDK.getInstance().getProject(uri, credentials);
		System.out.println("Connecting model...");
		project.connect(60000);

		// Reassigning credentials and uri does not affect the first project proxy, which holds its
		// own values.
		credentials = new Credentials.Builder(Credentials.Type.USER_PASSWORD)
				.create();
		uri = new Uri.Builder("esp://esp_default:0000/default/esp-host.example:9601").create();

		System.out.println("Getting model...");
		Project	project1 = SDK.getInstance().getProject(uri, credentials);
		System.out.println("Connecting model...");
		project1.connect(60000);
		
		for (String name: project.getModelledStreamNames()) {
			System.out.println(name);
		}
		
		for (String name: project1.getModelledStreamNames()) {
			System.out.println(name);
		}
		
		
		SDK.getInstance().stop();

		
	}

	
	public void sdkStart() throws IOException, EntityNotFoundException,
			LoginException,
			InterruptedException {
		// The worker thread launches the server process and blocks in waitFor until the process
		// ends, so the calling thread can carry on connecting in parallel.
		Thread thread = new Thread() {
	        @Override
	        public void run() {
	        	String installDir= "C:\\cygwin\\home\\devuser\\FM\\CEP\\esp\\dev\\r5\\build\\winnt-x86_vc8.debug\\install";
	    		String exeDir = installDir + "\\bin";
	        	String cmdLine = exeDir + "\\esp_server.exe";
	        	String argLine = "-s -c 9600 -f " + exeDir + "\\alltypes.xml";
	        	
        		// Each option is its own list element, so ProcessBuilder passes them to the
        		// executable as separate arguments without shell parsing; the client below
        		// connects to the same port, 22000, given by -c22000.
        		List<String> command = new Vector<String>();
        		command.add(cmdLine);
        		command.add("-c22000");
        		command.add("-s");
        		command.add("-f" + exeDir + "\\alltypes.xml");
        		command.add("-q22200");
        		command.add("-Vnone");
        		command.add("-P6");
        		command.add("-d2");
        		command.add("-t5");
        		command.add("-ofalse");
        		command.add("-l1");
        		
				// The child environment starts as a copy of the current one, with the two
				// install-related variables added on top.
				ProcessBuilder processBuilder = new ProcessBuilder(command);
				Map<String, String> environment = processBuilder.environment();
				environment.put("ESP_HOME",installDir);
				environment.put("ESP_JAVA_HOME",
						"C:\\cygwin\\home\\devuser\\FM\\CEP\\esp\\dev\\r5\\build\\winnt-x86_vc8.debug\\components\\jdk6\\jre\\bin\\client\\jvm.dll");
				// The working directory is the bin folder, the same folder that holds the
				// executable and its configuration file.
				processBuilder.directory(new File(exeDir));

				// Both output pipes are drained on separate threads, because a child process can
				// block once an unread pipe buffer fills, which would keep waitFor from returning.
				try {
					proc = processBuilder.start();
					StreamReader err = new StreamReader(proc.getErrorStream());
					StreamReader out = new StreamReader(proc.getInputStream());

					err.start();
					out.start();

					// Wait for the process to end and save its exit value.
					proc.waitFor();
					int rc = proc.exitValue();
				} catch (IOException ie) {
					ie.printStackTrace();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} 
	        }
	    };
	    
	    thread.start();
	    // A fixed 500 ms pause gives the spawned server time to start listening before the connect
	    // attempt; connect still waits up to its own timeout.
	    Thread.sleep(500);

		Credentials credentials = new Credentials.Builder(
				Credentials.Type.USER_PASSWORD).create();

		// Targets localhost:22000, the port passed to the spawned server.
		Uri uri = new Uri.Builder(
				"esp://esp_default:0000/default/localhost:22000").create();	
		
		try{
			SDK.getInstance().start();
			Project p = SDK.getInstance().getProject(uri, credentials);
			System.out.print("Connecting ... ");
			p.connect(60000);
			System.out.println("connected");
		} catch (Exception e){
			e.printStackTrace();
			System.out.println("Failed to connect:" + e.getMessage());
		} finally {
			// Destroying the process ends waitFor in the worker thread, so the join below can
			// return; if the launch failed, proc stays null and the worker has already finished.
			if (proc != null) {
				proc.destroy();
			}
			// The join happens before SDK stop, so the worker thread has finished with the process
			// by the time the SDK is shut down.
			thread.join();
			SDK.getInstance().stop();
		}
	}

	public void exerciseDebugger() throws EntityNotFoundException,
			IOException, LoginException, DebuggerErrorException,
			ServerErrorException {
		Credentials credentials = new Credentials.Builder(
				Credentials.Type.USER_PASSWORD).create();
		SDK.getInstance().start();
		Uri uri = new Uri.Builder("esp://esp_default:0000/default/esp-host.example:9600").create();
		Project project = SDK.getInstance().getProject(uri, credentials);
		project.connect(60000);
		System.out.println("model connected");
		Debugger debugger = project.getDebugger();
		// Sets an input breakpoint on InputWindow1 and keeps the returned id for the later enable
		// call.
		int breakpointId = debugger.setInputBreakpoint("InputWindow1", null, 0);
		debugger.startDebugging();
		debugger.getBreakpoints();
		// Breakpoints are listed before and after enabling, so their state can be compared across
		// the change.
		debugger.enableBreakpoint(breakpointId, 1);
		debugger.getBreakpoints();
		debugger.getBreakpoints();
		SDK.getInstance().stop();
	}

	public void twoModels() throws IOException, LoginException,
			EntityNotFoundException, ServerErrorException {
		File file = new File("C:/cygwin/home/devuser/FM/CEP/esp/dev/r5/main/src/java/interfaces/sdk/keys/devuser.private.der");
		Credentials credentials = new Credentials.Builder(Credentials.Type.PROJECT_RSA)
				.setUser("devuser").setPrivateKeyFile(file).create();
		SDK.getInstance().start();
		Uri uri = new Uri.Builder("esp://esp_default:0000/default/esp-host.example:9600").create();
		// Each temporary project proxy is connected and then discarded; both use the same RSA
		// credentials on different ports.
		SDK.getInstance().getProject(uri, credentials).connect(60000);
		Uri uri1 = new Uri.Builder("esp://esp_default:0000/default/esp-host.example:9900").create();
		SDK.getInstance().getProject(uri1, credentials).connect(60000);
		SDK.getInstance().stop();
	}

	/*
	 * Subscribe through a SQL query and print the column values of each row.
	 */
	public void sqlSubscribe() throws EntityNotFoundException,
			IOException, LoginException, ServerErrorException {
		SDK.getInstance().start();
		Credentials credentials = new Credentials.Builder(Credentials.Type.USER_PASSWORD)
			.create();
		Uri uri = new Uri.Builder(Uri.UriType.PROJECT).
			    setServer("esp_default:0000").
			    setProject("devbox.example:22002").
			    create();
		Project project = SDK.getInstance().getProject(uri, credentials);
		project.connect(60000);

		Subscriber subscriber = project.createSubscriber();
		subscriber.connect();
		subscriber.subscribeSql("select c_key,c_boolean,c_integer,c_long,c_double,c_float,c_string,c_date,c_timestamp,c_interval,c_bigdatetime,c_binary,c_money,c_money10 from win");

		// Counts block messages the same way the stream subscriber loop does.
		boolean done = false;
		int numBlocks = 0;
		// Like the stream subscriber loop, this one sets done on DISCONNECTED; other event types
		// are ignored by the default case.
		while (!done) {
			SubscriberEvent event = subscriber.getNextEvent();
			switch (event.getType()) {
			case SYNC_START:
				System.out.println("<syncstart>");
				break;
			case SYNC_END:
				System.out.println("<syncend>");
				break;
			case DATA:
				MessageReader reader = event.getMessageReader();
				Stream eventStream = event.getStream();
				if (reader.isBlock()) {
					System.out.println("Block:" + ++numBlocks);
				}
				while (reader.hasNextRow()) {
					RowReader rowReader = reader.nextRowReader();
					System.out.print("[" + rowReader.getOperation() + "] ");
					// The schema comes from each row reader, so the column count and types follow
					// the SQL projection and not the stream's full schema.
					for (int col = 0; col < rowReader.getSchema().getColumnCount(); col++) {
						// Nulls are checked first, so the typed getters below run only on non-null
						// cells.
						if (rowReader.isNull(col)) {
							System.out.print(" - null");
						} else {
							// Only six column types are printed, and any other type prints nothing
							// at all, not even a separator, so a row can show fewer values than
							// the query selects.
							switch (rowReader.getSchema().getColumnTypes()[col]) {
							case INTEGER:
								System.out.print(" - " + rowReader.getInteger(col));
								break;
							case DOUBLE:
								System.out.print(" - " + rowReader.getDouble(col));
								break;
							case LONG:
								System.out.print(" - " + rowReader.getLong(col));
								break;
							case STRING:
								System.out.print(" - " + rowReader.getString(col));
								break;
							case DATE:
								System.out.print(" - " + rowReader.getDate(col));
								break;
							case TIMESTAMP:
								System.out.print(" - " + rowReader.getTimestamp(col));
								break;
							default:
								break;
							}
						}
					}
					System.out.println(" <endrow>");
				}
				break;
			case DISCONNECTED:
				done = true;
				break;
			default:
				break;
			}
		}

		SDK.getInstance().stop();
	}

	public void useNewDataTypes() throws IOException,
			EntityNotFoundException, LoginException,
			ServerErrorException {
		SDK.getInstance().start();
		Credentials credentials = new Credentials.Builder(Credentials.Type.USER_PASSWORD)
			.create();
		Uri uri = new Uri.Builder(Uri.UriType.PROJECT).
			    setServer("esp_default:0000").
			    setProject("esp-host.example:9600").
			    create();
		Project project = SDK.getInstance().getProject(uri, credentials);
		project.connect(60000);
		Schema schema = project.getStream("WIN1").getEffectiveSchema();
		// Column names and types are parallel arrays with the same column index, which the loop
		// below relies on.
		String[] colNames = schema.getColumnNames();
		Schema.DataType[] colTypes = schema.getColumnTypes();
		schema.getKeyIndicatorArray();
		for (int col = 0; col < schema.getColumnCount(); col++) {
			System.out.println(colNames[col] + " - " + colTypes[col]);
		}
		project.close();
		SDK.getInstance().stop();
	}

	public void approachWithSelectors() {
	}
	
	public void approachWithRealServers() {
	} 
	
	
	// Deploy, start and stop an application through the server controller.
	public void useServerController() throws IOException, LoginException, ServerErrorException {
		File file = new File(
				"C:/cygwin/home/devuser/FM/CEP/esp/dev/r5/main/src/java/interfaces/sdk/test/data/newalltypes.ccx");
		InputStream input = new FileInputStream(file);
		// The application file is read fully into memory before the SDK starts, and those bytes
		// become the application definition passed to the controller.
		byte[] data = new byte[(int) file.length()];
		try {
			input.read(data);
		} finally {
			if (input != null) {
				input.close();
			}
		}

		SDK.getInstance().start();

		Credentials credentials = new Credentials.Builder(
				Credentials.Type.USER_PASSWORD).create();

		// Unlike publishToProjectOnServer, the server Uri here is built with setManager from a
		// host and port, not parsed from a string.
		Uri adminUri = new Uri.Builder(Uri.UriType.SERVER).setManager("esp-host.example", 19011).create();
		Server server = SDK.getInstance().getServer(adminUri, credentials);

		server.connect();

		ServerController.ApplicationConfig config = ServerController.ApplicationConfig.newInstance("w1",
				"test_stop", Server.Application.Type.ESP_PROJECT, data);
		ServerController controller = server.getServerController();
		controller.addApplication(config);
		// This start call takes workspace and application names instead of the config object,
		// followed by a stop with a longer timeout.
		controller.startApplication("w1", "test_stop", 1000);
		controller.stopApplication("w1", "test_stop", 6000);
		
		server.close();
	}	

	/**
	 * Runs one scenario, and the finally block stops the SDK even if that scenario throws.
	 */
	public static void main(String[] args) throws Exception {

		try {
			int block = 10;
			SdkUser su = new SdkUser();
			// The scenario called here sets up the server, deploys the application, then publishes
			// 1000 rows.
			su.publishToProjectOnServer();
		} finally {
			SDK.getInstance().stop();
		}

	}

	/**
	 * Inner thread that reads the given stream until end of input, so the child process's output
	 * never fills its pipe.
	 */
	class StreamReader extends Thread {
		/**
		 * The stream being drained, one of the child process's output streams passed in by
		 * sdkStart.
		 */
		InputStream m_str;

		public StreamReader(InputStream s) {
			m_str = s;
		}

		/**
		 * Reads one byte at a time until read returns -1, which happens when the process closes
		 * the stream; a read error is printed and ends the thread.
		 */
		public void run() {
			int ch;
			try {
				// The loop body is empty because each byte is discarded; only the consumption
				// matters.
				while ((ch = m_str.read()) != -1) {
					// discard the output, only drain the stream
				}
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}

	}

}
