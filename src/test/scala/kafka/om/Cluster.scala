/*
 * Starts a ZooKeeper on a random loopback port the first time the object is touched, writes a
 * broker config, launches KafkaOmServer as a child JVM, and blocks until that broker is controller
 * and its JMX service has started. Field order matters: the ZooKeeper port feeds zkConnect, the
 * free ports feed the properties file and the broker command, and zkClient is opened only after
 * the child is launched. The helpers run other main classes as child JVMs, read the alarm file and
 * broker log, poll conditions, and register made-up brokers on other chroots.
 */
package kafka.om

import java.io.File
import java.net.{InetSocketAddress, ServerSocket}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import kafka.zk.{BrokerIdZNode, KafkaZkClient}
import org.apache.kafka.common.utils.Utils
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}

import scala.collection.JavaConverters._

/**
  * One ZooKeeper in this JVM and one broker started by KafkaOmServer as a child JVM, shared by all tests and
  * stopped when the JVM exits.
  */
object Cluster {
  val dir: File = Files.createTempDirectory("kafka-om-test").toFile
  private val zkServer = new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 3000)
  /**
   * Port 0 lets the OS pick a free port, and the second argument caps client connections at 100.
   */
  private val zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100)
  zkFactory.startup(zkServer)
  /**
   * zkHost has no chroot, so fakeCluster can build its own chroots beside /kafka, where the real
   * broker lives.
   */
  val zkHost = s"127.0.0.1:${zkFactory.getLocalPort}"
  val zkConnect = s"$zkHost/kafka"

  val logDirs: Seq[String] = Seq("logs-a", "logs-b").map(new File(dir, _).getAbsolutePath)
  private val registryPort = freePort()
  val jmxUrl = s"service:jmx:rmi:///jndi/rmi://127.0.0.1:$registryPort/kafkaJmx"
  val brokerLog = new File(dir, "broker.log")
  /**
   * ALARM_LOG must be set, since new File(null) throws NullPointerException; the delete leaves
   * alarms holding only lines from this run.
   */
  val alarmLog = new File(System.getenv("ALARM_LOG"))
  alarmLog.delete()

  private val props = new File(dir, "server.properties")
  Files.write(props.toPath, Seq("broker.id=1", s"listeners=PLAINTEXT://127.0.0.1:${freePort()}",
    s"zookeeper.connect=$zkConnect", s"log.dirs=${logDirs.mkString(",")}", "offsets.topic.replication.factor=1",
    "log.flush.offset.checkpoint.interval.ms=500").asJava)
  /**
   * The six arguments follow KafkaOmServer's order (properties, connector name, registry IP,
   * registry port, connector port, ipMode); merged output lands in broker.log for brokerLogText.
   */
  private val broker = command("kafka.om.KafkaOmServer", props.getPath, "kafkaJmx", "127.0.0.1",
    registryPort.toString, freePort().toString, "IPV4").redirectOutput(brokerLog).start()

  val zkClient: KafkaZkClient = OmUtil.initKafkaZkClient(zkConnect, isSecure = false)
  // Order is broker first, then client and ZooKeeper, then the temp dir with both log dirs.
  Runtime.getRuntime.addShutdownHook(new Thread(() => {
    broker.destroy()
    broker.waitFor()
    zkClient.close()
    zkFactory.shutdown()
    zkServer.shutdown()
    Utils.delete(dir)
  }))
  eventually(zkClient.getControllerId.contains(1) && brokerLogText.contains("JMX service started"))

  def freePort(): Int = {
    val socket = new ServerSocket(0)
    // The socket is closed before returning, so the caller can bind the port.
    try socket.getLocalPort finally socket.close()
  }

  private def command(args: String*): ProcessBuilder = new ProcessBuilder(
    (Seq(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")) ++ args).asJava)
    .redirectErrorStream(true)

  /** Runs a main class (JVM options may come first) as a child JVM: its exit code and output. */
  def run(args: String*): (Int, String) = {
    val process = command(args: _*).start()
    // All output is read before waitFor, so a child writing much output cannot stall on a full
    // pipe.
    val output = new String(process.getInputStream.readAllBytes(), UTF_8)
    (process.waitFor(), output)
  }

  def alarms: Seq[String] = if (alarmLog.exists) Files.readAllLines(alarmLog.toPath).asScala else Seq.empty

  def brokerLogText: String = new String(Files.readAllBytes(brokerLog.toPath), UTF_8)

  /**
   * The by-name condition is re-evaluated every 200 ms until true, or an AssertionError after 60
   * s.
   */
  def eventually(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + 60000
    while (!condition) {
      if (System.currentTimeMillis > deadline) throw new AssertionError("Condition not met in 60 s.")
      Thread.sleep(200)
    }
  }

  /** A client on a chroot that no broker watches, holding the broker registrations given (id -> extra JSON fields). */
  def fakeCluster(chroot: String, brokers: (Int, String)*): KafkaZkClient = {
    val root = OmUtil.initKafkaZkClient(zkHost, isSecure = false)
    // A root client without chroot creates the chroot node, and throwIfPathExists = false lets
    // several calls share one chroot.
    try root.createRecursive("/" + chroot, throwIfPathExists = false) finally root.close()
    val client = OmUtil.initKafkaZkClient(s"$zkHost/$chroot", isSecure = false)
    // extra is spliced into the JSON object, so it must start with a comma, e.g.
    // ,"decommissioned":true; the caller closes the returned client.
    for ((id, extra) <- brokers) client.createRecursive(BrokerIdZNode.path(id), (s"""{"version":4,"host":"127.0.0.1",""" +
      s""""port":9,"jmx_port":-1,"timestamp":"0","endpoints":["PLAINTEXT://127.0.0.1:9"]$extra}""").getBytes(UTF_8))
    client
  }
}
