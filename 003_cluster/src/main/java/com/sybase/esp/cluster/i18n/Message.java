package com.sybase.esp.cluster.i18n;

import com.sybase.esp.system.i18n.EspLocale;
import com.sybase.esp.system.i18n.EspResourceBundle;

import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Each constant is an error or log message whose numeric code comes from its name. Placeholders
 * like {0} are filled through MessageFormat at call time. Several entries carry identical text on
 * purpose, so that each call site logs a distinct code.
 */
public enum Message {
    /** CODE_{0} | {1} */
    _700000("CODE_{0} | {1}"),

    // 00001 config file
    _700001("config file"),
    // 00002 file
    _700002("file"),
    // 00003 help
    _700003("help"),
    // 00004 version info
    _700004("version info"),
    // 00005 Missing required option
    _700005("Missing required option"),
    // 00006 Missing {0} option
    _700006("Missing {0} option"),
    // 00007 Option parse error
    _700007("Option parse error"),
    // 00008 Exception during option parse
    _700008("Exception during option parse"),
    // 00009 Using config file [{0}]
    _700009("Using config file [{0}]"),
    // 00010 Caught exception while starting node
    _700010("Caught exception while starting node"),
    // 00011 Caught exception while trying to stop node after failed start
    _700011("Caught exception while trying to stop node after failed start"),
    // 00012 Factory of new node with config file [{0}] failed
    _700012("Factory of new node with config file [{0}] failed"),
    // 00013 Caught exception while trying to factory node
    _700013("Caught exception while trying to factory node"),
    // 00014 Config file [{0}] does not exist
    _700014("Config file [{0}] does not exist"),
    // 00015 Initialize node from File failed
    _700015("Initialize node from File failed"),
    // 00016 Initialize node from InputStream failed
    _700016("Initialize node from InputStream failed"),
    // 00017 Node has not been configured for either manager or controller type
    _700017("Node has not been configured for either manager or controller type"),
    // 00018 Initialization of Rpc service failed
    _700018("Initialization of Rpc service failed"),
    // 00019 Initialization of Cache service failed
    _700019("Initialization of Cache service failed"),
    // 00020 Initialization of Cluster Client service failed
    _700020("Initialization of Cluster Client service failed"),
    // 00021 Initialization of Security service failed
    _700021("Initialization of Security service failed"),
    // 00022 Node is starting
    _700022("Node is starting"),
    // 00023 Node is started
    _700023("Node is started"),
    // 00024 Node is stopping
    _700024("Node is stopping"),
    // 00025 Node is stopped
    _700025("Node is stopped"),
    // 00026 Stop of node [{0}] failed
    _700026("Stop of node [{0}] failed"),
    // 00027 Root node named [{0}] but was expected to be [{1}]
    _700027("Root node named [{0}] but was expected to be [{1}]"),
    // 00028 Controller configuration failed
    _700028("Controller configuration failed"),
    // 00029 Manager configuration failed
    _700029("Manager configuration failed"),
    // 00030 Rpc configuration failed
    _700030("Rpc configuration failed"),
    // 00031 Cache configuration failed
    _700031("Cache configuration failed"),
    // 00032 Security configuration failed
    _700032("Security configuration failed"),
    // 00033 Using {0} protocol
    _700033("Using {0} protocol"),
    // 00034 Rpc port [{0}]
    _700034("Rpc port [{0}]"),
    // 00035 Invalid Rpc port [{0}] specified
    _700035("Invalid Rpc port [{0}] specified"),
    // 00036 Caught UnknownHostException configuring Rpc
    _700036("Caught UnknownHostException configuring Rpc"),
    // 00037 Caught unknown exception configuring Rpc
    _700037("Caught unknown exception configuring Rpc"),
    // 00038 Invalid Cache port [{0}] specified
    _700038("Invalid Cache port [{0}] specified"),
    // 00039 Host name [{0}] mapped to ip address [{1}]
    _700039("Host name [{0}] mapped to ip address [{1}]"),
    // 00040 Invalid Cache host [{0}] specified
    _700040("Invalid Cache host [{0}] specified"),
    // 00041 Error reading prompted value for Cache password
    _700041("Error reading prompted value for Cache password"),
    // 00042 Error reading prompted value for Keystore password
    _700042("Error reading prompted value for Keystore password"),
    // 00043 Error reading prompted value for Keystore Key password
    _700043("Error reading prompted value for Keystore Key password"),
    // 00044 Invalid macro name specified [{0}]
    _700044("Invalid macro name specified [{0}]"),
    // 00045 Error reading prompted value for Macro
    _700045("Error reading prompted value for Macro"),
    // 00046 Invalid macro type specified [{0}]
    _700046("Invalid macro type specified [{0}]"),
    // 00047 Error reading prompted value for SystemProperty
    _700047("Error reading prompted value for SystemProperty"),
    // 00048 Duplicate macro [{0}] detected
    _700048("Duplicate macro [{0}] detected"),
    // 00049 ControllerConfig has unknown element [{0}]
    _700049("ControllerConfig has unknown element [{0}]"),
    // 00050 XML ApplicationType element does not have name attribute set
    _700050("XML ApplicationType element does not have name attribute set"),
    // 00051 XML Property element does not have name attribute set
    _700051("XML Property element does not have name attribute set"),
    // 00052 XML PropertyList element does not have name attribute set
    _700052("XML PropertyList element does not have name attribute set"),
    // 00053 ApplicationTypeConfig has unknown element [{0}]
    _700053("ApplicationTypeConfig has unknown element [{0}]"),
    // 00054 Policy={0}
    _700054("Policy={0}"),
    // 00055 Rpc port not specified
    _700055("Rpc port not specified"),
    // 00056 Using http port [{0}]
    _700056("Using http port [{0}]"),
    // 00057 keyPassword is null
    _700057("keyPassword is null"),
    // 00058 password is null
    _700058("password is null"),
    // 00059 Using https port [{0}]
    _700059("Using https port [{0}]"),
    // 00060 Unrecognized Rpc protocol [{0}]
    _700060("Unrecognized Rpc protocol [{0}]"),
    // 00061 Web server starting
    _700061("Web server starting"),
    // 00062 Web server started
    _700062("Web server started"),
    // 00063 Web server stopping
    _700063("Web server stopping"),
    // 00064 Web server stopped
    _700064("Web server stopped"),
    // 00065 Invalid Node configuration name [{0}] specified
    _700065("Invalid Node configuration name [{0}] specified"),
    // 00066 Using Multicast Cache join
    _700066("Using Multicast Cache join"),
    // 00067 Node is set for TcpIp member discovery but no members are configured
    _700067("Node is set for TcpIp member discovery but no members are configured"),
    // 00068 Using TcpIp Cache join
    _700068("Using TcpIp Cache join"),
    // 00069 Failed to initialize Persistence store
    _700069("Failed to initialize Persistence store"),
    // 00070 Persistence is enabled
    _700070("Persistence is enabled"),
    // 00071 Node is set for Controller only operation but no Cache members
    // are configured
    _700071("Node is set for Controller only operation but no Cache members are configured"),
    // 00072 Caught exception trying to instantiate application type plugin
    _700072("Caught exception trying to instantiate application type plugin"),
    // 00073 ApplicationType [{0}] failed initialization...skipping
    _700073("ApplicationType [{0}] failed initialization...skipping"),
    // 00074 ApplicationType [{0}] failed initialization with exception
    // ...skipping
    _700074("ApplicationType [{0}] failed initialization with exception...skipping"),
    // 00075 Node is Controller only and no valid application types have been
    // configured
    _700075("Node is Controller only and no valid application types have been configured"),
    // 00076 Cache starting
    _700076("Cache starting"),
    // 00077 Cache started
    _700077("Cache started"),
    // 00078 Cache stopping
    _700078("Cache stopping"),
    // 00079 Cache stopped
    _700079("Cache stopped"),
    // 00080 Cannot allocate Controller as instance is null
    _700080("Cannot allocate Controller as instance is null"),
    // 00081 Ping of Node [{0}] failed
    _700081("Ping of Node [{0}] failed"),
    // 00082 Received request {0} to start application
    _700082("Received request {0} to start application"),
    // 00083 Instance index for startApplication is null
    _700083("Instance index for startApplication is null"),
    // 00084 Found application {0} to start
    _700084("Found application {0} to start"),
    // 00085 Starting process
    _700085("Starting process"),
    // 00086 Process started
    _700086("Process started"),
    // 00087 Application failed to start...
    _700087("Application failed to start..."),
    // 00088 Caught exception while reading application stdout/stderr
    _700088("Caught exception while reading application stdout/stderr"),
    // 00089 Finished reading container stdout/stderr
    _700089("Finished reading container stdout/stderr"),
    // 00090 Caught exception creating application log appender
    _700090("Caught exception creating application log appender"),
    // 00091 Caught exception starting application stream reader
    _700091("Caught exception starting application stream reader"),
    // 00092 Received request {0} to stop application
    _700092("Received request {0} to stop application"),
    // 00093 Instance index for stopApplication is null
    _700093("Instance index for stopApplication is null"),
    // 00094 Found application {0} to stop
    _700094("Found application {0} to stop"),
    // 00095 Received application registration request for {0}
    _700095("Received application registration request for {0}"),
    // 00096 Register: application key map is null
    _700096("Register: application key map is null"),
    // 00097 Application for Id not found at expiration
    _700097("Application for Id not found at expiration"),
    // 00098 Application Instance for Id not found at expiration
    _700098("Application Instance for Id not found at expiration"),
    // 00099 Application Instance for Id does not match at expiration
    _700099("Application Instance for Id does not match at expiration"),
    // 00100 Unknown Application status found at expiration, requested={0},
    // current={1}
    _700100("Unknown Application status found at expiration, requested={0}, current={1}"),
    // 00101 Membership listener...memberAdded {0}
    _700101("Membership listener...memberAdded {0}"),
    // 00102 Membership listener...memberRemoved {0}
    _700102("Membership listener...memberRemoved {0}"),
    // 00103 Membership listener cleaning up member {0}
    _700103("Membership listener cleaning up member {0}"),
    // 00104 Application {0} has exited with a value of {1}
    _700104("Application {0} has exited with a value of {1}"),
    // 00105 Caught exception while trying to shutdown HeartbeatMonitor
    _700105("Caught exception while trying to shutdown HeartbeatMonitor"),
    // 00106 Heartbeat interval for key {0} has expired ({1}>{2})
    _700106("Heartbeat interval for key {0} has expired ({1}>{2})"),
    // 00107 Controller {0} expired
    _700107("Controller {0} expired"),
    // 00108 Application Instance {0} expired
    _700108("Application Instance {0} expired"),
    // 00109 Caught exception while trying to shutdown
    // ApplicationFailoverMapMonitor
    _700109("Caught exception while trying to shutdown ApplicationFailoverMapMonitor"),
    // 00110 Retrying failover for Application Instance {0}
    _700110("Retrying failover for Application Instance {0}"),
    // 00111 Caught exception while processing failover map
    _700111("Caught exception while processing failover map"),
    // 00112 Caught exception while trying to shutdown
    // ApplicationFailoverQueueMonitor
    _700112("Caught exception while trying to shutdown ApplicationFailoverQueueMonitor"),
    // 00113 Discovered failed Application Instance {0}
    _700113("Discovered failed Application Instance {0}"),
    // 00114 Failover for Application Instance [{0}] failed [{1}]
    _700114("Failover for Application Instance [{0}] failed [{1}]"),
    // 00115 Caught exception while processing failover queue
    _700115("Caught exception while processing failover queue"),
    // 00116 Caught exception while executing topic command
    _700116("Caught exception while executing topic command"),
    // 00117 Caught exception while publishing topic command
    _700117("Caught exception while publishing topic command"),
    // 00118 Initialization of CSI service failed due to exception
    _700118("Initialization of CSI service failed due to exception"),
    // 00119 Authentication successful
    _700119("Authentication successful"),
    // 00120 Caught exception while authenticating
    _700120("Caught exception while authenticating"),
    // 00121 Failed authorization due to exception
    _700121("Failed authorization due to exception"),
    // 00122 Failed to initialize KeyStore due to exception
    _700122("Failed to initialize KeyStore due to exception"),
    // 00123 New public key deployed, Alias={0}
    _700123("New public key deployed, Alias={0}"),
    // 00124 Initializing Policy service
    _700124("Initializing Policy service"),
    // 00125 Initialization of Policy service failed because policy file is
    // not found or empty...Authorization will not be enforced
    _700125("Initialization of Policy service failed because policy file is not found or empty...Authorization will not be enforced"),
    // 00126 Initialization of Policy service failed because of
    // exception...Authorization will not be enforced
    _700126("Initialization of Policy service failed because of exception...Authorization will not be enforced"),
    // 00127 Initialization of KeyStore service failed
    _700127("Initialization of KeyStore service failed"),
    // 00128 Initialization of CSI service failed
    _700128("Initialization of CSI service failed"),
    // 00129 Initialization of Policy service failed
    _700129("Initialization of Policy service failed"),
    // 00130 Security service starting
    _700130("Security service starting"),
    // 00131 Security service started
    _700131("Security service started"),
    // 00132 No session id specified
    _700132("No session id specified"),
    // 00133 Session id validated
    _700133("Session id validated"),
    // 00134 Invalid session id specified
    _700134("Invalid session id specified"),
    // 00135 Failed to reload KeyStore due to exception
    _700135("Failed to reload KeyStore due to exception"),
    // 00136 Fixing up affinity names and indexes
    _700136("Fixing up affinity names and indexes"),
    // 00137 Invalid affinity subject
    _700137("Invalid affinity subject"),
    // 00138 Filtering duplicate affinities
    _700138("Filtering duplicate affinities"),
    // 00139 Propagating affinities
    _700139("Propagating affinities"),
    // 00140 Propagating instance index {0}
    _700140("Propagating instance index {0}"),
    // 00141 Propagating instance affinity {0} to index {1}
    _700141("Propagating instance affinity {0} to index {1}"),
    // 00142 Removing redundant weak affinities
    _700142("Removing redundant weak affinities"),
    // 00143 Conflict detected between affinities. Affinity1=[{0}],
    // Affinity2=[{1}]
    _700143("Conflict detected between affinities. Affinity1=[{0}], Affinity2=[{1}]"),
    // 00144 Conflict detected between affinities. Affinity1=[{0}],
    // Affinity2=[{1}]
    _700144("Conflict detected between affinities. Affinity1=[{0}], Affinity2=[{1}]"),
    // 00145 Add Affinity Type is null
    _700145("Add Affinity Type is null"),
    // 00146 Add Affinity Subject is null
    _700146("Add Affinity Subject is null"),
    // 00147 Add Affinity Subject is not a valid name for a Controller
    _700147("Add Affinity Subject is not a valid name for a Controller"),
    // 00148 Add unknown Affinity Type [{0}]
    _700148("Add unknown Affinity Type [{0}]"),
    // 00149 Add unknown Affinity Strength [{0}]
    _700149("Add unknown Affinity Strength [{0}]"),
    // 00150 Add unknown Affinity Charge [{0}]
    _700150("Add unknown Affinity Charge [{0}]"),
    // 00151 Failed to create cache directory {0}
    _700151("Failed to create cache directory {0}"),
    // 00152 Starting WorkspacesStore
    _700152("Starting WorkspacesStore"),
    // 00153 WorkspacesStore.init() map name={0}
    _700153("WorkspacesStore.init() map name={0}"),
    // 00154 WorkspacesStore.destroy() map name={0}
    _700154("WorkspacesStore.destroy() map name={0}"),
    // 00155 Caught exception storing workspace key [{0}]
    _700155("Caught exception storing workspace key [{0}]"),
    // 00156 Starting ApplicationsStore
    _700156("Starting ApplicationsStore"),
    // 00157 ApplicationsStore.init() map name={0}
    _700157("ApplicationsStore.init() map name={0}"),
    // 00158 ApplicationsStore.destroy() map name={0}
    _700158("ApplicationsStore.destroy() map name={0}"),
    // 00159 Caught exception storing application key [{0}]
    _700159("Caught exception storing application key [{0}]"),
    // 00160 ApplicationRuntimesStore.init() map name={0}
    _700160("ApplicationRuntimesStore.init() map name={0}"),
    // 00161 ApplicationRuntimesStore.destroy() map name={0}
    _700161("ApplicationRuntimesStore.destroy() map name={0}"),
    // 00162 Caught exception loading runtime object key [{0}]
    _700162("Caught exception loading runtime object key [{0}]"),
    // 00163 Caught exception storing runtime object key [{0}]
    _700163("Caught exception storing runtime object key [{0}]"),
    // 00164 No System console available
    _700164("No System console available"),
    // 00165 Please re-enter value for verification:
    _700165("Please re-enter value for verification:"),
    // 00166 Initializing {0} Application type
    _700166("Initializing {0} Application type"),
    // 00167 ESP_HOME not specified
    _700167("ESP_HOME not specified"),
    // 00168 Configured base directory could not be created
    _700168("Configured base directory could not be created"),
    // 00169 Configured base directory does not reference a directory
    _700169("Configured base directory does not reference a directory"),
    // 00170 Configured base directory is not readable
    _700170("Configured base directory is not readable"),
    // 00171 Configured base directory is not writeable
    _700171("Configured base directory is not writeable"),
    // 00172 Invalid value specified for 'java-max-heap' property
    _700172("Invalid value specified for 'java-max-heap' property"),
    // 00173 Invalid value specified for 'memory' property
    _700173("Invalid value specified for 'memory' property"),
    // 00174 Invalid value specified for 'precision' property
    _700174("Invalid value specified for 'precision' property"),
    // 00175 Invalid value specified for 'debug-level' property
    _700175("Invalid value specified for 'debug-level' property"),
    // 00176 Manager list is null
    _700176("Manager list is null"),
    // 00177 Manager list is empty
    _700177("Manager list is empty"),
    // 00178 Missing application runtime properties for Project
    _700178("Missing application runtime properties for Project"),
    // 00179 Creating working directory [{0}]
    _700179("Creating working directory [{0}]"),
    // 00180 Creating working directory failed
    _700180("Creating working directory failed"),
    // 00181 Caught exception writing CCX file
    _700181("Caught exception writing CCX file"),
    // 00182 Caught exception writing CCR file
    _700182("Caught exception writing CCR file"),
    // 00183 Project command line [{0}]
    _700183("Project command line [{0}]"),
    // 00184 RsaLoginModule.login(): Null callback handler provided
    _700184("RsaLoginModule.login(): Null callback handler provided"),
    // 00185 Not authenticated
    _700185("Not authenticated"),
    // 00186 Caught exception verifying signature
    _700186("Caught exception verifying signature"),
    // 00187 Caught unhandled exception in {0}
    _700187("Caught unhandled exception in {0}"),
    // 00188 Could not initialize locale, messages will not be localized
    _700188("Could not initialize locale, messages will not be localized"),
    // 00189 Session {0} expired
    _700189("Session {0} expired"),
    // 00190 Invalid value specified for 'time-granularity' property
    _700190("Invalid value specified for 'time-granularity' property"),
    // 00191 Caught unhandled exception in {0}
    _700191("Caught unhandled exception in {0}"),
    // 00192 ClusterLoginModule.login(): Null callback handler provided
    _700192("ClusterLoginModule.login(): Null callback handler provided"),
    // 00193 Not authenticated
    _700193("Not authenticated"),
    // 00194 Caught exception authenticating
    _700194("Caught exception authenticating"),
    // 00195 KerberosLoginModule.login(): Null callback handler provided
    _700195("KerberosLoginModule.login(): Null callback handler provided"),
    // 00196 Kerberos authentication error
    _700196("Kerberos authentication error"),
    // 00197 Kerberos authentication error
    _700197("Kerberos authentication error"),
    // 00198 Kerberos authentication error
    _700198("Kerberos authentication error"),
    // 00199 Kerberos authentication error
    _700199("Kerberos authentication error"),
    // 00200 Kerberos authentication error
    _700200("Kerberos authentication error"),
    // 00201 Kerberos authentication error
    _700201("Kerberos authentication error"),
    // 00202 Adding local users to AdminService failed
    _700202("Adding local users to AdminService failed"),
    // 00203 Initialization of Node Client service failed
    _700203("Initialization of Node Client service failed"),
    // 00204 ApplicationHeartbeatTimeout [{0}] milliseconds
    _700204("ApplicationHeartbeatTimeout [{0}] milliseconds"),
    // 00205 Invalid ApplicationHeartbeatTimeout [{0}] specified
    _700205("Invalid ApplicationHeartbeatTimeout [{0}] specified"),
    // 00206 Invalid ApplicationHeartbeatTimeout [{0}] specified. Must be
    // greater than [{1}]
    _700206("Invalid ApplicationHeartbeatTimeout [{0}] specified. Must be greater than [{1}]"),
    // 00207 ApplicationHeartbeatTimeout was specified as [{0}], but is
    // already set in the Cluster as [{1}]. Using Cluster value
    _700207("ApplicationHeartbeatTimeout was specified as [{0}], but is already set in the Cluster as [{1}]. Using Cluster value"),
    // 00208 Invalid value specified for 'auto-cp-trans'.  Must be an
    // integer value greater than or equal to zero
    _700208("Invalid value specified for 'auto-cp-trans'.  Must be an integer value greater than or equal to zero"),
    // 00209 Starting DataServiceStore
    _700209("Starting DataServiceStore"),
    // 00210 DataServiceStore.init() map name={0}
    _700210("DataServiceStore.init() map name={0}"),
    // 00211 DataServiceStore.destroy() map name={0}
    _700211("DataServiceStore.destroy() map name={0}"),
    // 00212 Caught exception storing DataService key [{0}]
    _700212("Caught exception storing DataService key [{0}]"),
    // 00213 Invalid value specified for 'meta-store-size' property
    _700213("Invalid value specified for 'meta-store-size' property"),
    // 00214 Cipher service null
    _700214("Cipher service null"),
    // 00215 Exception decrypting Cache/Password
    _700215("Exception decrypting Cache/Password"),
    // 00216 Cipher service null
    _700216("Cipher service null"),
    // 00217 Exception decrypting SystemProperties/Property
    _700217("Exception decrypting SystemProperties/Property"),
    // 00218 Cipher service null
    _700218("Cipher service null"),
    // 00219 Exception decrypting Security/Password
    _700219("Exception decrypting Security/Password"),
    // 00220 Cipher service null
    _700220("Cipher service null"),
    // 00221 Exception decrypting Security/KeyPassword
    _700221("Exception decrypting Security/KeyPassword"),
    // 00222 Cipher service failed to initialize
    _700222("Cipher service failed to initialize"),
    // 00223 Caught unhandled exception in {0}
    _700223("Caught unhandled exception in {0}"),
    // 00224 Crypto service failed to initialize
    _700224("Crypto service failed to initialize"),
    // 00225 WebSocket connection closed, close code=[{0}], close
    // message=[{1}]
    _700225("WebSocket connection closed, close code=[{0}], close message=[{1}]"),
    // 00226 WebSocket connection closed, expiring application {0}
    _700226("WebSocket connection closed, expiring application {0}"),
    // 00227 WebSocket connection opened
    _700227("WebSocket connection opened"),
    // 00228 Caught SAXException sending XmlRpc request
    _700228("Caught SAXException sending XmlRpc request"),
    // 00229 WebSocket connection associated with application {0}
    _700229("WebSocket connection associated with application {0}"),
    // 00230 KeyStoreService failed to reinitialize
    _700230("KeyStoreService failed to reinitialize"),
    // 00231 Caught exception pumping application heartbeat for application
    // {0}
    _700231("Caught exception pumping application heartbeat for application {0}"),
    // 00232 Heartbeat has become stale for application {0}
    _700232("Heartbeat has become stale for application {0}"),
    // 00233 Sending stop command to application {0}
    _700233("Sending stop command to application {0}"),
    // 00234 Caught exception sending stop command to application {0}
    _700234("Caught exception sending stop command to application {0}"),
    // 00235 TYPE_XML_REQUEST: version is invalid
    _700235("TYPE_XML_REQUEST: version is invalid"),
    // 00236 TYPE_XML_REQUEST: msgid is null
    _700236("TYPE_XML_REQUEST: msgid is null"),
    // 00237 TYPE_XML_REQUEST: xml is null
    _700237("TYPE_XML_REQUEST: xml is null"),
    // 00238 Caught exception processiong XmlRpc request
    _700238("Caught exception processiong XmlRpc request"),
    // 00239 Caught exception sending XmlRpc reply
    _700239("Caught exception sending XmlRpc reply"),
    // 00240 TYPE_XML_REPLY: msgid is null
    _700240("TYPE_XML_REPLY: msgid is null"),
    // 00241 TYPE_XML_REPLY: xml is null
    _700241("TYPE_XML_REPLY: xml is null"),
    // 00242 Could not find pending msgid [{0}]
    _700242("Could not find pending msgid [{0}]"),
    // 00243 Unknown message type []{0}]
    _700243("Unknown message type []{0}]"),
    // 00244 Using admin {0} protocol
    _700244("Using admin {0} protocol"),
    // 00245 Rpc admin port [{0}]
    _700245("Rpc admin port [{0}]"),
    // 00246 Invalid Rpc admin port [{0}] specified
    _700246("Invalid Rpc admin port [{0}] specified"),
    // 00247 Host name [{0}] mapped to ip address [{1}]
    _700247("Host name [{0}] mapped to ip address [{1}]"),
    // 00248 Invalid Cache host [{0}] specified
    _700248("Invalid Cache host [{0}] specified"),
    // 00249 Could not allocate ephemeral port
    _700249("Could not allocate ephemeral port"),
    // 00250 Received request {0} to execute service
    _700250("Received request {0} to execute service"),
    // 00251 Instance index for executeService is null
    _700251("Instance index for executeService is null"),
    // 00252 Found service {0} to execute
    _700252("Found service {0} to execute"),
    // 00253 Executing service
    _700253("Executing service"),
    // 00254 Exception running service...
    _700254("Exception running service..."),
    // 00255 Caught exception trying to instantiate service type plugin
    _700255("Caught exception trying to instantiate service type plugin"),
    // 00256 ServiceType [{0}] failed initialization...skipping
    _700256("ServiceType [{0}] failed initialization...skipping"),
    // 00257 ServiceType [{0}] failed initialization with exception
    // ...skipping
    _700257("ServiceType [{0}] failed initialization with exception...skipping"),
    // 00258 Could not create database connection factory
    _700258("Could not create database connection factory"),
    // 00259 'file' property is missing
    _700259("'file' property is missing"),
    // 00260 Database properties were incomplete or missing
    _700260("Database properties were incomplete or missing"),
    // 00261 Unknown 'config-type' [{0}]
    _700261("Unknown 'config-type' [{0}]"),
    // 00262 Invalid xml config file
    _700262("Invalid xml config file"),
    // 00263 'cipher-file' property is null
    _700263("'cipher-file' property is null"),
    // 00264 Node name is null
    _700264("Node name is null"),
    // 00265 Node [{0}] not found in cluster config
    _700265("Node [{0}] not found in cluster config"),
    // 00266 Node is not enabled
    _700266("Node is not enabled"),
    // 00267 Unkown MacroType
    _700267("Unkown MacroType"),
    // 00268 Invalid ApplicationType name [{0}]
    _700268("Invalid ApplicationType name [{0}]"),
    // 00269 Invalid ServiceType name [{0}]
    _700269("Invalid ServiceType name [{0}]"),
    // 00270 Cache name is null
    _700270("Cache name is null"),
    // 00271 Cluster name is null
    _700271("Cluster name is null"),
    // 00272 Cache password is null
    _700272("Cache password is null"),
    // 00273 Cluster password is null
    _700273("Cluster password is null"),
    // 00274 Could not create encoded cluster password
    _700274("Could not create encoded cluster password"),

    // 00401 config file
    _700401("config file"),
    // 00402 file
    _700402("file"),
    // 00403 help
    _700403("help"),
    // 00404 version info
    _700404("version info"),
    // 00405 Missing required option
    _700405("Missing required option"),
    // 00406 Missing {0} option
    _700406("Missing {0} option"),
    // 00407 Option parse error
    _700407("Option parse error"),
    // 00408 Exception during option parse
    _700408("Exception during option parse"),
    // 00409 Using config file [{0}]
    _700409("Using config file [{0}]"),
    // 00410 Caught exception while starting node
    _700410("Caught exception while starting node"),
    // 00411 Caught exception while trying to stop node after failed start
    _700411("Caught exception while trying to stop node after failed start"),
    // 00412 Factory of new node failed
    _700412("Factory of new node failed"),
    // 00413 Caught exception while trying to factory node
    _700413("Caught exception while trying to factory node"),
    // 00414 Config file [{0}] does not exist
    _700414("Config file [{0}] does not exist"),
    // 00415 Could not initialize locale, messages will not be localized
    _700415("Could not initialize locale, messages will not be localized"),
    // 00416 Initialize node from File failed
    _700416("Initialize node from File failed"),
    // 00417 Invalid config-version [{0}] specified
    _700417("Invalid config-version [{0}] specified"),
    // 00418 Could not load config from database
    _700418("Could not load config from database"),
    // 00419 ServiceProvider configuration failed
    _700419("ServiceProvider configuration failed"),
    // 00420 Caught UnknownHostException configuring Rpc
    _700420("Caught UnknownHostException configuring Rpc"),
    // 00421 Caught unknown exception configuring Rpc
    _700421("Caught unknown exception configuring Rpc"),
    // 00422 Host name [{0}] mapped to ip address [{1}]
    _700422("Host name [{0}] mapped to ip address [{1}]"),
    // 00423 Invalid Cache host [{0}] specified
    _700423("Invalid Cache host [{0}] specified"),
    // 00424 ServiceProviderConfig has unknown element [{0}]
    _700424("ServiceProviderConfig has unknown element [{0}]"),
    // 00425 XML ServiceProviderType element does not have name attribute
    // set
    _700425("XML ServiceProviderType element does not have name attribute set"),
    // 00426 XML Property element does not have name attribute set
    _700426("XML Property element does not have name attribute set"),
    // 00427 XML PropertyList element does not have name attribute set
    _700427("XML PropertyList element does not have name attribute set"),
    // 00428 ServiceProviderTypeConfig has unknown element [{0}]
    _700428("ServiceProviderTypeConfig has unknown element [{0}]"),
    // 00429 Caught exception while trying to shutdown HeartbeatPump
    _700429("Caught exception while trying to shutdown HeartbeatPump"),
    // 00430 ESP_HOME not specified
    _700430("ESP_HOME not specified"),
    // 00431 Configured base directory could not be created
    _700431("Configured base directory could not be created"),
    // 00432 Configured base directory does not reference a directory
    _700432("Configured base directory does not reference a directory"),
    // 00433 Configured base directory is not readable
    _700433("Configured base directory is not readable"),
    // 00434 Configured base directory is not writeable
    _700434("Configured base directory is not writeable"),
    // 00435 Manager list is null
    _700435("Manager list is null"),
    // 00436 Manager list is empty
    _700436("Manager list is empty"),
    // 00437 Missing application runtime properties for Project
    _700437("Missing application runtime properties for Project"),
    // 00438 Creating working directory [{0}]
    _700438("Creating working directory [{0}]"),
    // 00439 Creating working directory failed
    _700439("Creating working directory failed"),
    // 00440 Caught exception writing adapter config file
    _700440("Caught exception writing adapter config file"),
    // 00441 Invalid ApplicationHeartbeatTimeout [{0}] specified. Must be
    // greater than [{1}]
    _700441("Invalid ApplicationHeartbeatTimeout [{0}] specified. Must be greater than [{1}]"),
    // 00442 ApplicationHeartbeatTimeout [{0}] milliseconds
    _700442("ApplicationHeartbeatTimeout [{0}] milliseconds"),
    // 00443 Caught exception storing {0} key [{1}]
    _700443("Caught exception storing {0} key [{1}]"),
    // 00444 Caught exception storing {0} key [{1}]
    _700444("Caught exception storing {0} key [{1}]"),
    // 00445 Caught exception storing {0} key [{1}]
    _700445("Caught exception storing {0} key [{1}]"),
    // 00446 Caught exception storing {0} key [{1}]
    _700446("Caught exception storing {0} key [{1}]"),
    // 00447 Caught exception storing {0} key [{1}]
    _700447("Caught exception storing {0} key [{1}]"),
    // 00448 Cipher service failed to initialize
    _700448("Cipher service failed to initialize"),
    // 00449 Cipher service failed to initialize
    _700449("Cipher service failed to initialize"),
    // 00450 Could not allocate ephemeral port
    _700450("Could not allocate ephemeral port"),
    // 00451 Could not create PreparedStatement.
    _700451("Could not create PreparedStatement."),
    // 00452 Could not determine database schema version.
    _700452("Could not determine database schema version."),
    // 00453 Invalid database schema version [{0}]
    _700453("Invalid database schema version [{0}]"),
    // 00454 Could not create PolicyDatabaseAccessor.
    _700454("Could not create PolicyDatabaseAccessor."),
    // 00455 Permission is null.
    _700455("Permission is null."),
    // 00456 Privilege is null.
    _700456("Privilege is null."),
    // 00457 PrivilegeType is null.
    _700457("PrivilegeType is null."),
    // 00458 ResourceType is null.
    _700458("ResourceType is null."),
    // 00459 User does not have needed admin permission for this operation.
    _700459("User does not have needed admin permission for this operation."),
    // 00460 Invalid role name [{0}].
    _700460("Invalid role name [{0}]."),
    // 00461 Database returned row count 0 when requested to add new role -
    // check database log for further investigation.
    _700461("Database returned row count 0 when requested to add new role - check database log for further investigation."),
    // 00462 Could not add role.
    _700462("Could not add role."),
    // 00463 Invalid role name [{0}].
    _700463("Invalid role name [{0}]."),
    // 00464 Cannot grant permission to role for which user is a member.
    _700464("Cannot grant permission to role for which user is a member."),
    // 00465 Role does not exist.
    _700465("Role does not exist."),
    // 00466 Database returned row count 0 when requested to grant permission
    // to role - check database log for further investigation.
    _700466("Database returned row count 0 when requested to grant permission to role - check database log for further investigation."),
    // 00467 Could not grant permission to role.
    _700467("Could not grant permission to role."),
    // 00468 Cannot grant permission to self.
    _700468("Cannot grant permission to self."),
    // 00469 Invalid role name [{0}].
    _700469("Invalid role name [{0}]."),
    // 00470 User does not have needed permission for this operation.
    _700470("User does not have needed permission for this operation."),
    // 00471 Role [{0}] does not exist.
    _700471("Role [{0}] does not exist."),
    // 00472 Database returned row count 0 when requested to grant role to
    // user - check database log for further investigation.
    _700472("Database returned row count 0 when requested to grant role to user - check database log for further investigation."),
    // 00473 Database returned row count 0 when requested to grant role to
    // user - check database log for further investigation.
    _700473("Database returned row count 0 when requested to grant role to user - check database log for further investigation."),
    // 00474 Cannot grant permission to self.
    _700474("Cannot grant permission to self."),
    // 00475 User does not have needed permission for this operation.
    _700475("User does not have needed permission for this operation."),
    // 00476 Database returned row count 0 when requested to grant permission
    // to user - check database log for further investigation.
    _700476("Database returned row count 0 when requested to grant permission to user - check database log for further investigation."),
    // 00477 Role [{0}] does not exist.
    _700477("Role [{0}] does not exist."),
    // 00478 Database returned row count 0 when requested to grant permission
    // to user - check database log for further investigation.
    _700478("Database returned row count 0 when requested to grant permission to user - check database log for further investigation."),
    // 00479 Database returned row count 0 when requested to grant permission
    // to user - check database log for further investigation.
    _700479("Database returned row count 0 when requested to grant permission to user - check database log for further investigation."),
    // 00480 Database returned row count 0 when requested to grant permission
    // to user - check database log for further investigation.
    _700480("Database returned row count 0 when requested to grant permission to user - check database log for further investigation."),
    // 00481 Invalid role name [{0}].
    _700481("Invalid role name [{0}]."),
    // 00482 Role [{0}] is internal and so cannot be removed.
    _700482("Role [{0}] is internal and so cannot be removed."),
    // 00483 Role [{0}] does not exist.
    _700483("Role [{0}] does not exist."),
    // 00484 Invalid role name [{0}].
    _700484("Invalid role name [{0}]."),
    // 00485 Role [{0}] is internal and so cannot be retrieved.
    _700485("Role [{0}] is internal and so cannot be retrieved."),
    // 00486 Role [{0}] does not exist.
    _700486("Role [{0}] does not exist."),
    // 00487 Invalid role name [{0}].
    _700487("Invalid role name [{0}]."),
    // 00488 Role [{0}] does not exist.
    _700488("Role [{0}] does not exist."),
    // 00489 Invalid role name [{0}].
    _700489("Invalid role name [{0}]."),
    // 00490 Role [{0}] does not exist.
    _700490("Role [{0}] does not exist."),
    // 00491 Invalid resource name for {0}.
    _700491("Invalid resource name for {0}."),
    // 00492 Invalid resource name for {0}.
    _700492("Invalid resource name for {0}."),
    // 00493 Resource name is null.
    _700493("Resource name is null."),
    // 00494 Invalid resource name for {0}.
    _700494("Invalid resource name for {0}."),
    // 00495 Resource name is null.
    _700495("Resource name is null."),
    // 00496 Invalid resource name for {0}.
    _700496("Invalid resource name for {0}."),
    // 00497 Resource name is null.
    _700497("Resource name is null."),
    // 00498 Invalid resource name for {0}.
    _700498("Invalid resource name for {0}."),
    // 00499 Resource name is null.
    _700499("Resource name is null."),
    // 00500 Invalid resource name for {0}.
    _700500("Invalid resource name for {0}."),
    // 00501 Resource name is null.
    _700501("Resource name is null."),
    // 00502 Invalid resource name for {0}.
    _700502("Invalid resource name for {0}."),
    // 00503 Resource name is null.
    _700503("Resource name is null."),
    // 00504 Invalid resource name for {0}.
    _700504("Invalid resource name for {0}."),
    // 00505 Failed to get private key from KeyStore
    _700505("Failed to get private key from KeyStore"),
    // 00506 Failed to get public key from KeyStore
    _700506("Failed to get public key from KeyStore"),
    // 00507 Resource name is null.
    _700507("Resource name is null."),
    // 00508 Invalid resource name for {0}.
    _700508("Invalid resource name for {0}."),

    // Session Auditing Log Events /////////////////////////////////////1

    // 01001 Login, User=[{0}]
    _701001("Login, User=[{0}]"),
    // 01002 Logout, User=[{0}]
    _701002("Logout, User=[{0}]"),
    // 01003 Expired Session, User=[{0}]
    _701003("Expired Session, User=[{0}]"),

    // Add Service errors ////////////////////////////////////////
    // 02003 No such Service method {0}
    _702003("No such Service method {0}"),
    // 02004 Exception during service execution
    _702004("Exception during service execution"),
    // 02005 No service of type {0} is provided by the cluster
    _702005("No service of type {0} is provided by the cluster"),

    /**
     * These entries use the message-only constructor like the others, so their names must stay
     * underscore plus digits for the code to parse.
     */
    _702006("Unable to perform discovery on adapter {0}"),
    _702007("Adapter type must be provided"),
    _702008("Invalid discovery xml format"),
    _702009("Unable to read discovery xml"),
    _702011("Failed to execute discovery command: {0}"),
    _702012("Discovery command {0} failed to generte output file {1}"),
    _702013("Unable to determine whether adapter type {0} supports discovery"),

    /**
     * Some codes in this range have no entry. A missing code simply has no constant, and nothing
     * here requires the numbering to be contiguous.
     */
    _702016("Table name must be specified"),

    _702019("Unable to determine capability {0} of adapter type {1}"),
    _702020("Unable to determine capabilitities of adapter type {0}"),
    _702021("Unable to create table, field names must be provided"),
    _702022("Unable to create table, field types must be provided"),
    _702023("Unable to create table, field keys must be provided"),
    _702024("Unable to create table, field types must match field names 1 to 1"),
    _702025("Unable to create table, field keys must match field names 1 to 1"),
    _702026("Unable to create table"),
    _702028("Unable to discover schemas on adapter {0}"),
    _702029("Unable to discover table names on adapter {0}"),
    _702030("cnxml directory not provided, using default location"),
    _702031("Invalid cnxml directory: {0} - unable to initialize Discovery Service"),
    _702032("Cnxml file {0} does not exist or cannot be read"),
    _702033("Cnxml file {0} is invalid"),
    _702034("Adapter type {0} is invalid"),
    _702035("Adapter Library element is required"),
    _702036("Adapter Library file attribute is required"),
    _702037("Adapter Library type {0} is invalid"),
    _702038("Parameter type {0} is invalid"),
    _702039("Parameter id is required"),
    _702040("Parameter use {0} is invalid"),
    _702041("Adapter id is required"),
    _702042("No cnxml files found in directory {0}"),
    _702043("ESP_HOME not specified"),
    _702044("Initializing [{0}] Service type"),
    _702045("Configured base directory could not be created"),
    _702046("Configured base directory does not reference a directory"),
    _702047("Configured base directory is not readable"),
    _702048("Configured base directory is not writeable"),
    _702049("Root node named [{0}] but was expected to be [{1}]"),
    _702050("Caught exception while reading esp_parse stdout/stderr"),
    _702051("Finished reading esp_parse stdout/stderr"),

    // Audit Log Messages ////////////////////////////////////////
    // 05001 Caught exception stopping Node [{0}]
    _705001("Caught exception stopping Node [{0}]"),
    // 05002 Caught exception stopping Node [{0}]
    _705002("Caught exception stopping Node [{0}]"),
    // 05003 Caught exception stopping Node [{0}]
    _705003("Caught exception stopping Node [{0}]"),
    // 05004 Caught exception stopping Node
    _705004("Caught exception stopping Node"),
    // 05005 Caught exception stopping Node
    _705005("Caught exception stopping Node"),
    // 05006 Caught exception adding Application [{0}]
    _705006("Caught exception adding Application [{0}]"),
    // 05007 Caught exception starting Application [{0}]
    _705007("Caught exception starting Application [{0}]"),
    // 05008 Caught exception starting Application [{0}]
    _705008("Caught exception starting Application [{0}]"),
    // 05009 Caught exception starting Application [{0}]
    _705009("Caught exception starting Application [{0}]"),
    // 05010 Caught exception stopping Application [{0}]
    _705010("Caught exception stopping Application [{0}]"),
    // 05011 Caught exception stopping Application [{0}]
    _705011("Caught exception stopping Application [{0}]"),
    // 05012 Caught exception getting public Key
    _705012("Caught exception getting public Key"),
    // 05013 Caught exception retreiving public Key for deployment
    _705013("Caught exception retreiving public Key for deployment"),
    // 05014 Caught exception deploying public Key
    _705014("Caught exception deploying public Key"),
    // 05015 Caught exception decrypting text
    _705015("Caught exception decrypting text"),
    // 05016 Caught exception encrypting text
    _705016("Caught exception encrypting text"),
    // 05017 Caught unhandled exception in {0}
    _705017("Caught unhandled exception in {0}"),
    // 05018 Caught Rpc exception executing {0}
    _705018("Caught Rpc exception executing {0}"),
    // 05019 Caught unhandled exception in {0}
    _705019("Caught unhandled exception in {0}"),
    // 05020 Caught exception updating KeyStore
    _705020("Caught exception updating KeyStore"),
    // 05021 Caught exception decrypting text
    _705021("Caught exception decrypting text"),
    // 05022 Caught exception encrypting text
    _705022("Caught exception encrypting text"),
    // 05023 Caught exception getting SSL key from KeyStore
    _705023("Caught exception getting SSL key from KeyStore"),
    // 05024 Caught exception getting Certificate from KeyStore
    _705024("Caught exception getting Certificate from KeyStore"),
    // 05025 Caught exception converting bytes to String
    _705025("Caught exception converting bytes to String"),
    // 05026 Caught exception
    _705026("Caught exception"),
    // 05027 Caught exception
    _705027("Caught exception"),
    // 05028 Caught exception
    _705028("Caught exception"),
    // 05029 Caught Rpc exception executing {0}
    _705029("Caught Rpc exception executing {0}"),
    // 05030 Caught Rpc exception executing {0}
    _705030("Caught Rpc exception executing {0}"),
    // 05031 Caught unhandled exception in {0}
    _705031("Caught unhandled exception in {0}"),
    // 05032 Grant policy failed. Cause:{0} Code:{1}
    _705032("Grant policy failed. Cause:{0} Code:{1}"),
    // 05033 Grant policy failed. Caused by unexpected exception
    _705033("Grant policy failed. Caused by unexpected exception"),
    // 05034 Revoke policy failed. Cause:{0} Code:{1}
    _705034("Revoke policy failed. Cause:{0} Code:{1}"),
    // 05035 Revoke policy failed. Caused by unexpected exception
    _705035("Revoke policy failed. Caused by unexpected exception"),
    // 05036 Get policies failed. Cause:{0} Code:{1}
    _705036("Get policies failed. Cause:{0} Code:{1}"),
    // 05037 Get policies failed. Caused by unexpected exception
    _705037("Get policies failed. Caused by unexpected exception"),
    // 05038 Add role failed. Cause:{0} Code:{1}
    _705038("Add role failed. Cause:{0} Code:{1}"),
    // 05039 Add role failed. Caused by unexpected exception
    _705039("Add role failed. Caused by unexpected exception"),
    // 05040 Remove role failed. Cause:{0} Code:{1}
    _705040("Remove role failed. Cause:{0} Code:{1}"),
    // 05041 Remove role failed. Caused by unexpected exception
    _705041("Remove role failed. Caused by unexpected exception"),
    // 05042 Get roles failed. Cause:{0} Code:{1}
    _705042("Get roles failed. Cause:{0} Code:{1}"),
    // 05043 Get roles failed. Caused by unexpected exception
    _705043("Get roles failed. Caused by unexpected exception"),
    // 05044 Get users failed. Cause:{0} Code:{1}
    _705044("Get users failed. Cause:{0} Code:{1}"),
    // 05045 Get users failed. Caused by unexpected exception
    _705045("Get users failed. Caused by unexpected exception"),
    // 05046 Failed to load config version [{0}] from database
    _705046("Failed to load config version [{0}] from database"),
    // 05047 Failed to serialize config
    _705047("Failed to serialize config"),
    // 05048 Failed to create config from xml
    _705048("Failed to create config from xml"),
    // 05049 Failed to store config
    _705049("Failed to store config"),
    // 05050 Failed to deploy config version [{0}]
    _705050("Failed to deploy config version [{0}]"),
    // 05051 Failed to get deployed config version
    _705051("Failed to get deployed config version"),

    // Operation failure Messages ////////////////////////////////
    // 10001 Invalid or missing session id
    _710001("Invalid or missing session id"),
    // 10002 Cannot find node to stop
    _710002("Cannot find node to stop"),
    // 10003 Cannot get node client
    _710003("Cannot get node client"),
    // 10004 Unknown failure {0}
    _710004("Unknown failure {0}"),
    // 10005 No authorization for requested permission: privilege={0},
    // privilege-type={1}, resource-type={2}, resource={3}
    _710005("No authorization for requested permission: privilege={0}, privilege-type={1}, resource-type={2}, resource={3}"),
    // 10006 Key not found
    _710006("Key not found"),
    // 10008 Key alias already exists in the KeyStore
    _710008("Key alias already exists in the KeyStore"),
    // 10009 Key not found
    _710009("Key not found"),
    // 10010 Key not found
    _710010("Key not found"),
    // 10011 Invalid login credentials
    _710011("Invalid login credentials"),
    // 10012 Invalid login credentials
    _710012("Invalid login credentials"),
    // 10013 Invalid login credentials
    _710013("Invalid login credentials"),
    // 10014 Invalid session
    _710014("Invalid session"),
    // 10015 Key could not be deployed
    _710015("Key could not be deployed"),
    // 10016 New policies failed to update
    _710016("New policies failed to update"),
    // 10017 New policy service failed to initialize
    _710017("New policy service failed to initialize"),

    // Enat errors //////////////////////////////////////////////
    // 10051 Duplicate Application Instance name configured
    _710051("Duplicate Application Instance name configured"),
    // 10052 Addition of Affinity failed
    _710052("Addition of Affinity failed"),
    // 10053 Invalid failures per interval configured
    _710053("Invalid failures per interval configured"),
    // 10054 Invalid failures interval configured
    _710054("Invalid failures interval configured"),
    // 10055 Invalid Application name
    _710055("Invalid Application name"),
    // 10056 Invalid Application type
    _710056("Invalid Application type"),
    // 10057 Invalid Workspace name
    _710057("Invalid Workspace name"),
    // 10058 Specified Affinities are not valid
    _710058("Specified Affinities are not valid"),
    // 10059 Controller does not exist and must exist was true
    _710059("Controller does not exist and must exist was true"),
    // 10060 Workspace does not exist
    _710060("Workspace does not exist"),
    // 10061 Workspace did not exist and could not be added
    _710061("Workspace did not exist and could not be added"),
    // 10062 Application already exists
    _710062("Application already exists"),
    // 10063 Application already exists
    _710063("Application already exists"),
    // 10064 Invalid Application name
    _710064("Invalid Application name"),
    // 10065 Invalid Workspace name
    _710065("Invalid Workspace name"),
    // 10066 Application does not exist
    _710066("Application does not exist"),
    // 10067 Not all Application Instances are stopped
    _710067("Not all Application Instances are stopped"),
    // 10068 Application is not stopped
    _710068("Application is not stopped"),
    // 10069 Invalid Application name
    _710069("Invalid Application name"),
    // 10070 Invalid Workspace name
    _710070("Invalid Workspace name"),
    // 10071 Invalid Controller name
    _710071("Invalid Controller name"),
    // 10072 Invalid Application type
    _710072("Invalid Application type"),
    // 10073 Invalid Application name
    _710073("Invalid Application name"),
    // 10074 Invalid Workspace name
    _710074("Invalid Workspace name"),
    // 10075 Application does not exist
    _710075("Application does not exist"),
    // 10076 Invalid Application Instance
    _710076("Invalid Application Instance"),
    // 10077 Application current status is not stopped
    _710077("Application current status is not stopped"),
    // 10078 Could not allocate Controller
    _710078("Could not allocate Controller"),
    // 10079 Could not lookup Controller info
    _710079("Could not lookup Controller info"),
    // 10080 Could not get Controller Node info
    _710080("Could not get Controller Node info"),
    // 10081 Could not get Controller Rpc client
    _710081("Could not get Controller Rpc client"),
    // 10082 Invalid Application name
    _710082("Invalid Application name"),
    // 10083 Invalid Workspace name
    _710083("Invalid Workspace name"),
    // 10084 Application does not exist
    _710084("Application does not exist"),
    // 10085 Invalid Application Instance
    _710085("Invalid Application Instance"),
    // 10086 Application request status is not started
    _710086("Application request status is not started"),
    // 10087 Application current status is not started
    _710087("Application current status is not started"),
    // 10088 Invalid Application name
    _710088("Invalid Application name"),
    // 10089 Invalid Workspace name
    _710089("Invalid Workspace name"),
    // 10090 Application wait for Type is not specified
    _710090("Application wait for Type is not specified"),
    // 10091 Application wait for Status is not valid
    _710091("Application wait for Status is not valid"),
    // 10092 Application wait for Timeout is not valid
    _710092("Application wait for Timeout is not valid"),
    // 10093 Application does not exist
    _710093("Application does not exist"),
    // 10094 Application Instance index out of bounds
    _710094("Application Instance index out of bounds"),
    // 10095 Application wait for status is started, but application
    // requested status is not started
    _710095("Application wait for status is started, but application requested status is not started"),
    // 10096 Application wait for status is started, but application current
    // status is not started
    _710096("Application wait for status is started, but application current status is not started"),
    // 10097 Application wait for status is stopped, but application
    // requested status is not stopped
    _710097("Application wait for status is stopped, but application requested status is not stopped"),
    // 10098 Application wait for interrupted
    _710098("Application wait for interrupted"),
    // 10099 Invalid Workspace name
    _710099("Invalid Workspace name"),
    // 10100 Workspace already exists
    _710100("Workspace already exists"),
    // 10101 Invalid workspace name
    _710101("Invalid workspace name"),
    // 10102 Workspace does not exist
    _710102("Workspace does not exist"),
    // 10103 Workspace contains Applications
    _710103("Workspace contains Applications"),
    // 10104 Invalid resolve type specified
    _710104("Invalid resolve type specified"),
    // 10105 No resolve key list supplied
    _710105("No resolve key list supplied"),
    // 10106 Invalid Application name
    _710106("Invalid Application name"),
    // 10107 Invalid Workspace name
    _710107("Invalid Workspace name"),
    // 10108 Application does not exist
    _710108("Application does not exist"),
    // 10109 Application instance index out of bounds
    _710109("Application instance index out of bounds"),
    // 10110 Instance index is null
    _710110("Instance index is null"),
    // 10111 Application start ids do not match
    _710111("Application start ids do not match"),
    // 10112 Application failed to start
    _710112("Application failed to start"),
    // 10113 Instance index is null
    _710113("Instance index is null"),
    // 10114 Application stop ids do not match
    _710114("Application stop ids do not match"),
    // 10115 Could not find application monitor for id={0}
    _710115("Could not find application monitor for id={0}"),
    // 10116 Invalid application id={0}
    _710116("Invalid application id={0}"),
    // 10117 Application register id is not valid
    _710117("Application register id is not valid"),
    // 10118 Invalid application id={0}
    _710118("Invalid application id={0}"),
    // 10119 Invalid application id={0}
    _710119("Invalid application id={0}"),
    // 10120 Key map is null
    _710120("Key map is null"),
    // 10121 Cannot find application id={0}
    _710121("Cannot find application id={0}"),
    // 10122 Invalid application id={0}
    _710122("Invalid application id={0}"),
    // 10123 Application id={0} does not exist
    _710123("Application id={0} does not exist"),
    // 10124 Could not acquire client for Rpc proxy
    _710124("Could not acquire client for Rpc proxy"),
    // 10125 No property key list supplied
    _710125("No property key list supplied"),
    // 10126 Context is null
    _710126("Context is null"),
    // 10127 Session id is null
    _710127("Session id is null"),
    // 10128 Session is null
    _710128("Session is null"),
    // 10129 Invalid session type
    _710129("Invalid session type"),
    // 10130 Context is null
    _710130("Context is null"),
    // 10131 Context object is null
    _710131("Context object is null"),
    // 10132 Context object is invalid type
    _710132("Context object is invalid type"),
    // 10133 Application id is null
    _710133("Application id is null"),
    // 10134 Context is null
    _710134("Context is null"),
    // 10135 Context object is null
    _710135("Context object is null"),
    // 10136 Context object is invalid type
    _710136("Context object is invalid type"),
    // 10137 Application id is null
    _710137("Application id is null"),
    // 10138 Node name does not match
    _710138("Node name does not match"),
    // 10139 Node instance does not match
    _710139("Node instance does not match"),
    // 10140 Invalid argument type
    _710140("Invalid argument type"),
    // 10141 No roles suppiled for checking
    _710141("No roles suppiled for checking"),
    // 10142 Caught exception checking roles
    _710142("Caught exception checking roles"),
    // 10143 DataService name is null
    _710143("DataService name is null"),
    // 10144 DataService name is invalid
    _710144("DataService name is invalid"),
    // 10145 DataService attribute value is null
    _710145("DataService attribute value is null"),
    // 10146 DataService properties are missing
    _710146("DataService properties are missing"),
    // 10147 DataService property value is null
    _710147("DataService property value is null"),
    // 10148 Caught exception adding DataService
    _710148("Caught exception adding DataService"),
    // 10149 DataService already exists
    _710149("DataService already exists"),
    // 10150 DataService name is invalid
    _710150("DataService name is invalid"),
    // 10151 Caught exception getting DataServices
    _710151("Caught exception getting DataServices"),
    // 10152 DataService name is null
    _710152("DataService name is null"),
    // 10153 DataService name is invalid
    _710153("DataService name is invalid"),
    // 10154 Caught exception removing DataService
    _710154("Caught exception removing DataService"),
    // 10155 DataService name is null
    _710155("DataService name is null"),
    // 10156 DataService not found
    _710156("DataService not found"),
    // 10157 DataService version is null
    _710157("DataService version is null"),
    // 10158 DataService version is incorrect
    _710158("DataService version is incorrect"),
    // 10159 DataService attribute value is null
    _710159("DataService attribute value is null"),
    // 10160 DataService property value is null
    _710160("DataService property value is null"),
    // 10161 DataService property not permitted to revert protected status
    _710161("DataService property not permitted to revert protected status"),
    // 10162 DataService property action is invalid
    _710162("DataService property action is invalid"),
    // 10163 Caught exception updating DataService
    _710163("Caught exception updating DataService"),
    // 10164 DataService name is null
    _710164("DataService name is null"),
    // 10165 DataService not found
    _710165("DataService not found"),
    // 10166 Workspace contains DataServices
    _710166("Workspace contains DataServices"),
    // 10167 Invalid Workspace name
    _710167("Invalid Workspace name"),
    // 10168 Workspace does not exist
    _710168("Workspace does not exist"),
    // 10169 Workspace did not exist and could not be added
    _710169("Workspace did not exist and could not be added"),
    // 10170 Invalid Workspace name
    _710170("Invalid Workspace name"),
    // 10171 DataService not found
    _710171("DataService not found"),
    // 10172 Invalid Workspace name
    _710172("Invalid Workspace name"),
    // 10173 Invalid Workspace name
    _710173("Invalid Workspace name"),
    // 10174 Invalid Workspace name
    _710174("Invalid Workspace name"),
    // 10175 Policy service is not enabled
    _710175("Policy service is not enabled"),
    // 10176 Missing or invalid session
    _710176("Missing or invalid session"),
    // 10177 Missing or invalid policy-grantee-type
    _710177("Missing or invalid policy-grantee-type"),
    // 10178 Missing or invalid policy-grant-type
    _710178("Missing or invalid policy-grant-type"),
    // 10179 Invalid policy-grantee-type [{0}] specified for 'permission'
    // grant-type
    _710179("Invalid policy-grantee-type [{0}] specified for 'permission' grant-type"),
    // 10180 Invalid policy-grantee-type [{0}] specified for 'role'
    // grant-type
    _710180("Invalid policy-grantee-type [{0}] specified for 'role' grant-type"),
    // 10181 Invalid policy-grant-type [{0}] specified
    _710181("Invalid policy-grant-type [{0}] specified"),
    // 10182 Policy service is not enabled
    _710182("Policy service is not enabled"),
    // 10183 Missing or invalid session
    _710183("Missing or invalid session"),
    // 10184 Missing or invalid policy-grantee-type
    _710184("Missing or invalid policy-grantee-type"),
    // 10185 Missing or invalid policy-grant-type
    _710185("Missing or invalid policy-grant-type"),
    // 10186 Invalid policy-grantee-type [{0}] specified for 'permission'
    // grant-type
    _710186("Invalid policy-grantee-type [{0}] specified for 'permission' grant-type"),
    // 10187 Invalid policy-grantee-type [{0}] specified for 'role'
    // grant-type
    _710187("Invalid policy-grantee-type [{0}] specified for 'role' grant-type"),
    // 10188 Invalid policy-grant-type [{0}] specified
    _710188("Invalid policy-grant-type [{0}] specified"),
    // 10189 Policy service is not enabled
    _710189("Policy service is not enabled"),
    // 10190 Missing or invalid session
    _710190("Missing or invalid session"),
    // 10191 Missing or invalid policy-grantee-type
    _710191("Missing or invalid policy-grantee-type"),
    // 10192 Invalid policy-grantee-type [{0}] specified
    _710192("Invalid policy-grantee-type [{0}] specified"),
    // 10193 Policy service is not enabled
    _710193("Policy service is not enabled"),
    // 10194 Missing or invalid session
    _710194("Missing or invalid session"),
    // 10195 Policy service is not enabled
    _710195("Policy service is not enabled"),
    // 10196 Missing or invalid session
    _710196("Missing or invalid session"),
    // 10197 Policy service is not enabled
    _710197("Policy service is not enabled"),
    // 10198 Missing or invalid session
    _710198("Missing or invalid session"),
    // 10199 Policy service is not enabled
    _710199("Policy service is not enabled"),
    // 10200 Missing or invalid session
    _710200("Missing or invalid session"),
    // 10201 Grant policy failed. Cause:{0} Code:{1}
    _710201("Grant policy failed. Cause:{0} Code:{1}"),
    // 10202 Revoke policy failed. Cause:{0} Code:{1}
    _710202("Revoke policy failed. Cause:{0} Code:{1}"),
    // 10203 Get policies failed. Cause:{0} Code:{1}
    _710203("Get policies failed. Cause:{0} Code:{1}"),
    // 10204 Add role failed. Cause:{0} Code:{1}
    _710204("Add role failed. Cause:{0} Code:{1}"),
    // 10205 Remove role failed. Cause:{0} Code:{1}
    _710205("Remove role failed. Cause:{0} Code:{1}"),
    // 10206 Get roles failed. Cause:{0} Code:{1}
    _710206("Get roles failed. Cause:{0} Code:{1}"),
    // 10207 Get users failed. Cause:{0} Code:{1}
    _710207("Get users failed. Cause:{0} Code:{1}"),
    // 10208 Invalid Service type
    _710208("Invalid Service type"),
    // 10209 Could not allocate Controller
    _710209("Could not allocate Controller"),
    // 10210 Invalid Service type
    _710210("Invalid Service type"),
    // 10211 Could not find Service type
    _710211("Could not find Service type"),
    // 10212 Execute service result is null
    _710212("Execute service result is null"),
    // 10213 Caught exception executing Service
    _710213("Caught exception executing Service"),
    // 10214 Config database service is not enabled
    _710214("Config database service is not enabled"),
    // 10215 Config database service is not enabled
    _710215("Config database service is not enabled"),
    // 10216 Failed to store config
    _710216("Failed to store config"),
    // 10217 Failed to deploy config version [{0}]
    _710217("Failed to deploy config version [{0}]"),
    // 10218 No config version has beed deployed
    _710218("No config version has beed deployed"),

    // Internal ////////////////////////////////////////////////

    // 99997 {0}
    _799997("{0}"),
    // 99998 {0}
    _799998("{0}"),
    // 99999 Last cluster message
    _799999("Last cluster message");

    /**
     * This suffix is appended to the decimal code to form the bundle key for the message text.
     */
    private static final String MESSAGE_EXTENSION = ".msg";

    /**
     * This suffix forms the parallel key for a longer description. This class builds that key but
     * never reads it.
     */
    private static final String DESCRIPTION_EXTENSION = ".dsc";

    /**
     * These fields are shared by all entries. The bundle is loaded once for the whole enum and not
     * once per constant.
     */
    private static EspResourceBundle s_resourceBundle;
    /**
     * This flag becomes true only after a bundle lookup has actually been attempted with a
     * non-null locale.
     */
    private static boolean s_initialized = false;
    private static Object s_mutex = new Object();

    /**
     * The full numeric code. Within one file the codes are expected to be unique, because the keys
     * built from them would otherwise collide in the bundle.
     */
    private int m_code;

    private String m_codeString;

    private String m_messageKey;

    private String m_descriptionKey;

    /**
     * The fallback text used when there is no bundle or the bundle lacks the key. It can be null
     * only for entries made by the code-only constructor.
     */
    private String m_defaultMessage;

    /**
     * Lazily resolves the shared resource bundle with double-checked locking on s_mutex. The flag
     * is not volatile, so the outer unsynchronised check only shortcuts later calls and the inner
     * check under the lock decides whether to initialise.
     */
    private static EspResourceBundle getResourceBundle() {
        if (!s_initialized) {
            synchronized (s_mutex) {
                if (!s_initialized) {
                    EspLocale locale = EspLocale.getDefault2();
                    // When no default locale is available the method returns null without setting
                    // s_initialized. Every later call will therefore retry the lookup, and
                    // getMessage falls back to the built-in default text in the meantime.
                    if (locale == null) {
                        return null;
                    }
                    // The bundle is always looked up under the name "esp-cluster-jar". Whatever it
                    // returns, including null, is cached, and initialisation is marked done so it
                    // is never retried.
                    s_resourceBundle = locale
                            .getResourceBundle2("esp-cluster-jar");
                    // The flag is set only after s_resourceBundle is assigned, so a thread that
                    // sees true under the lock also sees the stored bundle.
                    s_initialized = true;
                }
            }
        }

        return s_resourceBundle;
    }

    /**
     * Used for entries whose text lives only in the resource bundle. The default message stays
     * null, so with no bundle getMessage returns the bare key such as "700123.msg".
     */
    private Message(final int code) {
        m_code = code;
        m_codeString = Integer.toString(m_code);
        // Keys are the decimal code plus an extension. Code 700009 gives the message key
        // "700009.msg" and the description key "700009.dsc".
        m_messageKey = m_codeString + MESSAGE_EXTENSION;
        m_descriptionKey = m_codeString + DESCRIPTION_EXTENSION;
        m_defaultMessage = null;
    }

    /**
     * Derives the numeric code from the constant's own name by dropping the leading underscore, so
     * _700123 becomes 700123. Every constant declared with only a message string must keep that
     * underscore-plus-digits name form, or class initialisation fails with a
     * NumberFormatException.
     */
    private Message(final String paramMessage) {
        // name() is usable here because the enum machinery has already assigned the constant's
        // name before the constructor body runs. Integer.parseInt drops nothing beyond the
        // underscore, so a name such as _700001 yields 700001 and the key text is "700001", not
        // "00001".
        m_code = Integer.parseInt(name().substring(1));
        m_codeString = Integer.toString(m_code);
        m_messageKey = m_codeString + MESSAGE_EXTENSION;
        m_descriptionKey = m_codeString + DESCRIPTION_EXTENSION;
        m_defaultMessage = paramMessage;
    }

    /**
     * Lets the code be given explicitly instead of being parsed from the constant name, for
     * entries whose name does not follow the underscore-plus-digits form.
     */
    private Message(final int code, final String paramMessage) {
        m_code = code;
        m_codeString = Integer.toString(m_code);
        m_messageKey = m_codeString + MESSAGE_EXTENSION;
        m_descriptionKey = m_codeString + DESCRIPTION_EXTENSION;
        m_defaultMessage = paramMessage;
    }

    /**
     * Returns the full six-digit code, for example 701001. It is not the five-digit number shown
     * in the comment above each entry.
     */
    public int getCode() {
        return m_code;
    }

    /**
     * Returns the built-in text before any placeholder substitution, or null if the entry was
     * declared without one.
     */
    public String getDefaultMessage() {
        return m_defaultMessage;
    }

    /**
     * Resolves the text for this entry and fills in {0}, {1}... from args. The localised bundle is
     * preferred, the built-in default text comes next, and the bare message key is used when
     * neither exists.
     */
    public String getMessage(final String... args) {
        EspResourceBundle resource = getResourceBundle();

        // Without a bundle the only text source is the default message formatted with
        // MessageFormat. Its quoting rules apply, so a single quote in the text, as in 'file'
        // property is missing, is consumed as a quote character rather than printed.
        if (resource == null) {
            // Null or empty args still go through MessageFormat. A placeholder like {0} with no
            // argument is left in the output unchanged.
            if ((args == null) || (args.length == 0)) {
                if (m_defaultMessage != null) {
                    String message = MessageFormat.format(m_defaultMessage,
                            (Object[]) args);
                    return message;
                }
                // With no bundle and no default text, the key itself, for example "700123.msg", is
                // returned so the caller still gets a non-null string that identifies the entry.
                return m_messageKey;
            }

            if (m_defaultMessage != null) {
                String message = MessageFormat.format(m_defaultMessage,
                        (Object[]) args);
                return message;
            }
            return m_messageKey;
        }

        // With a bundle present, the default text is passed as a fallback so a missing key in the
        // bundle can still produce readable text.
        if ((args == null) || (args.length == 0)) {
            if (m_defaultMessage != null) {
                return resource.getMessage2(m_messageKey, m_defaultMessage);
            }
            return resource.getMessage2(m_messageKey);
        }

        if (m_defaultMessage != null) {
            return resource.getMessage2(m_messageKey, args, m_defaultMessage);
        }
        // This branch fetches the bundle a second time instead of reusing the local reference. It
        // reaches here only after the bundle was found non-null above, and initialisation is
        // cached once it succeeds.
        return getResourceBundle().getMessage2(m_messageKey, args);
    }

    /**
     * Wraps the resolved text in the _700000 template "CODE_{0} | {1}". For _700009 with argument
     * "a.xml" this yields "CODE_700009 | Using config file [a.xml]".
     */
    public String getLogMessage(final String... args) {
        // The inner text is formatted first and then passed as an argument to the outer template.
        // Braces in the already-formatted text are therefore not interpreted a second time.
        return _700000.getMessage(m_codeString, getMessage(args));
    }

    /**
     * Formatting is skipped entirely when the level is disabled, so the cost of the bundle lookup
     * and MessageFormat is paid only for messages that will be written. The logger must not be
     * null.
     */
    public void log(final Logger logger, final Level level, final String... args) {
        if (logger.isEnabledFor(level)) {
            logger.log(level, getLogMessage(args));
        }
    }

    /**
     * Same as the plain log method, but the Throwable is handed to log4j so its stack trace is
     * printed after the coded message.
     */
    public void log(final Logger logger, final Level level,
            final Throwable t, final String... args) {
        if (logger.isEnabledFor(level)) {
            logger.log(level, getLogMessage(args), t);
        }
    }

    /**
     * The level-named helpers below each fix one log4j level and delegate to log. Every variant
     * also has a form that takes a Throwable.
     */
    public void fatal(final Logger logger, final String... args) {
        log(logger, Level.FATAL, args);
    }

    public void fatal(final Logger logger, final Throwable t,
            final String... args) {
        log(logger, Level.FATAL, t, args);
    }

    public void error(final Logger logger, final String... args) {
        log(logger, Level.ERROR, args);
    }

    public void error(final Logger logger, final Throwable t,
            final String... args) {
        log(logger, Level.ERROR, t, args);
    }

    public void warn(final Logger logger, final String... args) {
        log(logger, Level.WARN, args);
    }

    public void warn(final Logger logger, final Throwable t, final String... args) {
        log(logger, Level.WARN, t, args);
    }

    public void info(final Logger logger, final String... args) {
        log(logger, Level.INFO, args);
    }

    public void info(final Logger logger, final Throwable t, final String... args) {
        log(logger, Level.INFO, t, args);
    }

    public void debug(final Logger logger, final String... args) {
        log(logger, Level.DEBUG, args);
    }

    public void debug(final Logger logger, final Throwable t, final String... args) {
        log(logger, Level.DEBUG, t, args);
    }

    public void trace(final Logger logger, final String... args) {
        log(logger, Level.TRACE, args);
    }

    public void trace(final Logger logger, final Throwable t, final String... args) {
        log(logger, Level.TRACE, t, args);
    }

    /**
     * Prints every entry as "code.msg=default text", the key=value layout of a properties file.
     * Entries built without default text print "null" as their value.
     */
    public static void main(final String[] args) {
        for (Message value : values()) {
            // getCode is used rather than the constant name, so the printed keys match the keys
            // getMessage looks up, for example 700001.msg.
            System.out.println(value.getCode() + MESSAGE_EXTENSION + "="
                    + value.getDefaultMessage());
        }
    }
}
