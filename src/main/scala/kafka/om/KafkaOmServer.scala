package kafka.om

import kafka.server.{KafkaConfig, KafkaServer, TopicLimitConfigHandler, ZkConfigManager}
import kafka.utils.Logging
import org.apache.kafka.common.utils.Utils

/**
  * Starts the broker with the broker-side parts: KafkaJMXServer, MetricBrokerInfo and TopicLimitConfigHandler.
  * Args: serverPropertiesFile connectorName registryIp registryPort connectorPort ipMode
  */
object KafkaOmServer extends Logging {

  val ARG_COUNT = 6

  def main(args: Array[String]): Unit = {
    if (args.length != ARG_COUNT) {
      error("USAGE: java [options] kafka.om.KafkaOmServer server.properties connectorName registryIp registryPort connectorPort ipMode")
      System.exit(1)
    }
    val server = new KafkaServer(KafkaConfig.fromProps(Utils.loadProps(args(0))))
    try {
      server.startup()
      val jmxServer = new KafkaJMXServer(args(1), args(2), args(3), args(4), server.logManager, args(5))
      jmxServer.start()
      Runtime.getRuntime.addShutdownHook(new Thread(() => {
        jmxServer.stop()
        server.shutdown()
      }))
      new MetricBrokerInfo(server.zkClient, server.logManager)
      // The zkClient keeps one change handler per path, so this manager takes over the broker's own
      // config handlers beside "topic-limit".
      val configManager = new ZkConfigManager(server.zkClient,
        server.dynamicConfigHandlers ++ Map("topic-limit" -> new TopicLimitConfigHandler(server.quotaManagers)))
      configManager.startup()
    } catch {
      case e: Throwable =>
        fatal("Fail to start KafkaOmServer.", e)
        server.shutdown()
        System.exit(1)
    }
    server.awaitShutdown()
  }
}
