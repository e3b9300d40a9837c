/*
 * Starts a password-checked JMX connector server over RMI on the platform MBean server, with its
 * RMI registry and connector both bound to one configured address. start() checks both ports,
 * builds the connector environment (socket factories and authenticator), creates the registry,
 * builds the service URL and starts the connector. stop() shuts the connector down only if start()
 * got far enough to create it.
 */
package kafka.om

import com.huawei.bigdata.om.controller.api.extern.monitor.{GenricJMXAuthenticator, RmiClientLocalhostSocketFactory}
import java.io.IOException
import java.net.{InetAddress, MalformedURLException, ServerSocket}
import java.rmi.registry.LocateRegistry
import java.rmi.server.{RMIClientSocketFactory, RMIServerSocketFactory}
import java.util.HashMap
import javax.management._
import javax.management.remote.{JMXConnectorServer, JMXConnectorServerFactory, JMXServiceURL}
import javax.management.remote.rmi.RMIConnectorServer
import javax.net.ServerSocketFactory

import kafka.log.LogManager
import kafka.utils.Logging

class KafkaJMXServer(val connectorName: String,
                     val registryIp: String,
                     val registryPort: String,
                     val connectorPort: String,
                     val logManager: LogManager,
                     val ipMode: String) extends Logging {
  /**
   * These fields stay null until start() assigns them, and stop() relies on jmxConnectorServer
   * being null to do nothing when start() never ran or failed before creating the connector.
   */
  var mBeanServer: MBeanServer = null
  var jmxConnectorServer: JMXConnectorServer = null
  var serverFactory: RMIServerSocketFactory = null
  var clientFactory: RMIClientSocketFactory = null

  /**
    * JMX port valid port range start from
    */
  val minPort: Int = 1024

  /**
    * JMX port valid range upto
    */
  val maxPort: Int = 65535

  val envMapSize: Int = 2

  /**
    * Start JMX Service.
    */
  def start(): Unit = {
    val jmxPort = validatePort(registryPort)
    val jmxConnectorServerPort = validatePort(connectorPort)

    val env: HashMap[String, Object] = new HashMap[String, Object](envMapSize)
    env.put("jmx.remote.jndi.rebind", "TRUE")

    mBeanServer = java.lang.management.ManagementFactory.getPlatformMBeanServer
    // An IPv6 literal is wrapped in brackets so it is valid inside the URL, for example "::1"
    // becomes "[::1]"; a name or IPv4 address has no colon and is left as it is.
    val jmxIp = if ("IPV6".equals(ipMode) && registryIp.contains(":")) {
      "[" + registryIp + "]"
    } else {
      registryIp
    }

    serverFactory = new RMIServerSocketFactoryImpl(InetAddress.getByName(jmxIp))
    env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, serverFactory)
    if ("127.0.0.1".equals(registryIp) || "localhost".equals(registryIp)) {
      clientFactory = new RmiClientLocalhostSocketFactory
      env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, clientFactory)
    }
    // Customized authentication for the JMX server.
    env.put(JMXConnectorServer.AUTHENTICATOR, new GenricJMXAuthenticator())

    // Initializing the RMI registry
    LocateRegistry.createRegistry(jmxPort, clientFactory, serverFactory)

    val url = getJmxUrl(jmxIp, jmxPort, jmxConnectorServerPort, connectorName)
    jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mBeanServer)
    jmxConnectorServer.start()
    info("JMX service started successfully URL : " + url)
  }

  /**
    * Stop JMX service
    */
  @throws(classOf[IOException])
  def stop() {
    if (jmxConnectorServer != null) {
      jmxConnectorServer.stop()
      info("JMX Server stopped successfully.")
    }
  }

  /**
    * Build the JMX service URL; the connector server port is left out when it is -1.
    */
  @throws(classOf[MalformedURLException])
  private def getJmxUrl(jmxIp: String, jmxPort: Int, jmxConnectorServerPort: Int, serviceName: String): JMXServiceURL = {
    var url: String = "service:jmx:rmi://"
    if (jmxConnectorServerPort != -1) {
      url += jmxIp + ":" + jmxConnectorServerPort
    }
    url += "/jndi/rmi://" + jmxIp + ":" + jmxPort + "/" + serviceName
    return new JMXServiceURL(url)
  }

  /**
    * Validate port
    *
    * @param portString - Port
    * @return validated port
    */
  private def validatePort(portString: String): Int = {
    // A null value, a non-numeric string or a number outside minPort..maxPort (inclusive) each
    // throws IllegalArgumentException; for example "80" is rejected and "21000" returns 21000.
    if (portString == null) {
      error("The jmx port can not be null.")
      throw new IllegalArgumentException("Number is invalid , configured port can not be null.")
    }
    var port: Int = 0
    try {
      port = portString.toInt
    } catch {
      case e: NumberFormatException => {
        error("The Port is invalid, the NumberFormatException occurred in port check.")
        // Throw new exception
        throw new IllegalArgumentException("Number is invalid.")
      }
    }
    if (port >= minPort && port <= maxPort) {
      return port
    }
    else {
      error("The JMX Port is not in range from 1025 to 65534.")
      throw new IllegalArgumentException("Configured port is :" + portString + " , Allowed range from [1025-65534].")
    }
  }

  /**
   * Binds every server socket to the configured address, so the registry and connector listen on
   * that interface only; a backlog of 0 makes ServerSocket use its default queue length.
   */
  private class RMIServerSocketFactoryImpl() extends RMIServerSocketFactory {
    private var localAddress: InetAddress = null

    def this(pAddress: InetAddress) {
      this()
      this.localAddress = pAddress
    }

    /**
      * Create server socket
      *
      * @param pPort - port
      */
    @throws(classOf[IOException])
    def createServerSocket(pPort: Int): ServerSocket = {
      return ServerSocketFactory.getDefault.createServerSocket(pPort, 0, localAddress)
    }

    /**
     * Every instance returns the same hash code, that of the class object.
     */
    override def hashCode(): Int = {
      return classOf[RMIServerSocketFactoryImpl].hashCode
    }
  }

}
