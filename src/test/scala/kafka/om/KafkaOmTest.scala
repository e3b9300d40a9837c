/*
 * Drives the kafka.om tools, mostly as child JVMs through Cluster.run, and checks their exit
 * codes, output, ZooKeeper state and alarm-file lines. Tests needing a live broker use the shared
 * cluster on the /kafka chroot; tests needing states the real broker would overwrite or never
 * reach write made-up registrations on a chroot of their own through withFake. All tests share one
 * ZooKeeper and one alarm file, so each uses its own topic names and chroots, and lookups such as
 * find or filter tolerate entries left by other tests. The OrderAnnotation orderer exists so the
 * one test marked Int.MaxValue runs after the unmarked ones, which keep JUnit's lower default
 * order.
 */
package kafka.om

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Properties
import javax.management.ObjectName

import com.huawei.bigdata.om.controller.api.extern.monitor.JMXUtil
import kafka.om.Cluster._
import kafka.zk.{AdminZkClient, KafkaZkClient}
import org.apache.kafka.common.{KafkaException, TopicPartition}
import org.apache.kafka.common.acl.AclOperation
import org.apache.kafka.common.resource.{PatternType, ResourcePattern, ResourceType}
import org.apache.kafka.common.utils.Utils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{MethodOrderer, Order, Test, TestMethodOrder}

import scala.collection.JavaConverters._

@TestMethodOrder(classOf[MethodOrderer.OrderAnnotation])
class KafkaOmTest {
  /** The four ZooKeeper arguments of the tools, on a chroot. */
  private def zkArgsOn(chroot: String) = Seq(s"$zkHost/$chroot", "30000", "30000", "false")
  /**
   * Points the tools at the live broker's chroot.
   */
  private val zkArgs = zkArgsOn("kafka")
  private val admin = new AdminZkClient(zkClient)

  /**
   * Prefixes the package so callers give only the class name; returns the child's exit code and
   * merged output.
   */
  private def tool(name: String, args: String*): (Int, String) = run(("kafka.om." + name) +: args: _*)

  private def createTopic(topic: String, partitions: Int, configs: (String, String)*): Unit = {
    val props = new Properties
    configs.foreach { case (k, v) => props.put(k, v) }
    // Replication factor 1, since the cluster has only broker 1.
    admin.createTopic(topic, partitions, 1, props)
    // Waits until broker 1 leads every partition, so tools run afterwards see complete partition
    // state.
    eventually((0 until partitions).forall(p => zkClient.getLeaderForPartition(new TopicPartition(topic, p)).contains(1)))
  }

  /**
   * Reads the topic-level override only; getProperty gives null when none is set.
   */
  private def retention(topic: String): String = admin.fetchEntityConfig("topics", topic).getProperty("retention.ms")

  private def adaptiveDisk(topicCount: Int, topics: String*): Int =
    // Passes the four ZooKeeper arguments, broker id 1, 50000, 86400000, the topic count and then
    // the topics; the count must match the number of topics given.
    tool("KafkaAdaptiveDisk", zkArgs ++ Seq("1", "50000", "86400000", topicCount.toString) ++ topics: _*)._1

  private def withFake(chroot: String, brokers: (Int, String)*)(body: KafkaZkClient => Unit): Unit = {
    val client = fakeCluster(chroot, brokers: _*)
    // The client is closed even when an assertion in body fails.
    try body(client) finally client.close()
  }

  private def bytes(json: String): Array[Byte] = json.getBytes(UTF_8)

  @Test def initUserAclsCreatesTheChrootAndMergesTheRoleAclsOnce(): Unit = {
    // The two system properties give the prefix and suffix wrapped around the role names, as the
    // principals checked below show.
    def initUserAcls() = run(Seq("-DkafkaClusterRank=c1-", "-DkafkaServiceRank=-s", "kafka.om.InitUserAcls") ++ zkArgsOn("acls"): _*)._1
    assertEquals(0, initUserAcls())
    withFake("acls") { client =>
      val topicAcls = client.getVersionedAclsForResource(new ResourcePattern(ResourceType.TOPIC, "*", PatternType.LITERAL)).acls
      assertTrue(topicAcls.exists(acl => acl.principal == "Role:c1-kafkasuperuser-s" && acl.operation == AclOperation.WRITE))
      assertTrue(topicAcls.exists(acl => acl.principal == "Role:c1-kafka-s" && acl.operation == AclOperation.DESCRIBE))
      val notifications = client.getChildren("/kafka-acl-changes")
      // The first run writes five change notifications.
      assertEquals(5, notifications.size)
      // every entry is stored already, so a rerun writes no notification
      assertEquals(0, initUserAcls())
      assertEquals(notifications, client.getChildren("/kafka-acl-changes"))
    }
  }

  @Test def kafkaAdaptiveDiskCutsRetentionOncePerPeriod(): Unit = {
    createTopic("adapt", 1, "retention.ms" -> "100000")
    // Sets up a node for the topic under /adaptive_disk, holding broker id 1 and timestamp 1000,
    // before the tool runs.
    zkClient.createRecursive("/adaptive_disk/adapt", bytes("""{"brokerId":"1","timestamp":"1000"}"""))
    assertEquals(0, adaptiveDisk(1, "adapt"))
    // 100000 becomes 95000, a cut of 5000.
    assertEquals("95000", retention("adapt"))
    assertTrue(alarms.exists(_.matches("38003 2 4  \\d+ Kafka Broker .*Topic adapt retention.ms is changed to 95000.")))
    // The second run in the same period leaves 95000 unchanged.
    assertEquals(0, adaptiveDisk(1, "adapt"))
    assertEquals("95000", retention("adapt"))
  }

  @Test def kafkaAdaptiveDiskKeepsTheMinimumAndChecksItsArguments(): Unit = {
    createTopic("adapt-min", 1, "retention.ms" -> "50000")
    createTopic("adapt-near", 1, "retention.ms" -> "52000")
    // adapt-near at 52000 would drop below 50000 after a cut, so it stops at 50000; adapt-min
    // already sits there, stays unchanged and raises no alarm.
    assertEquals(0, adaptiveDisk(2, "adapt-min", "adapt-near"))
    assertEquals("50000", retention("adapt-min"))
    assertEquals("50000", retention("adapt-near"))
    assertFalse(alarms.exists(_.contains("Topic adapt-min ")))
    // A count of 0 with no topics exits 0.
    assertEquals(0, adaptiveDisk(0))
    // A count of 2 with one topic given exits 1, as does a topic that does not exist.
    assertEquals(1, adaptiveDisk(2, "adapt-min"))
    assertEquals(1, adaptiveDisk(1, "no-such-topic"))
  }

  @Test def kafkaCleanZookeeperDataDeletesTheBrokerAndTheControllerItHolds(): Unit = withFake("clean", 1 -> "") { client =>
    client.createRecursive("/controller", bytes("""{"version":1,"brokerid":1,"timestamp":"0"}"""))
    client.createRecursive("/controller_epoch", bytes("1"))
    // Two conditional updates, expecting versions 0 and then 1, leave /controller_epoch holding 3
    // at znode version 2.
    client.conditionalUpdatePath("/controller_epoch", bytes("2"), 0)
    client.conditionalUpdatePath("/controller_epoch", bytes("3"), 1)
    // The last argument is the broker id whose registration is deleted, together with /controller,
    // which names that broker.
    assertEquals(0, tool("KafkaCleanZookeeperData", zkArgsOn("clean") :+ "1": _*)._1)
    assertFalse(client.pathExists("/brokers/ids/1"))
    assertFalse(client.pathExists("/controller"))
    // Without the broker id argument the tool exits 1.
    assertEquals(1, tool("KafkaCleanZookeeperData", zkArgs: _*)._1)
  }

  @Test def monitorBrokerInfoPrintsTheBrokers(): Unit = {
    val (code, output) = tool("MonitorBrokerInfo", "--zookeeper", zkConnect)
    assertEquals(0, code)
    assertTrue(output.contains("Broker_ID     IP_Address\n--------------------------\n  1           127.0.0.1\n"))
    // Without arguments the tool prints its help text.
    assertTrue(tool("MonitorBrokerInfo")._2.contains("Print the broker info."))
  }

  @Test def checkBrokerAvailableNeedsARegisteredController(): Unit = {
    assertEquals(0, tool("checkBrokerAvailable", zkArgs: _*)._1)
    withFake("available", 1 -> "") { client =>
      // The controller names broker 2, which is not registered on this chroot, so the check fails.
      client.createRecursive("/controller", bytes("""{"version":1,"brokerid":2,"timestamp":"0"}"""))
      assertEquals(1, tool("checkBrokerAvailable", zkArgsOn("available"): _*)._1)
    }
    // Nothing registers brokers on this chroot.
    val (code, output) = tool("checkBrokerAvailable", zkArgsOn("empty"): _*)
    assertEquals(1, code)
    assertTrue(output.contains("No broker exists."))
    // Three ZooKeeper arguments instead of four exit 1.
    assertEquals(1, tool("checkBrokerAvailable", zkArgs.take(3): _*)._1)
  }

  @Test def checkBrokerInstanceHealthLogsWhetherTheBrokerIsRegistered(): Unit = {
    def health(id: String, ipMode: String, url: String) = tool("checkBrokerInstanceHealth", zkArgs ++ Seq(id, ipMode, url): _*)
    val (code, output) = health("1", "IPV4", jmxUrl)
    assertEquals(0, code)
    assertTrue(output.contains("Checked broker id path success."))
    val (missingCode, missingOutput) = health("99", "IPV4", jmxUrl)
    // An unregistered id still exits 0; only the logged message differs.
    assertEquals(0, missingCode)
    assertTrue(missingOutput.contains("The broker id path is not Exists."))
    // An IPV6 URL that cannot be parsed, a non-numeric id and missing arguments each exit 1.
    assertEquals(1, health("1", "IPV6", "not-a-url")._1)
    assertEquals(1, health("x", "IPV4", jmxUrl)._1)
    assertEquals(1, tool("checkBrokerInstanceHealth", zkArgs: _*)._1)
  }

  @Test def checkBrokerStartCompleteNeedsTheBrokerInEveryIsr(): Unit = {
    createTopic("isr", 1)
    val (code, output) = tool("checkBrokerStartComplete", zkArgs :+ "1": _*)
    assertEquals(0, code)
    assertTrue(output.contains("Topic: isr  Partition: 0  Replicas: 1  Isr: 1."))
    assertEquals(1, tool("checkBrokerStartComplete", zkArgs :+ "99": _*)._1)
    withFake("no-isr", 1 -> "") { client =>
      // Writes only the assignment; with no broker watching this chroot no partition state or ISR
      // is ever written, so the check fails.
      client.createTopicAssignment("t", None, Map(new TopicPartition("t", 0) -> Seq(1)))
      assertEquals(1, tool("checkBrokerStartComplete", zkArgsOn("no-isr") :+ "1": _*)._1)
    }
  }

  @Test def checkSingleReplicationAlarmsOnlyOnTheController(): Unit = withFake("single", 1 -> "", 2 -> "") { client =>
    client.createRecursive("/controller", bytes("""{"version":1,"brokerid":1,"timestamp":"0"}"""))
    client.createTopicAssignment("one", None, Map(new TopicPartition("one", 0) -> Seq(1)))
    client.createTopicAssignment("two", None, Map(new TopicPartition("two", 0) -> Seq(1, 2)))
    def check(id: String) = tool("checkSingleReplication", zkArgsOn("single") :+ id: _*)._1
    // Broker 2 is not the controller, so no line starting 38010 appears.
    assertEquals(0, check("2"))
    assertFalse(alarms.exists(_.startsWith("38010")))
    assertEquals(0, check("1"))
    // Only topic one has a single replica, so exactly one line names it.
    assertEquals(Seq("38010 0 2   Kafka Broker Broker;one"), alarms.filter(_.startsWith("38010")))
  }

  @Test def monitorTopicInfoMasksMaterialAndLeavesOutInternalTopics(): Unit = {
    createTopic("info", 2, "retention.ms" -> "1000")
    // Internal topics are created only to prove they are left out of the result.
    createTopic("__consumer_offsets", 1)
    createTopic(MonitorTopicInfo.DEFAULT_METRICS_TOPIC_NAME, 1)
    val configs = admin.fetchEntityConfig("topics", "info")
    // The key.secret value contains material, and getTopicInfo returns it as ******.
    configs.put("key.secret", "a-material-b")
    zkClient.setOrCreateEntityConfigs("topics", "info", configs)
    // Other tests' topics are also listed, so the topic is looked up by name.
    val infos = MonitorTopicInfo.getTopicInfo(zkConnect).asScala
    val info = infos.find(_.topicName == "info").get
    assertEquals((2, 1), (info.partitionCount, info.replicationFactor))
    assertEquals(Set("retention.ms=1000", "key.secret=******"), info.topicConfig.split(",").toSet)
    assertFalse(infos.exists(_.topicName.startsWith("__")))
  }

  @Test def monitorPartitionInfoListsLeadersAndReplicaHosts(): Unit = {
    createTopic("parts", 2)
    assertEquals(Seq(MonitorPartitionInfo.PartitionInfo(0, "1", "127.0.0.1", "1", "127.0.0.1"),
      MonitorPartitionInfo.PartitionInfo(1, "1", "127.0.0.1", "1", "127.0.0.1")),
      MonitorPartitionInfo.getPartitionInfo(zkConnect, "parts").asScala)
    withFake("parts", 1 -> "") { client =>
      // Broker 5 is not registered and no partition state exists, so leaders and broker 5's host
      // read none; results come back sorted by partition even though partition 1 is given first.
      client.createTopicAssignment("p", None, Map(new TopicPartition("p", 1) -> Seq(1, 5), new TopicPartition("p", 0) -> Seq(5)))
      assertEquals(Seq(MonitorPartitionInfo.PartitionInfo(0, "none", "none", "5", "none"),
        MonitorPartitionInfo.PartitionInfo(1, "none", "none", "1,5", "127.0.0.1,none")),
        MonitorPartitionInfo.getPartitionInfo(s"$zkHost/parts", "p").asScala)
    }
  }

  @Test def decommissionToolReadsTheBrokerFlags(): Unit =
    // The extra JSON fields set the decommissioned and recommissioned flags on brokers 2 and 3.
    withFake("decommission", 1 -> "", 2 -> ""","decommissioned":true""", 3 -> ""","recommissioned":true""") { client =>
      assertEquals(Seq(2), DecommissionTool.getAllDecommissionedBrokersInCluster(client))
      assertEquals(Seq(3), DecommissionTool.getAllRecommissionedBrokersInCluster(client))
      // Map values are JSON values, so the host's toString keeps its quotes.
      assertEquals("\"127.0.0.1\"", DecommissionTool.getBrokerInfoMap(client, 2)("host").toString)
    }

  @Test def commandLineHelperMapsAnOptionToItsToolsUsage(): Unit = {
    assertEquals(CommandLineHelper.topicsUsage, CommandLineHelper.allHelper("replication-factor"))
    assertTrue(CommandLineHelper.allHelper("max-memory-bytes").startsWith("Command Usage:\n---"))
    assertTrue(CommandLineHelper.allHelper("max-memory-bytes").contains("kafka-console-producer.sh --broker-list"))
  }

  @Test def omUtilBracketsIpv6HostsAndRefusesSecureModeWithoutJaas(): Unit = {
    assertEquals("service:jmx:rmi:///jndi/rmi://[fe80::1]:21006/kafkaJmx",
      OmUtil.formatJmxUrl("service:jmx:rmi:///jndi/rmi://fe80::1:21006/kafkaJmx", "IPV6"))
    // A URL with an IPv4 host is left as is in IPV6 mode, and in IPV4 mode even an IPv6-looking
    // string is untouched.
    assertEquals(jmxUrl, OmUtil.formatJmxUrl(jmxUrl, "IPV6"))
    assertEquals("fe80::1:1", OmUtil.formatJmxUrl("fe80::1:1", "IPV4"))
    assertThrows(classOf[KafkaException], () => OmUtil.formatJmxUrl("not-a-url", "IPV6"))
    assertEquals("[::1]:2181/kafka", OmUtil.formatZkUrl("::1:2181/kafka"))
    assertEquals("[fe80::1]:2181,127.0.0.1:2181", OmUtil.formatIpAndPort("fe80::1:2181,127.0.0.1:2181"))
    // In this test JVM, asking for a secure client throws SecurityException.
    assertThrows(classOf[SecurityException], () => OmUtil.initKafkaZkClient(zkConnect, isSecure = true))
  }

  @Test def kafkaJmxServerRefusesBadPorts(): Unit =
    // The rejected cases are registry port 80, connector port 65536 and a non-numeric registry
    // port.
    for ((registryPort, connectorPort) <- Seq("80" -> "21007", "21006" -> "65536", "abc" -> "21007"))
      assertThrows(classOf[IllegalArgumentException],
        () => new KafkaJMXServer("kafkaJmx", "127.0.0.1", registryPort, connectorPort, null, "IPV4").start())

  @Test def metricBrokerInfoCountsTheBrokersOverJmx(): Unit = {
    // The connector signs in with JMX_USER and JMX_PASSWORD from the environment.
    val connector = JMXUtil.getJMXConnector(jmxUrl)
    try assertEquals(1, connector.getMBeanServerConnection.getAttribute(
      new ObjectName("kafka.om:type=MetricBrokerInfo,name=BrokerCount"), "Value"))
    finally connector.close()
  }

  @Test def topicLimitSetsTheClientIdQuotasOfTheTopic(): Unit = {
    zkClient.createRecursive("/config/topic-limit/tl1", bytes("""{"version":1,"config":{"producer_byte_rate":"1024"}}"""))
    // The notification makes the ZooKeeper config manager set up in KafkaOmServer call the
    // topic-limit handler, which sets a PRODUCE quota for the client id named like the entity.
    zkClient.createConfigChangeNotification("topic-limit/tl1")
    eventually(brokerLogText.contains("Changing PRODUCE quota for client-id tl1 to 1024.0"))
  }

  /** Last: it takes a log dir offline. */
  @Test @Order(Int.MaxValue) def checkLogDirsStatusAlarmsOnEachLogDir(): Unit = {
    // Arguments are ipMode, JMX URL, comma-separated log dirs and a host name.
    def check(dirs: String) = tool("checkLogDirsStatus", "IPV4", jmxUrl, dirs, "host1")._1
    // The second field is 0 for a raised alarm and 1 for a cleared one; the text names the
    // directory and its state.
    def alarmFor(dir: String, raised: Boolean) = alarms.exists(line => line.startsWith(s"38008 ${if (raised) 0 else 1} 2 ") &&
      line.contains(s"Kafka;Broker;host1;$dir The $dir is ${if (raised) "offline, please check the disk." else "online now."}"))
    assertEquals(0, check(logDirs.mkString(",")))
    assertTrue(alarmFor(logDirs.head, raised = false) && alarmFor(logDirs(1), raised = false))
    Utils.delete(new File(logDirs(1)))
    // The broker notices the deleted directory only after some delay, so the check is rerun until
    // the raised alarm appears.
    eventually(check(logDirs(1)) == 0 && alarmFor(logDirs(1), raised = true))
    // An unknown directory exits 1, and so does a call without the dir and host arguments.
    assertEquals(1, check("/no/such/dir"))
    assertEquals(1, tool("checkLogDirsStatus", "IPV4", jmxUrl)._1)
  }
}
